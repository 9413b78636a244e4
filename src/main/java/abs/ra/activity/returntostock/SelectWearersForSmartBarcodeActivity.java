/*
 * Lists the current customer's wearers whose locker matches the scanned smart barcode and who hold
 * products of the chosen sort group, then sends the driver on according to what the tapped wearer
 * holds. onCreate reads the intent extras, binds the views and sets the click listener. onResume
 * reloads the customer header and the wearer list each time the screen comes back to the front.
 * The flag isStartedFromScanReturnedItemsActivity goes into every query and every
 * SmartBarcodeHelper call, which selects between the return-to-stock flow and the scan-item flow.
 * The chosen wearer and product are shared with later screens through RouteAssistantApp static
 * setters.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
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

public class SelectWearersForSmartBarcodeActivity extends AppCompatActivity {

	private TextView txtCustomerName;
	private TextView txtCustomerNumber;
	private ListView listView;
	private WearersForSmartBarcodeAdapter wearersAdapter;
	private List<WearerDTO> returnedWearersList;
	/**
	 * Stays 0 when the intent has no "productSortGroupId" extra; it is passed unchanged to the
	 * wearer and product queries and to the multiple-products screen.
	 */
	private int productSortGroupId; // sortgroup from the first screen before returnedwersscreen
	private boolean isStartedFromScanReturnedItemsActivity; // boolean value used for checking sortgroups, products and wearers


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerOnBackPressed(); // on back pressed it is handled differently for each possible parent activity

		setContentView(R.layout.activity_select_wearers_for_smart_barcode);

		initViewAndData();
		initListeners();
	}

	// on back pressed it is handled differently for each possible parent activity
	private void registerOnBackPressed() {
		// The callback is created enabled, so the system back action never simply pops this
		// screen; it always starts the activity chosen by SmartBarcodeHelper for the current flow.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Intent intent = SmartBarcodeHelper.getInstance().getNextActivity(isStartedFromScanReturnedItemsActivity, getApplicationContext());

				// With CLEAR_TOP, if the target activity is already in the task, every screen
				// above it is removed, including this one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloading here rather than only in onCreate means the list is rebuilt when the driver
		// returns from the sizes or products screens.
		refreshData();
	}


	private void initViewAndData() {
		getIntentExtras();

		txtCustomerName = findViewById(R.id.txtCustomerNameHeaderForSmartBarcode);
		txtCustomerNumber = findViewById(R.id.txtAccountNoHeaderForSmartBarcode);

		listView = findViewById(R.id.listWearersForSmartBarcode);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private void getIntentExtras() {
		if (getIntent().hasExtra("productSortGroupId")) {
			// The extra must be stored as an Integer for this cast to succeed.
			productSortGroupId = (int) getIntent().getSerializableExtra("productSortGroupId");
		}
		if (getIntent().hasExtra("isStartedFromScanReturnedItemsActivity")) {
			// Defaults to false, which selects the scan-item flow everywhere the flag is used.
			isStartedFromScanReturnedItemsActivity = getIntent().getBooleanExtra("isStartedFromScanReturnedItemsActivity", false);
		}
	}


	/**
	 * Assumes the current customer id resolves to a row and that the scanned barcode has at least
	 * 8 characters, because substring(5, 8) reads the characters at indexes 5, 6 and 7.
	 */
	private void refreshData() {
		final CustomerDTO currentCustomer = DatabaseHelper.getInstance()
				.getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtCustomerNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));

		// Both branches pass the same arguments except the final boolean, which always equals
		// isStartedFromScanReturnedItemsActivity.
		if (isStartedFromScanReturnedItemsActivity) {
			returnedWearersList = DatabaseHelper.getInstance()
					.getWearerDBMgr()
					.getWearersMatchingLockerAndProduct(
							currentCustomer.getId(),
							RouteAssistantApp.getCurrentScannedSmartBarcode().substring(5, 8), // 3 characters - locker number
							productSortGroupId,
							true);

		} else {
			returnedWearersList = DatabaseHelper.getInstance()
					.getWearerDBMgr()
					.getWearersMatchingLockerAndProduct(
							currentCustomer.getId(),
							RouteAssistantApp.getCurrentScannedSmartBarcode().substring(5, 8), // 3 characters - locker number
							productSortGroupId,
							false);
		}
		populateList();
	}

	private void populateList() {
		// A new adapter is built on every refresh. The application context supplies string
		// resources and the activity supplies the layout inflater.
		wearersAdapter = new WearersForSmartBarcodeAdapter(getApplicationContext(), this, returnedWearersList);
		wearersAdapter.notifyDataSetChanged();
		listView.setAdapter(wearersAdapter);
	}

	private void initListeners() {
		listView.setOnItemClickListener((parent, view, position, id) -> {

			// The wearer id is stored globally before the queries below, because they and any
			// screen started from here read it back from RouteAssistantApp.
			RouteAssistantApp.setCurrentWearerID(wearersAdapter.getItem(position).getId());

			final List<ProductDTO> productList = DatabaseHelper.getInstance()
					.getProductDbMgr()
					.getAllProductsForWearer(RouteAssistantApp.getCurrentWearerID(), productSortGroupId, isStartedFromScanReturnedItemsActivity);

			// One product leads to the size check, more than one opens the products screen, and
			// zero products matches neither branch, so the tap does nothing.
			if (productList.size() == 1) {
				final List<SizeDTO> sizeList = DatabaseHelper
						.getInstance()
						.getSizeDBMgr()
						.getAllSizesForWearerInventory(
								RouteAssistantApp.getCurrentWearerID(),
								productList.get(0).getId(),
								isStartedFromScanReturnedItemsActivity);

				// Only an exact single size returns straight to scanning. Zero or several sizes
				// both open the sizes screen.
				if (sizeList.size() == 1) {
					// return to ScanReturnedItemsActivity or ScanItemActivity
					if (isStartedFromScanReturnedItemsActivity) {
						returnToScanReturnedItemsActivity(productList.get(0).getId(), sizeList.get(0).getId());
					} else {
						returnToScanItemActivity(productList.get(0).getId(), sizeList.get(0).getId());
					}
				} else {
					// The sizes screen reads the chosen product from this global value.
					RouteAssistantApp.setCurrentCustomerProductId(productList.get(0).getId());
					startActivity(SmartBarcodeHelper.getInstance().getIntentMultipleSizesScreen(getApplicationContext(),
							isStartedFromScanReturnedItemsActivity, true));
				}
			} else if (productList.size() > 1) {
				// redirect to the multiple products screen
				startActivity(
						SmartBarcodeHelper
								.getInstance()
								.getIntentMultipleProductsScreen(productSortGroupId, getApplicationContext(), isStartedFromScanReturnedItemsActivity, true));
			}
		});

	}

	// when only one product and one size match, pass the WearerInventory id as an extra
	// and start ScanReturnedItemsActivity with it
	private void returnToScanReturnedItemsActivity(long productId, long sizeId) {
		// Resolves the wearer inventory row for the current wearer, product and size. CLEAR_TOP
		// then returns to an existing ScanReturnedItemsActivity and drops the smart barcode
		// screens stacked above it.
		final long wearerInventoryId = DatabaseHelper
				.getInstance()
				.getWearerInventoryDBMgr()
				.getWearerInventoryID(RouteAssistantApp.getCurrentWearerID(), productId, sizeId);

		Intent intent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
		intent.putExtra("wearerInventoryAfterSmartBarcodeScreens", wearerInventoryId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	// when only one product and one size match, pass the WearerInventory id as an extra
	// and start ScanItemActivity with it
	private void returnToScanItemActivity(long productId, long sizeId) {
		// Same lookup as the return-to-stock path, but the id is handed to ScanItemActivity under
		// the same extra key.
		final long wearerInventoryId = DatabaseHelper
				.getInstance()
				.getWearerInventoryDBMgr()
				.getWearerInventoryID(RouteAssistantApp.getCurrentWearerID(), productId, sizeId);

		Intent intent = new Intent(getApplicationContext(), ScanItemActivity.class);
		intent.putExtra("wearerInventoryAfterSmartBarcodeScreens", wearerInventoryId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
	
}
