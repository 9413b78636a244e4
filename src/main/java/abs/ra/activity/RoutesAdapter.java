/*
 * Binds a list of RouteDTO to rows of the list_routes layout for the routes ListView.
 * RoutesActivity assigns routesList directly and then calls notifyDataSetChanged, so the adapter
 * never loads data itself. Each row shows the route, its colored status, stops still to visit and
 * last upload time, plus the route code when the ROUTESORTING module is present.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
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

public class RoutesAdapter extends BaseAdapter {

	// Data for adapter
	List<RouteDTO> routesList;
	/**
	 * Fixed at construction; it decides both whether routeCode is looked up and whether it is
	 * filled.
	 */
	private boolean hasRouteSorting;
	Context context;
	LayoutInflater inflater;
	Resources res;

	static class ViewHolder {
		TextView routeDesc;
		TextView routeStatus;
		TextView routeCode;
		TextView nrOfStops;
		TextView lastUpload;
	}

	public RoutesAdapter() {
		super();
	}

	public RoutesAdapter(final Context context, Activity act, final List<RouteDTO> routesList) {
		super();
		this.context = context;
		this.routesList = routesList;
		this.inflater = (LayoutInflater) act.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		res = context.getResources();
		this.hasRouteSorting = RouteAssistantApp.hasModule("ROUTESORTING");
	}

	@Override
	public int getCount() {
		return routesList != null ? routesList.size() : 0;
	}

	@Override
	public RouteDTO getItem(final int position) {
		// Returns null for a null list or a position past the end, and getItemId turns that into
		// 0.
		return (routesList != null && routesList.size() > position) ? routesList.get(position) : null;
	}

	@Override
	public long getItemId(final int position) {
		final RouteDTO item = getItem(position);
		return item != null ? item.getId() : 0;
	}

	/**
	 * A single holder shared across calls, reassigned on every getView from a new or recycled row.
	 */
	ViewHolder holder;

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// New rows cache their views in a ViewHolder tag, and recycled rows reuse it; routeCode
		// stays null without route sorting.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_routes, null);
			holder = new ViewHolder();
			holder.routeDesc = convertView.findViewById(R.id.txtRoute);
			holder.routeStatus = convertView.findViewById(R.id.txtRouteStatus);
			if (hasRouteSorting) {
				holder.routeCode = convertView.findViewById(R.id.txtRouteCode);
			}
			holder.nrOfStops = convertView.findViewById(R.id.nrOfStops);
			holder.lastUpload = convertView.findViewById(R.id.lastUploadTimestamp);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Get route for position
		final RouteDTO route = routesList.get(position);
		// A null route leaves the row as it was, which may still show a recycled row's content.
		if (route == null) {
			return convertView;
		}
		holder.routeStatus.setText(route.getRouteStatusDescription(context));
		// Status 1 is drawn blue, status 2 green, and any other status in the default list text
		// color.
		if (route.getRouteStatus() == 1) {
			holder.routeStatus.setTextColor(Utils.getColor(R.color.textColorBlue));
		} else if (route.getRouteStatus() == 2) {
			holder.routeStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
		} else {
			holder.routeStatus.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		}
		holder.routeDesc.setText(route.getRouteNumber() + " " + route.getRouteDescription() + ", "
				+ ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(route.getDrivingDate())) + " "
				+ ABSDateUtils.formatDateUsingDeviceSettings(context,
				ABSDateUtils.fromLongToLocalDate(route.getDrivingDate()).atStartOfDay(), false));

		if (hasRouteSorting) {
			holder.routeCode.setText(context.getResources().getString(R.string.routeCode) + ": " + route.getRouteCode());
			holder.routeCode.setVisibility(View.VISIBLE);
		}
		// Stops still to visit are total minus settled minus undeliverable: 10 total, 4 settled
		// and 1 undeliverable show 5.
		int settledStopsToUpload = route.getTotalStops()
				- route.getSettledStops() - route.getUndeliverableStops();
		holder.nrOfStops.setText(context.getResources().getString(R.string.numberOfStopsToBeVisited) + " "
				+ settledStopsToUpload + " ");
		// A timestamp of -1 shows the not-uploaded text instead of a date.
		if (route.getLastUploadTimeStamp() == -1) {
			holder.lastUpload.setText(context.getResources().getString(R.string.lastUploadTimestamp) + " "
					+ context.getResources().getString(R.string.notUploadedYet));
		} else {
			holder.lastUpload.setText(context.getResources().getString(R.string.lastUploadTimestamp) + " "
					+ ABSDateUtils.formatDateUsingDeviceSettings(context,
					ABSDateUtils.fromLongToLocalDateTime(route.getLastUploadTimeStamp()), true));
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(final int position) {
		return true;
	}

}
