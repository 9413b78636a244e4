/*
 * Shows a mounted contract product's billing method, rent, billing quantity, total cost and
 * replacement price. refreshData only applies layout visibility. updateFields fills the prices to
 * the app's price decimals, leaving them blank when unset, and shows the summed billing quantity
 * read-only. Price editability follows isBillingEditable.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.util.Utils;

import android.view.View;

public class BM1MountedCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void refreshData() {
        // Nothing is queried; only visibility is re-applied.
        showRequiredFields();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateFields() {
        setStartDateAndComment();
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),
                currentCustomerProduct.getInventoryBillingType()));
        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");
        // The billing quantity is a base-class sum, shown but disabled below.
        editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        // Circulating inventory is disabled as well, though this screen does not make its layout
        // visible.
        editCirculatingInv.setEnabled(false);
        editBillingQty.setEnabled(false);
    }
}
