/*
 * Backs the order lines list: each row shows a product's description and code, its size, and the
 * ordered, issued and to-do quantities. The filter narrows rows by product description.
 * workOrdersLineList keeps the full list given to the constructor, and temporarylist is what
 * getCount, getItem and getView read. Both start as the same list object, and only the filter's
 * publishResults replaces temporarylist.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.dao.WorkOrderLineDTO;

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

public class ViewGarmentOrderAdapter extends BaseAdapter implements Filterable {

    /**
     * The full list that every filter pass searches.
     */
    List<WorkOrderLineDTO> workOrdersLineList;
    /**
     * The rows currently shown; this is swapped for the match list or for the full list when
     * results are published.
     */
    List<WorkOrderLineDTO> temporarylist;
    LayoutInflater inflater;
    /**
     * A single shared holder that getView reassigns for each row before using it.
     */
    ViewHolder holder;

    public ViewGarmentOrderAdapter(Activity activity, List<WorkOrderLineDTO> workOrdersLineList) {
        this.workOrdersLineList = workOrdersLineList;
        this.temporarylist = workOrdersLineList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list from the query shows as no rows instead of failing.
        return temporarylist != null ? temporarylist.size() : 0;
    }

    @Override
    public WorkOrderLineDTO getItem(int position) {
        // A position past the end yields null instead of throwing.
        return temporarylist.size() > position ? temporarylist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        WorkOrderLineDTO rowItem = getItem(position);
        // Row IDs are the line's own ID, or 0 for a position past the end.
        return rowItem != null ? rowItem.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows keep their holder in the tag, so the six lookups run only when a row is
        // first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_view_garment_order, null);
            holder = new ViewHolder();
            holder.txtProductDesc = convertView.findViewById(R.id.txtProductDesc);
            holder.txtProductCode = convertView.findViewById(R.id.txtProductCode);
            holder.txtSizeDesc = convertView.findViewById(R.id.txtSizeDesc);
            holder.txtOrdered = convertView.findViewById(R.id.txtOrdered);
            holder.txtIssued = convertView.findViewById(R.id.txtIssued);
            holder.txtToDo = convertView.findViewById(R.id.txtToDo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WorkOrderLineDTO rowItem = temporarylist.get(position);
        if (rowItem == null)
            return convertView;

        holder.txtProductDesc.setText(rowItem.getProduct().getProductDescription());
        holder.txtProductCode.setText(rowItem.getProduct().getProductCode());
        holder.txtSizeDesc.setText(rowItem.getSize().getSizeDescription());
        holder.txtOrdered.setText(String.valueOf(rowItem.getQtyOrdered()));
        // The Issued column shows the filled quantity.
        holder.txtIssued.setText(String.valueOf(rowItem.getQtyFilled()));
        holder.txtToDo.setText(String.valueOf(rowItem.getQtyToDo()));

        return convertView;
    }


    @Override
    public Filter getFilter() {

        // Each call returns a new Filter that keeps no state of its own; it reads
        // workOrdersLineList and writes temporarylist on this adapter.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {

                // Android calls this on the UI thread after performFiltering; notifyDataSetChanged
                // makes the list redraw with the new count and rows.
                temporarylist = (List<WorkOrderLineDTO>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                final List<WorkOrderLineDTO> results = new ArrayList<WorkOrderLineDTO>();

                // Android's Filter runs this off the UI thread, so the loop reads
                // workOrdersLineList while the UI may still be drawing temporarylist.
                if (constraint != null && constraint.length() != 0) {

                    for (int i = 0; i < workOrdersLineList.size(); i++) {
                        WorkOrderLineDTO item = workOrdersLineList.get(i);

                        // The test is a case-insensitive substring match. For example, "SHIRT"
                        // matches "Work Shirt". String.valueOf turns a null description into
                        // "null", so such a line does not throw.
                        if (String.valueOf(item.getProduct().getProductDescription()).toLowerCase().contains(constraint.toString().toLowerCase()))
                            results.add(item);
                    }

                    filterResults.values = results;
                    filterResults.count = results.size();

                } else {
                    // An empty or null constraint restores the full list object itself.
                    filterResults.values = workOrdersLineList;
                    filterResults.count = workOrdersLineList.size();
                }
                return filterResults;
            }
        };
    }

    static class ViewHolder {
        TextView txtProductDesc;
        TextView txtProductCode;
        TextView txtSizeDesc;
        TextView txtOrdered;
        TextView txtIssued;
        TextView txtToDo;
    }
}
