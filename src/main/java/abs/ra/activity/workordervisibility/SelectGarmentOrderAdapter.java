/*
 * Backs the work order list: each row shows the order number and the wearer's number and name, and
 * the filter narrows rows by order number. workOrdersList keeps the full list given to the
 * constructor, while temporarylist holds the rows that are counted and drawn. Both start as the
 * same list object, and only publishResults replaces temporarylist. getItemId answers with the
 * wearer's ID, which SelectGarmentOrderActivity stores as the current wearer.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.dao.WorkOrderDTO;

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

public class SelectGarmentOrderAdapter extends BaseAdapter implements Filterable {

    /**
     * The full list; every filter pass searches this, never the filtered rows.
     */
    List<WorkOrderDTO> workOrdersList;
    /**
     * The rows currently shown. publishResults swaps it for the match list, or back to
     * workOrdersList when the constraint is empty.
     */
    List<WorkOrderDTO> temporarylist;
    LayoutInflater inflater;
    /**
     * A single shared holder that getView reassigns for each row before using it.
     */
    ViewHolder holder;

    public SelectGarmentOrderAdapter(Activity activity, List<WorkOrderDTO> workOrdersList) {
        this.workOrdersList = workOrdersList;
        this.temporarylist = workOrdersList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list from the query shows as an empty list instead of failing.
        return temporarylist != null ? temporarylist.size() : 0;
    }

    @Override
    public WorkOrderDTO getItem(int position) {
        // A position past the end yields null instead of throwing; negative positions are not
        // checked.
        return temporarylist.size() > position ? temporarylist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        WorkOrderDTO rowItem = getItem(position);
        // Returns 0 past the end; otherwise the order's wearer is dereferenced to get its ID.
        return rowItem != null ? rowItem.getWearer().getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows carry their holder in the view tag, so the findViewById lookups run only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_select_garment_order, null);
            holder = new ViewHolder();
            holder.txtWorkOrderNumber = convertView.findViewById(R.id.txtWorkOrderNumber);
            holder.txtWearerDetailsWO = convertView.findViewById(R.id.txtWearerDetailsWO);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WorkOrderDTO rowItem = temporarylist.get(position);
        if (rowItem == null)
            return convertView;

        holder.txtWorkOrderNumber.setText(String.valueOf(rowItem.getWorkOrderNumber()));
        holder.txtWearerDetailsWO.setText(rowItem.getWearer().getWearerNumber() + " " + rowItem.getWearer().getFullName());
        return convertView;
    }


    @Override
    public Filter getFilter() {
        return new SelectGarmentOrderFilter();
    }

    static class ViewHolder {
        TextView txtWorkOrderNumber;
        TextView txtWearerDetailsWO;
    }

    private class SelectGarmentOrderFilter extends Filter {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {

            temporarylist = (List<WorkOrderDTO>) filterResults.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            final List<WorkOrderDTO> results = new ArrayList<WorkOrderDTO>();

            // Matching is a case-insensitive substring test on the order number's text. For
            // example, "45" keeps order 10452 and drops 10723.
            if (constraint != null && constraint.length() != 0) {

                for (int i = 0; i < workOrdersList.size(); i++) {
                    WorkOrderDTO item = workOrdersList.get(i);

                    if (String.valueOf(item.getWorkOrderNumber()).toLowerCase().contains(constraint.toString().toLowerCase()))
                        results.add(item);
                }

                filterResults.values = results;
                filterResults.count = results.size();

            } else {
                // An empty or null constraint restores the full list object itself, not a copy.
                filterResults.values = workOrdersList;
                filterResults.count = workOrdersList.size();
            }
            return filterResults;
        }
    }
}
