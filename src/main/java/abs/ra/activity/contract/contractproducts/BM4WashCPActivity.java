/*
 * Shows and edits a contract product's wash price, replacement price and SRC percentage on the
 * shared detail screen. updateFields fills in the values and sets which fields are editable, while
 * showRequiredFields chooses the rows. Both show the SRC row only when the percentage is above 0.
 * On save, addOnTransactionParticularPerScreen keeps the SRC and wash price from before editing,
 * stores the new ones and copies them back to the contract product.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM4WashCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void updateFields() {

        setStartDateAndComment();

        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));
        // Circulating inventory is a sum from the base class and is disabled below, so it is shown
        // for reference only.
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        editWash.setText(currentCustomerProduct.getWashPrice() != null ? Utils.formatDouble(currentCustomerProduct.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        // Replacement falls back to 0 when unset, unlike the wash price, which is left blank.
        editReplacementAmount.setText(Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null ? currentCustomerProduct.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));

        // SRC
        if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0) {
            // A null or zero percentage keeps this row hidden here. The value uses a fixed two
            // decimals rather than the app's price decimals, and its editability follows the
            // logistic flag, not the billing flag.
            layoutSrc.setVisibility(View.VISIBLE);
            editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2));
            editSrc.setContractAndHeaderSettings(isLogisticEditable);
        }
        editWash.setContractAndHeaderSettings(isBillingEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        editCirculatingInv.setEnabled(false);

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

        // SRC
        if (currentCustomerProduct.getSysReplPerc() != null && currentCustomerProduct.getSysReplPerc() > 0) {
            // Repeats the check from updateFields so the row is also shown when only refreshData
            // runs.
            layoutSrc.setVisibility(View.VISIBLE);
            editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2));
        }

        layoutWash.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);

    }


    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO newTransaction) {
        // Init transaction
        if (newTransaction.getId() == null) {
            // For a transaction without an id, double7 and double9 keep the SRC and wash price
            // from before editing, and later saves leave them as they are.
            newTransaction.setDouble7(currentCustomerProduct.getSysReplPerc());
            newTransaction.setDouble9(currentCustomerProduct.getWashPrice());
        }

        // update transaction
        Double newValue = getCorrectPrice(newTransaction.getDouble7(), Utils.getDouble(editSrc.getText().toString()));
        // double8 and double10 take the results for SRC and wash, each computed from its original,
        // and the contract product is updated from them.
        newTransaction.setDouble8(newValue);
        newValue = getCorrectPrice(newTransaction.getDouble9(), Utils.getDouble(editWash.getText().toString()));
        newTransaction.setDouble10(newValue);
        // update contract product
        currentCustomerProduct.setSysReplPerc(newTransaction.getDouble8());
        currentCustomerProduct.setWashPrice(newTransaction.getDouble10());

        return newTransaction;
    }


}
