/*
 * Lets the user choose a size for each product in a new wearer's inventory list, then saves the
 * wearer's inventory and transaction records. The list is copied from a parent wearer's active
 * inventory in add-alike mode, or built from the customer's standard inventory for a function in
 * add-by-function mode. Tapping a row records its position and old size, clears its size and opens
 * SelectSizeActivity. On every resume, refreshData writes the size found for the static
 * selectedSizeID back into that row. Save runs only when every row has a size and no two rows are
 * equal, and it writes everything in one database transaction.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

public class SelectWearerInvSizesActivity extends AppCompatActivity
		implements QuestionYesNoDialog.QuestionYesNoDialogListener {
	private static final String TAG = SelectWearerInvSizesActivity.class.getCanonicalName();

	TextView txtWearerName;

	TextView txtWearerNumber;

	TextView txtAccountNumber;

	TextView txtCustomerName;

	View divider;

	private WearerDTO currentWearer;

	private StopDTO currentStop;

	private CustomerDTO currentCustomer;

	private RouteDTO currentRoute;

	private List<WearerInventoryDTO> inventoryList;

	private WearerInventoriesSelectSizesAdapter wearerInventoriesAdapter;

	/**
	 * Static and package-visible, so its value is shared by every instance and outlives this one;
	 * -1 means no size. A row tap stores that row's previous size id here, refreshData looks up
	 * the size with whatever id this holds on resume, and actionYes resets it.
	 */
	static long selectedSizeID = -1;

	private ListView listView;

	/**
	 * Adapter position of the row tapped last, or -1 when none; refreshData only writes a size
	 * into a row when this is not -1.
	 */
	private int wearerInventorySelected = -1;

	/**
	 * Set only when the intent carries "reasonCodeID"; when present it is attached to every
	 * transaction this screen creates.
	 */
	private ReasonCodeDTO selectedReasonCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerOnBackPressed();
		setContentView(R.layout.activity_selectsizes);
		init();
	}

	private void registerOnBackPressed() {
		// The callback is enabled from the start, so back never closes the screen directly; it
		// only shows the confirmation dialog, and the screen closes only through actionYes.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				Bundle args = new Bundle();
				QuestionYesNoDialog confirmationDialog = new QuestionYesNoDialog();
				confirmationDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
				confirmationDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
				args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
				args.putString("PARAM_MESSAGE",
						getResources().getString(R.string.msgAreYouSureYouCancelThisTrans));
				confirmationDialog.setArguments(args);
				confirmationDialog.show(getSupportFragmentManager(),
						getResources().getString(R.string.titleCancelTransaction));
			}
		});
	}

	@Override
	protected void onResume() {
		// Runs on the first resume after onCreate too; wearerInventorySelected is still -1 then,
		// so only the adapter setup and refresh happen.
		refreshData();
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_selectsizes_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Checks run in order: missing sizes first, then duplicate rows; each failure shows a
		// toast and stays here. All three outcomes return true so the menu event counts as
		// handled.
		if (id == R.id.action_selectsizes_save) {
			if(isSizeFilledForAllProducts()) {
				if (!existsDuplicateProductSize()) {
					try {
						saveWearerAndWearerInventoryAndTransaction();
					} catch (RuntimeException e) {
						CustomToast.showLong(getApplicationContext(), String.valueOf(e.getMessage()));
						return true;
					}
					// Both mode flags are cleared once the save call returns; a failed save
					// throws after logging and leaves this screen open.
					RouteAssistantApp.setAddALikeMode(false);
					RouteAssistantApp.setAddByFunctionMode(false);
					Intent intent = new Intent(getApplicationContext(), WearersActivity.class);
					// With CLEAR_TOP, an existing WearersActivity in the task is brought forward
					// and the activities above it, this one included, are finished.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgDistinctSizes));
				}
			} else {
				CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgSelectSizesForAllProduct));
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void init() {
		//get UI
		txtCustomerName = findViewById(R.id.txtSelectSizesCustomerName);
		txtAccountNumber = findViewById(R.id.txtSelectSizesAccountNumber);
		txtWearerNumber = findViewById(R.id.txtSelectSizesWearerNumber);
		txtWearerName = findViewById(R.id.txtSelectSizesWearerName);
		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		divider = findViewById(R.id.dividerBottom);

		//get intent
		Intent intent = getIntent();
		long parentWearerFunctionID = -1;
		long parentWearerID = -1;
		// If the extra is missing, getSerializableExtra gives null and unboxing into long throws a
		// NullPointerException, which is caught, so parentWearerID stays -1 and add-alike copies
		// nothing.
		try {
			parentWearerID = (Long) intent.getSerializableExtra("parentWearerID");
		} catch (Exception e) {

		}

		// Guarded by hasExtra, so a missing reason code leaves selectedReasonCode null.
		if (intent.hasExtra("reasonCodeID")) {
			long reasonCodeID = (Long) intent.getSerializableExtra("reasonCodeID");
			selectedReasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
					.queryForId(reasonCodeID);
		}

		//try get active data
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr()
				.queryForId(RouteAssistantApp.getCurrentStopID());
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(
				RouteAssistantApp.getCurrentCustomerID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());

		wearerInventorySelected = -1;

		//init UI
		if (currentWearer != null && currentCustomer != null) {
			txtCustomerName.setText(currentCustomer
					.getCustomerName());
			txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
			txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
			txtWearerName.setText(currentWearer.getFullName());
		}

		//init list inventory
		//check addlike
		if (RouteAssistantApp.isAddALikeMode() && parentWearerID > 0) {
			inventoryList = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.getActiveWearerInventoriesForWearer(parentWearerID, false);
			List<WearerInventoryDTO> uncommittedList = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.getActiveWearerInventoriesForWearer(parentWearerID, true);
			for (WearerInventoryDTO inventory: uncommittedList) {
				inventory.setProductDTO(DatabaseHelper.getInstance().getCustProdDBMgr()
						.getProductConverted(inventory.getCustomerID(), inventory.getProductDTO().getId()));
			}
			inventoryList.addAll(uncommittedList);
		}

		//check add by Function
		if (RouteAssistantApp.isAddByFunctionMode()) {
			try {
				parentWearerFunctionID = (Long) intent.getSerializableExtra("wearerFunctionID");
			} catch (Exception e) {

			}
			// Without a customer, inventoryList keeps whatever add-alike set, or stays null.
			if (currentCustomer != null) {
				inventoryList = DatabaseHelper.getInstance().getStandardInventoryDBMgr()
						.getActiveStandardInventoriesForCustomer(parentWearerFunctionID,
								currentCustomer.getId());
			}
		}

		//init list
		if (inventoryList != null && !inventoryList.isEmpty()) {
			initInventoryListView(inventoryList);
		}
	}

	private void initInventoryListView(List<WearerInventoryDTO> wearerInventoryList) {
		// The adapter gets the same list object as inventoryList, so size changes made on list
		// items show in the list and are what save reads.
		wearerInventoriesAdapter = new WearerInventoriesSelectSizesAdapter(
				getApplicationContext(), this, wearerInventoryList);
		wearerInventoriesAdapter.notifyDataSetChanged();

		//register list view
		listView = findViewById(R.id.listSelectSizes);
		listView.setAdapter(wearerInventoriesAdapter);

		// The size is cleared before listWearerInventoryWithSize runs, so the tapped row is left
		// out of the "listWI" string, and only the other rows' product/size pairs go to
		// SelectSizeActivity.
		listView.setOnItemClickListener((parent, view, position, id) -> {
			WearerInventoryDTO selectedItem = wearerInventoriesAdapter.getItem(position);
			if (selectedItem != null) {
				wearerInventorySelected = position;
				selectedSizeID = -1;
				if (null != selectedItem.getSizeDTO()) {
					selectedSizeID = selectedItem.getSizeDTO().getId();
				}
				selectedItem.setSizeDTO(null);
				Intent intent = new Intent(getApplicationContext(), SelectSizeActivity.class);
				intent.putExtra("productID", selectedItem.getProductDTO().getId());
				intent.putExtra("listWI", listWearerInventoryWithSize());
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
	}

	private void refreshData() {
		// Puts the size with id selectedSizeID into the tapped row. wearerInventorySelected is not
		// cleared here, so every later resume repeats the same lookup for that row until another
		// row is tapped.
		if (inventoryList != null && !inventoryList.isEmpty() && wearerInventorySelected != -1) {
			WearerInventoryDTO selectedItem = wearerInventoriesAdapter.getItem(wearerInventorySelected);
			if (selectedItem != null) {
				selectedItem.setSizeDTO(DatabaseHelper.getInstance().getSizeDBMgr()
						.queryForId(selectedSizeID));
			}
		}

		if (wearerInventoriesAdapter == null) {
			wearerInventoriesAdapter = new WearerInventoriesSelectSizesAdapter(getApplicationContext(), this, inventoryList);

			//register list view
			listView = findViewById(R.id.listSelectSizes);
			listView.setAdapter(wearerInventoriesAdapter);
		}

		// The list reference is set again on every refresh, then the change is posted to the UI
		// thread and the options menu is rebuilt.
		wearerInventoriesAdapter.wearerInventoriesList = inventoryList;
		this.runOnUiThread(() -> wearerInventoriesAdapter.notifyDataSetChanged());

		invalidateOptionsMenu();
	}

	@Override
	public void actionYes() {
		// Resets the shared static so a later instance does not start with this screen's size id.
		selectedSizeID = -1;
		wearerInventorySelected = -1;
		finish();
	}

	/**
	 * Nothing to undo: the dialog closes and the screen stays as it was.
	 */
	@Override
	public void actionNo() {

	}

	private boolean existsDuplicateProductSize() {
		boolean existed = false;
		if (inventoryList != null && !inventoryList.isEmpty()) {
			// Relies on WearerInventoryDTO's equals and hashCode: for example, three rows that
			// collapse into two set entries give 2 < 3, so true. A null or empty list gives false.
			existed = new HashSet<>(inventoryList).size() < inventoryList.size();
		}
		return existed;
	}

	private boolean isSizeFilledForAllProducts() {
		// A null or empty list counts as filled, so save goes on and takes the wearer-only
		// transaction path.
		boolean isFilled = true;
		if (inventoryList != null && !inventoryList.isEmpty()) {
			for (WearerInventoryDTO w : inventoryList) {
				if (w.getSizeDTO() == null) {
					isFilled = false;
					break;
				}
			}
		}
		return isFilled;
	}

	private void saveWearerAndWearerInventoryAndTransaction() {
		try {
			ConnectionSource conSource = DatabaseHelper.getInstance().getConnectionSource();
			// ORMLite commits when call() returns and rolls back when it throws. The inventory
			// helpers log and rethrow, so their failures roll back this transaction; the other
			// helpers log and keep their own exceptions.
			TransactionManager.callInTransaction(conSource, new Callable<Void>() {
				public Void call() throws Exception {
					// Only for transaction type 300 is the wearer re-read and activated before the
					// records are written.
					if (RouteAssistantApp.getCurrentTransactionType() == 300) {
						updateCurrentNewWearer();
					}
					// Each inventory row gets its own transaction record; with no rows, a single
					// wearer transaction is written instead.
					if (inventoryList != null && !inventoryList.isEmpty()) {
						// CREATE WEARER INVENTORY
						createWearerInventory(inventoryList);
					} else {
						createWearerTransaction();
					}
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
			throw new RuntimeException(e);
		}
	}

	private void updateCurrentNewWearer() {
		try {
			// UPDATE CURRENT NEW WEARER
			WearerDTO currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());
			if(currentWearer != null) {
				currentWearer.setActiveYN(true);
				currentWearer.setDateActive(Math.min(currentRoute.getDrivingDate(), ABSDateUtils.getLocalDateLong()));
				DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	private void createWearerInventory(List<WearerInventoryDTO> inventoryList) {
		try {
			if(inventoryList != null && !inventoryList.isEmpty()) {
				// Every row is reassigned to the current customer and wearer. Its wearer inventory
				// id is set to 0, and it gets the same earlier-of-driving-date-and-today active
				// date and the max date as inactive date.
				for (WearerInventoryDTO wearerInventoryDTO : inventoryList) {
					wearerInventoryDTO.setCustomerID(currentCustomer.getId());
					wearerInventoryDTO.setWearerDTO(currentWearer);
					wearerInventoryDTO.setWearerEmploymentID(currentWearer.getWearerEmploymentID());
					wearerInventoryDTO.setWearerInventoryID(0);

					if(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) {
						wearerInventoryDTO.setDateActive(ABSDateUtils.getLocalDateLong());
					} else {
						wearerInventoryDTO.setDateActive(currentRoute.getDrivingDate());
					}
					wearerInventoryDTO.setDateInactive(ABSDateUtils.getMaxDateLong());
					wearerInventoryDTO.setActiveYN(true);
					DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(wearerInventoryDTO);
					
					// createInventoryTransaction reads the row back by this id, so the id must be
					// stored before that call.
					RouteAssistantApp.setCurrentWearerInventoryID(wearerInventoryDTO.getId());
					createInventoryTransaction();
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the pairs as product id "/" size id, each with a leading ", ": product 12 size 5 and
	 * product 14 size 7 give ", 12/5, 14/7". Rows without a size are skipped, and no sized rows
	 * give an empty string.
	 */
	private String listWearerInventoryWithSize() {
		StringBuilder products = new StringBuilder();
		if(inventoryList != null && !inventoryList.isEmpty()) {
			for (WearerInventoryDTO wi : inventoryList) {
				if (wi.getSizeDTO() != null) {
					products.append(", " + wi.getProductDTO().getId() + "/" + wi.getSizeDTO().getId());
				}
			}
		}
		return products.toString();
	}

	/**
	 * Builds one transaction from the current wearer and the inventory row just created; Long1 to
	 * Long6 carry that row's max inventory, changes per week, product, size, finishing method and
	 * emblem template.
	 */
	private void createInventoryTransaction() {
		try {
			WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

			TransactionDTO transaction = new TransactionDTO();
			transaction.setType(RouteAssistantApp.getCurrentTransactionType());
			transaction.setStatus(1);
			transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			// The stop is attached only outside off-cycle mode; otherwise the stop fields stay
			// unset.
			if (!RouteAssistantApp.isOffCycleMode()) {
				transaction.setStopID(currentStop.getOriginalID());
				transaction.setStopDto(currentStop);
			}
			transaction.setMobileDeviceData(new MobileDeviceDataDTO(
					RouteAssistantApp.getCurrentMobileDeviceID()));
			transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transaction.setRouteID(currentRoute.getOriginalRouteID());
			transaction.setRouteDto(currentRoute);
			transaction.setCustomerID(currentCustomer.getId());
			transaction.setWearerDto(currentWearer);
			transaction.setWearerID(currentWearer.getWearerID());
			transaction.setWearerInvDto(wearerInventory);
			transaction.setWearerInvID(wearerInventory.getWearerInventoryID());
			if (selectedReasonCode != null) {
				transaction.setReasonCodeDTO(selectedReasonCode);
			}
			// Uses the same earlier-of-driving-date-and-today rule as the inventory's active date.
			if (currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) {
				transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
			} else {
				transaction.setLongDate1(currentRoute.getDrivingDate());
			}
			transaction.setLongDate2(ABSDateUtils.getMaxDateLong());

			transaction.setString1(currentWearer.getFullName());
			transaction.setString2(currentWearer.getEmblemName());
			transaction.setString3(currentWearer.getLastName());
			transaction.setString4(currentWearer.getFirstName());
			transaction.setString5(currentWearer.getRemark());
			// String field 6 is unused on mobile
			transaction.setString7(wearerInventory.getRemark());
			transaction.setString8(currentWearer.getAdminNumber());
			transaction.setString9(currentWearer.getBankCode());
			transaction.setString10(currentWearer.getLockerCode());

			transaction.setLong1((long) wearerInventory.getMaxInv());
			transaction.setLong2((long) wearerInventory.getChangesPerWeek());
			transaction.setLong3(wearerInventory.getProductDTO().getId());
			transaction.setLong4(wearerInventory.getSizeDTO().getId());
			transaction.setLong5(wearerInventory.getFinishingMethodDTO().getID());

			// Long6 is set to null explicitly when the row has no emblem template.
			if (wearerInventory.getEmblemTemplateDTO() != null) {
				transaction.setLong6(wearerInventory.getEmblemTemplateDTO().getId());
			} else {
				transaction.setLong6(null);
			}
			transaction.setLong7(currentWearer.getWearerNumber());
			transaction.setLong8(currentWearer.getDepartmentID());
			// Long field 9 is unused on mobile devices
			transaction.setLong10(currentWearer.getFunctionID());
			// consumptionpoint
			if (RouteAssistantApp.showWearerConsumptionPoint() && RouteAssistantApp.getCurrentTransactionType() == 300) {
				transaction.setLong11(RouteAssistantApp.getCurrentConsumptionPointID());
			}
			setGender(transaction);
			transaction.setDouble2((double)currentWearer.getLockerID());

			DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);

			// For every type except 302 the wearer is linked to this transaction; with several
			// rows, each call overwrites the link, so the wearer ends up pointing at the last
			// row's transaction.
			if (RouteAssistantApp.getCurrentTransactionType() != 302) {
				//add new wearer will inventory
				currentWearer.setTransaction(transaction);
				DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
			}
			// The inventory row is always linked to its own transaction, whatever the type.
			wearerInventory.setTransaction(transaction);
			DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventory);
		} catch (Exception e) {
			RaLog.e(TAG, e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same wearer, route, stop and date fields as createInventoryTransaction, but with no
	 * inventory fields; the wearer is always linked to it, whatever the type.
	 */
	private void createWearerTransaction() {
		try {
			TransactionDTO transaction = new TransactionDTO();
			transaction.setType(RouteAssistantApp.getCurrentTransactionType());
			transaction.setStatus(1);
			transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			if (!RouteAssistantApp.isOffCycleMode()) {
				transaction.setStopID(currentStop.getOriginalID());
				transaction.setStopDto(currentStop);
			}
			transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transaction.setRouteID(currentRoute.getOriginalRouteID());
			transaction.setRouteDto(currentRoute);
			transaction.setCustomerID(currentCustomer.getId());
			transaction.setWearerDto(currentWearer);
			transaction.setWearerID(currentWearer.getWearerID());
			if (selectedReasonCode != null) {
				transaction.setReasonCodeDTO(selectedReasonCode);
			}
			if (currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) {
				transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
			} else {
				transaction.setLongDate1(currentRoute.getDrivingDate());
			}
			transaction.setLongDate2(ABSDateUtils.getMaxDateLong());
			transaction.setString1(currentWearer.getFullName());
			transaction.setString2(currentWearer.getEmblemName());
			transaction.setString3(currentWearer.getLastName());
			transaction.setString4(currentWearer.getFirstName());
			transaction.setString5(currentWearer.getRemark());
			// String field 6 is unused on mobile
			// String field 7 is unused on mobile
			transaction.setString8(currentWearer.getAdminNumber());
			transaction.setString9(currentWearer.getBankCode());
			transaction.setString10(currentWearer.getLockerCode());

			// Long field 1-6 is unused on mobile devices
			transaction.setLong7(currentWearer.getWearerNumber());
			transaction.setLong8(currentWearer.getDepartmentID());
			// Long field 9 is unused on mobile devices
			transaction.setLong10(currentWearer.getFunctionID());
			// consumptionpoint
			if (RouteAssistantApp.showWearerConsumptionPoint() &&
					RouteAssistantApp.getCurrentTransactionType() == 300) {
				transaction.setLong11(RouteAssistantApp.getCurrentConsumptionPointID());
			}
			setGender(transaction);
			transaction.setDouble2((double) currentWearer.getLockerID());
			DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);

			currentWearer.setTransaction(transaction);
			DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Long12 is set only when the gender table has rows. The wearer's gender code is looked up,
	 * with "N" used when that code is null or empty.
	 */
	private void setGender(TransactionDTO transaction) {
		if (!DatabaseHelper.getInstance().getGenderDBManager().queryForAll().isEmpty()) {
            transaction.setLong12(DatabaseHelper.getInstance().
                    getGenderDBManager().getGenderByCode(currentWearer.getGender()!=null &&
							!currentWearer.getGender().isEmpty() ? currentWearer.getGender() : "N").getId());
        }
	}
}
