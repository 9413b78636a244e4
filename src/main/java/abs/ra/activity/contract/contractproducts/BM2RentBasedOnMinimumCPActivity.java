/*
 * Shows the rent-based-on-minimum billing screen for a contract product. The parent drives the
 * screen and calls updateFields to fill rental, circulating inventory, minimum usage, system
 * replacement percentage and replacement price. showRequiredFields then adds those sections to the
 * ones the parent shows. When the edit billing transaction is built,
 * addOnTransactionParticularPerScreen records old and new minimum usage and percentage and copies
 * the new values onto the product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.View;

public class BM2RentBasedOnMinimumCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are attached only after the parent has created the views.
        initListeners();
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void updateFields() {
        setStartDateAndComment();

        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));

        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");

        // Circulating inventory and minimum cost are display-only, and the star beside circulating
        // inventory follows showCircInvStar.
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));

        editMinUsage.setText(String.valueOf(currentCustomerProduct.getMinimumTurnAround()));
        // The percentage always uses two decimals, not the price decimal setting.
        editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2));
        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");

        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editMinUsage.setContractAndHeaderSettings(isLogisticEditable);
        editSrc.setContractAndHeaderSettings(isLogisticEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);

        editMinimumCost.setEnabled(false);
        txtCircInvStar.setVisibility(showCircInvStar() ? View.VISIBLE : View.GONE);
        editCirculatingInv.setEnabled(false);
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutMinimumUsage.setVisibility(View.VISIBLE);
        layoutMinimumCost.setVisibility(View.VISIBLE);
        // The percentage section appears only when the product's value is above zero, so null or 0
        // hides it.
        layoutSrc.setVisibility(currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0 ? View.VISIBLE : View.GONE);
        layoutReplacement.setVisibility(View.VISIBLE);
    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO editBillingTransaction) {

        // Old values go into double5 and double7 only while the transaction has no id, so later
        // saves keep the values from before the first edit.
        if (editBillingTransaction.getId() == null) {
            editBillingTransaction.setDouble5((double) currentCustomerProduct.getMinimumTurnAround());
            editBillingTransaction.setDouble7(currentCustomerProduct.getSysReplPerc());
        }

        // New values go into double6 and double8 through getCorrectPrice, from the stored old
        // value and the parsed field text.
        editBillingTransaction.setDouble6(getCorrectPrice(editBillingTransaction.getDouble5(), Utils.getDouble(editMinUsage.getText().toString())));
        editBillingTransaction.setDouble8(getCorrectPrice(editBillingTransaction.getDouble7(), Utils.getDouble(editSrc.getText().toString())));

        // Minimum usage is stored on the product as an int, so an entry of 3.7 becomes 3.
        currentCustomerProduct.setMinimumTurnAround(editBillingTransaction.getDouble6().intValue());
        currentCustomerProduct.setSysReplPerc(editBillingTransaction.getDouble8());

        return editBillingTransaction;
    }

}
