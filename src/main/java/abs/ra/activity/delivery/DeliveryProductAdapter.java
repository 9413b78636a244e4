/*
 * Binds a list of DeliveryProduct items to list_delivery_pickup rows, reusing row views through a
 * ViewHolder kept as each view's tag. getView fills in the description, codes, an optional tube
 * line, the delivery and pick-up quantities, and the warning and done icons. The tube line and the
 * quantity format depend on global state read from RouteAssistantApp: the laundry code and the
 * MATTRANSPORT module. Tapping the warning icon calls showMessage, which opens an AlertDialog on
 * the activity explaining why the product was flagged.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryProduct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

public class DeliveryProductAdapter extends BaseAdapter {
    
    private Activity activity;
    /**
     * May be null, in which case getCount reports 0 rows.
     */
    private List<DeliveryProduct> temporarylist;
    private LayoutInflater inflater;
    private Context context;
    
    public DeliveryProductAdapter(
            Context context,
            Activity activity,
            List<DeliveryProduct> temporarylist) {
        super();
        this.context = context;
        this.activity = activity;
        this.temporarylist = temporarylist;
        // The inflater comes from the activity, while strings are read through the separate
        // context.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }
    
    @Override
    public int getCount() {
        return temporarylist != null ? temporarylist.size() : 0;
    }
    
    @Override
    public DeliveryProduct getItem(int i) {
        // Returns null past the end instead of throwing; for a list of size 3, getItem(3) is null
        // and getItemId(3) is 0. A negative index still throws.
        return temporarylist.size() > i ? temporarylist.get(i) : null;
    }
    
    @Override
    public long getItemId(int i) {
        DeliveryProduct deliveryProduct = getItem(i);
        return deliveryProduct != null ? deliveryProduct.getId() : 0;
    }
    
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder vh;
        // Only new rows inflate and look up their subviews; recycled rows reuse the holder, so
        // every view below must be set again for each row.
        if (view == null) {
            view = inflater.inflate(R.layout.list_delivery_pickup, null);
            vh = new ViewHolder();
            vh.txtDelivProdSizeDesc = view.findViewById(R.id.txtDelivProdSizeDesc);
            vh.txtDelivProdCode = view.findViewById(R.id.txtDelivProdCode);
            vh.txtDeliveryDelivScheme = view.findViewById(R.id.txtDeliveryDelivScheme);
            vh.txtDelivTube = view.findViewById(R.id.txtDelivTube);
            vh.txtDelivPickUpQty = view.findViewById(R.id.txtDelivPickUpQty);
            vh.txtDelivQty = view.findViewById(R.id.txtDelivQty);
            vh.imgDelivMark = view.findViewById(R.id.imgDelivMark);
            vh.imgDelivDone = view.findViewById(R.id.imgDelivDone);
            vh.editImage = view.findViewById(R.id.editImage);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        DeliveryProduct deliveryProduct = temporarylist.get(position);
        if (deliveryProduct == null) return view;
        // When the size description is exactly "-" or ".", only the product description is shown;
        // otherwise, for example, "Shirt" and "L" become "Shirt L".
        if (("-".equals(deliveryProduct.getSizeDescription())) || (".".equals(deliveryProduct.getSizeDescription())))
            vh.txtDelivProdSizeDesc.setText(deliveryProduct.getProductDescription());
        else
            vh.txtDelivProdSizeDesc
                    .setText(deliveryProduct.getProductDescription() + " " + deliveryProduct.getSizeDescription());
        vh.txtDelivProdCode.setText(deliveryProduct.getProductCode());
        vh.txtDeliveryDelivScheme.setText(deliveryProduct.getDeliverySchemeCode());
        // The tube line shows only when the laundry code equals "BDE"; otherwise GONE removes its
        // space from the row.
        if (!"BDE".equals(RouteAssistantApp.getLaundryCode())) {
            vh.txtDelivTube.setVisibility(View.GONE);
        } else {
            vh.txtDelivTube.setVisibility(View.VISIBLE);
            vh.txtDelivTube.setText(context.getResources().getString(R.string.txtTube) + " " + deliveryProduct.getTube());
        }
        // With MATTRANSPORT the text is actual over planned, e.g. actual 4 and to-deliver "6" give
        // "4/6", and a missing actual gives "0/6"; a null or empty planned value becomes "0".
        // Without the module, the actual value or the raw planned string is shown.
        if (deliveryProduct.getActualDeliverQty() != null) {
            if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
                String toDelivQty =
                        (deliveryProduct.getToDeliverQty() != null && !deliveryProduct.getToDeliverQty().isEmpty()) ? deliveryProduct.getToDeliverQty() : "0";
                // longValue drops any fraction, so 4.0 shows as "4".
                vh.txtDelivPickUpQty.setText(deliveryProduct.getActualDeliverQty().longValue() + "/" + toDelivQty);
            } else
                vh.txtDelivPickUpQty.setText(String.valueOf(deliveryProduct.getActualDeliverQty().longValue()));
        } else {
            if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
                String toDelivQty =
                        (deliveryProduct.getToDeliverQty() != null && !deliveryProduct.getToDeliverQty().isEmpty()) ? deliveryProduct.getToDeliverQty() : "0";
                
                vh.txtDelivPickUpQty.setText(0 + "/" + toDelivQty);
            } else
                vh.txtDelivPickUpQty.setText(deliveryProduct.getToDeliverQty());
        }
        // Reset to defaults on every bind, because a recycled row may have had them changed.
        vh.txtDelivQty.setVisibility(View.VISIBLE);
        vh.editImage.setVisibility(View.INVISIBLE);
        if (deliveryProduct.getActualPickUpQty() != null) {
            if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
                String toPickUpQty =
                        (deliveryProduct.getToPickUpQty() != null && !deliveryProduct.getToPickUpQty().isEmpty()) ? deliveryProduct.getToPickUpQty() : "0";
                
                vh.txtDelivQty.setText(deliveryProduct.getActualPickUpQty().longValue() + "/" + toPickUpQty);
            } else
                vh.txtDelivQty.setText(String.valueOf(deliveryProduct.getActualPickUpQty().longValue()));
        } else {
            if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
                
                String toPickUpQty =
                        (deliveryProduct.getToPickUpQty() != null && !deliveryProduct.getToPickUpQty().isEmpty()) ? deliveryProduct.getToPickUpQty() : "0";
                vh.txtDelivQty.setText(0 + "/" + toPickUpQty);
            } else
                vh.txtDelivQty.setText(deliveryProduct.getToPickUpQty());
            // When no pick-up is recorded and the product needs pick-up entry but is not a
            // straight even return, the quantity is hidden and the edit icon shown in its place.
            if (deliveryProduct.isEnterPickYN() && !deliveryProduct.isStraightEvenReturnYN()) {
                vh.txtDelivQty.setVisibility(View.INVISIBLE);
                vh.editImage.setVisibility(View.VISIBLE);
            }
        }
        vh.imgDelivMark.setVisibility(View.GONE);
        // The warning icon shows for straight even return products whose planned deliver and
        // pick-up strings differ, or are both "0"; since && binds tighter than ||, "5" and "3"
        // show it while "2" and "2" do not.
        if (deliveryProduct.isStraightEvenReturnYN() && (!Objects.equals(deliveryProduct.getToDeliverQty(),
                deliveryProduct.getToPickUpQty()) || "0".equals(deliveryProduct.getToDeliverQty()) && "0".equals(deliveryProduct
                .getToPickUpQty()))) {
            vh.imgDelivMark.setVisibility(View.VISIBLE);
            // With no transaction the icon is enabled at full alpha; with one it is disabled and
            // dimmed to 95 of 255. mutate keeps the alpha change from reaching other drawables
            // that share the same state.
            if (deliveryProduct.getTransactionID() == null) {
                vh.imgDelivMark.setEnabled(true);
                Drawable originalDrawable = vh.imgDelivMark.getDrawable();
                originalDrawable.mutate().setAlpha(255);
                vh.imgDelivMark.setImageDrawable(originalDrawable);
            } else {
                vh.imgDelivMark.setEnabled(false);
                Drawable originalDrawable2 = vh.imgDelivMark.getDrawable();
                originalDrawable2.mutate().setAlpha(95);
                vh.imgDelivMark.setImageDrawable(originalDrawable2);
            }
        }
        // The listener is set again on every bind, so it holds this row's product rather than one
        // from an earlier row.
        vh.imgDelivMark.setOnClickListener(view1 -> showMessage(deliveryProduct));
        vh.imgDelivDone.setVisibility(View.GONE);
        // A transaction ID marks the product as done: the done icon replaces the warning icon.
        if (deliveryProduct.getTransactionID() != null) {
            vh.imgDelivDone.setVisibility(View.VISIBLE);
            vh.imgDelivMark.setVisibility(View.GONE);
        }
        return view;
    }
    public void showMessage(DeliveryProduct product) {
        if (product != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(context.getResources().getString(R.string.titleExclamationMark));
            // The message is chosen in the same order as the warning condition in getView; if
            // neither case holds, the dialog shows only the title and the OK button.
            if (!Objects.equals(product.getToDeliverQty(), product.getToPickUpQty())) {
                builder.setMessage(context.getResources().getString(R.string.msgExclamationMarkMessage1));
            } else if ("0".equals(product.getToDeliverQty()) && "0".equals(product.getToPickUpQty())) {
                builder.setMessage(context.getResources().getString(R.string.msgExclamationMarkMessage2));
            }
            builder.setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
            builder.show();
        }
    }
    
    
    
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
    
    /**
     * Holds the row's subviews so a recycled row does not repeat the findViewById lookups.
     */
    static class ViewHolder {
        TextView txtDelivProdSizeDesc;
        TextView txtDelivProdCode;
        TextView txtDeliveryDelivScheme;
        TextView txtDelivTube;
        TextView txtDelivPickUpQty;
        TextView txtDelivQty;
        ImageView imgDelivMark;
        ImageView imgDelivDone;
        ImageView editImage;
    }
}
