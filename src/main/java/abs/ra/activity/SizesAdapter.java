/*
 * Backs a list of sizes that a text filter can narrow. The full list stays in sizesList and the
 * visible list in temporarylist. Both start as the same list, and the filter's publish step
 * replaces temporarylist, after which getCount, getItem and getView read the filtered list. Each
 * row reads its size from the database again by ID to show the description.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.SizeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SizesAdapter extends BaseAdapter{

    List<SizeDTO> sizesList = null;
	List<SizeDTO> temporarylist;
	LayoutInflater inflater;
    ViewHolder holder;


	public SizesAdapter(){
	}

	public SizesAdapter(Activity activity, List<SizeDTO> sizesList) {

		this.sizesList = sizesList;
		this.temporarylist = sizesList;

		inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return (temporarylist != null) ? temporarylist.size() : 0;
	}

	public SizeDTO getItem(int position) {
		// Returns null for a position past the end instead of throwing.
		return (temporarylist.size() > position) ? temporarylist.get(position) : null;
	}

	public long getItemId(int position) {
		SizeDTO ramSizeDTO = getItem(position);
		// Falls back to ID 0 when no item exists at the position.
		return (ramSizeDTO != null) ? ramSizeDTO.getId() : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are inflated once and then reused; the holder stored in the tag avoids repeated
        // view lookups.
        if (convertView == null) {
        	 convertView = inflater.inflate(R.layout.list_sizes, null);

        	 holder = new ViewHolder();

        	 holder.txtSizeDescription = ((TextView) convertView.findViewById(R.id.txtSizeDesc));

             convertView.setTag(holder);
		} else {
		   holder = (ViewHolder) convertView.getTag();
		}


        SizeDTO sizeDTO = temporarylist.get(position);

        if (sizeDTO == null) {
    		return convertView;
    	}

        // The text shown comes from this fresh query, not from the description held by the list
        // item.
        SizeDTO temp = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(sizeDTO.getId());

        holder.txtSizeDescription.setText(temp.getSizeDescription());

		return convertView;
	}

	public Filter getFilter() {

		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {

					temporarylist = (List<SizeDTO>) results.values;
					notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<SizeDTO> FilteredArrSubMatches = new ArrayList <SizeDTO>();

				// An empty or null constraint restores the whole list. Otherwise the match is a
				// case-insensitive substring test: "xl" matches both "XL" and "2XL long".
				if (constraint == null || constraint.length() == 0) {
					results.values = sizesList;
					results.count = sizesList.size();
				} else {

					for (int i = 0; i < sizesList.size(); i++) {
						SizeDTO data = sizesList.get(i);
						if (data.getSizeDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
							FilteredArrSubMatches.add(data);
						}
					}
					results.values = FilteredArrSubMatches;
					results.count = FilteredArrSubMatches.size();
				}
				return results;

			}

		};
		return filter;
	}

	static class ViewHolder {
	    TextView 	txtSizeDescription;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
