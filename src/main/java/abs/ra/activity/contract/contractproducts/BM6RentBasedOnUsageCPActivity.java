/*
 * Shows a usage-based rental contract product whose editable weekly usage quantity is what
 * transactions record. updateFields fills in rent, replacement, weekly usage and circulating
 * inventory and sets editability. showRequiredFields picks the rows, and onResume reapplies that
 * visibility on every resume. On save, addOnTransactionParticularPerScreen stores the previous and
 * new weekly usage. isAnyFieldChanged reports whether weekly usage differs and defers to the base
 * class otherwise.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM6RentBasedOnUsageCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Called after super.onResume so row visibility is reapplied each time the screen resumes.
        refreshData();
    }

    @Override
    protected void updateFields() {

        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        // Null rent or replacement prices show as blank fields rather than 0.
        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");

        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null
                ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editWeeklyUsage.setText(String.valueOf(currentCustomerProduct.getWeeklyUsage()));

        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        // Weekly usage editing follows the logistic flag, while the two prices follow the billing
        // flag.
        editWeeklyUsage.setContractAndHeaderSettings(isLogisticEditable);
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));

    }

    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();


        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal marker appears only when a season type is set, and GONE frees its space
        // otherwise.
        txtSeasonalItem.setVisibility(currentCustomerProduct.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
        layoutFrequency.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        layoutWeeklyUsage.setVisibility(View.VISIBLE);
        // Frequency is shown as plain text instead of the spinner, and the delivery start date row
        // is removed.
        txtBM6Frequency.setVisibility(View.VISIBLE);
        spinnerFrequency.setVisibility(View.GONE);
        layoutDeliveryStartDate.setVisibility(View.GONE);


    }


    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO newTransaction) {

        // The value Utils.getInteger parses from the field becomes the new quantity, widened to
        // Long.
        Long newInvQty = (long) Utils.getInteger(editWeeklyUsage.getText().toString());
        // Store the original weekly usage only when the transaction does not hold it yet
        if (newTransaction.getLong8() == null) {
            // Only the first save of a transaction stores the prior weekly usage in long8, while
            // long9 is overwritten on every save.
            newTransaction.setLong8((long) currentCustomerProduct.getWeeklyUsage());
        }

        // Update transaction and contract product
        newTransaction.setLong9(newInvQty);
        currentCustomerProduct.setWeeklyUsage(newInvQty.intValue());

        return newTransaction;
    }

    // Check if any of the fields values have changed
    @Override
    protected boolean isAnyFieldChanged() {

        // This flag overrides every check, including the base class one, so nothing counts as
        // changed while it is set.
        if (RouteAssistantApp.isExceedDecreaseAdjustment()) {
            return false;
        }

        // A stored usage of 0 with the field on screen counts as a change even if the text was
        // never edited. Otherwise the text must be numeric, non-empty and differ as a string from
        // the stored value: stored 10 and text "12" give true.
        if (currentCustomerProduct.getWeeklyUsage() == 0 && editWeeklyUsage.isShown()) {
            return true;
        } else if (isLogisticEditable && Utils.isNumber(editWeeklyUsage.getText().toString()) &&
                !"".equals(editWeeklyUsage.getText().toString()) &&
                !String.valueOf(currentCustomerProduct.getWeeklyUsage()).equals(editWeeklyUsage.getText().toString())) {

            return true;

        }

        return super.isAnyFieldChanged();

    }


}
