/*
 * Binds soil count products to list rows that show the description and size, the product code, the
 * soil count, optional ruin and lost counts, an optional next delivery date, and a mandatory-count
 * marker. The constructor reads the configuration flags once, so a changed setting takes effect
 * only when a new adapter is built. getView fills the shared holder and the autoSoilCount field
 * for the current row before it calls initNextDelDateTextView and displaySoilCountTxt. Those two
 * helpers read only that state, so they must not be called from anywhere else.
 */
package abs.ra.activity.soilcount;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.SoilCountProduct;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SoilCountProductAdapter extends BaseAdapter {
    List<SoilCountProduct> temporaryList;
    boolean soilCountLoss;
    boolean hasUNFCustom;
    /**
     * Auto-soil display is used only when this value is exactly 1.
     */
    int autoSoilCountOptions;
    LayoutInflater inflater;
    /**
     * Refers to the row that getView is binding at the moment; the helper methods write through
     * it.
     */
    SoilCountProductAdapter.ViewHolder holder;
    Resources res;
    Activity currentAct;
    /**
     * Recomputed for each row in getView before displaySoilCountTxt reads it.
     */
    boolean autoSoilCount;
    static class ViewHolder {
        TextView txtProductDescAndSize;
        TextView txtProductCode;
        TextView txtSoilCount;
        TextView txtNextDelDate;
        TextView txtProductAutosoil;
        TextView txtRuin;
        TextView txtLost;
        /**
         * The inflated default size in pixels and the default colors, captured so a recycled row
         * can be restored after it was styled for auto-soil.
         */
        float soilCountTextSize;
        ColorStateList soilCountTextColors;
    }

    public SoilCountProductAdapter(Activity activity, List<SoilCountProduct> temporaryList) {
        this.temporaryList = temporaryList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        soilCountLoss = RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS");
        autoSoilCountOptions = RouteAssistantApp.getIntegerConfigurationValue("AUTOSOILCOUNTOPTIONS");
        hasUNFCustom = RouteAssistantApp.hasModule("UNFCUSTOM");
        res = activity.getResources();
        currentAct = activity;
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view instead of an exception.
        return temporaryList != null ? temporaryList.size() : 0;
    }

    @Override
    public SoilCountProduct getItem(int position) {
        // Returns null for an index past the end instead of throwing; getView does not use this
        // method.
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when no recycled view is supplied; otherwise the holder
            // comes from the view's tag.
            convertView = inflater.inflate(R.layout.list_soil_count_products, null);
            holder = new SoilCountProductAdapter.ViewHolder();
            holder.txtProductDescAndSize = (TextView) convertView.findViewById(R.id.txtProductDesc);
            holder.txtProductCode = (TextView) convertView.findViewById(R.id.txtProductCode);
            holder.txtNextDelDate = (TextView) convertView.findViewById(R.id.txtNextDelDate);
            holder.txtSoilCount = (TextView) convertView.findViewById(R.id.txtSoilCountValue);
            // getTextSize returns pixels, which is why displaySoilCountTxt restores the size with
            // COMPLEX_UNIT_PX.
            holder.soilCountTextSize = holder.txtSoilCount.getTextSize();
            holder.soilCountTextColors = holder.txtSoilCount.getTextColors();
            holder.txtProductAutosoil = (TextView) convertView.findViewById(R.id.txtProductAutosoil);
            holder.txtRuin = (TextView) convertView.findViewById(R.id.txtRuinCountValue);
            holder.txtLost = (TextView) convertView.findViewById(R.id.txtLostCountValue);
            convertView.setTag(holder);
        } else {
            holder = (SoilCountProductAdapter.ViewHolder) convertView.getTag();
        }
        SoilCountProduct product = temporaryList.get(position);
        if (product != null) {
            String soilCountTxt = "-";
            // A size of "-" or "." counts as no size. For example, "Towel" with "L" shows "Towel
            // L", but with "-" it shows just "Towel".
            if ("-".equals(product.getSizeDescription()) || ".".equals(product.getSizeDescription())) {
                holder.txtProductDescAndSize.setText(product.getProductDescription());
            } else {
                holder.txtProductDescAndSize.setText(product.getProductDescription() + " " + product.getSizeDescription());
            }
            holder.txtProductCode.setText(product.getProductCode());
            initNextDelDateTextView(product);
            holder.txtNextDelDate.setVisibility((hasUNFCustom) ? View.VISIBLE : View.GONE);
            holder.txtRuin.setVisibility(soilCountLoss ? View.VISIBLE : View.GONE);
            holder.txtLost.setVisibility(soilCountLoss ? View.VISIBLE : View.GONE);

            autoSoilCount = autoSoilCountOptions == 1 && product.isAutoSoil();

            if (null != product.getTransactionDTO()) {
                // long2 holds the soil count, long3 the ruin count and long4 the lost count. Any
                // null value shows as "-".
                soilCountTxt = null != product.getTransactionDTO().getLong2() ? String.valueOf(product.getTransactionDTO().getLong2()) : "-";
                // When loss counting is off, ruin and lost show "-" even if values exist; those
                // views are hidden anyway.
                holder.txtRuin.setText(soilCountLoss && null != product.getTransactionDTO().getLong3() ? String.valueOf(product.getTransactionDTO().getLong3()) : "-");
                holder.txtLost.setText(soilCountLoss && null != product.getTransactionDTO().getLong4() ? String.valueOf(product.getTransactionDTO().getLong4()) : "-");
            }else {
                // Recycled rows must be reset here, or they would keep another product's counts.
                holder.txtRuin.setText("-");
                holder.txtLost.setText("-");
            }
            displaySoilCountTxt(soilCountTxt);
            // Runs one database query for each bound row.
            boolean existsSoilCountPerSoilTicketTransaction = DatabaseHelper.getInstance().getTransactionDBManager().existsSoilCountPerSoilTicketTransaction(product.getId());

            // The marker shows only when mandatory soil count is 1, settlement is active, the
            // product is not auto-soil, and no per-ticket soil count transaction exists yet.
            if (RouteAssistantApp.getIntegerConfigurationValue("RAMANDATORYSOILCOUNT") == 1 && RouteAssistantApp.getSettlementActive() && !product.isAutoSoil()
                    && !existsSoilCountPerSoilTicketTransaction) {
                holder.txtProductAutosoil.setVisibility(View.VISIBLE);
            } else {
                holder.txtProductAutosoil.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    private void initNextDelDateTextView(SoilCountProduct product) {
        if (hasUNFCustom) {
            long nextDeliveryDate = product.getNextDelDate();
            // A date of 0 or less gives an empty label; a positive value is formatted at the start
            // of that day using device settings.
            String nextDeliveryDateTxt = nextDeliveryDate > 0 ? res.getString(R.string.txtNextDelDate) + " " +
                    ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDate(nextDeliveryDate).atStartOfDay(), false) : "";
            holder.txtNextDelDate.setText(nextDeliveryDateTxt);
        }
    }
    private void displaySoilCountTxt(String soilCountTxt) {
        if (autoSoilCount) {
            holder.txtSoilCount.setText(RouteAssistantApp.getContext().getString(R.string.txtAutoSoil));
            // Auto-soil rows show a label in 12sp grey. The else branch restores the captured
            // defaults, so a recycled row does not keep this styling.
            holder.txtSoilCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.txtSoilCount.setTextColor(Utils.getColor(R.color.textColorGrey));
        } else {
            holder.txtSoilCount.setText(soilCountTxt);
            holder.txtSoilCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.soilCountTextSize);
            holder.txtSoilCount.setTextColor(holder.soilCountTextColors);
        }
    }
}
