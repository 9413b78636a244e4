/*
 * Lists the current wearer's products so the user can pick one for a smart barcode. The header and
 * list reload on every resume from the current customer and wearer. A pick stores the product id
 * in app state and counts that product's sizes. With exactly one size, it goes straight back to
 * the scan screen with the matching wearer inventory id. With several sizes, it opens the size
 * screen, which reads the stored product id. With none, nothing happens. Two intent flags pick the
 * scan screen and the back behavior.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.activity.WearerProductsAdapter;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.SmartBarcodeHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class SelectProductsForSmartBarcodeActivity extends AppCompatActivity {
    /**
     * Captured once from app state, while the click handler reads the current wearer id again each
     * time.
     */
    private long wearerDTOID;
    /**
     * Stays 0 when the intent has no such extra.
     */
    private int productSortGroupId;
    private boolean isStartedFromScanReturnedItemsActivity;
    private boolean isOpenedFromMultipleSelectionScreens;
    private TextView txtCustomerName, txtCustomerNumber, txtWearerNumber, txtWearerName;
    private ListView listView;
    private List<ProductDTO> returnedProductsList;
    private WearerProductsAdapter wearerProductsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this activity as owner, so the callback follows its lifecycle.
        registerOnBackPressed();
        setContentView(R.layout.activity_select_product_to_add);
        initViewAndData();
        initListeners();
    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(isOpenedFromMultipleSelectionScreens){
                    // The callback is disabled before re-dispatching the back press; otherwise
                    // this same callback would catch it again instead of the default back
                    // handling.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }else{
                    // When not opened from the multiple-selection screens, back goes to the
                    // helper's next screen for this flag, with CLEAR_TOP and NEW_TASK.
                    Intent intent = SmartBarcodeHelper.getInstance().getNextActivity(isStartedFromScanReturnedItemsActivity, getApplicationContext());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume keeps the header and list current after returning from the
        // size screen.
        refreshData();
    }

    private void initViewAndData() {
        getIntentExtras();
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerNumber = findViewById(R.id.accountNumberWearerProducts);
        txtWearerNumber = findViewById(R.id.txtWearerNumber);
        txtWearerName = findViewById(R.id.txtWearerName);
        listView = findViewById(R.id.listWearerProducts);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void getIntentExtras() {
        wearerDTOID = RouteAssistantApp.getCurrentWearerID();
        if(getIntent().hasExtra("productSortGroupId")) {
            // The extra is cast to Integer, so it must have been stored as one.
            productSortGroupId = (Integer) getIntent().getSerializableExtra("productSortGroupId");
        }
        if(getIntent().hasExtra("isStartedFromScanReturnedItemsActivity")) {
            isStartedFromScanReturnedItemsActivity = getIntent().getBooleanExtra("isStartedFromScanReturnedItemsActivity", false);
        }
        if(getIntent().hasExtra("isOpenedFromMultipleSelectionScreens")) {
            isOpenedFromMultipleSelectionScreens = getIntent().getBooleanExtra("isOpenedFromMultipleSelectionScreens", false);
        }
    }

    private void refreshData() {
        CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(
                RouteAssistantApp.getCurrentCustomerID());
        WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerDTOID);

        txtCustomerName.setText(customerDTO.getCustomerName());
        txtCustomerNumber.setText(String.valueOf(customerDTO.getCustomerNumber()));
        txtWearerNumber.setText(String.valueOf(wearerDTO.getWearerNumber()));
        txtWearerName.setText(wearerDTO.getFullName());

        // Products are filtered by wearer, sort group and whether the flow started from the
        // returned-items scan.
        returnedProductsList = DatabaseHelper.getInstance().getProductDbMgr().getAllProductsForWearer(
                wearerDTOID, productSortGroupId, isStartedFromScanReturnedItemsActivity);

        populateList();
    }

    private void populateList(){
        // A new adapter is built on every refresh instead of updating the old one.
        wearerProductsAdapter = new WearerProductsAdapter(SelectProductsForSmartBarcodeActivity.this, returnedProductsList);
        wearerProductsAdapter.notifyDataSetChanged();
        listView.setAdapter(wearerProductsAdapter);
    }

    private void initListeners(){
        listView.setOnItemClickListener((adapterView, view, position, id)->{
            // The chosen product goes into app state because the size screen reads its product id
            // from there, not from the intent.
            RouteAssistantApp.setCurrentCustomerProductId(
                    wearerProductsAdapter.getItem(position).getId());
            List<SizeDTO> sizeDTOs = DatabaseHelper.getInstance().getSizeDBMgr().getAllSizesForWearerInventory(
                    RouteAssistantApp.getCurrentWearerID(), RouteAssistantApp.getCurrentCustomerProductId(),
                    isStartedFromScanReturnedItemsActivity);

            // One size skips the size screen. With more than one, the user chooses there, and an
            // empty list leaves the screen as it is.
            if(sizeDTOs.size() == 1) {
                if (isStartedFromScanReturnedItemsActivity)
                    returnToScanReturnedItemsActivity(RouteAssistantApp.getCurrentCustomerProductId(), sizeDTOs.get(0).getId());
                else
                    returnToScanItemActivity(RouteAssistantApp.getCurrentCustomerProductId(), sizeDTOs.get(0).getId());
            }
            else if(sizeDTOs.size() > 1) {
                startActivity(SmartBarcodeHelper.getInstance().getIntentMultipleSizesScreen(
                        getApplicationContext(), isStartedFromScanReturnedItemsActivity, true));
            }
        });
    }

    private void returnToScanReturnedItemsActivity(long productId, long sizeId){
        // Resolves the wearer inventory for the current wearer, product and size. CLEAR_TOP brings
        // an existing scan screen forward and drops the screens above it.
        long wearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryID(
                RouteAssistantApp.getCurrentWearerID(), productId, sizeId);
        Intent intent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
        intent.putExtra("wearerInventoryAfterSmartBarcodeScreens", wearerInventoryID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void returnToScanItemActivity(long productId, long sizeId){
        // Same lookup as the returned-items path, but it targets the general scan screen.
        long wearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryID(
                RouteAssistantApp.getCurrentWearerID(), productId, sizeId);
        Intent intent = new Intent(getApplicationContext(), ScanItemActivity.class);
        intent.putExtra("wearerInventoryAfterSmartBarcodeScreens", wearerInventoryID);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
