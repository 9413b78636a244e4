/*
 * Shows the wash billing screen for a contract product, with no rental fields. updateFields fills
 * circulating inventory, wash price, system replacement percentage and replacement price.
 * showRequiredFields adds the inventory, wash and replacement sections. On save,
 * addOnTransactionParticularPerScreen keeps the old percentage and wash price in double7 and
 * double9, writes the new ones to double8 and double10 and copies them onto the product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM3WashCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void updateFields() {
        setStartDateAndComment();

        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));

        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        editWash.setText(currentCustomerProduct.getWashPrice() != null ? Utils.formatDouble(currentCustomerProduct.getWashPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");


        // The percentage section is shown, filled to two decimals and made editable per logistics
        // only when the product's value is above zero.
        if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0) {
            layoutSrc.setVisibility(View.VISIBLE);
            editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2));
            editSrc.setContractAndHeaderSettings(isLogisticEditable);
        }

        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");

        // Circulating inventory is read-only, while replacement and wash prices follow billing
        // editability.
        editCirculatingInv.setEnabled(false);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        editWash.setContractAndHeaderSettings(isBillingEditable);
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
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutWash.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO editBillingTransaction) {

        // Old values are recorded only while the transaction has no id, so they hold the values
        // from before the first edit.
        if (editBillingTransaction.getId() == null) {
            editBillingTransaction.setDouble7(currentCustomerProduct.getSysReplPerc());
            editBillingTransaction.setDouble9(currentCustomerProduct.getWashPrice());
        }

        // getCorrectPrice takes each old value and the parsed field text, and its result becomes
        // both the transaction's new value and the product's.
        editBillingTransaction.setDouble8(getCorrectPrice(editBillingTransaction.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
        editBillingTransaction.setDouble10(getCorrectPrice(editBillingTransaction.getDouble9(), Utils.getDouble(editWash.getText().toString())));

        currentCustomerProduct.setSysReplPerc(editBillingTransaction.getDouble8());
        currentCustomerProduct.setWashPrice(editBillingTransaction.getDouble10());
        return editBillingTransaction;
    }
}
