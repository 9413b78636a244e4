/*
 * Feeds a ListView with one row per delivery product: size description, product description, code,
 * an optional tube line, the quantity to deliver and, for straight-even-return products only, the
 * pickup quantity. Row views are reused through a ViewHolder stored as each view's tag. The tube
 * line appears only when the app's laundry code equals the BDE code, and the size description is
 * hidden when it matches a placeholder pattern.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryProduct;
import abs.ra.util.CustomerCode;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Pattern;

public class ProductsAdapter extends BaseAdapter {

    /**
     * The caller's list is held as-is, so changes to it show after notifyDataSetChanged; null
     * shows zero rows.
     */
    List<DeliveryProduct> temporarylist;
    LayoutInflater inflater;
    ViewHolder holder;
    Context context;
    /**
     * Case-insensitive; since matches() needs the whole string to match, "-" and "DEFAULT" are
     * placeholders while "M-L" or "default size" are shown.
     */
    private static final Pattern INVALID_SIZE_PATTERN = Pattern.compile("(?i)(-|\\.|\\*|default)");

    public ProductsAdapter() {

    }

  /* Constructor */
    public ProductsAdapter(Activity activity, List<DeliveryProduct> productList) {
        this.context = activity.getApplicationContext();
        this.temporarylist = productList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (temporarylist == null) {
            return 0;
        } else {
            return temporarylist.size();
        }
    }

    @Override
    public DeliveryProduct getItem(int position) {
        // No null check on the list here, unlike getCount; positions at or beyond the size return
        // null.
        if (temporarylist.size() <= position) {
            return null;
        } else {
            return temporarylist.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_stopdetails, null);
            holder = new ViewHolder();
            holder.txtDelivSizeDesc = convertView.findViewById(R.id.txtStopDetailsProdSize);
            holder.txtDelivProdDesc = convertView.findViewById(R.id.txtStopDetailsProdDesc);
            holder.txtDelivProdCode = convertView.findViewById(R.id.txtStopDetailsProdCode);
            holder.txtDelivTube = convertView.findViewById(R.id.txtStopDetailsTube);
            holder.txtDelivQty = convertView.findViewById(R.id.txtStopDetailsDelivQty);
            holder.txtDelivPickUpQty = convertView.findViewById(R.id.txtStopDetailsDelivPickUpQty);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DeliveryProduct currProduct = temporarylist.get(position);
        if (currProduct == null) {
            return convertView;
        }
        //Hide the size description if it is only a placeholder value
        if (shouldDisplayProductSizeDescription(currProduct.getSizeDescription())) {
            holder.txtDelivSizeDesc.setVisibility(View.VISIBLE);
            holder.txtDelivSizeDesc.setText(currProduct.getSizeDescription());
        } else {
            holder.txtDelivSizeDesc.setVisibility(View.GONE);
            // Clearing the text as well stops a recycled row from keeping an earlier product's
            // size.
            holder.txtDelivSizeDesc.setText("");
        }
        holder.txtDelivProdDesc.setText(currProduct.getProductDescription());
        holder.txtDelivProdCode.setText(currProduct.getProductCode());
        // A null laundry code does not equal the BDE code, so the tube line is hidden then.
        if (!CustomerCode.BDE.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            holder.txtDelivTube.setVisibility(View.GONE);
        } else {
            holder.txtDelivTube.setVisibility(View.VISIBLE);
            // Text is the localized tube label, a space, then the tube value.
            holder.txtDelivTube.setText(context.getResources().getString(R.string.txtTube) + " " + currProduct.getTube());
        }
        holder.txtDelivQty.setText(currProduct.getToDeliverQty());
        // Non-straight-even-return products get an empty pickup field, so recycled rows keep no
        // old value.
        holder.txtDelivPickUpQty.setText(currProduct.isStraightEvenReturnYN() ? currProduct.getToPickUpQty() : "");

        return convertView;
    }

    static class ViewHolder {
        TextView txtDelivPickUpQty;
        TextView txtDelivQty;
        TextView txtDelivTube;
        TextView txtDelivProdDesc;
        TextView txtDelivProdCode;
        TextView txtDelivSizeDesc;
    }

    /**
     * The description must be non-null, because matcher throws NullPointerException on null; e.g.
     * "*" returns false and "XL" returns true.
     */
    public boolean shouldDisplayProductSizeDescription(String productSizeDescription) {
        /*
         * Do NOT show the Size Description if it is just one of the
         * placeholder values "-", ".", "*" or "default" (case-insensitive)
         */
        return !INVALID_SIZE_PATTERN.matcher(productSizeDescription).matches();
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
