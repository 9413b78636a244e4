/*
 * Shows and saves a delivered contract product that is billed per delivery frequency, on top of
 * ContractProductDetailsActivity. Each resume reloads the contract delivery frequencies the
 * customer product has not yet taken, then sets layout visibility and hides the add-frequency
 * button when none remain. updateFields fills the billing method, the frequency spinner and the
 * summed circulating and billing quantities, and leaves those sums read-only. When a transaction
 * is saved, it gets the selected frequency and its old and new rent. The new rent is then written
 * back to that frequency record.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

public class BM1DeliveredCPActivity extends ContractProductDetailsActivity {

    @Override
    protected void onResume() {
        super.onResume();
        // Re-querying on every resume means the button and the remaining list reflect the database
        // now, not the state at creation.
        refreshData();
    }

    @Override
    protected void refreshData() {
        // The result goes into the inherited field that showRequiredFields reads, so this
        // assignment must come before that call.
        remainedRSContractProdDelFreq = DatabaseHelper.getInstance().getContractProdDelFDBManager().getRemainedContractProductDelFreqs(
                                            currentCustomerProduct.getId(), 0L, currentCustomer);
        showRequiredFields();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal label appears only when the product has a season type.
        txtSeasonalItem.setVisibility(currentCustomerProduct.getSeasonTypeID()!=null?View.VISIBLE:View.GONE);
        layoutFrequency.setVisibility(View.VISIBLE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        txtBillingQtyStar.setVisibility(showBillingQtyStar()?View.VISIBLE:View.GONE);
        // INVISIBLE, unlike GONE, keeps the button's space so the surrounding views do not shift
        // when it hides.
        btnAddFrequency.setVisibility(remainedRSContractProdDelFreq == null || remainedRSContractProdDelFreq.isEmpty()? View.INVISIBLE: View.VISIBLE);
    }

    @Override
    protected void updateFields() {
        setStartDateAndComment();
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),
                currentCustomerProduct.getInventoryBillingType()));
        fillSpinnerFrequency();
        updateFieldsForFrequency();
        // Both totals come from base-class sums and are disabled below, so the user only sees
        // them.
        editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
        // Rental and replacement amounts are editable only as far as isBillingEditable allows.
        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
        editCirculatingInv.setEnabled(false);
        editBillingQty.setEnabled(false);
        txtCircInvStar.setVisibility(showCircInvStar()?View.VISIBLE:View.GONE);
        txtBillingQtyStar.setVisibility(showBillingQtyStar()?View.VISIBLE:View.GONE);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is only ever switched on here; with no remaining frequencies it keeps whatever
        // visibility the menu resource gives it.
        MenuItem addFrequencyChanges = menu.findItem(R.id.action_addFrequencyChanges);
        List<RSContractProdDelFDTO> contractProdDelFs = DatabaseHelper.getInstance().
                getContractProdDelFDBManager().getRemainingContractProdDelF(currentCustomerProduct, currentCustomer.isAllowNonContractProducts()); //check if the current customer product has not assigned all contract frequencies
        if (contractProdDelFs != null && !contractProdDelFs.isEmpty()) { // If it is empty - do not need this menu which enables setting new delivery frequency for current customer product
            addFrequencyChanges.setVisible(true);
            addFrequencyChanges.setTitle(getResources().getString(R.string.addFrequency));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transaction) {
        // Without a selected frequency the transaction is returned untouched.
        if (currentDeliveryFrequency != null){
            transaction.setLong3((long) currentDeliveryFrequency.getDeliveryFrequency());
            transaction.setLong4((long) currentDeliveryFrequency.getDeliveryFrequency());
            // Double1 keeps the original rent only when the transaction is new, so re-editing
            // keeps the first price. It must be read before the frequency's rent price is
            // overwritten two lines below.
            if(transaction.getId() == null){
                transaction.setDouble1(currentDeliveryFrequency.getRentPrice());
            }
            // Double2 is the new rent, derived by getCorrectPrice from the frequency's stored
            // price and the typed rental amount.
            transaction.setDouble2(getCorrectPrice(currentDeliveryFrequency.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
            currentDeliveryFrequency.setRentPrice(transaction.getDouble2());
            // The frequency record is persisted right away, so the next visit shows the new rent
            // as its price.
            DatabaseHelper.getInstance().getCustomerProdDelFDBManager().update(currentDeliveryFrequency);
        }
        return transaction;
    }
}
