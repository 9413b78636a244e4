/*
 * Shows the customer's products for one consumption point as rows with price, circulating
 * inventory and an editable one-off quantity, and keeps a running order total. The constructor
 * loads each product's quantity from existing transactions, adds quantity times price to total,
 * and writes the total into the parent activity, which must be a OneOffOrderingActivity. Editing a
 * row's quantity field updates the product's quantity, the total and the qtyChanged flag, then
 * asks the activity to refresh its options menu. A filter narrows the shown rows by product code
 * and description, while the full list stays in productsList.
 */
package abs.ra.activity.oneoffordering;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneOffOrderingAdapter extends RecyclerView.Adapter<OneOffOrderingAdapter.ViewHolder> implements Filterable {

    //List that contains all the products
    List<CustomerProductDTO> productsList;

    //Temporary List used that contains search results when a filter is applied
    List<CustomerProductDTO> temporaryList;

    //Layout Inflater
    LayoutInflater inflater;

    protected boolean qtyChanged; //true if the qty is changed by the user

    protected boolean hasTransaction; //true if existing transactions were found for the products
    /**
     * Running sum of quantity times price over all products. It is seeded from existing
     * transactions and adjusted by each quantity edit.
     */
    protected double total;

    ConsumptionPointDTO consumptionPoint;

    /**
     * Keyed by EditText, so each field gets exactly one TextWatcher no matter how often its row is
     * rebound.
     */
    private Map<EditText, Boolean> textChangedListeners; //edit texts that already have a text changed listener

    Context context;
    Activity parentActivity;

    private boolean orderNow;
    private int noOfDecimalsPrice;

    /*************  OneOffOrderingAdapter Constructor *****************/
    public OneOffOrderingAdapter(Context context1, Activity activity, List<CustomerProductDTO> productsList,
                                 ConsumptionPointDTO consumptionPoint, boolean orderNow) {
        total = 0;
        noOfDecimalsPrice = 2;
        textChangedListeners = new HashMap<>();
        this.orderNow = orderNow;
        // Falls back to 2 decimals when the configured amount decimals is zero or negative. It is
        // used only to round the initial total, which is then formatted with 2 decimals.
        int noOfDecimalsQty = RouteAssistantApp.getNoOfAmountDecimals() > 0 ? RouteAssistantApp.getNoOfAmountDecimals() : 2;
        noOfDecimalsPrice = RouteAssistantApp.getNoOfPriceDecimals();
        this.productsList = productsList;
        this.consumptionPoint = consumptionPoint;
        parentActivity = activity;
        context = context1;

        for (CustomerProductDTO custProd : productsList) {
            custProd.setOneOffQty(loadQuantitiesFromExistingTransactions(custProd));
            // Both quantities start equal. Only the one-off quantity changes when the user edits a
            // row.
            custProd.setOriginalQty(custProd.getOneOffQty());
        }
        temporaryList = productsList;

        double roundedTotal = Utils.round(total, noOfDecimalsQty);

        ((OneOffOrderingActivity) parentActivity).txtTotal.setText(Utils.formatDouble(roundedTotal, 2));
        inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private int loadQuantitiesFromExistingTransactions(CustomerProductDTO custProd) {
        // Reads the transactions already recorded for this product at this consumption point;
        // orderNow is passed through to the query.
        List<TransactionDTO> transactionDTOS = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsOneOffOrdering(custProd, consumptionPoint.getId(), orderNow);
        // Once any product has transactions, the flag stays true for the rest of the constructor
        // loop.
        hasTransaction |= !transactionDTOS.isEmpty();
        double quantity = 0;
        for (TransactionDTO transactionDTO : transactionDTOS) {
            // Null quantities are skipped. For example, transactions of 2, null and 3 give 5,
            // which adds 5 times the order price to total and returns 5.
            if (transactionDTO.getLong1() != null) {
                quantity += transactionDTO.getLong1();
            }
        }
        total += (quantity * OrderHelper.computeOrderPrice(custProd));
        return (int) quantity;
    }

    /******** Size of the currently shown list ************/
    public int getItemCount() {
        return temporaryList != null ?  temporaryList.size() : 0;
    }

    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so a holder is rebound only to the adapter position
        // it was created for. Each quantity field and its watcher therefore stay tied to one
        // position.
        return position;
    }

    /****** Binds the data of each row *****/
    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        // The watcher below reads getAdapterPosition again at edit time, so both follow the
        // holder's current position.
        final int position = holder.getAdapterPosition();
        final double price;
        final CustomerProductDTO currentCustomerProduct = temporaryList.get(position);
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(currentCustomerProduct);

        if(currentCustomerProduct != null) {

            holder.txtSizeAndDesc.setText(OrderHelper.getProductSizeAndDesc(currentCustomerProduct));

            holder.txtCodeAndFM.setText(OrderHelper.getProductCodeAndFm(currentCustomerProduct));

            // Leading zeros are stripped, so a quantity of 0 shows as an empty field while 10
            // stays "10".
            holder.etOneOffQty.setText(String.valueOf(currentCustomerProduct.getOneOffQty()).replaceFirst("^0*", ""));

            price = OrderHelper.computeOrderPrice(currentCustomerProduct);

            //update the Price value in the view
            double formattedPrice = Utils.round(price, noOfDecimalsPrice);
            // The price is shown rounded to the configured price decimals. The watcher parses this
            // shown text back, so edits are totalled at the displayed price.
            holder.txtPrice.setText(Utils.formatDouble(formattedPrice, noOfDecimalsPrice));

            ConsumpPointProdDTO consumpPointProdDTO = DatabaseHelper.getInstance().getConsumpPointProdDBManager().getConsumptionPointProd(currentCustomerProduct.getId(), consumptionPoint.getId());
            // The inventory row appears only when a record exists for this product at this point
            // and its circulating inventory is above zero.
            if (consumpPointProdDTO != null && consumpPointProdDTO.getCircInventory() > 0) {
                holder.layoutInventory.setVisibility(View.VISIBLE);
                holder.txtInventoryValue.setText(String.valueOf(consumpPointProdDTO.getCircInventory()));
            } else {
                holder.layoutInventory.setVisibility(View.GONE);
            }
            // Added after setText above, so the first bind does not fire the watcher. On later
            // binds setText does fire it, but an unchanged quantity leaves total untouched.
            addTextChangedListeners(holder);
        }
    }

    private void addTextChangedListeners(ViewHolder holder) {
        if (textChangedListeners.get(holder.etOneOffQty) == null) {

            //Listen for quantity changes in the edit text
            holder.etOneOffQty.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    orderQtyOnTextChanged(holder.etOneOffQty);
                }

                @Override
                public void afterTextChanged(Editable s) {
                    double price = Double.parseDouble((holder.txtPrice.getText().toString()));
                    // An empty field counts as 0, which keeps Integer.parseInt from throwing when
                    // the user clears the quantity and matches the blank shown for a zero
                    // quantity.
                    String qty = !s.toString().isEmpty() ? s.toString() : "0";
                    orderQtyTextChanged(qty, price, temporaryList.get(holder.getAdapterPosition()));
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            });
            textChangedListeners.put(holder.etOneOffQty, true);
        }

    }

    private void orderQtyOnTextChanged(EditText et) {
        // Keeps the cursor at the end of the text after each change.
        et.setSelection(et.getText().length());
    }

    private void orderQtyTextChanged(String qty, double price, CustomerProductDTO custProd) {

        int intQty = Integer.parseInt(qty);

        // Only the difference is added to total. For example, going from 3 to 5 at price 2.50 adds
        // 5.00, and going from 5 to 0 subtracts 12.50.
        if (intQty != custProd.getOneOffQty()) {
            qtyChanged = true;
            total += ((intQty - custProd.getOneOffQty()) * price);
            custProd.setOneOffQty(intQty);
        }

        ((OneOffOrderingActivity)parentActivity).refreshOptionsMenu();
    }

    /*************** Creating OnViewHolder *****************/
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_oneoff_products, viewGroup, false);

        return new ViewHolder(itemView);
    }

    /**
     * A new filter instance is created on every call.
     */
    public Filter getFilter(){
        //Search button filter functionality
        return new SearchButtonFilter();
    }

    /**
     * The search button filter functionality
     */
    public class SearchButtonFilter extends Filter {
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            /* Now we have to inform the adapter about the new list filtered */
            temporaryList = (List<CustomerProductDTO>) results.values;
            // Rows are rebound against the new list. Entered quantities survive because they are
            // stored on the product objects, not in the views.
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<CustomerProductDTO> FilteredArrayNames = new ArrayList<>();

			/*constraint is the result from text you want to filter against. */

            if(constraint != null && constraint.length() != 0) {
                for(CustomerProductDTO custProd : productsList) {

                    // The product code is joined directly to size and description, and the match
                    // ignores case. A search term can therefore span the end of the code and the
                    // start of the description.
                    String codeAndProdSizeAndDesc = custProd.getProductDTO().getProductCode() + OrderHelper.getProductSizeAndDesc(custProd);
                    if(codeAndProdSizeAndDesc.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        FilteredArrayNames.add(custProd);
                    }
                }
                results.values = FilteredArrayNames;
                results.count = FilteredArrayNames.size();
            } else {
                // A null or empty search restores the full product list.
                results.values = productsList;
                results.count = productsList.size();
            }

            return results;
        }
    }


    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtSizeAndDesc;
        TextView txtCodeAndFM;
        TextView txtPrice;
        EditText etOneOffQty;
        LinearLayout layoutInventory;
        TextView txtInventoryValue;

        public ViewHolder(View itemView) {
            super(itemView);
            this.txtSizeAndDesc = (TextView) itemView.findViewById(R.id.txtProductSizeAndDesc);
            this.txtCodeAndFM = (TextView) itemView.findViewById(R.id.txtCodeAndFM);
            this.txtPrice = (TextView) itemView.findViewById(R.id.txtPrice);
            this.etOneOffQty = (EditText) itemView.findViewById(R.id.etOneOffQty);
            this.layoutInventory = itemView.findViewById(R.id.layoutInventory);
            this.txtInventoryValue = itemView.findViewById(R.id.txtInventoryValue);
        }
    }
}
