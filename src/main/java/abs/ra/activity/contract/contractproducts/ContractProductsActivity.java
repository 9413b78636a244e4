/*
 * Shows the current customer's products in a list and opens an edit screen for a tapped product,
 * chosen by the product's billing screen id. The list is reloaded from the database each time the
 * activity resumes. A tap is refused when the product's transaction type is 501 or 506. Otherwise
 * the product id, delivery frequency id and list position go into RouteAssistantApp before the
 * next screen starts. A long press stores the same values and loads the delivery frequency or the
 * product changes; if the product has transactions, it asks a yes/no question. actionYes then
 * restores prices from each transaction, deletes it together with the records created with it, and
 * reloads the list.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;
import abs.ra.util.DividerItemDecoration;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener of the yes/no dialog shown on long press, so the answer comes back through
 * actionYes or actionNo.
 */
public class ContractProductsActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
    /**
     * Full product list from the last refreshData; filterProductList always searches this list,
     * never the filtered list on screen.
     */
    private List<CustomerProductDTO> customerProductList;
    private RecyclerView recycleView;
    private ContractProductsAdapter recycleViewAdapter;
    private AppCompatAutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    private CustomerDTO currentCustomer;
    /**
     * Product last tapped, long-pressed or first matched by a search; actionYes and its helpers
     * read and update this object.
     */
    private CustomerProductDTO selectedCustomerProductDTO;
    /**
     * retrieveMinimalDataForCancelTransactions sets at most one of this and selectedChanges;
     * actionYes uses whichever is set to decide which prices to restore.
     */
    private CustomerProdDelFDTO selectedDeliveryFrequency;
    private List<CustomerProdChngDTO> selectedChanges;
    /**
     * Contracts of the current customer; their count decides what the add button opens and whether
     * it is enabled. It stays null until the first onResume.
     */
    private List<RSContractDTO> productLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contractproducts);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // initData must come first because initListener attaches its touch listener to the
        // RecyclerView that initData looks up.
        initData();
        initListener();
    }

    /**
     * Only configures the RecyclerView; the adapter is attached in populateRecycleView because the
     * data is loaded on resume, not here.
     */
    private void initData() {
        recycleView = findViewById(R.id.listContractProducts);
        recycleView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycleView.setLayoutManager(mLayoutManager);
        recycleView.setItemAnimator(new DefaultItemAnimator());
        recycleView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    private void initListener() {
        recycleView.addOnItemTouchListener(new RecyclerItemClickListener(this, recycleView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The position indexes the adapter's current list, which after a search is
                        // the filtered list, so the item comes from the adapter rather than
                        // customerProductList.
                        selectedCustomerProductDTO = recycleViewAdapter.getItem(position);
                        if (customerProductWasQuited()) {
                            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgCannotEditQuitTrans));
                            return;
                        }

                        // The stored index is what populateRecycleView scrolls back to when this
                        // activity resumes after the edit screen.
                        RouteAssistantApp.setCurrentCustomerProductId(selectedCustomerProductDTO.getId());
                        RouteAssistantApp.setCurrentCustomerProductDelFId(selectedCustomerProductDTO.getDeliveryFrequencyId());
                        RouteAssistantApp.setSelectedContractProductIndex(position);
                        //Go to the respective activity based on Billing Screen
                        goToNextScreen();
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                        // Unlike a tap, a long press does not check customerProductWasQuited. The
                        // minimal data must be loaded before the question is asked, because
                        // actionYes reads selectedDeliveryFrequency and selectedChanges.
                        selectedCustomerProductDTO = recycleViewAdapter.getItem(position);
                        RouteAssistantApp.setCurrentCustomerProductId(selectedCustomerProductDTO.getId());
                        RouteAssistantApp.setCurrentCustomerProductDelFId(selectedCustomerProductDTO.getDeliveryFrequencyId());
                        RouteAssistantApp.setSelectedContractProductIndex(position);
                        retrieveMinimalDataForCancelTransactions();
                        cancelTransactions();
                    }
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up whatever the edit screens and actionYes changed in
        // the database.
        refreshData();
    }

    private void refreshData() {
        // Products are loaded before the adapter is built. The contract list depends on whether
        // the customer allows non contract products.
        customerProductList = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductList(false);
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        populateRecycleView();
        CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        productLists = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());
    }

    private void populateRecycleView() {
        recycleViewAdapter = new ContractProductsAdapter(getApplicationContext(), customerProductList, currentCustomer);
        recycleView.setAdapter(recycleViewAdapter);
        // A new adapter is built on every refresh, so the scroll position is restored from the
        // saved index instead of being kept by the view.
        recycleView.getLayoutManager().scrollToPosition(RouteAssistantApp.getSelectedContractProductIndex());
    }

    private void retrieveMinimalDataForCancelTransactions() {
        // Both fields are cleared first so values from an earlier long press never reach
        // actionYes. A delivery frequency id of 7 loads that frequency and leaves the changes
        // null. An id of 0 loads the changes list and leaves the frequency null.
        selectedChanges = null;
        selectedDeliveryFrequency = null;
        if (selectedCustomerProductDTO.getDeliveryFrequencyId() != 0) {
            selectedDeliveryFrequency = DatabaseHelper.getInstance().getCustomerProdDelFDBManager().queryForId(selectedCustomerProductDTO.getDeliveryFrequencyId());
        } else {
            selectedChanges = DatabaseHelper.getInstance().getCustomerProdChngDBManager().getCustomerProductChanges(selectedCustomerProductDTO.getId());
        }
    }

    private void cancelTransactions() {
        // Without stored transactions no question is shown, so actionYes only ever runs for a
        // product that has transactions.
        if (!DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionsForCustomerProduct(selectedCustomerProductDTO.getId())) {
            return;
        }

        askCancelTransactionQuestion();
    }

    private void askCancelTransactionQuestion() {
        QuestionYesNoDialog bNDFragment = new QuestionYesNoDialog();

        bNDFragment.setBntYesMessage(getResources().getString(R.string.msgYes));
        bNDFragment.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle args = new Bundle();
        // The dialog reads its title and message from these argument keys; the message text also
        // serves as the fragment tag.
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
        bNDFragment.setArguments(args);
        bNDFragment.show(getSupportFragmentManager(), getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_contractproducts_menu, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_seach);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The search field lives inside the menu item's action view, so it is looked up
                // again on expand and on collapse.
                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);

                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every keystroke rebuilds the filtered list from the full product list.
                        filterProductList(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);
                editSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is forced open so the user can type as soon as the search expands.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                // Clearing the text fires onTextChanged with an empty string. Every product
                // contains it, so the full list is shown again.
                editSearch.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_addProduct) {
            // More than one contract opens a picker. Exactly one contract is made current, and the
            // new product screen opens directly. With no contracts nothing happens, and
            // onPrepareOptionsMenu has already disabled the item.
            if (productLists.size() > 1 ) {
                Intent myIntent = new Intent(getApplicationContext(), SelectProductListActivity.class);
                startActivity(myIntent);
            } else if (productLists.size() == 1 ) {
                Intent myIntent = new Intent(getApplicationContext(), NewProductsActivity.class);
                RouteAssistantApp.setCurrentContract(productLists.get(0).getId());
                startActivity(myIntent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem digitize = menu.findItem(R.id.action_addProduct);
        // The item is disabled only once the contracts are loaded and the list is empty; while
        // productLists is still null it stays enabled.
        if (productLists != null && productLists.isEmpty()) {
            digitize.setEnabled(false);
            Drawable items = digitize.getIcon();
            // mutate gives this icon its own drawable state, so dimming it to alpha 70 of 255 does
            // not affect other users of the same resource.
            items.mutate().setAlpha(70);
            digitize.setIcon(items);
        } else {
            digitize.setEnabled(true);
            digitize.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.addcontractproduct256));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does a case-insensitive substring match on the code, description and size text joined by
     * spaces. The size is left out when isSizeStarOrNothing is true. For example, "tow" matches a
     * product whose text is "T12 Towel Large".
     */
    private void filterProductList(CharSequence str) {
        CharSequence searchStr = str.toString().toLowerCase();
        String productString;
        List<CustomerProductDTO> new_list = new ArrayList<>();
        for (int i = 0; i < customerProductList.size(); i++) {
            CustomerProductDTO customerProductDTO = customerProductList.get(i);
            productString = customerProductDTO.getProductDTO().getProductCode() + " " +
                    customerProductDTO.getProductDTO().getProductDescription() + " " +
                    (customerProductDTO.getSizeDTO().isSizeStarOrNothing() ? "" : customerProductDTO.getSizeDTO().getSizeDescription());
            productString = productString.toLowerCase();

            if (productString.contains(searchStr.toString().toLowerCase())) {
                new_list.add(customerProductDTO);
            }
        }

        // A fresh layout manager and adapter replace the previous ones, so the filtered list is
        // shown from its top.
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        //pass context and data to the custom adapter
        recycleViewAdapter = new ContractProductsAdapter(getApplicationContext(), new_list, currentCustomer);
        //Set adapter to RecyclerView
        recycleView.setAdapter(recycleViewAdapter);
        runOnUiThread(() -> recycleViewAdapter.notifyDataSetChanged());
        // The first match becomes the selected product and the current contract product. With no
        // match, the previous selection is kept.
        if (!new_list.isEmpty()) {
            selectedCustomerProductDTO = new_list.get(0);
            RouteAssistantApp.setCurrentContractProduct(selectedCustomerProductDTO.getId());
        }
    }

    /**
     * Maps the billing screen id to its edit activity. Ids with no case, such as 0 or 13, leave
     * the intent null, so nothing starts. Each screen receives the product's delivery frequency id
     * as the extra "defaultFrequency".
     */
    private void goToNextScreen() {
        Intent intent = null;

        // Java cannot switch on a long, so the id is cast to int.
        switch ((int) selectedCustomerProductDTO.getBillingScreenId()) {
            case 1:
                intent = new Intent(getApplicationContext(), BM1DeliveredCPActivity.class);
                break;
            case 10:
                intent = new Intent(getApplicationContext(), BM1DeliveredNoFrequencyCPActivity.class);
                break;
            case 2:
                intent = new Intent(getApplicationContext(), BM1MountedCPActivity.class);
                break;
            case 3:
                intent = new Intent(getApplicationContext(), BM1GarmentsCPActivity.class);
                break;
            case 4:
                intent = new Intent(getApplicationContext(), BM2RentBasedOnMinimumCPActivity.class);
                break;
            case 5:
                intent = new Intent(getApplicationContext(), BM3RentCPActivity.class);
                break;
            case 6:
                intent = new Intent(getApplicationContext(), BM3RentAndWashCPActivity.class);
                break;
            case 7:
                intent = new Intent(getApplicationContext(), BM3WashCPActivity.class);
                break;
            case 11:
                intent = new Intent(getApplicationContext(), BM1ServiceCPActivity.class);
                break;
            case 8:
                intent = new Intent(getApplicationContext(), BM4SalesCPActivity.class);
                break;
            case 9:
                intent = new Intent(getApplicationContext(), BM4WashCPActivity.class);
                break;
            case 12 :
                intent = new Intent(getApplicationContext(), BM6RentBasedOnUsageCPActivity.class);
                break;
        }

        if (intent != null) {
            intent.putExtra("defaultFrequency", selectedCustomerProductDTO.getDeliveryFrequencyId());
            startActivity(intent);
        }
    }

    @Override
    public void actionYes() {
        // For each transaction of the product, this first restores prices for a contract product,
        // meaning a plpc id other than -1. It then deletes the transaction and removes the records
        // that were created with it.
        List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProduct(selectedCustomerProductDTO.getId());
        for (TransactionDTO t : transactions) {
            // Which restore runs depends on what the long press loaded. The type check for 500 or
            // 504 applies only when neither a frequency nor any changes were loaded.
            if (selectedCustomerProductDTO.getPlpcID() != -1) {
                if (selectedDeliveryFrequency != null) {
                    updateDeliveryFrequency(t);
                } else if (selectedChanges != null && !selectedChanges.isEmpty()) {
                    updateChanges(t);
                } else if (t.getType() == 500
                        || t.getType() == 504) {
                    updateCustomerProduct(t);
                }
            }

            // Products on the BM1S screen go through deleteServiceEntriesAndTransactions, which
            // may keep the transaction while other service transactions still reference the
            // product's items.
            if (selectedCustomerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1S.getScreenId()) {
                deleteServiceEntriesAndTransactions(t);
            } else {
                DatabaseHelper.getInstance().getTransactionDBManager().delete(t);
            }

            //remove the changes created together with the added product
            if (t.getType() == 500 && t.getLong4() != null) {
                // long4 identifies the changes created together with the added product; these are
                // removed only for type 500.
                DatabaseHelper.getInstance().getCustomerProdChngDBManager().deleteNewChangesCreated(selectedCustomerProductDTO.getId(), t.getLong4());
            }

            //if added transactions to non contract, and deleted these lets delete the new customer product
            if ((t.getType() == 500 || t.getType() == 505)
                    && selectedCustomerProductDTO.getPlpcID() == -1 &&
                    selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1S.getScreenId()) {
                DatabaseHelper.getInstance().getCustProdDBMgr().delete(selectedCustomerProductDTO);
            }

            //if added consumption point and deleted the transaction
            ConsumpPointProdDTO consumpPointProdDTO = t.getConsumpPointProdDTO();
            // A consumption point product is deleted only for type 505, and only when its plpd id
            // is 0.
            if (t.getType() == 505) {
                if (consumpPointProdDTO.getPlpdId() ==  0) {
                    DatabaseHelper.getInstance().getConsumpPointProdDBManager().delete(consumpPointProdDTO);
                }
            }

            // For type 507 the consumption point delivery record is handed to its manager only
            // when long6 is set.
            if (t.getType() == 507) {
                    if (t.getLong6() != null ) {
                    DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().deleteConsPointProdDelIfNewlyAdded(t);
                }
            }

        }

        // Reloads the list so deleted transactions and products disappear and restored prices are
        // shown.
        refreshData();
    }

    /**
     * Handles a service product, one on the BM1S screen. The item ids for the product at the
     * current stop are collected along with the ids of newly added items. The new items are
     * deleted with their add-or-modify transactions. For example, with items [3, 5, 8] and new
     * [8], item 8 is deleted and [3, 5] remain.
     */
    private void deleteServiceEntriesAndTransactions(TransactionDTO t) {
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(selectedCustomerProductDTO);
        RouteAssistantApp.setCurrentCustomerID(selectedCustomerProductDTO.getCustomerID());
        // With no current stop the lookup uses -1 as the stop id.
        long stopId = RouteAssistantApp.getCurrentStop() != null ? RouteAssistantApp.getCurrentStop().getId() : -1;

        List<Long> uisItemsCabinetIds = DatabaseHelper.getInstance().getUISItemDBManager().getQuantityIDsForCustomerProduct(stopId, selectedCustomerProductDTO.getCustomerID(), selectedCustomerProductDTO);
        List<Long> updatedUisItemsCabinetIds = DatabaseHelper.getInstance().getUISItemDBManager().getNewUISItemIDs(selectedCustomerProductDTO);

        deleteEmptyServiceCabinets(updatedUisItemsCabinetIds);

        // removeAll changes the list returned by the first query, leaving only the items that
        // existed before.
        uisItemsCabinetIds.removeAll(updatedUisItemsCabinetIds);
        if (!uisItemsCabinetIds.isEmpty()) {
            List<TransactionDTO> otherServiceTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllRemainingServiceTransactions(uisItemsCabinetIds);
            // The transaction is deleted only when no other service transaction refers to the
            // remaining items. In that case a non contract product, plpc -1, is deleted as well.
            if (otherServiceTransactions == null || otherServiceTransactions.isEmpty()) {
                DatabaseHelper.getInstance().getTransactionDBManager().delete(t);

                //empty product as no other transaction linked to it
                if (selectedCustomerProductDTO.getPlpcID() == -1) {
                    DatabaseHelper.getInstance().getCustProdDBMgr().delete(selectedCustomerProductDTO);
                }
            }
        } else {
            // When no earlier items remain, the transaction and the product are deleted whatever
            // the product's plpc id is.
            DatabaseHelper.getInstance().getTransactionDBManager().delete(t);
            DatabaseHelper.getInstance().getCustProdDBMgr().delete(selectedCustomerProductDTO);
        }
    }

    private void deleteEmptyServiceCabinets(List<Long> uisItemsCabinetIds) {
        // Each new item is deleted by id, along with the add-or-modify service transaction that
        // created it for this customer.
        for (Long uisItemId : uisItemsCabinetIds) {
            DatabaseHelper.getInstance().getUISItemDBManager().deleteById(uisItemId);
            DatabaseHelper.getInstance().getTransactionDBManager().deleteAddOrModifyServiceTransaction(uisItemId, selectedCustomerProductDTO.getCustomerID());
        }
    }

    /**
     * Copies the prices saved in a transaction back onto the product, after a refresh so the
     * update starts from the stored values. Rent price is skipped for SAL, BM4W and BM1D. double9
     * becomes the sales price for SAL and the wash price for every other screen. Weekly usage is
     * set only for BM6.
     */
    private void updateCustomerProduct(TransactionDTO t) {
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(selectedCustomerProductDTO);
        if (selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()
        && selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM4W.getScreenId() &&
                selectedCustomerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            selectedCustomerProductDTO.setRentPrice(t.getDouble1());
        }
        selectedCustomerProductDTO.setReplacementPrice(t.getDouble3());
        selectedCustomerProductDTO.setSysReplPerc(t.getDouble7());
        // A null double5 gives 0, and intValue truncates, so 12.9 becomes 12.
        selectedCustomerProductDTO.setMinimumTurnAround(t.getDouble5() != null ? t.getDouble5().intValue() : 0);

        if (selectedCustomerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            selectedCustomerProductDTO.setSalesPrice(t.getDouble9());
        } else {
            selectedCustomerProductDTO.setWashPrice(t.getDouble9());
        }

        if (selectedCustomerProductDTO.getBillingScreenId() ==  BillingScreenDefinitionEnum.BM6.getScreenId()) {
            selectedCustomerProductDTO.setWeeklyUsage(t.getLong8().intValue());
        }

        DatabaseHelper.getInstance().getCustProdDBMgr().update(selectedCustomerProductDTO);
    }

    private void updateChanges(TransactionDTO t) {
        // The transaction's long4 is matched against each change number. Only the first match gets
        // the rent price, and a null long4 changes nothing.
        for (CustomerProdChngDTO changes : selectedChanges) {
            if (t.getLong4() != null && t.getLong4().longValue() == changes.getChanges()) {
                changes.setRentPrice(t.getDouble1());
                DatabaseHelper.getInstance().getCustomerProdChngDBManager().update(changes);
                break;
            }
        }
    }

    private void updateDeliveryFrequency(TransactionDTO t) {
        // Only the rent price is restored, and only when long3 equals the loaded delivery
        // frequency.
        if (t.getLong3().longValue() == selectedDeliveryFrequency.getDeliveryFrequency()) {
            selectedDeliveryFrequency.setRentPrice(t.getDouble1());
            DatabaseHelper.getInstance().getCustomerProdDelFDBManager().update(selectedDeliveryFrequency);
        }
    }

    public boolean customerProductWasQuited() {
        // Reads the transaction type stored for the product; a type of 501 or 506 makes
        // onItemClick refuse to open the edit screen.
        long transactionType = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionTypeForCustomerProduct(selectedCustomerProductDTO.getId());
        return transactionType == 501L || transactionType == 506L;
    }

    /**
     * Answering no changes nothing, and the values stored by the long press remain in place.
     */
    @Override
    public void actionNo() {
    }
}
