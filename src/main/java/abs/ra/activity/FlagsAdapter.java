/*
 * List adapter for flag rows that supports case-insensitive substring filtering on the flag
 * description. flagsList holds the full data set and temporaryList the rows currently shown; both
 * start as the same list. getCount, getItem and getView read only temporaryList, and the filter
 * replaces it in publishResults and then notifies the list view so rows are redrawn. An empty or
 * null filter text puts the full list back.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.FlagDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FlagsAdapter extends BaseAdapter implements Filterable {

	LayoutInflater inflater;
	List<FlagDTO> flagsList;
	private List<FlagDTO> temporaryList;
	/**
	 * Created on first getFilter call and reused afterwards.
	 */
	private CustomFilter filter;
	/**
	 * A single holder field reused by each getView call; it only refers to the row being bound at
	 * that moment.
	 */
	ViewHolder holder;

	public FlagsAdapter(Activity context, List<FlagDTO> flagsList) {
		super();
		this.flagsList = flagsList;
		this.temporaryList = flagsList;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		if (temporaryList != null) {
			return temporaryList.size();
		}
		return 0;
	}

	public FlagDTO getItem(int position) {
		// A position at or beyond the end returns null, which getItemId turns into ID 0.
		if (temporaryList.size() > position) {
			return temporaryList.get(position);
		}
		return null;
	}

	public long getItemId(int position) {
		FlagDTO item = getItem(position);
		return (item != null ? item.getID() : 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.list_flags, null);
			holder = new ViewHolder();
			holder.flagDescription = (TextView) v.findViewById(R.id.txtFlagDescription);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		FlagDTO currentFlag = temporaryList.get(position);

		if (currentFlag == null) {
			return v;
		}

		holder.flagDescription.setText(currentFlag.getFlagDescription());

		return v;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new CustomFilter();
		}
		return filter;
	}

	static class ViewHolder {
		TextView flagDescription;
	}

	// Filters the flags by description, ignoring case
	private class CustomFilter extends Filter {
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			temporaryList = (List<FlagDTO>) results.values;
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<FlagDTO> filterObject = new ArrayList<FlagDTO>();
			// constraint is the result from text you want to filter against.
			// flagsList is your data set you will filter from
			if (constraint == null || constraint.length() == 0  ) {
				results.values = flagsList;
				results.count = flagsList.size();
			} else {
				for (int i = 0; i < flagsList.size(); i++) {
					FlagDTO flagsObj = flagsList.get(i);
					String description = flagsObj.getFlagDescription();
					// Both sides are lower-cased, so "LAB" matches "Fragile label".
					if (description.toLowerCase().contains(constraint.toString().toLowerCase())) {
						filterObject.add(flagsObj);
					}
				}
				results.values = filterObject;
				results.count = filterObject.size();
			}
			return results;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
