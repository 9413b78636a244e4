/*
 * Shows one row per contract product, with its description, a status label, its finishing method
 * and delivery schedule, its circulating quantity and a rent price. Each bind reads the row's
 * product from the list and then runs several database lookups through the shared DatabaseHelper
 * singleton: delivery frequencies, product changes, circulating stock and the latest transaction
 * type. The price comes from a fixed order of sources, so the value shown depends on which records
 * exist for the product. The Resources object is taken from the constructor's context and reused
 * for every label.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContractProductsAdapter extends RecyclerView.Adapter<ContractProductsAdapter.ViewHolder> {

    /**
     * Backs the rows that are bound and counted; a null list gives zero rows.
     */
    private List<CustomerProductDTO> contractProductList;
    /**
     * Set to the same list reference as contractProductList and read only by getItem.
     */
    private List<CustomerProductDTO> temporaryList;
    /**
     * Passed to the delivery-frequency lookup so that it is scoped to this customer.
     */
    private CustomerDTO currentCustomer;
    private Resources res;

    public ContractProductsAdapter(@NonNull Context context, List<CustomerProductDTO> contractProductList, CustomerDTO currentCustomer) {
        this.contractProductList = contractProductList;
        this.currentCustomer = currentCustomer;
        this.temporaryList = contractProductList;
        res = context.getResources();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_contractproducts, parent, false);

        return new ViewHolder(view);
    }

    /**
     * Runs several database queries for each row, so binding cost grows with the number of visible
     * rows.
     */
    public void onBindViewHolder(@NonNull ContractProductsAdapter.ViewHolder holder, int position) {
        holder.itemView.setLongClickable(true);

        CustomerProductDTO customerProductDTO = contractProductList.get(position);
        holder.txtCustomerProdCodeDescr.setText(customerProductDTO.getCustomerProductMinDesc());
        setStatus(holder, customerProductDTO);

        // Defaults apply when no delivery frequency record and no price source below match.
        String finishingMethodCodeAndSchedule = "";
        String price = "0.00";



        StringBuilder sb = new StringBuilder();
        // A finishing method code of "-" is left out, so the schedule text can start with a space.
        if (!"-".equals(customerProductDTO.getFinMethodDTO().getFinishingMethodCode())) {
            sb.append(customerProductDTO.getFinMethodDTO().getFinishingMethodCode());
        }
    
        //Only when delivery frequency has been added already
        CustomerProdDelFDTO queriedCustomerProdDelFDTO = DatabaseHelper.getInstance().getCustomerProdDelFDBManager().queryForId(customerProductDTO.getDeliveryFrequencyId());
        if (queriedCustomerProdDelFDTO != null) {
            sb.append(" ");
            // A frequency of 1 shows only the weekly text, while a frequency of 2 prefixes it with
            // "2".
            sb.append((queriedCustomerProdDelFDTO.getDeliveryFrequency() == 1 ? "" : queriedCustomerProdDelFDTO.getDeliveryFrequency()) + res.getString(R.string.txtWeekly));
            // This rent price stands only if none of the branches below match.
            price = Utils.formatDouble(queriedCustomerProdDelFDTO.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        }
       
        finishingMethodCodeAndSchedule = sb.toString();
    
        holder.txtWeekly.setText(finishingMethodCodeAndSchedule);
        holder.txtContractProductCirc.setText(String.valueOf(DatabaseHelper.getInstance()
                .getConsumpPointProdDBManager().getSumOfCircInventoryQty(customerProductDTO.getId(), false, false)));
        List<CustomerProdDelFDTO> customerProductDelFreqs = DatabaseHelper.getInstance().getCustomerProdDelFDBManager().getCustomerProductDelFreqs(currentCustomer, customerProductDTO.getId());
        List<CustomerProdChngDTO> customerProductChanges = DatabaseHelper.getInstance().getCustomerProdChngDBManager().getCustomerProductChanges(customerProductDTO.getId());

        // Price order: one recorded change, then the matching delivery frequency, then rent, wash
        // and sales prices. For example, with no changes or frequencies, a rent of 0 and a wash
        // price of 3.5, the row shows the wash price.
        if (customerProductChanges.size() == 1){
            price = Utils.formatDouble(customerProductChanges.get(0).getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if (customerProductDelFreqs.contains(queriedCustomerProdDelFDTO)) {
            // indexOf relies on equals to find the entry matching the frequency queried above.
            price = Utils.formatDouble(customerProductDelFreqs.get(customerProductDelFreqs.indexOf(queriedCustomerProdDelFDTO)).getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if (customerProductDTO.getRentPrice() != null && customerProductDTO.getRentPrice() != 0) {
            price = Utils.formatDouble(customerProductDTO.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else  if (customerProductDTO.getWashPrice() != null && customerProductDTO.getWashPrice() != 0){
            price = Utils.formatDouble(customerProductDTO.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        } else if  (customerProductDTO.getSalesPrice() != null && customerProductDTO.getSalesPrice() != 0){
            price = Utils.formatDouble(customerProductDTO.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals());
        }
        holder.txtContractProductPrice.setText(price);
    }

    /**
     * The text is cleared first because recycled holders keep the previous row's label.
     */
    private void setStatus(@NonNull ContractProductsAdapter.ViewHolder holder, CustomerProductDTO customerProduct) {
        holder.txtCustomerProdStatus.setText("");

        // A product that becomes active after today is marked as a future increase. A matching
        // transaction type below overwrites that label.
        if (customerProduct.getDateActive() > ABSDateUtils.getLocalDateLong()) {
            holder.txtCustomerProdStatus.setText(res.getString(R.string.txtIncreaseInvFuture).toUpperCase());
            holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorDarkBlue));
        }

        int transactionType = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionTypeForCustomerProduct(customerProduct.getId());
        
        // Any type not listed leaves the label as set above. The colour is not reset, so a
        // recycled holder can keep its old colour.
        switch (transactionType) {
            case 500:
            case 505:
                holder.txtCustomerProdStatus.setText(res.getString(R.string.textWearerStatusAdded));
                holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
                break;
            case 501:
            case 506:
                holder.txtCustomerProdStatus.setText(res.getString(R.string.textWearerStatusQuit));
                holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorRed));
                break;
            case 504:
            case 507:
                holder.txtCustomerProdStatus.setText(res.getString(R.string.textWearerStatusUpdated));
                holder.txtCustomerProdStatus.setTextColor(Utils.getColor(R.color.textColorBrown));
                break;
        }
    }

    /**
     * Returns null instead of throwing when the position is past the end. A negative position is
     * not guarded.
     */
    public CustomerProductDTO getItem(int position) {
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return contractProductList != null ? contractProductList.size() : 0;
    }


    /**
     * Looks up the row's text views once, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtCustomerProdCodeDescr;
        private TextView txtCustomerProdStatus;
        private TextView txtWeekly;
        private TextView txtContractProductCirc;
        private TextView txtContractProductPrice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txtCustomerProdCodeDescr = itemView.findViewById(R.id.txtCustomerProdCodeDescr);
            txtCustomerProdStatus = itemView.findViewById(R.id.txtCustomerProdStatus);
            txtWeekly = itemView.findViewById(R.id.txtWeekly);
            txtContractProductCirc = itemView.findViewById(R.id.txtContractProductCirc);
            txtContractProductPrice = itemView.findViewById(R.id.txtContractProductPrice);
        }
    }

}
