/*
 * Renders each ordered item as a row of description and size, code and finishing method, and
 * ordered quantity. It applies the display rules of OrderHelper to the flat text fields of
 * OrderedItem. Blank values are tested with Utils.isEmptyString instead of null and trim checks on
 * DTOs.
 */
package abs.ra.activity.oneoffordering.delivernow;

import abs.ra.R;
import abs.ra.dao.OrderedItem;
import abs.ra.util.Utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OrderedItemsAdapter extends RecyclerView.Adapter<OrderedItemsAdapter.OrderedItemsViewHolder> {

    private List<OrderedItem> orderedItems;

    public OrderedItemsAdapter(List<OrderedItem> orderedItems) {
        this.orderedItems = orderedItems;
    }

    @NonNull
    @Override
    public OrderedItemsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_ordered_items, parent, false);
        return new OrderedItemsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull OrderedItemsViewHolder holder, int i) {
        int productPos = holder.getAdapterPosition();

        OrderedItem orderedItem = orderedItems.get(productPos);

        // Cleared first, so a recycled row never keeps the previous item's text when this item is
        // null.
        holder.txtProductSizeAndDesc.setText("");
        holder.txtCodeAndFM.setText("");
        holder.txtOrderedItems.setText("");

        if (orderedItem != null) {
            String txtProdSizeAndDesc = "";
            String txtProdDesc = getProdDescription(orderedItem);
            txtProdSizeAndDesc += txtProdDesc + " ";
            txtProdSizeAndDesc += getProdSizeToDisplay(orderedItem);
            holder.txtProductSizeAndDesc.setText(txtProdSizeAndDesc);

            String txtProdCodeAndFm = "";
            String productCode = getProductCode(orderedItem);
            txtProdCodeAndFm += productCode + " ";
            txtProdCodeAndFm += getProdFinMetToDisplay(orderedItem);
            holder.txtCodeAndFM.setText(txtProdCodeAndFm);

            holder.txtOrderedItems.setText(orderedItem.getOrderedQty());
        }
    }

    public String getProdDescription(OrderedItem orderedItem) {
        String prodDesc = "";

        // A custom description wins over the product description. If both are empty the result is
        // "".
        if (!Utils.isEmptyString(orderedItem.getCustomDesc())) {
            prodDesc += orderedItem.getCustomDesc();
        } else if (!Utils.isEmptyString(orderedItem.getProductDesc())) {
            prodDesc += orderedItem.getProductDesc();
        }
        return prodDesc;
    }

    public String getProdSizeToDisplay(OrderedItem orderedItem) {
        String prodSizeToDisplay = "";

        String prodSize = "";

        // Unlike OrderHelper, the size is tested untrimmed against "-*X", while the "all sizes"
        // test trims it and ignores letter case.
        if (!Utils.isEmptyString(orderedItem.getSizeDesc())) {
            prodSize = orderedItem.getSizeDesc();
        }

        if (!"-*X".contains(prodSize) && !"all sizes".equalsIgnoreCase(prodSize.trim())) {
            prodSizeToDisplay += prodSize;
        }
        return prodSizeToDisplay;
    }

    /**
     * Same preference as for the description: the custom code, else the product code, else "".
     */
    public static String getProductCode(OrderedItem orderedItem) {
        String prodCode = "";

        if (!Utils.isEmptyString(orderedItem.getCustomCode())) {
            prodCode += orderedItem.getCustomCode();
        } else if (!Utils.isEmptyString(orderedItem.getProductCode())) {
            prodCode += orderedItem.getProductCode();
        }
        return prodCode;
    }

    public static String getProdFinMetToDisplay(OrderedItem orderedItem) {
        String prodFinMatToDisplay = "";

        String prodFinMatDesc = orderedItem.getFinishingMethodDesc();
        String noFinishingMatSign = "-";
        // "-" means no finishing method and yields a single space. Otherwise a leading space is
        // added, so code "AB12" with method "Folded" reads "AB12  Folded" in the row.
        if (!noFinishingMatSign.equals(prodFinMatDesc.trim())) {
            prodFinMatToDisplay += " " + prodFinMatDesc;
        } else {
            prodFinMatToDisplay += " ";
        }
        return prodFinMatToDisplay;
    }


    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return orderedItems != null ? orderedItems.size() : 0;
    }

    static class OrderedItemsViewHolder extends RecyclerView.ViewHolder {

        private TextView txtProductSizeAndDesc;
        private TextView txtCodeAndFM;
        private TextView txtOrderedItems;

        public OrderedItemsViewHolder(View itemView) {
            super(itemView);
            txtProductSizeAndDesc = (TextView) itemView.findViewById(R.id.txtProductSizeAndDesc);
            txtCodeAndFM = (TextView) itemView.findViewById(R.id.txtCodeAndFM);
            txtOrderedItems = (TextView) itemView.findViewById(R.id.txtOrderedItems);
        }
    }
}
