/*
 * Shows and saves a garment contract product's rent prices, one rent line per "changes" entry.
 * refreshData loads three things: the remaining contract changes, the product's change records and
 * its transactions. Each record takes its pending new rent from a matching type 500 or 504
 * transaction, gets a rent line, and is keyed by its changes number in changesList.
 * setChangesValue replaces entries there. On save, createEditBillingTransaction writes one
 * transaction per entry inside a single database transaction, updating change records, the
 * product's rent for entry -1 and the replacement price. It then closes the screen.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class BM1GarmentsCPActivity extends ContractProductDetailsActivity {

    /**
     * Remaining contract changes; the add-changes button uses the contract product of the first
     * element.
     */
    private List<RSContractProdChngDTO> contractProdChngs;
    /**
     * The product's transactions, loaded in refreshData. loadDataFromTransactions and
     * getTransactionForChange both read it, so refreshData must run before them.
     */
    private List<TransactionDTO> transactionList;
    /**
     * Keyed by changes number, so a second record with the same number replaces the first.
     * SparseArray iterates in ascending key order, so entry -1 comes first and the highest number
     * comes last.
     */
    private SparseArray<CustomerProdChngDTO> changesList = new SparseArray<>();

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds the rent lines and reloads prices from the database.
        refreshData();
    }

    @Override
    protected void showRequiredFields() {
        super.showRequiredFields();
        layoutBillingMethod.setVisibility(View.VISIBLE);
        txtSeasonalItem.setVisibility(currentCustomerProduct.getSeasonTypeID()!=null?View.VISIBLE:View.GONE);
        layoutChanges.setVisibility(View.VISIBLE);
        layoutChangesRent.setVisibility(View.VISIBLE);
        // Hidden by default; refreshData shows it only when real remaining changes exist.
        layoutBtnAddChanges.setVisibility(View.GONE);
        layoutReplacement.setVisibility(View.VISIBLE);
        // The surcharge label shows only for customers in a size billing group.
        txtSurcharge.setVisibility(!currentCustomer.isSizeBillingGroup()?View.GONE:View.VISIBLE);
    }

    @Override
    protected void updateFields() {
        // Only the start date and comment are set here; prices are filled in refreshData.
        setStartDateAndComment();
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
        contractProdChngs = DatabaseHelper.getInstance().getContractProdChngDBManager().getRemainingContractProdChng(currentCustomerProduct, currentCustomer.isAllowNonContractProducts());
        List<CustomerProdChngDTO> customerProdChngDTOList = DatabaseHelper.getInstance().getCustomerProdChngDBManager().getCustomerProductChanges(RouteAssistantApp.getCurrentCustomerProductId());
        transactionList = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProduct(RouteAssistantApp.getCurrentCustomerProductId());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentCustomerProduct.getBillingScreenId(),
                currentCustomerProduct.getInventoryBillingType()));
        // Clearing first stops rent lines from piling up on each resume.
        layoutChangesRent.removeAllViews();
        // if there are no remained contract changes do not show add changes button, this is the case when only one
        // record is returned and its changes value is -1
        if(contractProdChngs != null && !contractProdChngs.isEmpty() &&
                !(contractProdChngs.size() == 1 && contractProdChngs.get(0).getChanges() == -1)) {
            layoutBtnAddChanges.setVisibility(View.VISIBLE);
        }
        // With no change records, a single line shows the product's own rent price. Nothing is
        // added to changesList for it unless setChangesValue is called.
        if (customerProdChngDTOList.isEmpty()) {
            View view = UIContractFactory.createNewRentLineCP(this, null, isBillingEditable, currentCustomerProduct.getRentPrice());
            layoutChangesRent.addView(view);
        }
        for (CustomerProdChngDTO customerProdChngDTO : customerProdChngDTOList) {
            // This must run before getRentPrice so a price already saved in a transaction is
            // shown.
            loadDataFromTransactions(customerProdChngDTO);
            View view = UIContractFactory.createNewRentLineCP(this, customerProdChngDTO, isBillingEditable, getRentPrice(customerProdChngDTO));
            changesList.put(customerProdChngDTO.getChanges(), customerProdChngDTO);
            layoutChangesRent.addView(view);
        }
        editReplacementAmount.setText(Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null ?
                currentCustomerProduct.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        editReplacementAmount.setContractAndHeaderSettings(isBillingEditable);
    }

    /**
     * Prefers the new rent price, then the stored rent price, then 0; e.g. new null and rent 12.0
     * gives 12.0.
     */
    private double getRentPrice(CustomerProdChngDTO customerProdChngDTO){
        return customerProdChngDTO.getNewRentPrice() != null ? customerProdChngDTO.getNewRentPrice() :
                customerProdChngDTO.getRentPrice() != null ? customerProdChngDTO.getRentPrice(): 0;
    }

    @Override
    protected boolean isAnyFieldChanged() {
        // An entry counts as changed when its new rent, formatted to price decimals and parsed
        // back, differs from its stored rent. For example, stored 10.0 and new 12.0 returns true.
        for (int i = 0; i < changesList.size(); i++) {
            CustomerProdChngDTO change = changesList.get(changesList.keyAt(i));
            if (change.getNewRentPrice() != null) {
                if (change.getRentPrice() != Double.parseDouble(Utils.formatDouble(change.getNewRentPrice(),
                        RouteAssistantApp.getNoOfPriceDecimals())))
                    return true;
            }
        }
        return super.isAnyFieldChanged();
    }

    private void loadDataFromTransactions(CustomerProdChngDTO customerProdChngDTO){
        for(TransactionDTO transactionDTO: transactionList){
            // Only types 500 and 504 carry rent changes, with the changes number in Long4. The
            // loop does not stop, so the last matching transaction's price wins.
            if((transactionDTO.getType() == 500 ||
                    transactionDTO.getType() == 504) &&
                                transactionDTO.getLong4() != null && transactionDTO.getLong4() == customerProdChngDTO.getChanges()){
                customerProdChngDTO.setNewRentPrice(transactionDTO.getDouble2());
            }
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        btnAddChanges.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), BM1GarmentsActivity.class);
            // The first remaining change's contract product becomes current; the button is only
            // shown when that list is non-empty.
            RouteAssistantApp.setCurrentContractProduct(contractProdChngs.get(0).getContractProdDTO().getId());
            RouteAssistantApp.setCurrentCustomerProductId(currentCustomerProduct.getId());
            startActivity(intent);
        });
    }

    /**
     * If the product has no type 504 transaction at all, each entry gets a fresh edit-billing
     * transaction. Otherwise the entry reuses the type 500/504 transaction whose Long4 equals its
     * number, or one with a null Long4 for entry -1. It returns null when nothing matches.
     */
    private TransactionDTO getTransactionForChange(CustomerProdChngDTO customerProdChngDTO){
        if(transactionList == null || transactionList.isEmpty() || transactionList.stream().
                                                noneMatch(t -> t.getType() == 504)) return createNewEditBillingTransaction();
        for(TransactionDTO transaction: transactionList){
            if((transaction.getType() == 500 ||
                    transaction.getType() == 504)){
                if(transaction.getLong4() == null && customerProdChngDTO.getChanges() == -1 ||
                        transaction.getLong4() != null && transaction.getLong4() == customerProdChngDTO.getChanges()){
                    return transaction;
                }
            }
        }
        return null;
    }

    @Override
    protected void createEditBillingTransaction() {
        try {
            // All writes run in one ORMLite transaction, so an exception rolls every entry back;
            // the exception is then logged.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for(int i = 0; i< changesList.size(); i++){
                        CustomerProdChngDTO customerProdChngDTO = changesList.get(changesList.keyAt(i));
                        TransactionDTO transaction = getTransactionForChange(customerProdChngDTO);
                        populateInsuranceType(transaction);
                        // Real entries are stored as change records, and their number is stamped
                        // into Long4. Entry -1 stands for the product's own rent, so its new price
                        // goes onto the customer product.
                        if(customerProdChngDTO.getChanges() != -1) {
                            DatabaseHelper.getInstance().getCustomerProdChngDBManager().createOrUpdate(customerProdChngDTO);
                            transaction.setLong4((long) customerProdChngDTO.getChanges());
                        } else{
                            currentCustomerProduct.setRentPrice(customerProdChngDTO.getNewRentPrice());
                            DatabaseHelper.getInstance().getCustProdDBMgr().update(currentCustomerProduct);
                        }
                        // Double1 keeps the original rent only for a new transaction.
                        if (transaction.getId() == null) {
                            transaction.setDouble1(customerProdChngDTO.getRentPrice());
                        }
                        transaction.setDouble2(customerProdChngDTO.getNewRentPrice());
                        // Only a non-null new price replaces the stored rent.
                        if(transaction.getDouble2() != null) {
                            customerProdChngDTO.setRentPrice(transaction.getDouble2());
                        }
                        DatabaseHelper.getInstance().getCustomerProdChngDBManager().update(customerProdChngDTO);
                        // Double3 keeps the product's replacement price as the original, again
                        // only for a new transaction.
                        if (transaction.getId() == null) {
                            transaction.setDouble3(currentCustomerProduct.getReplacementPrice());
                        }
                        transaction.setDouble4(getCorrectPrice(transaction.getDouble3(), Utils.getDouble(editReplacementAmount.getText().toString())));
                        // The product's replacement price changes only after the last entry, so
                        // every new transaction in the loop reads the same original into Double3.
                        if(i == changesList.size() - 1) {
                            currentCustomerProduct.setReplacementPrice(transaction.getDouble4());
                        }
                        // The start date is stored as a long in LongDate1.
                        transaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(getStartDate()));
                        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
                    }
                    // One final update persists the replacement price and any entry -1 rent
                    // change.
                    DatabaseHelper.getInstance().getCustProdDBMgr().update(currentCustomerProduct);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
        // The screen closes even when the database transaction failed.
        finish();
    }

    /**
     * Replaces any entry with the same changes number, so the next save uses this record.
     */
    public void setChangesValue(CustomerProdChngDTO changesDTO) {
        changesList.put(changesDTO.getChanges(), changesDTO);
    }
}
