/*
 * Adapter behind the customer accountability list, with one row per wearer showing number and
 * name, an optional admin number and quantities in and out. The out count turns red when fewer
 * items came out than went in. It keeps a reference to the list passed in and reuses row views
 * through a ViewHolder stored as each view's tag. getWearerId lets the activity map a tapped
 * position to a wearer. Whether the admin number appears depends on the RAWEARERSORTORDER
 * configuration value.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomerAccountabilityAdapter extends BaseAdapter{
    Context context;

    List<WearerAccountabilityInfo> temporaryList;

    LayoutInflater inflater;

    /**
     * Reassigned on every getView call, so it holds the holder of the row being bound and carries
     * nothing from one row to the next.
     */
    ViewHolder holder;

    public CustomerAccountabilityAdapter(Context yourActivity, Activity _activity, List<WearerAccountabilityInfo> customerAccountabilityInfoList) {
        this.context = yourActivity;
        this.temporaryList = customerAccountabilityInfoList;
        this.inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return temporaryList != null ? temporaryList.size() : 0;
    }

    public WearerAccountabilityInfo getItem(int position) {
        // Positions at or past the end give null instead of an exception.
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    public long getWearerId(int position){
        WearerAccountabilityInfo item = getItem(position);
        // Gives 0 when no item exists at the position; the activity stores this value as the
        // current wearer ID.
        return item != null ? item.getWearerId() : 0;
    }

    @Override
    public long getItemId(int position) {
        WearerAccountabilityInfo item = getItem(position);
        // Uses the row's customer ID, so rows for one customer report the same ID; 0 past the end.
        return item != null ? item.getCustomerId() : 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Only new rows are inflated and have their views looked up; recycled rows get their
        // holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_customer_accountability_wearers, null);

            holder = new ViewHolder();
            holder.txtWearerNrAndName = view.findViewById(R.id.txtWearerNrAndName);
            holder.txtWearerAdminNumber= view.findViewById(R.id.txtWearerAdminNumber);
            holder.txtWearerIn = view.findViewById(R.id.txtWearerIn);
            holder.txtWearerOut = view.findViewById(R.id.txtWearerOut);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        WearerAccountabilityInfo wearerAccountabilityInfo = temporaryList.get(position);

        if (wearerAccountabilityInfo == null) {
            return view;
        }

        holder.txtWearerNrAndName.setText(wearerAccountabilityInfo.getWearerNumber() + " " + wearerAccountabilityInfo.getWearerFullName());

        // Hidden first because a recycled row may still show an earlier wearer's admin number;
        // INVISIBLE keeps its space in the layout.
        holder.txtWearerAdminNumber.setVisibility(View.INVISIBLE);
        // sort order 2: wearers are sorted by admin number
        if (RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER") == 2
                && !wearerAccountabilityInfo.getAdminNumber().isEmpty()) {
            holder.txtWearerAdminNumber.setVisibility(View.VISIBLE);
            // Text is the lblWearerAdmin string, then "# ", then the admin number.
            holder.txtWearerAdminNumber.setText(context.getString(R.string.lblWearerAdmin) + "# " +
                                                        wearerAccountabilityInfo.getAdminNumber());
        }

        holder.txtWearerIn.setText(String.valueOf(wearerAccountabilityInfo.getQtyIn()));
        holder.txtWearerOut.setText(String.valueOf(wearerAccountabilityInfo.getQtyOut()));
        // The default colour is reset for the same recycling reason; for example in 4 and out 2
        // turns red, while in 4 and out 4 keeps the default.
        holder.txtWearerOut.setTextColor(Utils.getColor(R.color.listTextLine2Color));
        if(wearerAccountabilityInfo.getQtyOut() < wearerAccountabilityInfo.getQtyIn()){
            holder.txtWearerOut.setTextColor(Utils.getColor(R.color.textColorRed));
        }

        return view;
    }

    static class ViewHolder {
        TextView txtWearerNrAndName;
        TextView txtWearerAdminNumber;
        TextView txtWearerIn;
        TextView txtWearerOut;
    }
}
