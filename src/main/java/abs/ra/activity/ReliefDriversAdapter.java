/*
 * Backs an Android list of relief drivers showing each driver's name, with filtering by typed
 * text. Two lists are held: the complete list passed to the constructor, and the displayed list,
 * which begins as the very same object. A single CustomFilter, created on first request, matches
 * names against the complete list and hands the matches to publishResults. publishResults makes
 * them the displayed list, so count, items, ids and rows all follow the latest filter result.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ReliefDriverDTO;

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

public class ReliefDriversAdapter extends BaseAdapter  implements Filterable {

    /**
     * Complete driver list. Every filter pass starts from here, so widening a query brings back
     * drivers dropped by a narrower one.
     */
    List<ReliefDriverDTO> reliefDriversList;
    /**
     * Currently displayed drivers. Only publishResults reassigns this, always to a whole new list
     * or back to the complete one.
     */
    private List<ReliefDriverDTO> temporaryList;
    private CustomFilter filter;
    LayoutInflater inflater;
    /**
     * Shared holder field, reassigned each time getView binds a row.
     */
    ViewHolder holder;


    public ReliefDriversAdapter(Activity activity, List<ReliefDriverDTO> reliefDriversList) {
        this.reliefDriversList = reliefDriversList;
        this.temporaryList = reliefDriversList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return temporaryList != null ? temporaryList.size() : 0;
    }

    @Override
    public ReliefDriverDTO getItem(int position) {
        // Out-of-range positions give null, e.g. two drivers and position 2 returns null.
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        ReliefDriverDTO result = getItem(position);
        // The driver's original ID serves as the row id; a missing driver gives 0.
        return result != null ? result.getOriginalID() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultRow;

        // Only a fresh row pays for inflation and findViewById. Recycled rows carry their holder
        // in the tag and go straight to binding.
        if (convertView == null) {
            resultRow = inflater.inflate(R.layout.list_relief_drivers, null);
            holder = new ViewHolder();

            holder.reliefDriverName = (TextView) resultRow.findViewById(R.id.txtReliefDriverName);

            resultRow.setTag(holder);
        } else {
            resultRow = convertView;
            holder = (ViewHolder) resultRow.getTag();
        }

        ReliefDriverDTO result = temporaryList.get(position);

        if (result == null) {
            return resultRow;
        }

        holder.reliefDriverName.setText(result.getName());

        return resultRow;
    }

    @Override
    public Filter getFilter() {
        // Lazily built once and then returned to every caller.
        if (filter == null) {
            filter = new CustomFilter();
        }

        return filter;
    }

    static class ViewHolder {
        TextView reliefDriverName;
    }

    private class CustomFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Called on the UI thread with the list built by performFiltering. Assigning it before
            // notifyDataSetChanged lets the list redraw with the filtered drivers.
            temporaryList = (List<ReliefDriverDTO>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<ReliefDriverDTO> filteredList = new ArrayList<ReliefDriverDTO>();

            // No query means no filtering: the complete list object is published as is.
            if (constraint == null || constraint.length() == 0) {
                results.values = reliefDriversList;
                results.count = reliefDriversList.size();
            } else {
                for (int i = 0; i < reliefDriversList.size(); i++) {
                    ReliefDriverDTO reliefDriver = reliefDriversList.get(i);
                    // Matches ignore case and may sit anywhere in the name, so "son" keeps
                    // "Jackson" and "SONIA" and drops "Miller".
                    if (reliefDriver.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(reliefDriver);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }
    }

}
