/*
 * Feeds reason codes into an Android list and lets the user narrow them by typed text. The adapter
 * keeps two lists: the full list it was given, and the list currently shown, which starts as that
 * same list object. getFilter hands out one shared CustomFilter. Each filter pass builds its
 * matches from the full list, and publishResults swaps them in as the shown list. getCount,
 * getItem and getView therefore always read the filtered view, while a new query always searches
 * everything.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ReasonCodeDTO;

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

public class ReasonCodesAdapter extends BaseAdapter implements Filterable {

    /**
     * Full source list. performFiltering always searches this one, so a narrower query never loses
     * items hidden by an earlier one.
     */
    List<ReasonCodeDTO> reasonCodeList;
    /**
     * List actually displayed. publishResults replaces it as a whole and never edits it in place.
     */
    private List<ReasonCodeDTO> temporaryList;
    private CustomFilter filter;
    LayoutInflater inflater;
    /**
     * Holder of the row most recently bound in getView; it is overwritten on every call.
     */
    ViewHolder holder;


    public ReasonCodesAdapter(Activity activity, List<ReasonCodeDTO> reasonCodeList) {
        this.reasonCodeList = reasonCodeList;
        this.temporaryList = reasonCodeList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return temporaryList != null ? temporaryList.size() : 0;
    }

    @Override
    public ReasonCodeDTO getItem(int position) {
        // Positions at or past the end yield null instead of throwing, e.g. with size 3, position
        // 3 gives null.
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        ReasonCodeDTO result = getItem(position);
        // Rows without an item report id 0.
        return result != null ? result.getReasonCodeID() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View resultRow;

        // A new row is inflated and its TextView cached once in the row's tag, so recycled rows
        // reuse the holder and skip findViewById.
        if (convertView == null) {
            resultRow = inflater.inflate(R.layout.list_flags, null);
            holder = new ViewHolder();

            holder.flagDescription = (TextView) resultRow.findViewById(R.id.txtFlagDescription);

            resultRow.setTag(holder);
        } else {
            resultRow = convertView;
            holder = (ViewHolder) resultRow.getTag();
        }

        ReasonCodeDTO result = temporaryList.get(position);

        if (result == null) {
            return resultRow;
        }

        holder.flagDescription.setText(result.getDescription());

        return resultRow;
    }

    @Override
    public Filter getFilter() {
        // Created lazily and reused, so every caller shares one filter instance.
        if (filter == null) {
            filter = new CustomFilter();
        }

        return filter;
    }

    static class ViewHolder {
        TextView flagDescription;
    }

    private class CustomFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering. Swapping the list before
            // notifyDataSetChanged makes the list redraw with the new count and rows.
            temporaryList = (List<ReasonCodeDTO>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<ReasonCodeDTO> filteredList = new ArrayList<ReasonCodeDTO>();

            // A null or empty query restores the full list object itself rather than a copy.
            if (constraint == null || constraint.length() == 0) {
                results.values = reasonCodeList;
                results.count = reasonCodeList.size();
            } else {
                for (int i = 0; i < reasonCodeList.size(); i++) {
                    ReasonCodeDTO reasonCode = reasonCodeList.get(i);
                    // Case-insensitive substring match on the description: the query "tor" keeps
                    // "Torn sleeve" and drops "Missing button".
                    if (reasonCode.getDescription().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(reasonCode);
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }
    }

}
