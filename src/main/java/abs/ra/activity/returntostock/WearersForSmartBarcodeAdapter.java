/*
 * Adapts a list of wearers into rows showing wearer number and name, locker code and function, and
 * greys out wearers whose inactive date has passed. Rows are recycled through a ViewHolder kept in
 * each row view's tag. Both list fields point to the list given to the constructor, and count,
 * item lookup and binding all read temporaryWearersList.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.dao.WearerDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class WearersForSmartBarcodeAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<WearerDTO> temporaryWearersList;
	private List<WearerDTO> wearersList;
	private Resources res;
	private ViewHolder holder;

	public WearersForSmartBarcodeAdapter(Context context, Activity activity,
										 List<WearerDTO> wearersForLockerAndProduct) {
		super();
		this.wearersList = wearersForLockerAndProduct;
		this.temporaryWearersList = wearersForLockerAndProduct;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.res = context.getResources();
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return (temporaryWearersList != null) ? temporaryWearersList.size()
				: 0;
	}

	@Override
	public WearerDTO getItem(int position) {
		// A position at or beyond the list size returns null, which getItemId turns into 0.
		return (temporaryWearersList.size() > position) ? temporaryWearersList
				.get(position) : null;
	}


	@Override
	public long getItemId(int position) {
		WearerDTO item = getItem(position);
		if (item != null) {
			return item.getId();
		} else {
			return 0;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A row view and holder are created only when no recycled view is supplied; otherwise the
		// holder stored in the tag here is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_wearers_for_smart_barcode, null);
			holder= new ViewHolder();
			holder.wearerDeptAndNrAndName = (TextView) convertView.findViewById(R.id.txtWearerDeptAndNrAndNameForSmartBarcode);
			holder.lockerLabelAndValue = (TextView) convertView.findViewById(R.id.txtLockerLabelAndValueForSmartBarcode);
			holder.wearerFunction = (TextView) convertView.findViewById(R.id.txtWearerFunctionForSmartBarcode);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		WearerDTO wearer = temporaryWearersList.get(position);

		// A null entry returns the row without binding any text or colours.
		if (wearer == null) {
			return convertView;
		}

		holder.wearerDeptAndNrAndName.setText(wearer.getWearerNumber() + " " + wearer.getFullName());

		// A wearer whose inactive date is at or before the current local date counts as inactive.
		// Every branch sets all three colours because a recycled row would otherwise keep the
		// previous wearer's grey.
		if (wearer.getDateInactive() <= ABSDateUtils.getLocalDateLong()) {
			holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
			holder.wearerFunction.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
		} else {
			holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.listTextLine1Color));
			holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.listTextLine2Color));
			holder.wearerFunction.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		}

		// Visibility is set again on every bind since recycled rows may come from any earlier
		// state.
		holder.lockerLabelAndValue.setVisibility(View.VISIBLE);
		holder.lockerLabelAndValue.setText(res.getString(R.string.locker) + " " + wearer.getLockerCode());

		// A function id above 0 shows its description. Otherwise the text is cleared and the view
		// is made INVISIBLE, so the row keeps its height.
		if (wearer.getFunctionID() > 0) {
			holder.wearerFunction.setVisibility(View.VISIBLE);
			holder.wearerFunction.setText(wearer.getFunctionDescription());
		} else {
			holder.wearerFunction.setText("");
			holder.wearerFunction.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView wearerDeptAndNrAndName;
		TextView lockerLabelAndValue;
		TextView wearerFunction;
	}

}
