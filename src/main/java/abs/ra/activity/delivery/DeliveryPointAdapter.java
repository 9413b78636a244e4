/*
 * Supplies the delivery point rows of a list from a list given at construction, showing each
 * point's description and a status text colored by its status code. Rows are recycled through a
 * ViewHolder kept in the view tag.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeliveryPointAdapter extends BaseAdapter {

	Context context;
	List<DeliveryPointDTO> temporarylist;
	LayoutInflater inflater;
	ViewHolder holder;

	public DeliveryPointAdapter(Context context, Activity activity,
			List<DeliveryPointDTO> deliveryPoint) {
		super();
		this.context = context;
		this.temporarylist = deliveryPoint;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are drawn.
		return this.temporarylist != null ? this.temporarylist.size() : 0;
	}

	@Override
	public DeliveryPointDTO getItem(int position) {
		// Returns null for positions at or past the end, which getItemId maps to id 0.
		return temporarylist.size() > position ? temporarylist.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		DeliveryPointDTO item = getItem(position);
		// The row id is the delivery point id rather than the list position.
		return item != null ? item.getDeliveryPointID(): 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only a new row is inflated and searched for its two text views; a recycled one hands
		// back its holder from the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.list_deliverypoint, null);

			holder = new ViewHolder();

			holder.txtDelivPointDesc = view.findViewById(R.id.txtDeliveryPointDesc);
			holder.txtDelivPointStatus = view.findViewById(R.id.txtDeliveryPointStatus);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		DeliveryPointDTO deliverPoint = temporarylist.get(position);
		// A null entry returns the row without rebinding, so a recycled row keeps its earlier
		// text.
		if (deliverPoint == null) {
			return view;
		}

		holder.txtDelivPointDesc.setText(deliverPoint.getDeliveryPointDescription());

		holder.txtDelivPointStatus.setText(deliverPoint.getStatusDescription(context));

		// Status 0 is red, 1 orange and 2 green; other codes keep the color the row already had.
		if(deliverPoint.getStatus() == 0) {
			holder.txtDelivPointStatus.setTextColor(Utils.getColor(R.color.textColorRed));
		} else if (deliverPoint.getStatus() == 1) {
			holder.txtDelivPointStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
		} else if (deliverPoint.getStatus() == 2) {
			holder.txtDelivPointStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
		}

		return view;
	}

	static class ViewHolder {
		TextView txtDelivPointDesc;
		TextView txtDelivPointStatus;
	}
}
