/*
 * Adapter for the wearer's product list, where each row shows description, code, size, quantities
 * in and out and delivery date. The out count is red when fewer items came out than went in. Rows
 * reuse views through a ViewHolder kept as each view's tag, and the constructor keeps a reference
 * to the given list. getItemId reports the row's product ID.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class WearerAccountabilityAdapter extends BaseAdapter {
    Context context;

    List<WearerAccountabilityInfo> temporaryList;

    LayoutInflater inflater;

    ViewHolder holder;

    public WearerAccountabilityAdapter(Context yourActivity, Activity _activity, List<WearerAccountabilityInfo> wearerAccountabilityInfoList) {
        this.context = yourActivity;
        this.temporaryList = wearerAccountabilityInfoList;
        this.inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The row's product ID, or 0 when there is no item at the position.
        return item != null ? item.getProductId() : 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Only new rows are inflated; recycled rows reuse the holder from their tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_wearer_accountability, null);

            holder = new ViewHolder();
            holder.txtProductDesc = view.findViewById(R.id.txtProductDesc);
            holder.txtProductCode = view.findViewById(R.id.txtProductCode);
            holder.txtSize = view.findViewById(R.id.txtSize);
            holder.txtIn = view.findViewById(R.id.txtIn);
            holder.txtOut = view.findViewById(R.id.txtOut);
            holder.txtDate = view.findViewById(R.id.txtDate);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        WearerAccountabilityInfo wearerAccountabilityInfo = temporaryList.get(position);

        if (wearerAccountabilityInfo == null) {
            return view;
        }

        holder.txtProductDesc.setText(wearerAccountabilityInfo.getProductDesc());
        holder.txtProductCode.setText(wearerAccountabilityInfo.getProductCode());
        // Every space is removed from the size, so "M 32" shows as "M32".
        holder.txtSize.setText(wearerAccountabilityInfo.getSize().replace(" ", ""));
        holder.txtIn.setText(String.valueOf(wearerAccountabilityInfo.getQtyIn()));
        holder.txtOut.setText(String.valueOf(wearerAccountabilityInfo.getQtyOut()));
        // The delivery date is stored as a long, converted to a date, then formatted by month and
        // day.
        holder.txtDate.setText(ABSDateUtils.formatDateMonthDay(ABSDateUtils.fromLongToLocalDate(wearerAccountabilityInfo.getDeliveryDate())));
        // Reset on every bind so a recycled red row does not stay red; for example in 3 and out 1
        // turns red.
        holder.txtOut.setTextColor(Utils.getColor(R.color.listTextLine2Color));
        if(wearerAccountabilityInfo.getQtyOut() < wearerAccountabilityInfo.getQtyIn()){
            holder.txtOut.setTextColor(Color.RED);
        }

        return view;
    }

    static class ViewHolder {

        TextView txtProductDesc;
        TextView txtProductCode;
        TextView txtSize;
        TextView txtIn;
        TextView txtOut;
        TextView txtDate;
    }
}
