/*
 * Binds a list of contract products into rows of list_newproducts, each showing the product's
 * short info and a billing/delivery line. For every row it asks the owning NewProductsActivity,
 * through productInBothPredefinedAndRSCContract, whether the product already sits in another
 * contract. If it does, the row names that contract and is greyed out and disabled. Otherwise it
 * shows the billing and delivery descriptions from the two screen enums on a white, enabled row.
 * getItem reads temporarylist, which holds the same list reference as newProductList.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.util.Utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NewProductsAdapter extends RecyclerView.Adapter<NewProductsAdapter.ViewHolder> {

    private List<RSContractProdDTO> newProductList;
    private List<RSContractProdDTO> temporarylist;
    private NewProductsActivity currentActivity;

    public NewProductsAdapter(List<RSContractProdDTO> newProductList, NewProductsActivity currentActivity) {
        this.newProductList = newProductList;
        // Same reference as newProductList, not a copy, so getItem and onBindViewHolder see the
        // same entries.
        temporarylist = newProductList;
        this.currentActivity = currentActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_newproducts, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RSContractProdDTO newProductDTO = newProductList.get(position);
        holder.txtRSProdCodeDesc.setText(newProductDTO.getContractProductMinInfo());
        RSContractProdDTO existingContractProdDTO = currentActivity.productInBothPredefinedAndRSCContract(newProductDTO, false);
        // Both branches set the background and the enabled state because RecyclerView reuses
        // holders; a reused row that was disabled would otherwise stay grey and disabled.
        if (existingContractProdDTO != null) {
            String msg = currentActivity.getResources().getString(R.string.msgAddProductFromContract, existingContractProdDTO.getContractDTO().getDescription());
            holder.txtDeliveryBillingMethod.setText(msg);
            int color = Utils.getColor(R.color.buttonBackColorDisable);
            holder.itemView.setBackgroundColor(color);
            holder.itemView.setEnabled(false);
        } else {
            // Example: billing screen 5 with inventory type 1 gives the BM3R text, a space, the
            // real-quantity text, then ", " and the delivery screen text; unknown ids add empty
            // strings.
            holder.txtDeliveryBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(newProductDTO.getBillingScreenId(), newProductDTO.getInventoryBillingType())
                    + ", " + DeliveryScreenDefinitionEnum.getDescription(newProductDTO.getDeliveryScreenId()));
            int color = Utils.getColor(R.color.textColorWhite);
            holder.itemView.setBackgroundColor(color);
            holder.itemView.setEnabled(true);
        }

    }

    public RSContractProdDTO getItem(int position) {
        // A position past the end gives null instead of throwing; a negative position still
        // throws.
        return temporarylist.size() > position ? temporarylist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return newProductList != null ? newProductList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtRSProdCodeDesc, txtDeliveryBillingMethod;

        public ViewHolder(View itemView) {
            super(itemView);

            txtRSProdCodeDesc = (TextView) itemView.findViewById(R.id.txtRSProdCodeDesc);
            txtDeliveryBillingMethod = (TextView) itemView.findViewById(R.id.txtDeliveryBillingMethod);

        }

    }

}
