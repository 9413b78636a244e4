/*
 * Adapter for the route accountability list, with one row per customer entry showing name, account
 * number, department number and quantities in and out. Rows are recycled through a ViewHolder kept
 * as each view's tag, and the out quantity turns red when it is below the in quantity. The list
 * given to the constructor is used directly.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class RouteAccountabilityAdapter extends BaseAdapter {
    Context context;

    List<WearerAccountabilityInfo> temporaryList;

    LayoutInflater inflater;

    ViewHolder holder;

    /**
     * Taken once from the context in the constructor and used for the account number label.
     */
    Resources res;

    public RouteAccountabilityAdapter(Context context, Activity _activity, List<WearerAccountabilityInfo> categoryOfflineList) {
        this.context = context;
        this.temporaryList = categoryOfflineList;
        this.inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return temporaryList != null ? temporaryList.size() : 0;
    }

    public WearerAccountabilityInfo getItem(int position) {
        // Positions at or past the end give null.
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        WearerAccountabilityInfo item = getItem(position);
        // The row's customer ID, or 0 when there is no item at the position.
        return item != null ? item.getCustomerId() : 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Only new rows are inflated; recycled rows reuse the holder stored in their tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_route_accountability, null);

            holder = new ViewHolder();
            holder.txtCustomerName = view.findViewById(R.id.txtCustomerName);
            holder.txtAccountNumber = view.findViewById(R.id.txtAccountNumber);
            holder.txtDeptNr = view.findViewById(R.id.txtDeptNr);
            holder.txtIn = view.findViewById(R.id.txtIn);
            holder.txtOut = view.findViewById(R.id.txtOut);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The ListView asks only for positions below getCount, which here is the list size.
        WearerAccountabilityInfo wearerAccountabilityInfo = temporaryList.get(position);

        if (wearerAccountabilityInfo == null) {
            return view;
        }

        holder.txtCustomerName.setText(wearerAccountabilityInfo.getCustomerName());
        // For customer number 1234 the text is the accountNr string, a space, then 1234.
        holder.txtAccountNumber.setText(res.getString(R.string.accountNr) + " " + wearerAccountabilityInfo.getCustomerNumber());
        holder.txtDeptNr.setText(String.valueOf(wearerAccountabilityInfo.getDepartmentNr()));
        holder.txtIn.setText(String.valueOf(wearerAccountabilityInfo.getQtyIn()));
        holder.txtOut.setText(String.valueOf(wearerAccountabilityInfo.getQtyOut()));
        // Reset on every bind so a recycled red row does not stay red; for example in 10 and out 7
        // turns red.
        holder.txtOut.setTextColor(Utils.getColor(R.color.listTextLine2Color));
        if(wearerAccountabilityInfo.getQtyOut() < wearerAccountabilityInfo.getQtyIn()){
            holder.txtOut.setTextColor(Color.RED);
        }

        return view;
    }

    static class ViewHolder {

        TextView txtCustomerName;
        TextView txtAccountNumber;
        TextView txtDeptNr;
        TextView txtIn;
        TextView txtOut;
    }
}
