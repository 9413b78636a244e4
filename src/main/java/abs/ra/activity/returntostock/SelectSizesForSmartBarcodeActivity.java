/*
 * Lists the sizes that the current wearer holds for the product chosen on the product screen; the
 * product comes from app state, not the intent. On resume it redraws the customer, wearer and
 * product header and the size list. Choosing a size resolves the wearer inventory id. It then
 * sends that id to the screen the helper picks for the flag, which is the same screen the back
 * press leads to when this was not opened from the multiple-selection screens.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SizesAdapter;
import abs.ra.dao.CustomerDTO;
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

public class SelectSizesForSmartBarcodeActivity extends AppCompatActivity {
    /**
     * Wearer and product ids are captured once in initViewAndData. The header in refreshData
     * rereads app state, but the list and the click use these captured values.
     */
    private long wearerDTOID;
    private long productDTOID;
    private boolean isStartedFromScanReturnedItemsActivity;
    private boolean isOpenedFromMultipleSelectionScreens;
    private TextView txtCustomerName, txtCustomerNumber, txtProductSizeDescription;
    private TextView txtWearerNumber, txtWearerName;
    private ListView listView;
    private List<SizeDTO> returnedSizesList;
    private SizesAdapter sizesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerOnBackPressed();
        setContentView(R.layout.activity_selectsize);
        initViewAndData();
        initListeners();
    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(isOpenedFromMultipleSelectionScreens) {
                    // Disabling first lets the re-dispatched back press reach the default handling
                    // instead of this callback.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }else {
                    // Without the multiple-selection flag, back leaves for the helper's next
                    // screen with CLEAR_TOP and NEW_TASK.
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
        // Reloaded on every resume, so the list matches current data whenever the screen returns.
        refreshData();
    }

    private void initViewAndData() {
        getIntentExtras();
        wearerDTOID = RouteAssistantApp.getCurrentWearerID();
        // Set by the product screen's click handler just before it opens this screen.
        productDTOID = RouteAssistantApp.getCurrentCustomerProductId();
        txtCustomerName = findViewById(R.id.txtSelectSizeCustomerName);
        txtCustomerNumber = findViewById(R.id.txtSelectSizeAccountNumber);
        txtWearerNumber = findViewById(R.id.txtSelectSizeWearerNumber);
        txtWearerName = findViewById(R.id.txtSelectSizeWearerName);
        txtProductSizeDescription = findViewById(R.id.txtSelectSizeProductDesc);
        listView = findViewById(R.id.listSizesToPick);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void getIntentExtras() {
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
        WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        String productDescription = DatabaseHelper.getInstance().getProductDbMgr().getProductDescriptionForProductID(
                RouteAssistantApp.getCurrentCustomerProductId());

        txtCustomerName.setText(customerDTO.getCustomerName());
        txtCustomerNumber.setText(String.valueOf(customerDTO.getCustomerNumber()));
        txtWearerNumber.setText(String.valueOf(wearerDTO.getWearerNumber()));
        txtWearerName.setText(wearerDTO.getFullName());
        txtProductSizeDescription.setText(productDescription);

        // The list is filtered by wearer, product and whether the flow started from the
        // returned-items scan.
        returnedSizesList = DatabaseHelper.getInstance().getSizeDBMgr().getAllSizesForWearerInventory(wearerDTOID,
                productDTOID, isStartedFromScanReturnedItemsActivity);
        populateList();
    }

    private void populateList(){
        // A fresh adapter is built for every refresh.
        sizesAdapter = new SizesAdapter(SelectSizesForSmartBarcodeActivity.this, returnedSizesList);
        listView.setAdapter(sizesAdapter);
    }

    private void initListeners(){
        listView.setOnItemClickListener((adapterView, view, position, id)->{
            // The tapped row's size id, together with the captured wearer and product ids, selects
            // one wearer inventory id.
            long wearerInventoryID = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryID(
                    wearerDTOID, productDTOID, sizesAdapter.getItem(position).getId());
            Intent intent = SmartBarcodeHelper.getInstance().getNextActivity(
                    isStartedFromScanReturnedItemsActivity, getApplicationContext());
            // The receiving scan screen reads this extra; the back path sends no such extra.
            intent.putExtra("wearerInventoryAfterSmartBarcodeScreens", wearerInventoryID);
            // Only CLEAR_TOP is added here, unlike the back path, which also adds NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
    }
}
