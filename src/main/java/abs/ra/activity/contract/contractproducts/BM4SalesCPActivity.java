/*
 * Shows and edits a contract product's sale price on the shared detail screen of
 * ContractProductDetailsActivity, whose hooks it overrides. updateFields fills in the billing
 * method, the sale price, a read-only summed billing quantity and a struck-through original price
 * label. showRequiredFields reveals the sale, quantity and total rows. Text watchers on price and
 * quantity recompute the read-only total and toggle the original price label. On save,
 * addOnTransactionParticularPerScreen records the original price once, stores the new price and
 * writes it back to the contract product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class BM4SalesCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void refreshData() {
        // Only row visibility is refreshed here; field values are set in updateFields.
        showRequiredFields();
    }

    @Override
    protected void updateFields() {

        setStartDateAndComment();
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        // A missing sale price leaves the field blank, while the original price label below falls
        // back to 0.
        editSale.setText(currentCustomerProduct.getSalesPrice() != null ? Utils.formatDouble(currentCustomerProduct.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");

        // The quantity is a sum from the base class and is disabled below, so users change the
        // total only through the price.
        editBillingQty.setText(String.valueOf(getSumOfBillingQty()));

        // Update original cost label
        txtOriginalSale.setText("$ " + Utils.formatDouble(currentCustomerProduct.getSalesPrice() != null ? currentCustomerProduct.getSalesPrice() : 0,
                RouteAssistantApp.getNoOfPriceDecimals()));

        editSale.setContractAndHeaderSettings(isBillingEditable);
        editBillingQty.setEnabled(false);
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();

        layoutBillingMethod.setVisibility(View.VISIBLE);
        layoutSale.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        // Strike-through original cost text view
        txtOriginalSale.setPaintFlags(txtOriginalSale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        editTotalCostAmount.setEnabled(false);


    }

    @Override
    protected void initListeners() {
        super.initListeners();

        // Both watchers act in onTextChanged, so the total follows every keystroke and also
        // programmatic setText calls.
        editSale.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTotalCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editBillingQty.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTotalCostAmount();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reads both fields each time, so it behaves the same whichever one changed. For example,
     * price "2.50" and quantity "4" give 10.00 with two price decimals, and a non-numeric quantity
     * counts as 0. With a stored price, the label is visible only when the entered price differs
     * (stored 3.00, entered 2.50 shows it). Without a stored price, it is visible only for an
     * entered price above 0.
     */
    private void updateTotalCostAmount() {
        double costPrice = Utils.getDouble(editSale.getText().toString());

        int billingQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
        editTotalCostAmount.setText(Utils.formatDouble(billingQty * costPrice, RouteAssistantApp.getNoOfPriceDecimals()));

        // Original price is shown only when the entered price differs from it
        txtOriginalSale.setVisibility(((currentCustomerProduct.getSalesPrice() == null || costPrice == currentCustomerProduct.getSalesPrice()) && (currentCustomerProduct.getSalesPrice() != null || !(costPrice > 0))) ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO newTransaction) {
        // Init transaction
        if (newTransaction.getId() == null) {
            // Only a transaction without an id captures the pre-edit price, so later saves keep
            // the first original in double9.
            newTransaction.setDouble9(currentCustomerProduct.getSalesPrice());
        }

        // update transaction
        Double newPrice = getCorrectPrice(newTransaction.getDouble9(), Utils.getDouble(editSale.getText().toString()));
        // getCorrectPrice receives the original and the entered price. Its result goes to double10
        // and then into the contract product, so both hold the same value.
        newTransaction.setDouble10(newPrice);
        // update contract product
        currentCustomerProduct.setSalesPrice(newTransaction.getDouble10());

        return newTransaction;
    }

}
