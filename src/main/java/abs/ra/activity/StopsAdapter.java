/*
 * Shows a route's stops in a list that can be narrowed by a text filter. The adapter keeps the
 * full list in stopsList and the shown rows in temporaryList. Count, items, ids and views all read
 * temporaryList, which starts as the same list and is replaced whenever filter results are
 * published. getView fills a recycled row through a ViewHolder, then calls helpers that write stop
 * number, customer, delivery point, status colour, stop-type icon and contact-category text into
 * it. Several of those helpers query the database for each row. Some configuration values are read
 * once in the constructor, others on every getView call.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomerCode;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

// Adapter to bind the information from stops to the listview
public class StopsAdapter extends BaseAdapter implements Filterable {

	/**
	 * Returned by getItemId for positions outside the shown list, kept apart from the 0L given for
	 * a null stop.
	 */
	private static final int INVALID_ID = -1;

	List<StopDTO>			stopsList;
	List<StopDTO>			temporaryList;
	Context			context;

	/**
	 * Shared by getView and its helpers: getView stores the current row's holder here before
	 * calling them, and the helpers write into whatever it holds, so they only work during
	 * getView.
	 */
	ViewHolder holder;

	//Single filter instance so a new request replaces any pending one
	Filter filter;

	LayoutInflater inflater;

	Resources res;

	/**
	 * Read once here, so configuration changes made later do not reach an adapter that already
	 * exists.
	 */
	private final boolean hasRouteSorting;
	private final int routeCodeCheck;
	private final int raShowDelPointDesc;
	/**
	 * Value 0 shows only the stop number, 1 shows the customer number with the name moved to
	 * txtCustomerName2, and 2 shows both; for example, 3 hides the stop number and the customer
	 * number.
	 */
	private final int raShowSelectStopInfo;

	public StopsAdapter(Context context, Activity activity, List<StopDTO> stopsList) {
		this.context = context;
		this.stopsList = stopsList;
		// equal to stopsList - will be changed while filtering
		this.temporaryList = stopsList;

		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.res = context.getResources();

		this.hasRouteSorting = RouteAssistantApp.hasModule("ROUTESORTING");
		this.routeCodeCheck = RouteAssistantApp.getIntegerConfigurationValue("ROUTECODECHECK");
		this.raShowDelPointDesc = RouteAssistantApp.getIntegerConfigurationValue("RASHOWDELPOINTDESC");
		this.raShowSelectStopInfo = RouteAssistantApp.getIntegerConfigurationValue("RASHOWSELECTSTOPINFO");
	}

	@Override
	public int getCount() {
		// A null shown list yields zero rows instead of an exception.
		if (temporaryList != null) {
			return temporaryList.size();
		}
		return 0;
	}

	@Override
	public StopDTO getItem(int position) {
		// Positions at or beyond the shown list's size give null instead of throwing.
		if (temporaryList.size() > position) {
			return temporaryList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the stop itself, so it is the same whether or not the list is
		// filtered.
		if (position >= 0 && position < temporaryList.size()) {
			StopDTO stopDTO = getItem(position);
			return stopDTO != null ? stopDTO.getId() : 0L;
		}
		return StopsAdapter.INVALID_ID;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null) {
			vi = inflater.inflate(R.layout.list_stops, null);

				holder = new ViewHolder();
				holder.stopNr = vi.findViewById(R.id.txtStopNr);
				holder.customerNr = vi.findViewById(R.id.txtCustomerNr);
				holder.customerName = vi.findViewById(R.id.txtCustomer);
				holder.stopStatus = vi.findViewById(R.id.txtLocationStatus);
				holder.routeStopCode = vi.findViewById(R.id.txtRouteStopCode);
				holder.deliveryPointDesc = vi.findViewById(R.id.txtDeliveryPointDesc);
				holder.txtZipCode = vi.findViewById(R.id.txtZipCode);
				holder.address = vi.findViewById(R.id.txtAdress);
				holder.address2 = vi.findViewById(R.id.txtAdress2);
				holder.address3 = vi.findViewById(R.id.txtAdress3);
				holder.incompleteDeliv = vi.findViewById(R.id.txtStopIncompleDeliv);
				holder.imgStopType = vi.findViewById(R.id.imgStopType);
				holder.txtCustomerName2 = vi.findViewById(R.id.txtCustomerName2);
				holder.txtDivisionDesc = vi.findViewById(R.id.txtDivisionDesc);
				holder.txtContactCategoryTextToShowAll = vi.findViewById(R.id.txtContactCategoryTextToShowAll);

				vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		// Reads the filtered list, so position refers to the shown rows; a null entry returns the
		// row with whatever the recycled view already showed.
		StopDTO stop = temporaryList.get(position);
		if (stop == null)
			return vi;
		
		holder.customerName.setText(stop.getCustomername());
		holder.stopStatus.setText(stop.getStatusDescription(context));

		// The customer name is set before this helper runs because displayCustomerNameAndNumber
		// may hide that view and show the name in txtCustomerName2 instead.
		displayStopNumber(stop);
		displayCustomerNameAndNumber(stop);
		displayDeliveryPointDescription(stop);
		holder.txtDivisionDesc.setText(stop.getDivisionDesc());

		setStatusColor(stop.getStatus());

		// The route stop code appears only with the ROUTESORTING module, ROUTECODECHECK equal to 2
		// and a non-null code; a code of 5 or 6 characters is taken as already prefixed, otherwise
		// the current route's code is looked up and prepended, e.g. route code "AB" and stop code
		// "7" give "AB7".
		if (hasRouteSorting && routeCodeCheck == 2 && stop.getRouteStopCode() != null) {
			String inputRouteStopCode;

			if (stop.getRouteStopCode().length() == 5 || stop.getRouteStopCode().length() == 6) {
				// route stop code already has sortingPrefix
				inputRouteStopCode = stop.getRouteStopCode();
			} else {
				final String prefix = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID()).getRouteCode();
				inputRouteStopCode = prefix + stop.getRouteStopCode();
			}
			holder.routeStopCode.setText(inputRouteStopCode);

			holder.routeStopCode.setVisibility(View.VISIBLE);
		} else {
			holder.routeStopCode.setVisibility(View.GONE);
		}

		// With SETTLEMENTACTIVE the order is city, state, zip; otherwise zip, city, state; for
		// example, zip "1000", city "X" and no state give "X, 1000" or "1000, X".
		if (RouteAssistantApp.hasModule("SETTLEMENTACTIVE")) {
			holder.txtZipCode.setText(stop.getCustomerCity() + (stop.getCustomerState() != null ? ", " + stop.getCustomerState() : "") + (stop.getCustomerZipcode() != null ? ", " + stop.getCustomerZipcode() : ""));
		} else {
			holder.txtZipCode.setText((stop.getCustomerZipcode() != null ? stop.getCustomerZipcode() + ", " : "") + stop.getCustomerCity() + (stop.getCustomerState() != null ? ", " + stop.getCustomerState() : ""));
		}
		holder.address.setText(stop.getAddress1());

		if (Utils.getAbssoluteServerVersionNoReleaseOrPatch(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getAbssoluteVersion()) >= 90703) {
			if (RouteAssistantApp.getBooleanConfigurationValue("DISPLAYSTREET2") && Utils.isValueFilledAndDifferentThanDash(stop.getAddress2())) {
				holder.address2.setVisibility(View.VISIBLE);
				holder.address2.setText(stop.getAddress2());
			} else {
				holder.address2.setVisibility(View.GONE);
			}
		} else {
			holder.address2.setVisibility(View.VISIBLE);
			holder.address2.setText(stop.getAddress2());
		}

		if (RouteAssistantApp.getBooleanConfigurationValue("DISPLAYSTREET3") && Utils.isValueFilledAndDifferentThanDash(stop.getAddress3())) {
			holder.address3.setVisibility(View.VISIBLE);
			holder.address3.setText(stop.getAddress3());
		} else {
			holder.address3.setVisibility(View.GONE);
		}

		// The incomplete-delivery label needs a visited stop, the DFD laundry code, transport
		// items still to scan and an access mode other than view-only; every other case hides it.
		if (stop.getStatus() == StopDTO.STOPSTATUS_VISITED && CustomerCode.DFD.getCode().equals(RouteAssistantApp.getLaundryCode())) {
			if (DatabaseHelper.getInstance().getTransportItemsDBManager().existTransportItemsStillToScan(stop.getId()) && stop.getAccessMode() != StopDTO.MODE_VIEW_ONLY_ACCESS) {
				holder.incompleteDeliv.setVisibility(View.VISIBLE);
				holder.incompleteDeliv.setText(res.getString(R.string.txtIncompleteDelivery));
			} else {
				holder.incompleteDeliv.setVisibility(View.GONE);
			}
		} else {
			holder.incompleteDeliv.setVisibility(View.GONE);
		}

		// Both helpers run a database query by stop id for each row drawn.
		setImageForStopType(stop.getId());
		displayContactCategoryTextToShowAll(stop.getId());

		return vi;
	}

	private void displayStopNumber(StopDTO stop) {
		// raShowSelectStopInfo is fixed per adapter, so every row takes the same branch here and
		// in the next helper.
		if (raShowSelectStopInfo == 0 || raShowSelectStopInfo == 2) {
			holder.stopNr.setText(String.valueOf(stop.getStopmumber()));
		} else {
			holder.stopNr.setVisibility(View.GONE);
		}
	}

	private void displayCustomerNameAndNumber(StopDTO stop) {
		if (raShowSelectStopInfo == 1 || raShowSelectStopInfo == 2) {
			holder.customerNr.setText(String.valueOf(stop.getCustomerNumber()));
		} else {
			holder.customerNr.setVisibility(View.GONE);
		}
		if (raShowSelectStopInfo == 1 || raShowSelectStopInfo == 2) {
			holder.customerName.setVisibility(View.GONE);
			holder.txtCustomerName2.setVisibility(View.VISIBLE);
			holder.txtCustomerName2.setText(stop.getCustomername());
		} else {
			holder.customerName.setVisibility(View.VISIBLE);
			holder.txtCustomerName2.setVisibility(View.GONE);
		}
	}

	private void displayDeliveryPointDescription(StopDTO stop) {
		// Descriptions that are empty or one character long are hidden; otherwise more than one
		// delivery point shows the description, and exactly one shows it only when
		// RASHOWDELPOINTDESC is 1, e.g. one point with setting 0 stays hidden.
		if (Utils.isEmptyString(stop.getDeliveryPointDesc()) || stop.getDeliveryPointDesc().length() <= 1) {
			holder.deliveryPointDesc.setVisibility(View.GONE);
		} else {
			if (stop.getNrOfDeliveryPoints() > 1 || stop.getNrOfDeliveryPoints() == 1 && raShowDelPointDesc == 1) {
				holder.deliveryPointDesc.setVisibility(View.VISIBLE);
				holder.deliveryPointDesc.setText(stop.getDeliveryPointDesc());
			} else {
				holder.deliveryPointDesc.setVisibility(View.GONE);
			}
		}
	}

	private void displayContactCategoryTextToShowAll(long stopId) {
		String contactCategoryTextToShowAll = DatabaseHelper.getInstance().getContactCategoryDBManager().getTextToShowForStop(stopId);
		// Hidden when the lookup gives an empty string, so recycled rows do not keep older text.
		if (Utils.isEmptyString(contactCategoryTextToShowAll)) {
			holder.txtContactCategoryTextToShowAll.setVisibility(View.GONE);
		} else {
			holder.txtContactCategoryTextToShowAll.setVisibility(View.VISIBLE);
			holder.txtContactCategoryTextToShowAll.setText(contactCategoryTextToShowAll);
		}
	}

	private void setStatusColor(final int status) {
		// Statuses 0 and 3 share grey; any value other than 0 to 4 leaves the text colour
		// unchanged.
		if (status == 1) {
			// Green
			holder.stopStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
		} else if (status == 2) {
			// Orange
			holder.stopStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
		} else if (status == 0) {
			// Grey
			holder.stopStatus.setTextColor(Utils.getColor(R.color.textColorGrey));
		} else if (status == 3) {
			// Grey
			holder.stopStatus.setTextColor(Utils.getColor(R.color.textColorGrey));
		} else if (status == 4) {
			// Blue
			holder.stopStatus.setTextColor(Utils.getColor(R.color.textColorBlue));
		}
	}

	private void setImageForStopType(long stopId) {
		// Stop types 1, 2 and 4 get an icon; any other type clears the image so a recycled row
		// drops an earlier icon.
		int stopType = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(stopId).getStopType();
		switch (stopType) {
			case 1:
				holder.imgStopType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_right_tab));
				break;
			case 2:
				holder.imgStopType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_arrow_left_tab));
				break;
			case 4:
				holder.imgStopType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_shuffle));
				break;
			default:
				holder.imgStopType.setImageDrawable(null);
				break;
		}
	}

	static class ViewHolder {
		TextView stopNr;
		TextView customerNr;
		TextView customerName;
		TextView stopStatus;
		TextView routeStopCode;
		TextView deliveryPointDesc;
		TextView txtZipCode;
		TextView address;
		TextView address2;
		TextView address3;
		TextView incompleteDeliv;
		ImageView imgStopType;
		TextView txtCustomerName2;
		TextView txtDivisionDesc;
		TextView txtContactCategoryTextToShowAll;
	}

	@Override
	public Filter getFilter() {
		if (filter != null) return filter;
		filter = new Filter() {

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

				// The cast trusts performFiltering to have put a List<StopDTO> into values;
				// replacing temporaryList and then notifying makes the list view redraw from the
				// new rows.
				temporaryList = (List<StopDTO>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<StopDTO> FilteredArrList = new ArrayList<StopDTO>();

				// An empty or null constraint returns stopsList itself, which restores the full
				// list instead of a copy.
				if (constraint == null || constraint.length() == 0) {

					// set the Original List
					results.values = stopsList;
					results.count = stopsList.size();
				} else {

					for (int i = 0; i < stopsList.size(); i++) {
						StopDTO stop = stopsList.get(i);

						// Fields are joined without separators, so a match can span two of them;
						// name "Ann" followed by stop number 12 gives "ann12", which contains
						// "n1".
						StringBuilder rawFilterValue = new StringBuilder();
						rawFilterValue.append(stop.getCustomername());
						rawFilterValue.append(stop.getStopmumber());
						rawFilterValue.append(stop.getCustomerCity());
						rawFilterValue.append(stop.getAddress1());
						rawFilterValue.append(stop.getAddress2());
						rawFilterValue.append(stop.getAddress3());

						// Both sides are lower-cased, which makes matching case-insensitive.
						String filterableString = rawFilterValue.toString().toLowerCase();

						if (filterableString.contains(constraint.toString().toLowerCase())) {
							FilteredArrList.add(stop);
						}

					}

					results.values = FilteredArrList;
					results.count = FilteredArrList.size();

				}
				return results;
			}
		};
		return filter;
	}

}
