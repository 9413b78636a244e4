/*
 * Binds each order delivery transaction to a row showing the product's description and size, code
 * and finishing method, unit price, circulating inventory and an editable quantity. The product
 * behind a row is looked up for the current customer from the transaction's long3, long4 and
 * long5, and its texts come from OrderHelper. Each row's quantity field carries one
 * CustomTextWatcher. It parses the typed value into the transaction's long1, in the list shared
 * with OrderDeliveryActivity, and then asks the activity to refresh its total.
 */
package abs.ra.activity.oneoffordering.delivernow;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.oneoffordering.OrderHelper;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OrderDeliveryAdapter extends RecyclerView.Adapter<OrderDeliveryAdapter.OrderDeliveryViewHolder> {

    private final OrderDeliveryActivity activity;
    /**
     * Same list object as the activity's, so the edits made here are what the activity totals and
     * saves.
     */
    private final List<TransactionDTO> orderTransactionsList;
    private final ConsumptionPointDTO consumptionPoint;
    private final int noOfDecimalsPrice = RouteAssistantApp.getNoOfPriceDecimals();

    public OrderDeliveryAdapter(OrderDeliveryActivity activity, List<TransactionDTO> orderTransactionsList, ConsumptionPointDTO consumptionPoint) {
        this.activity = activity;
        this.orderTransactionsList = orderTransactionsList;
        this.consumptionPoint = consumptionPoint;
    }

    @NonNull
    @Override
    public OrderDeliveryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_order_delivery_products, parent, false);
        return new OrderDeliveryViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return orderTransactionsList != null ? orderTransactionsList.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull OrderDeliveryViewHolder holder, int i) {
        int productPos = holder.getAdapterPosition();
        TransactionDTO orderTransactions = orderTransactionsList.get(productPos);

        // When no customer product matches, the row keeps whatever it showed before and gets no
        // quantity watcher, so editing it cannot change the transaction.
        CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), orderTransactions.getLong3(), orderTransactions.getLong4(), orderTransactions.getLong5());
        if (customerProduct != null) {
            String txtProdSizeAndDesc = "";
            String txtProdDesc = OrderHelper.getProdDescription(customerProduct);
            txtProdSizeAndDesc += txtProdDesc + " ";
            txtProdSizeAndDesc += OrderHelper.getProdSizeToDisplay(customerProduct);
            holder.txtSizeAndDesc.setText(txtProdSizeAndDesc);

            String txtProdCodeAndFm = "";
            String productCode = OrderHelper.getProductCode(customerProduct);
            txtProdCodeAndFm += productCode + " ";
            txtProdCodeAndFm += OrderHelper.getProdFinMetToDisplay(customerProduct);
            holder.txtCodeAndFM.setText(txtProdCodeAndFm);

            ConsumpPointProdDTO consumpPointProdDTO = DatabaseHelper.getInstance().getConsumpPointProdDBManager().getConsumptionPointProd(customerProduct.getId(), consumptionPoint.getId());

            // Inventory is shown only for a positive circulating inventory of this product at the
            // given consumption point. A missing record or a zero value hides it.
            if (consumpPointProdDTO != null && consumpPointProdDTO.getCircInventory() > 0) {
                holder.layoutInventory.setVisibility(View.VISIBLE);
                holder.txtInventoryValue.setText(String.valueOf(consumpPointProdDTO.getCircInventory()));
            } else {
                holder.layoutInventory.setVisibility(View.GONE);
            }

            // Set before the new watcher is attached, so filling in the stored quantity is not
            // read back as an edit by that watcher.
            holder.etOrderDeliveryQuantity.setText(String.valueOf(orderTransactions.getLong1()));


            // Rounded and formatted with the configured price decimals, unlike the activity total,
            // which is formatted with two.
            double priceRounded = Utils.round(orderTransactions.getDouble1(), noOfDecimalsPrice);
            holder.txtPrice.setText(Utils.formatDouble(priceRounded, noOfDecimalsPrice));

            // The watcher keeps the position captured at bind time and always writes to that
            // index.
            holder.setTextChangedListener(new CustomTextWatcher(holder, productPos));
        }
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only for the same
        // position. A captured index therefore always matches the row it edits.
        return position;
    }

    static class OrderDeliveryViewHolder extends RecyclerView.ViewHolder {

        TextView txtSizeAndDesc;
        TextView txtCodeAndFM;
        TextView txtPrice;
        EditText etOrderDeliveryQuantity;
        LinearLayout layoutInventory;
        TextView txtInventoryValue;
        TextWatcher textWatcher;

        public OrderDeliveryViewHolder(View itemView) {
            super(itemView);
            txtSizeAndDesc = (TextView) itemView.findViewById(R.id.txtProductSizeAndDesc);
            txtCodeAndFM = (TextView) itemView.findViewById(R.id.txtCodeAndFM);
            txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            etOrderDeliveryQuantity = (EditText) itemView.findViewById(R.id.etOrderDeliveryQuantity);
            layoutInventory = (LinearLayout) itemView.findViewById(R.id.layoutInventory);
            txtInventoryValue = (TextView) itemView.findViewById(R.id.txtInventoryValue);
        }

        /**
         * Removes the previous watcher first, so a rebound holder never has two watchers writing
         * to the list.
         */
        public void setTextChangedListener(TextWatcher textWatcher) {

            this.removeTextWatcher();

            this.textWatcher = textWatcher;

            etOrderDeliveryQuantity.addTextChangedListener(textWatcher);
        }

        public void removeTextWatcher() {
            etOrderDeliveryQuantity.removeTextChangedListener(textWatcher);
        }
    }

    /**
     * Normalises the quantity text and copies it into the transaction at index.
     */
    private class CustomTextWatcher implements TextWatcher {

        OrderDeliveryViewHolder holder;
        int index;

        CustomTextWatcher(OrderDeliveryViewHolder holder, int index) {
            this.holder = holder;
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // an empty field becomes "0" and a leading zero is stripped before the quantity is stored
            if (charSequence.toString().isEmpty()) {
                // Appending "0" to an empty field fires onTextChanged again with "0", and that
                // second call stores quantity 0.
                holder.etOrderDeliveryQuantity.getText().append("0");
            } else {
                if (charSequence.toString().startsWith("0") && charSequence.length() > 1) {
                    // Deleting the leading zero fires another change: "03" becomes "3", and that
                    // call stores 3.
                    holder.etOrderDeliveryQuantity.getText().delete(0, 1);
                } else {
                    TransactionDTO order = orderTransactionsList.get(index);
                    // The text is parsed as a long. The total is refreshed only when the value
                    // actually differs, so showing the same number again does nothing.
                    if (order.getLong1() != Long.parseLong(charSequence.toString())) {
                        order.setLong1(Long.parseLong(charSequence.toString()));
                        activity.refreshTotalPrice();
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
}
