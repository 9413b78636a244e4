/*
 * Lists the contract products of the current contract, or of the contracts named in the intent, so
 * the user can pick one. It shows the picked product's prices and delivery details, then opens a
 * pricing screen chosen by the product's billing screen id. onCreate reads the intent extras and
 * binds the views, and each onResume calls refreshData to reload the customer, the product lists
 * and the predefined-contract products before it chooses a selection. Every selection passes
 * through productInBothPredefinedAndRSCContract, which excludes route-service products that also
 * exist in a predefined contract and also shows or hides the bottom bar. The chosen product id and
 * list index are written to RouteAssistantApp and read back from there when the list is rebuilt.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.LastStatementActivity;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.customviews.AccessRestrictedButton;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.DividerItemDecoration;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NewProductsActivity extends AppCompatActivity {
    /**
     * Log tag, taken from LastStatementActivity's class name rather than this class.
     */
    private static final String TAG = LastStatementActivity.class
            .getName();
    /**
     * Products of the contracts being shown. refreshData reloads it, and it feeds both the full
     * list and every search filter.
     */
    private List<RSContractProdDTO> contractProdList;
    /**
     * Kept so the previous listener can be removed before a new one is attached when the search
     * view expands again.
     */
    private TextWatcher searchWatcher;
    /**
     * Products of predefined contracts, compared against route-service products to decide which of
     * them can be selected. It has to be loaded before productInBothPredefinedAndRSCContract runs,
     * which refreshData ensures.
     */
    private List<RSContractProdDTO> contractProdListForPredefinedContracts;
    private CustomerDTO currentCustomer;
    private RecyclerView recycleView;
    private LinearLayout bottomNewProducts;
    private NewProductsAdapter recycleViewAdapter;
    private AppCompatAutoCompleteTextView editSearch;
    /**
     * Product whose details are on screen and which btnSelect acts on. It survives onResume when
     * the reloaded list still contains it.
     */
    private RSContractProdDTO selectedContractProdDTO;
    /**
     * Filled by populateProductDelFreqDetails and read by populateProductRentWashPrice, so the
     * delivery query has to run first.
     */
    private List<RSContractProdDelFDTO> prodDelList;
    /**
     * Filled by populateProductChangesDetails and read by populateProductRentWashPrice, which
     * decides from it whether rent and wash prices are shown.
     */
    private List<RSContractProdChngDTO> prodChangeList;
    /**
     * Comma-separated ids from the "contractIds" extra. It stays empty when the extra is missing,
     * and then the split in refreshData yields a single empty string.
     */
    private String contractIDs = "";
    private TextView txtRSProdCodeDesc, valueRSDelivery, valueRSBilling, valueRSList, valueRSFinishing, txtRSChanges1,
            valueRSChanges1, txtRSChanges2, valueRSChanges2, txtRSChanges3, valueRSChanges3;
    private AccessRestrictedButton btnSelect;
    private LinearLayout finishingLayout, layoutChanges3, layoutChanges1, layoutChanges2;
    /**
     * Set from the "calledFromOneOffOrder" extra. When true, leaving with back reports RESULT_OK
     * to the caller.
     */
    private boolean calledFromOneOffOrder;


    /**
     * Any exception during setup is logged and not rethrown, so a failure leaves the activity open
     * with only the views set up before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            registerOnBackPressed();
            setContentView(R.layout.activity_newproducts);

            // Both extras are optional. Without them, contractIDs stays empty and
            // calledFromOneOffOrder stays false.
            if (getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("contractIds")) {
                    contractIDs = getIntent().getExtras().getString("contractIds");
                }

                if (getIntent().hasExtra("calledFromOneOffOrder")) {
                    calledFromOneOffOrder = getIntent().getBooleanExtra("calledFromOneOffOrder", false);
                }
            }

            initViews();
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }

    }

    /**
     * The callback disables itself before dispatching back again, so the dispatcher falls through
     * to the default back handling instead of calling this callback in a loop.
     */
    private void registerOnBackPressed() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (calledFromOneOffOrder) {
                    setResult(Activity.RESULT_OK);
                }
                this.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means changes made in the pricing screens opened from here are
        // shown on return.
        refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_selectaddproduct_menu, menu);

        // The search item's action view holds the actvSearch field. A text watcher is attached on
        // each expand and the text is cleared on each collapse.
        MenuItem action_seach = menu.findItem(R.id.action_seach);
        action_seach.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                editSearch =
                        (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                // The same action view can be handed back on each expand, so the earlier watcher
                // is removed first. This keeps one filter call per keystroke.
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Each keystroke filters again from the full contractProdList, not from
                        // the previous result.
                        filterProductList(s);

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // do nothing
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // do nothing
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);

                // Focusing the field and forcing the soft input opens the keyboard as soon as the
                // search expands.
                editSearch.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) NewProductsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                editSearch =
                        (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                // Clearing the text fires the watcher with an empty query. That query matches
                // every product, so the full list comes back.
                editSearch.setText("");
                InputMethodManager imm =
                        (InputMethodManager) NewProductsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }

        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Matches case-insensitively on each product's getContractProductMinInfo text, keeping any
     * product that contains the query. An empty query keeps every product. Example: typing "Mat"
     * becomes "mat" and keeps a product whose info reads "MAT 85x150".
     */
    private void filterProductList(CharSequence query) {
        query = query.toString().toLowerCase();

        final List<RSContractProdDTO> filteredProdContractList = new ArrayList<>();

        if (contractProdList != null) {
            for (int i = 0; i < contractProdList.size(); i++) {
                final RSContractProdDTO prodItem = contractProdList.get(i);

                if (prodItem.getContractProductMinInfo().toLowerCase().contains(query.toString().toLowerCase())) {
                    filteredProdContractList.add(prodItem);
                }
            }
        }

        // A new layout manager and adapter are built for each filter rather than updating the
        // existing adapter.
        recycleView.setLayoutManager(new LinearLayoutManager(this));
        recycleViewAdapter = new NewProductsAdapter(filteredProdContractList, this);
        recycleView.setAdapter(recycleViewAdapter);
        recycleViewAdapter.notifyDataSetChanged();

        // The first selectable match becomes the current product and its details are shown. If
        // nothing matches, or only duplicates of predefined products match, the earlier details
        // stay on screen.
        if (!filteredProdContractList.isEmpty()) {
            selectedContractProdDTO = selectFirstEnabledProduct(filteredProdContractList);
            if (selectedContractProdDTO != null) {
                RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                populateProductDetails();
            }
        }
    }

    /**
     * Binds the detail views, the list and the toolbar. It must run after setContentView because
     * it looks views up in that layout.
     */
    private void initViews() {
        this.txtRSProdCodeDesc = (TextView) findViewById(R.id.txtRSProdCodeDesc);
        this.valueRSDelivery = (TextView) findViewById(R.id.valueRSDelivery);
        this.valueRSBilling = (TextView) findViewById(R.id.valueRSBilling);
        this.valueRSList = (TextView) findViewById(R.id.valueRSList);
        this.valueRSFinishing = (TextView) findViewById(R.id.valueRSFinishing);
        this.txtRSChanges1 = (TextView) findViewById(R.id.txtRSChanges1);
        this.valueRSChanges1 = (TextView) findViewById(R.id.valueRSChanges1);
        this.txtRSChanges2 = (TextView) findViewById(R.id.txtRSChanges2);
        this.valueRSChanges2 = (TextView) findViewById(R.id.valueRSChanges2);
        this.txtRSChanges3 = (TextView) findViewById(R.id.txtRSChanges3);
        this.valueRSChanges3 = (TextView) findViewById(R.id.valueRSChanges3);
        this.btnSelect = findViewById(R.id.btnSelect);
        this.finishingLayout = findViewById(R.id.finishingLayout);
        this.layoutChanges1 = findViewById(R.id.layoutChanges1);
        this.layoutChanges2 = findViewById(R.id.layoutChanges2);
        this.layoutChanges3 = findViewById(R.id.layoutChanges3);
        this.recycleView = findViewById(R.id.listNewProducts);
        this.bottomNewProducts = findViewById(R.id.bottomNewProducts);

        // Tells the RecyclerView that its own size does not change with the adapter contents.
        recycleView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        recycleView.setLayoutManager(llm);
        recycleView.addItemDecoration(new DividerItemDecoration(this, 1));
        recycleView.setItemAnimator(new DefaultItemAnimator());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initListeners();
    }

    private void initListeners() {
        // A product with the BM6 billing screen is refused when the current customer has more than
        // one consumption point. Otherwise the product becomes current, the current customer
        // product id is reset to -1, and the matching pricing screen opens.
        btnSelect.setOnClickListener(view -> {
            List<ConsumptionPointDTO> consPoints =
                    DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsPerCustomer(RouteAssistantApp.getCurrentCustomerID());

            if (selectedContractProdDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId() && consPoints.size() > 1) {
                CustomToast.showLong(getApplicationContext(), getString(R.string.msgBM6ProductforMultipleConsPointNotAllowed));
            } else {
                RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                RouteAssistantApp.setCurrentCustomerProductId(-1L);
                goToNextScreen();
            }
        });

        // A tapped row is only taken as the selection when the product is not duplicated in a
        // predefined contract. The tap position is also stored so the list can scroll back to it.
        recycleView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recycleView, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {

                        // With true, this check also sets the bottom bar: visible for a selectable
                        // product, invisible for a duplicate. The panel keeps the earlier
                        // product's details.
                        RSContractProdDTO contractProduct =
                                NewProductsActivity.this.productInBothPredefinedAndRSCContract(recycleViewAdapter.getItem(position), true);

                        if (contractProduct == null) {
                            selectedContractProdDTO = recycleViewAdapter.getItem(position);
                            RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                            RouteAssistantApp.setSelectedContractProductIndex(position);
                            populateProductDetails();
                        }
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                        // do nothing
                    }
                }));
    }

    /**
     * Maps billing screen ids 1 to 12 to the pricing activity for that id. Example: a product with
     * billing screen id 5 opens BM3RentActivity. The id is cast to int so it can be used in the
     * switch.
     */
    private void goToNextScreen() {
        Intent defineCustomizedPriceIntent = null;

        switch ((int) selectedContractProdDTO.getBillingScreenId()) {
            case 1:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM1DeliveredActivity.class);
                break;
            case 2:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM1MountedActivity.class);
                break;
            case 3:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM1GarmentsActivity.class);
                break;
            case 4:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM2RentBasedOnMinimumActivity.class);
                break;
            case 5:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM3RentActivity.class);
                break;
            case 6:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM3RentAndWashActivity.class);
                break;
            case 7:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM3WashActivity.class);
                break;
            case 8:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM4SalesActivity.class);
                break;
            case 9:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM4WashActivity.class);
                break;
            case 10:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM1DeliveredNoFrequencyActivity.class);
                break;
            case 11:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM1ServiceActivity.class);
                break;
            case 12:
                defineCustomizedPriceIntent = new Intent(getApplicationContext(), BM6RentBasedOnUsageActivity.class);
                break;
            default:
                break;
        }

        startActivity(defineCustomizedPriceIntent);
    }


    /**
     * Reloads everything this screen shows and keeps the current selection when it is still valid.
     * It relies on RouteAssistantApp holding the current customer and contract ids.
     */
    private void refreshData() {
        currentCustomer =
                DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        String[] contractIDsArray = null;

        // When the current contract id is not -999, only that contract's products are loaded.
        // Otherwise the ids from the "contractIds" extra are used.
        if (RouteAssistantApp.getCurrentContractId() != -999) {
            RSContractDTO currentContract =
                    DatabaseHelper.getInstance().getContractDBManager().queryForId(RouteAssistantApp.getCurrentContractId());

            contractIDsArray = new String[] {String.valueOf(currentContract.getId())};
        } else {
            contractIDsArray = contractIDs.split(",");
        }

        // Loaded before any selection is made, because every call to
        // productInBothPredefinedAndRSCContract reads this list.
        contractProdListForPredefinedContracts =
                DatabaseHelper.getInstance().getContractProdDBManager().getContractProductsForPredefinedContracts();

        contractProdList = DatabaseHelper.getInstance().getContractProdDBManager().getContractProducts(contractIDsArray);

        if (contractProdList != null) {
            if (!contractProdList.isEmpty()) {
                // The selection is kept when the reloaded list still contains it, compared by the
                // DTO's equals. Returning from a pricing screen therefore does not reset the
                // user's choice.
                if ((selectedContractProdDTO == null) || (!contractProdList.contains(selectedContractProdDTO))) {
                    selectedContractProdDTO = selectFirstEnabledProduct(contractProdList);
                    if (selectedContractProdDTO != null) {
                        RouteAssistantApp.setCurrentContractProduct(selectedContractProdDTO.getId());
                        populateProductDetails();
                    }
                }
                populateRecycleView();
            } else {
                // the current contract has no products: fall back to the customer's first contract and close
                if (RouteAssistantApp.getCurrentContractId() != -999) {
                    // A single contract with no products makes the customer's first contract the
                    // current one, and the screen closes. With -999 and no products, the screen
                    // stays open and the list is not filled.
                    setLastContractAsCurrentContract();
                    finish();
                }
            }
        }
    }

    /**
     * Returns the first product with no predefined twin, or null. The stream stops at the first
     * match, so later products are never checked. The bottom bar therefore ends as set by the last
     * product checked: visible when a product is found, invisible when none is.
     */
    private RSContractProdDTO selectFirstEnabledProduct(List<RSContractProdDTO> filteredProdContractList) {
        return filteredProdContractList.stream()
                .filter(p -> Objects.isNull(productInBothPredefinedAndRSCContract(p, true)))
                .findFirst().orElse(null);
    }

    /**
     * Only products of a route-service contract are compared. Any other product yields null and is
     * selectable. A match is a product in a non-route-service predefined contract with the same
     * product id, size id and finishing method id, and the first match is returned. Example: a
     * route-service product with ids 7/3/2 is matched by a predefined 7/3/2 entry and cannot be
     * selected.
     */
    public RSContractProdDTO productInBothPredefinedAndRSCContract(RSContractProdDTO contractProduct, boolean makeNextToolbarVisible) {
        RSContractProdDTO result = null;
        if (contractProduct.getContractDTO().isRouteServiceContract()) {
            long productId = contractProduct.getProductDTO().getId();
            long sizeId = contractProduct.getSizeDTO().getId();
            long finishingMethodId = contractProduct.getFinishingMethodDTO().getID();
            result = contractProdListForPredefinedContracts.stream().filter(cp -> (!cp.getContractDTO().isRouteServiceContract() &&
                            cp.getProductDTO().getId() == productId &&
                            cp.getSizeDTO().getId() == sizeId &&
                            cp.getFinishingMethodDTO().getID() == finishingMethodId))
                    .findFirst().orElse(null);
        }

        if (makeNextToolbarVisible) {
            // The bar is shown for a selectable product and made invisible, keeping its space, for
            // a duplicate.
            bottomNewProducts.setVisibility(result == null ? View.VISIBLE : View.INVISIBLE);
        }
        return result;
    }

    /**
     * Rebuilds the adapter from the full list and scrolls to the stored index, so the last tapped
     * row is in view again.
     */
    private void populateRecycleView() {
        this.recycleViewAdapter = new NewProductsAdapter(contractProdList, this);
        recycleView.setAdapter(recycleViewAdapter);
        recycleView.getLayoutManager().scrollToPosition(RouteAssistantApp.getSelectedContractProductIndex());
    }

    /**
     * Fills the detail panel for selectedContractProdDTO, which must be set. Three shared rows are
     * written in turn by changes, delivery frequencies, rent and wash prices and sale price. A
     * later step can overwrite a row an earlier one wrote.
     */
    private void populateProductDetails() {
        txtRSProdCodeDesc.setText(selectedContractProdDTO.getContractProductMinInfo());


        // The finishing row starts hidden and is shown only when the description is not "-".
        finishingLayout.setVisibility(View.GONE);
        if (!"-".equals(selectedContractProdDTO.getFinishingMethodDTO().getFinishingMethodDescription())) {
            finishingLayout.setVisibility(View.VISIBLE);
            valueRSFinishing.setText(selectedContractProdDTO.getFinishingMethodDTO().getFinishingMethodDescription());
        }

        valueRSDelivery.setText(DeliveryScreenDefinitionEnum.getDescription(selectedContractProdDTO.getDeliveryScreenId()));
        valueRSBilling.setText(BillingScreenDefinitionEnum.getDescription(selectedContractProdDTO.getBillingScreenId(), selectedContractProdDTO.getInventoryBillingType()));
        valueRSList.setText(selectedContractProdDTO.getContractDTO().getDescription());
        //reset the layout values
        layoutChanges1.setVisibility(View.INVISIBLE);
        layoutChanges2.setVisibility(View.INVISIBLE);
        layoutChanges3.setVisibility(View.INVISIBLE);
        valueRSChanges2.setVisibility(View.VISIBLE);

        // Changes and delivery frequencies must load before the rent and wash step, which reads
        // both lists. The sale price runs last, so a SAL product shows its sale price in row 1.
        populateProductChangesDetails();
        populateProductDelFreqDetails();
        populateProductRentWashPrice();
        populateProductSalePrice();
    }

    /**
     * Only for the SAL billing screen with a sales price that is neither null nor 0.0. The price
     * is formatted to the configured number of price decimals.
     */
    private void populateProductSalePrice() {
        if ((selectedContractProdDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) && (selectedContractProdDTO.getSalesPrice() != null && selectedContractProdDTO.getSalesPrice() != 0.0)) {
            layoutChanges1.setVisibility(View.VISIBLE);
            txtRSChanges1.setText(getResources().getString(R.string.txtSale));
            valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
        }
    }

    private void populateProductRentWashPrice() {
        // only shown when there are neither changes nor delivery frequencies
        if (prodChangeList == null || prodChangeList.isEmpty()) {
            if (prodDelList == null || prodDelList.isEmpty()) {
                // When both prices are non-zero they fill rows 1 and 2. Otherwise a single
                // non-zero price takes row 1, and null counts the same as 0.0. Example: rent 12.5
                // with wash 0.0 shows only a rental row with 12.5.
                if ((selectedContractProdDTO.getRentPrice() != null && selectedContractProdDTO.getRentPrice() != 0.0) && (selectedContractProdDTO.getWashPrice() != null && selectedContractProdDTO.getWashPrice() != 0.0)) {
                    layoutChanges1.setVisibility(View.VISIBLE);
                    layoutChanges2.setVisibility(View.VISIBLE);
                    txtRSChanges1.setText(getResources().getString(R.string.txtRental));
                    valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                    txtRSChanges2.setText(getResources().getString(R.string.txtWash));
                    valueRSChanges2.setText(Utils.formatDouble(selectedContractProdDTO.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (selectedContractProdDTO.getRentPrice() != null && selectedContractProdDTO.getRentPrice() != 0.0) {
                    layoutChanges1.setVisibility(View.VISIBLE);
                    txtRSChanges1.setText(getResources().getString(R.string.txtRental));
                    valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (selectedContractProdDTO.getWashPrice() != null && selectedContractProdDTO.getWashPrice() != 0.0) {
                    layoutChanges1.setVisibility(View.VISIBLE);
                    txtRSChanges1.setText(getResources().getString(R.string.txtWash));
                    valueRSChanges1.setText(Utils.formatDouble(selectedContractProdDTO.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                }
            }
        }
    }

    /**
     * Loads delivery frequencies with the current customer. Up to the first three entries fill the
     * rows, each showing the frequency description and its rent price.
     */
    private void populateProductDelFreqDetails() {

        prodDelList = DatabaseHelper.getInstance().getContractProdDelFDBManager().getContractProductDelFreqs(currentCustomer);

        if (prodDelList != null && !prodDelList.isEmpty()) {
            layoutChanges1.setVisibility(View.VISIBLE);
            txtRSChanges1.setText(DeliveryFrequencyDTO.getDescription(prodDelList.get(0).getDeliveryFrequency()));
            valueRSChanges1.setText(Utils.formatDouble(prodDelList.get(0).getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));

            // A list shorter than two or three entries makes get throw IndexOutOfBoundsException,
            // and the catch hides that row. Example: two entries fill rows 1 and 2, and row 3
            // stays invisible.
            try {
                layoutChanges2.setVisibility(View.VISIBLE);
                valueRSChanges2.setVisibility(View.VISIBLE);
                txtRSChanges2.setText(DeliveryFrequencyDTO.getDescription(prodDelList.get(1).getDeliveryFrequency()));
                valueRSChanges2.setText(Utils.formatDouble(prodDelList.get(1).getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
            } catch (IndexOutOfBoundsException e) {
                layoutChanges2.setVisibility(View.INVISIBLE);
            }

            try {
                layoutChanges3.setVisibility(View.VISIBLE);
                txtRSChanges3.setText(DeliveryFrequencyDTO.getDescription(prodDelList.get(2).getDeliveryFrequency()));
                valueRSChanges3.setText(Utils.formatDouble(prodDelList.get(2).getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
            } catch (IndexOutOfBoundsException e) {
                layoutChanges3.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Loads the product change entries. Each row label is the change count followed by the
     * txtRSChanges text, or the txtAll text when the count is -1.
     */
    private void populateProductChangesDetails() {
        prodChangeList = DatabaseHelper.getInstance().getContractProdChngDBManager().getContractProductChanges();

        if (prodChangeList != null && !prodChangeList.isEmpty()) {
            // Example: with five entries, entries 1 to 3 are not displayed. With exactly three
            // entries, the else branch shows all of them.
            if (prodChangeList.size() > 3) {
                // more than three entries: show the first, an ellipsis and the last
                layoutChanges1.setVisibility(View.VISIBLE);
                layoutChanges2.setVisibility(View.VISIBLE);
                layoutChanges3.setVisibility(View.VISIBLE);

                txtRSChanges1.setText((prodChangeList.get(0).getChanges() == -1) ?
                        getResources().getString(R.string.txtAll) :
                        prodChangeList.get(0).getChanges() + " " + getResources().getString(R.string.txtRSChanges));

                double rentPrice = prodChangeList.get(0).getRentPrice();
                valueRSChanges1.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));

                txtRSChanges2.setText("....");
                // The value cell is removed so the dots stand alone in row 2.
                valueRSChanges2.setVisibility(View.GONE);
                txtRSChanges3.setText((prodChangeList.get(prodChangeList.size() - 1).getChanges() == -1) ?
                        getResources().getString(R.string.txtAll) :
                        prodChangeList.get(prodChangeList.size() - 1).getChanges() + " " + getResources().getString(R.string.txtRSChanges));

                rentPrice = prodChangeList.get(prodChangeList.size() - 1).getRentPrice();
                valueRSChanges3.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
            } else {

                // With one to three entries, each row follows its entry. An index past the end
                // throws, and the catch hides that row. Example: two entries leave row 3
                // invisible.
                layoutChanges1.setVisibility(View.VISIBLE);

                txtRSChanges1.setText((prodChangeList.get(0).getChanges() == -1) ?
                        getResources().getString(R.string.txtAll) :
                        prodChangeList.get(0).getChanges() + " " + getResources().getString(R.string.txtRSChanges));

                double rentPrice = prodChangeList.get(0).getRentPrice();
                valueRSChanges1.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));

                try {
                    layoutChanges2.setVisibility(View.VISIBLE);
                    txtRSChanges2.setText((prodChangeList.get(1).getChanges() == -1) ?
                            getResources().getString(R.string.txtAll) :
                            prodChangeList.get(1).getChanges() + " " + getResources().getString(R.string.txtRSChanges));

                    rentPrice = prodChangeList.get(1).getRentPrice();
                    valueRSChanges2.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                } catch (IndexOutOfBoundsException e) {
                    layoutChanges2.setVisibility(View.INVISIBLE);
                }

                try {
                    layoutChanges3.setVisibility(View.VISIBLE);
                    txtRSChanges3.setText((prodChangeList.get(2).getChanges() == -1) ?
                            getResources().getString(R.string.txtAll) :
                            prodChangeList.get(2).getChanges() + " " + getResources().getString(R.string.txtRSChanges));

                    rentPrice = prodChangeList.get(2).getRentPrice();
                    valueRSChanges3.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                } catch (IndexOutOfBoundsException e) {
                    layoutChanges3.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the list from the most recent detail fill. It is null until a product has been
     * shown.
     */
    public List<RSContractProdDelFDTO> getProdDelList() {
        return this.prodDelList;
    }

    /**
     * Queries the current customer's contracts, passing its allow-non-contract-products flag, and
     * makes the first one returned current. A null or empty result leaves the current contract
     * unchanged. It relies on currentCustomer, which refreshData loads.
     */
    private void setLastContractAsCurrentContract() {
        final List<RSContractDTO> contracts = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(
                currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());

        if (contracts != null) {
            if (!contracts.isEmpty()) {
                RouteAssistantApp.setCurrentContract(contracts.get(0).getId());
            }
        }
    }

}
