/*
 * Shows the rent billing screen for a contract product. updateFields fills rental, circulating
 * inventory, total cost, system replacement percentage and replacement price. showRequiredFields
 * adds the rental, inventory, total and replacement sections. On save,
 * addOnTransactionParticularPerScreen keeps the old percentage in double7, writes the new one to
 * double8 and copies it onto the product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM3RentCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void updateFields() {
        setStartDateAndComment();

        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));

        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        // Total cost comes from the parent's getTotalCost, formatted to the price decimals.
        editTotalCostAmount.setText(Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

        // The percentage section is shown and filled only when the product's value is above zero.
        if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0) {
            layoutSrc.setVisibility(View.VISIBLE);
            editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2));
        }

        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editSrc.setContractAndHeaderSettings(isLogisticEditable);

        // A missing replacement price leaves the field blank.
        String replacementPerc = currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "";
        editReplacementAmount.setText(replacementPerc);

        editCirculatingInv.setEnabled(false);
        // Total cost is shown here only when the inventory billing type is 0.
        layoutTotalCost.setVisibility(currentCustomerProduct.getInventoryBillingType() == 0 ? View.VISIBLE : View.GONE);
        txtCircInvStar.setVisibility(showCircInvStar() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO editBillingTransaction) {

        // The old percentage is recorded only while the transaction has no id, so it keeps the
        // value from before the first edit.
        if (editBillingTransaction.getId() == null) {
            editBillingTransaction.setDouble7(currentCustomerProduct.getSysReplPerc());
        }

        // getCorrectPrice takes the old percentage and the parsed field text, and its result goes
        // to both the transaction and the product.
        editBillingTransaction.setDouble8(getCorrectPrice(editBillingTransaction.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
        currentCustomerProduct.setSysReplPerc(editBillingTransaction.getDouble8());
        return editBillingTransaction;
    }

}
