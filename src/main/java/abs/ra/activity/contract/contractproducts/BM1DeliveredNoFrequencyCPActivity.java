/*
 * Shows and saves a delivered contract product without delivery frequencies, so its rent and
 * replacement prices come straight from the customer product. refreshData only applies visibility.
 * updateFields fills the prices, the read-only summed quantities and the system replacement
 * percentage, with the original percentage shown beside it. On save, the transaction records the
 * old and new percentage, and the customer product takes the new one.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import android.view.View;

public class BM1DeliveredNoFrequencyCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // refreshData here queries nothing; it only re-applies layout visibility.
        refreshData();
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        layoutBillingMethod.setVisibility(View.VISIBLE);
        txtSeasonalItem.setVisibility(currentCustomerProduct.getSeasonTypeID()!=null?View.VISIBLE:View.GONE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        // The percentage row shows only for a non-null value above zero; null or 0 hides it, 2.5
        // shows it.
        layoutSrc.setVisibility(currentCustomerProduct.getSysReplPerc() == null || !(currentCustomerProduct.getSysReplPerc() > 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void updateFields() {
        setStartDateAndComment();
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),
                currentCustomerProduct.getInventoryBillingType()));
        // A null price leaves the field blank instead of showing a zero.
        editReplacementAmount.setText(currentCustomerProduct.getReplacementPrice() != null ? Utils.formatDouble(currentCustomerProduct.getReplacementPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        editCirculatingInv.setEnabled(false);
        editBillingQty.setEnabled(false);
        // A null percentage is shown as 0, always with two decimals, unlike prices, which use the
        // app's price decimals.
        editSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc() != null ?
                currentCustomerProduct.getSysReplPerc() : 0, 2));
        // The percentage's editability follows isLogisticEditable, not isBillingEditable as the
        // prices do.
        editSrc.setContractAndHeaderSettings(isLogisticEditable);
        // This label keeps the product's percentage at display time, with a "%" suffix, as a
        // reference beside the editable field.
        txtOriginalSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc() != null ?
                currentCustomerProduct.getSysReplPerc() : 0, 2) + "%");
        txtCircInvStar.setVisibility(showCircInvStar()?View.VISIBLE:View.GONE);
        txtBillingQtyStar.setVisibility(showBillingQtyStar()?View.VISIBLE:View.GONE);
    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transaction) {
        // Double7 holds the original percentage only for a new transaction, so re-saving keeps the
        // first value.
        if(transaction.getId() == null){
            transaction.setDouble7(currentCustomerProduct.getSysReplPerc());
        }
        // Double8 is the new percentage from getCorrectPrice over the original and the typed
        // value, and the customer product takes it in memory.
        transaction.setDouble8(getCorrectPrice(transaction.getDouble7(), Utils.getDouble(editSrc.getText().toString())));
        currentCustomerProduct.setSysReplPerc(transaction.getDouble8());
        return transaction;
    }
}
