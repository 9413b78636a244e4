/*
 * Supplies the rows of a return-to-stock list, one per ReturnItemsData, and narrows them by typed
 * text. It keeps two list references: the full source, and the rows shown, which is what getCount,
 * getItem and getView read. Both point to the same list until a filter publishes its results.
 * getView binds a recycled row through a ViewHolder, showing either a piece count or a money
 * amount, and picks its colour from the item's min and max loss statuses. The filter matches a
 * search string built from each item and swaps the shown list on publish, then tells the list to
 * redraw.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReturnItemsAdapter extends BaseAdapter implements Filterable {

	/**
	 * Full, unfiltered source; filtering always scans this list, so an empty query brings every
	 * row back.
	 */
	private List<ReturnItemsData> returnItemsDataList;
	/**
	 * Rows currently shown; publishResults replaces this reference.
	 */
	private List<ReturnItemsData> temporaryList;
	private LayoutInflater inflater;
	/**
	 * True shows the quantity to be returned, false shows the computed amount.
	 */
	private boolean isPiecesShown;
	/**
	 * When this configuration value is 2, each row also shows the wearer admin number.
	 */
	private int raWearerSortOrder;
	private Resources res;

	/**
	 * constructor
	 * 
	 * @param applicationContext
	 * @param activityContext
	 * @param returnItemsDataList
	 * @param isPiecesShown
	 */
	public ReturnItemsAdapter(Context applicationContext, Activity activityContext,
			List<ReturnItemsData> returnItemsDataList, boolean isPiecesShown) {

		this.returnItemsDataList = returnItemsDataList;
		// Both fields start as the same list object, not a copy.
		this.temporaryList = returnItemsDataList;
		this.isPiecesShown = isPiecesShown;
		this.raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
		this.inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		res = applicationContext.getResources();

	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return (temporaryList != null ? temporaryList.size() : 0);
	}

	@Override
	public ReturnItemsData getItem(int position) {
		// A position at or past the end gives null instead of throwing.
		return (temporaryList.size() > position ? temporaryList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		ReturnItemsData returnItemsData = getItem(position);
		// The row id is the wearer DTO id rather than the position, or 0 when there is no item.
		return (returnItemsData != null ? returnItemsData.getWearerDtoID().longValue() : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		// Views are inflated and looked up only for a new row; a recycled row reuses the holder
		// stored in its tag.
		if (view == null) {
			view = inflater.inflate(R.layout.list_returnitems, null);

			holder = new ViewHolder();
			holder.txtWearerDetails = (TextView) view.findViewById(R.id.txtWearerDetailsRTS);
			holder.txtBankLocker = (TextView) view.findViewById(R.id.txtBankLockerRTS);
			holder.txtWearerAdminNumber = (TextView) view.findViewById(R.id.txtWearerAdminNumber);
			holder.txtQuantityAmount = (TextView) view.findViewById(R.id.txtQuantityAmountRTS);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		ReturnItemsData data = temporaryList.get(position);
		// A null entry returns the row as inflated or recycled, without setting any text on it.
		if (data == null) {
			return view;
		}
		String departmentNumber;
		// With the module on, the department is prefixed with a separator, e.g. department 12
		// gives "12 - ".
		if (RouteAssistantApp.hasModule("RASHOWDEPARTMENT")) {
			departmentNumber = data.getDepartmentNumber() + " - ";
		} else
			departmentNumber = "";

		holder.txtWearerDetails.setText(res.getString(R.string.txtWearerDetailsReturnItems,
				departmentNumber, data.getWearerNumber(), data.getWearerName()));
		// Both optional lines are hidden first on every bind, because a recycled row may still
		// show them from an earlier item.
		holder.txtBankLocker.setVisibility(View.INVISIBLE);
		holder.txtWearerAdminNumber.setVisibility(View.INVISIBLE);
		// The locker line shows only when both bank and locker are non-empty, as the locker label,
		// the bank, " / " and the locker.
		if (!"".equals(data.getBank()) && !"".equals(data.getLocker())) {
			holder.txtBankLocker.setVisibility(View.VISIBLE);
			holder.txtBankLocker.setText(res.getString(R.string.locker) + " " + data.getBank()
					+ " / " + data.getLocker());
		}
		if (raWearerSortOrder == 2) {
			holder.txtWearerAdminNumber.setVisibility(View.VISIBLE);
			holder.txtWearerAdminNumber.setText(res.getString(R.string.lblWearerAdmin) + "# "
					+ data.getAdminNumber());
		}
		if (isPiecesShown) {
			holder.txtQuantityAmount.setText("" + data.getQtyToBeReturned());
		} else {
			// The amount comes from the item and is formatted with the app's configured number of
			// decimals.
			holder.txtQuantityAmount.setText(Utils.formatDouble(
					data.computeAmountBasedOnLossChargeInventoryType(),
					RouteAssistantApp.getNoOfAmountDecimals()));
		}

		// Both statuses 1 gives green, both 2 orange, both 3 red; any mixed pair or other value
		// stays black.
		int valueFromColor = R.color.textColorBlack;

		if (data.getMinLossStatus() == 1 && data.getMaxLossStatus() == 1) {
			valueFromColor = R.color.textColorGreen;
		} else if (data.getMinLossStatus() == 2 && data.getMaxLossStatus() == 2) {
			valueFromColor = R.color.textColorOrange;
		} else if (data.getMinLossStatus() == 3 && data.getMaxLossStatus() == 3) {
			valueFromColor = R.color.textColorRed;
		} else if (data.getMinLossStatus() == 3 || data.getMaxLossStatus() == 3
				|| data.getMinLossStatus() == 2 || data.getMaxLossStatus() == 2
				|| data.getMinLossStatus() == 1 || data.getMaxLossStatus() == 1) {
			valueFromColor = R.color.textColorBlack;
		}

		holder.txtQuantityAmount.setTextColor(Utils.getColor(valueFromColor));

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * @return a filter on wearer number, name, bank and locker
	 */
	@Override
	public Filter getFilter() {
		return new ReturnItemsFilter();
	}

	/**
	 * Holder of list items
	 */
	public static class ViewHolder {
		TextView txtWearerDetails;
		TextView txtBankLocker;
		TextView txtWearerAdminNumber;
		TextView txtQuantityAmount;

		/**
		 * @return txtWearerDetails
		 */
		public TextView getTxtWearerDetails() {
			return txtWearerDetails;
		}

		/**
		 * @return txtBankLocker
		 */
		public TextView getTxtBankLocker() {
			return txtBankLocker;
		}

		/**
		 * @return txtQuantityAmount
		 */
		public TextView getTxtQuantityAmount() {
			return txtQuantityAmount;
		}
	}

	/**
	 * Filter for Return Items Adapter
	 */
	private class ReturnItemsFilter extends Filter {
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// results.values holds the list built in performFiltering.
			temporaryList = (List<ReturnItemsData>) results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oReturn = new FilterResults();
			List<ReturnItemsData> results = new ArrayList<>();
			// A null or empty query returns the full source list itself as the result.
			if (constraint != null && (constraint.length() != 0)) {
				for (int i = 0; i < returnItemsDataList.size(); i++) {
					ReturnItemsData data = returnItemsDataList.get(i);
					// The fields are joined with no separator except " / " between bank and
					// locker, so one query can span the end of the number and the start of the
					// name; matching is a case-insensitive substring test.
					String filterString = data.getWearerNumber() + data.getWearerName()
							+ data.getBank() + " / " + data.getLocker();
					if (filterString.toLowerCase()
							.contains(constraint.toString().toLowerCase())) {
						results.add(data);
					}
				}
				oReturn.values = results;
				oReturn.count = results.size();
			} else {
				oReturn.values = returnItemsDataList;
				oReturn.count = returnItemsDataList.size();
			}
			return oReturn;
		}
	}

}
