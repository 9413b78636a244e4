/*
 * Supplies the consumption point rows of a list screen from a list handed in at construction,
 * which the adapter keeps by reference and never reloads itself. Each row shows the department and
 * consumption point text, the driver instruction, a status text colored by its status code, and a
 * scan icon when the point has a proof-of-visit barcode. Rows are recycled through a ViewHolder
 * stored in the view tag, so a row's child views are looked up only once, when it is inflated.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ConsumptionPointAdapter extends BaseAdapter {

    Context context;
    List<ConsumptionPointDTO> temporarylist;
    LayoutInflater inflater;
    ViewHolder holder;

    public ConsumptionPointAdapter() {
    }

    public ConsumptionPointAdapter(Context context, Activity activity,
                                   List<ConsumptionPointDTO> consumptionPoint) {
        super();
        this.context = context;
        this.temporarylist = consumptionPoint;
        this.inflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return this.temporarylist != null ? this.temporarylist.size() : 0;
    }

    @Override
    public ConsumptionPointDTO getItem(int position) {
        // Positions at or past the end give null instead of an exception, and getItemId turns that
        // null into id 0.
        return temporarylist.size() > position ? temporarylist.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        ConsumptionPointDTO item = getItem(position);
        return item != null ? item.getId() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only a fresh row is inflated and searched for its children; a recycled row brings its
        // holder back through the tag set below.
        if (view == null) {
            view = inflater.inflate(R.layout.list_consumption_point, null);

            holder = new ViewHolder();

            holder.txtDepAndConsPointDesc = view.findViewById(R.id.txtDepAndConsPointDesc);

            holder.txtConsPointStatus = view.findViewById(R.id.txtConsPointStatus);
            holder.txtConsPointInstructions = view.findViewById(R.id.txtConsPointInstructions);
            holder.imgScanPOV = view.findViewById(R.id.imgPOVScan);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ConsumptionPointDTO consPoint = temporarylist.get(position);
        // A null entry returns the row without binding any text, so a recycled row keeps what it
        // showed before.
        if (consPoint == null) {
            return view;
        }

        holder.txtDepAndConsPointDesc.setText(consPoint
                .getDepartment().getDepartmentDescription()
                + " "
                + consPoint.getConsPointDescription());

        // The scan icon appears only for a non-null, non-empty barcode; GONE rather than INVISIBLE
        // lets the row close the gap.
        if (consPoint.getPovBarcode() != null && !"".equals(consPoint.getPovBarcode() )) {
            holder.imgScanPOV.setVisibility(View.VISIBLE);
        } else {
            holder.imgScanPOV.setVisibility(View.GONE);
        }

        holder.txtConsPointInstructions.setText(consPoint.getDriverInstruction());
        holder.txtConsPointStatus.setText(consPoint.getStatusDescription(context));

        // Status 0 is red, 1 orange and 2 green; any other code leaves the text color as it
        // already was.
        if(consPoint.getStatus() == 0) {
            holder.txtConsPointStatus.setTextColor(Utils.getColor(R.color.textColorRed));
        } else if (consPoint.getStatus() == 1) {
            holder.txtConsPointStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
        } else if (consPoint.getStatus() == 2) {
            holder.txtConsPointStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
        }

        return view;
    }

    static class ViewHolder {
        TextView txtDepAndConsPointDesc;
        TextView txtConsPointStatus;
        TextView txtConsPointInstructions;
        ImageView imgScanPOV;
    }
}
