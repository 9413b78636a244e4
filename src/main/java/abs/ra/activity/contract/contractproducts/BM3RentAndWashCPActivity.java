/*
 * Shows the rent-and-wash billing screen for a contract product. updateFields fills rental,
 * circulating inventory, rental cost, wash price, system replacement percentage and replacement
 * price. showRequiredFields adds the rental, cost, wash and replacement sections to the parent's
 * set. When the edit billing transaction is built, addOnTransactionParticularPerScreen keeps the
 * old percentage and wash price, stores the new ones and copies them onto the product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM3RentAndWashCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void updateFields() {
        setStartDateAndComment();

        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));

        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        // Rental cost comes from the parent's getRentalCost and is read-only.
        editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
        editWash.setText(currentCustomerProduct.getWashPrice() != null ? Utils.formatDouble(currentCustomerProduct.getWashPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");

        // The percentage section is shown and filled only when the product's value is above zero;
        // otherwise the field is left untouched.
        if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0) {
            layoutSrc.setVisibility(View.VISIBLE);
            editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2));
            editSrc.setContractAndHeaderSettings(isLogisticEditable);
        }

        // A missing replacement price shows as zero here, while missing rent and wash prices show
        // blank.
        editReplacementAmount.setText(Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null
                ? currentCustomerProduct.getReplacementPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));

        editCirculatingInv.setEnabled(false);

        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        editWash.setContractAndHeaderSettings(isBillingEditable);
        editRentalCost.setEnabled(false);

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
        layoutRentalCost.setVisibility(View.VISIBLE);
        layoutWash.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO editBillingTransaction) {

        // Old percentage and wash price go into double7 and double9 only while the transaction has
        // no id, so they hold the values from before the first edit.
        if (editBillingTransaction.getId() == null) {
            editBillingTransaction.setDouble7(currentCustomerProduct.getSysReplPerc());
            editBillingTransaction.setDouble9(currentCustomerProduct.getWashPrice());
        }

        // New values go into double8 and double10 and are then written to the product, so later
        // reads of it see the edited values.
        editBillingTransaction.setDouble8(getCorrectPrice(editBillingTransaction.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
        editBillingTransaction.setDouble10(getCorrectPrice(editBillingTransaction.getDouble9() , Utils.getDouble(editWash.getText().toString())));

        currentCustomerProduct.setSysReplPerc(editBillingTransaction.getDouble8());
        currentCustomerProduct.setWashPrice(editBillingTransaction.getDouble10());
        return editBillingTransaction;
    }

}
