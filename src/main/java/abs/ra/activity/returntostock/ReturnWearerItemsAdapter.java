/*
 * Shows each returned item as a list row with its size and product description, its replacement
 * price, and either the quantity to return or a computed amount. The constructor's pieces flag
 * picks quantity or amount once, for every row. getView inflates the row layout only when no
 * recycled view is passed in. It caches the row's three text views in a ViewHolder kept as the
 * view's tag, so recycled rows skip the view lookups. The quantity or amount text is colored from
 * the item's minimum and maximum loss status.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ReturnWearerItemsAdapter extends BaseAdapter {

	Context context;
	List<ReturnItemsData> temporarylist;
	LayoutInflater inflater;
	/**
	 * Shared by all rows and overwritten on every getView call, so it only ever holds the holder
	 * of the row bound last.
	 */
	ViewHolder holder;
	boolean isPiecesShown;

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list shows empty instead of failing.
		return temporarylist == null ? 0 : temporarylist.size();
	}

	@Override
	public ReturnItemsData getItem(int position) {
		// A position at or past the end gives null instead of throwing; with 3 items, position 3
		// returns null.
		return temporarylist.size() > position ? temporarylist.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public ReturnWearerItemsAdapter(Context context, Activity activity,
			List<ReturnItemsData> items, boolean isPieces) {
		this.context = context;
		this.temporarylist = items;
		this.isPiecesShown  = isPieces;
		// The inflater comes from the activity, not from the context argument.
		inflater = (LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_returnitems_wearer,
					null);
			holder = new ViewHolder();

			holder.txtProductSize = (TextView) convertView
					.findViewById(R.id.txtWearerInvAndSizeRTS);
			holder.txtReplacementPrice = (TextView) convertView
					.findViewById(R.id.txtPriceValueRTS);
			holder.txtQuantityAmount = (TextView) convertView
					.findViewById(R.id.txtQuantityAmountWearerRTS);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		final ReturnItemsData data = temporarylist.get(position);
		// A null entry leaves the row unbound, so a recycled view keeps whatever the previous row
		// put in it.
		if (data == null)
			return convertView;

		// Size comes first, then product, joined by one space; size "M" and product "Shirt" give
		// "M Shirt".
		String productSize = data.getSizeDescription() + " " + data.getProductDescription();
		holder.txtProductSize.setText(productSize);
		holder.txtReplacementPrice.setText(Utils.formatDouble(
				data.getReplacementPrice(),
				RouteAssistantApp.getNoOfPriceDecimals()));

		//Show quantity or amount depending on whether pieces are shown
		if(isPiecesShown){
			holder.txtQuantityAmount.setText(data.getQtyToBeReturned() + "");
		}else{
			holder.txtQuantityAmount.setText(Utils.formatDouble(
					data.computeAmountBasedOnLossChargeInventoryType(),
					RouteAssistantApp.getNoOfAmountDecimals()));
		}

		//For loss charge - green, orange or red coloring depending on Minimum / Maximum Loss Status
		int textColor = R.color.textColorGreen;
		// Green unless both statuses are 2 (orange) or both are 3 (red); mixed statuses such as 2
		// and 3 also stay green.
		if(!(data.getMinLossStatus() == 1 && data.getMaxLossStatus() == 1)){
			if(data.getMinLossStatus() == 2 && data.getMaxLossStatus() == 2){
				textColor = R.color.textColorOrange;
			}else if(data.getMinLossStatus() == 3 && data.getMaxLossStatus() == 3){
				textColor = R.color.textColorRed;
			}
		}
		// The color is set on every bind so a recycled row never keeps another item's color.
		holder.txtQuantityAmount.setTextColor(Utils.getColor(textColor));

		return convertView;
	}

	public static class ViewHolder {

		TextView txtProductSize, txtReplacementPrice, txtQuantityAmount;

		public TextView getTxtProductSize() {
			return txtProductSize;
		}

		public TextView getTxtReplacementPrice() {
			return txtReplacementPrice;
		}

		public TextView getTxtQuantityAmount() {
			return txtQuantityAmount;
		}

	}

}
