/*
 * Runs the delivery scanning screen for the current stop. ID codes typed or scanned into one field
 * are checked against the database on a worker thread, recorded as scan transactions and added to
 * the product list shown in a RecyclerView. Each scan disables input, validates off the UI thread,
 * then shows a timed status banner whose timer re-enables input and refreshes progress. The long2
 * field of the arrive-at-stop transaction is shared state: when set, input stays disabled, the
 * stop shows as completed without scanner, and the menu offers to undo that. The activity also
 * serves as the no-scan dialog's listener and closes when it reports OK.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ViewDeliveryScannedProductsActivity;
import abs.ra.customviews.CircularProgressBar;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.NoScanBarcodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DeliveryScanSingleReadActivity extends AppCompatActivity implements NoScanBarcodeDialog.NoScanBarcodeDialogListener {
	private List<ReasonCodeDTO> reasonCodeDTOList;
	private final List<GarmentDeliveryProduct> garmentDeliveryProducts = new ArrayList<>();
	/**
	 * Holds only the latest scan worker; each scanAction replaces it, so onDestroy can interrupt
	 * only the most recent one.
	 */
	private Thread scanningThread;
	private CountDownTimer scanMessageTimer;
	private boolean scanInProgress;

	// region VIEWS
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtCircleLeftToBeScanned;
	private TextView txtScanningStatus;
	private TextView txtLastScannedIDValue;
	private ImageView ivStatus;
	private CircularProgressBar progressBarTotal;
	private EditText etIDCode;
	private ImageView keyboardImage;
	private LinearLayout msgScanningLayout;
	private RecyclerView garmentDeliveryList;
	//endRegion


	private GarmentDeliveryScanAdapter garmentScanAdapter;

	// region DELIVERY SCAN DATA
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	/**
	 * Arrive-at-stop transaction for this route and stop; it may be null, so every long2 check
	 * first tests for null.
	 */
	private TransactionDTO arriveAtStopTrans;
	/**
	 * Set by validateIDCode when a code already has a delivery scan transaction, and read by
	 * showScanMessage to put that earlier scan's time into the message; only meaningful for
	 * MESSAGE_ALREADY_SCANNED.
	 */
	private TransactionDTO existingTransaction;
	//endRegion

	private boolean keyboardDisplayed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delivery_scan_single_read);
		// ADJUST_NOTHING keeps the layout from resizing when the soft keyboard, toggled through
		// keyboardImage, appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		// Order matters: initData writes to views found by initViews, and refreshData needs the
		// product list that initData loads.
		initViews();
		initListeners();
		initData();
		refreshData();
	}

	@Override
	protected void onDestroy() {
		// Interrupt only sets a flag; run never checks it, so a worker already validating still
		// finishes and posts its result to the UI.
		if (scanningThread != null && !scanningThread.isInterrupted()) {
			scanningThread.interrupt();
		}
		if (scanMessageTimer != null) {
			scanMessageTimer.cancel();
		}
		super.onDestroy();
	}


	private void initData() {
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		// Products are appended to the final list, so the adapter and all helper calls work on
		// this one shared instance.
		garmentDeliveryProducts.addAll(DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getGarmentDeliveryProducts());

		// transaction type 200: arrive at stop
		arriveAtStopTrans = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentRoute.getId(), currentStop.getId(), 200);

		DeliveryScanHelper.sortProductList(garmentDeliveryProducts);

		// The banner starts visible only when long2 is set on the arrive transaction, the same
		// condition refreshProgress treats as no scan.
		msgScanningLayout.setVisibility((arriveAtStopTrans != null && arriveAtStopTrans.getLong2() != null) ? View.VISIBLE : View.INVISIBLE);

		txtCustomerName.setText(currentStop.getCustomername());
		txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
		etIDCode.setText(null);
		// Input is allowed only when access mode is not 3 and long2 is unset or the arrive
		// transaction is missing.
		etIDCode.setEnabled(currentStop.getAccessMode() != StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS && ((arriveAtStopTrans == null || arriveAtStopTrans.getLong2() == null)));

		// onPrepareOptionsMenu reads this list without a null check, so it must be loaded here,
		// before the menu is prepared.
		reasonCodeDTOList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesForNoScanDelivery();
	}

	private void initViews() {
		txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
		txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
		txtCircleLeftToBeScanned = findViewById(R.id.txtCircleLeftToBeScanned);
		etIDCode = findViewById(R.id.etIDCode);
		garmentDeliveryList = findViewById(R.id.garmentDeliveryList);

		msgScanningLayout = findViewById(R.id.msgScanningLayout);
		txtScanningStatus = findViewById(R.id.txtScanningStatus);
		keyboardImage = findViewById(R.id.keyboardImage);
		progressBarTotal = findViewById(R.id.progressBarTotal);
		ivStatus = findViewById(R.id.ivStatus);

		txtLastScannedIDValue = findViewById(R.id.txtLastScannedIDValue);


		Toolbar upperToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(upperToolbar);

		initGarmentDeliveryRecyclerView();
	}

	private void initGarmentDeliveryRecyclerView() {
		// improve performance
		garmentDeliveryList.setHasFixedSize(true);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		garmentDeliveryList.setLayoutManager(linearLayoutManager);


		garmentDeliveryList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
		garmentDeliveryList.setItemAnimator(new DefaultItemAnimator());
	}

	private void initListeners() {
		etIDCode.addTextChangedListener(new EditTextWatcher());
		// The editor action scans the text with all whitespace removed, e.g. " AB 12 " becomes
		// "AB12"; returning false lets default action handling go on.
		etIDCode.setOnEditorActionListener((v, actionId, event) -> {
			String enteredIDCode = etIDCode.getText().toString().replaceAll("\\s", "");
			scanAction(enteredIDCode);
			return false;
		});
		etIDCode.requestFocus();

		keyboardImage.setOnClickListener(view -> {
			// keyboardDisplayed only tracks this toggle; hideKeyboard clears it, so the next tap
			// forces the keyboard open again.
			if (!keyboardDisplayed) {
				Utils.showKeyboardForced(this);
				keyboardDisplayed = true;
			} else {
				hideKeyboard();
			}
		});
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
		}
		// The flag is cleared even when no InputMethodManager is available, so the toggle state
		// can differ from what is on screen.
		keyboardDisplayed = false;
	}


	// region DATA

	private void refreshData() {
		populateGarmentDeliveryList();
		refreshProgress();

		// number of garments to be scanned
		txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(garmentDeliveryProducts)));
		// Re-runs onPrepareOptionsMenu so menu items follow the current scan count and long2
		// state.
		invalidateOptionsMenu();
	}

	private void refreshProgress() {
		int totalToBeScanned = DeliveryScanHelper.getTotalNumberOfToBeDelivered(garmentDeliveryProducts);
		int totalScanned = DeliveryScanHelper.getNumberOfScannedItems(garmentDeliveryProducts);


		// Guards against dividing by zero when nothing is due; otherwise 3 scanned of 4 due gives
		// 75.
		if (totalToBeScanned == 0) {
			progressBarTotal.setProgressWithAnimation(0);
		} else {
			progressBarTotal.setProgressWithAnimation(((float) totalScanned / totalToBeScanned) * 100);
		}


		// With long2 set, the progress circle and count are hidden and the
		// completed-without-scanner image and message shown instead.
		if ((arriveAtStopTrans != null && arriveAtStopTrans.getLong2() !=null )) {  // No scan
			progressBarTotal.setVisibility(View.INVISIBLE);
			txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
			ivStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(ScanStatusMessage.MESSAGE_COMPLETED_WITHOUT_SCANNER.getCircleImageResourceID());
			msgScanningLayout.setVisibility(View.VISIBLE);

			txtScanningStatus.setText(ScanStatusMessage.MESSAGE_COMPLETED_WITHOUT_SCANNER.getMessageResourceID());
			txtScanningStatus.setBackgroundResource(ScanStatusMessage.MESSAGE_COMPLETED_WITHOUT_SCANNER.getMessageBackgroundID());
		} else {
			// Scanning more than is due also counts as complete; when short, nothing is hidden
			// here, so visibilities set by the caller stay.
			if (totalScanned >= totalToBeScanned) {
				progressBarTotal.setVisibility(View.INVISIBLE);
				txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
				ivStatus.setVisibility(View.VISIBLE);
				ivStatus.setImageResource(ScanStatusMessage.MESSAGE_ALL_SCANNED.getCircleImageResourceID());
			}
		}

		// Input follows access mode and long2: disabled for access mode 3 or while long2 is set,
		// enabled otherwise.
		etIDCode.setEnabled(currentStop.getAccessMode() != StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS && (arriveAtStopTrans == null || arriveAtStopTrans.getLong2() == null));
		txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(garmentDeliveryProducts)));
	}

	private void populateGarmentDeliveryList() {
		// A new adapter is built on each refresh rather than notifying the old one of changes.
		garmentScanAdapter = new GarmentDeliveryScanAdapter(garmentDeliveryProducts);
		garmentDeliveryList.setAdapter(garmentScanAdapter);
	}

	// endregion


	private void scanAction(String idCode) {
		if (scanInProgress) {
			return;
		}
		scanInProgress = true;
		// Validation queries the database, so it runs on its own thread; every view change it
		// needs is posted back through runOnUiThread.
		scanningThread = new Thread() {
			@Override
			public void run() {
				runOnUiThread(() -> {
					hideKeyboard();
					etIDCode.setEnabled(false);
				});

				// Runs on the worker thread; the result is handed to showScanMessage only after
				// the database work is done.
				ScanStatusMessage statusMessage = validateIDCode(idCode);

				runOnUiThread(() -> showScanMessage(statusMessage));
			}
		};

		scanningThread.start();
	}

	/**
	 * Checks in order: code length, a garment for this stop's customer, then no existing delivery
	 * scan transaction. Each early return writes nothing; only a code passing all three creates a
	 * scan transaction and updates the list.
	 */
	private ScanStatusMessage validateIDCode(String enteredID) {
		// update last scanned ID
		updateLastScannedID(enteredID);


		// check ID code validity
		if (!DeliveryScanHelper.isIDCodeLengthValid(enteredID)) {
			return ScanStatusMessage.MESSAGE_NOT_FOUND;
		}

		// check if the scanned item exists in DB
		GarmentIDDTO garmentIDDTO = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(enteredID, currentStop.getCustomerID(), true);

		if (garmentIDDTO == null) {
			return ScanStatusMessage.MESSAGE_NOT_FOUND;
		}

		// check if scan transaction exist
		TransactionDTO existingScanTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryScanTransactionByIDCode(enteredID);

		// A code already scanned keeps its transaction so the message can show when it was first
		// scanned.
		if (existingScanTransaction != null) {
			this.existingTransaction = existingScanTransaction;
			return ScanStatusMessage.MESSAGE_ALREADY_SCANNED;
		}

		// scan item
		WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(garmentIDDTO.getWearerInventoryID());
		// An unexpected item is still recorded and added to the list; only the returned message
		// differs.
		boolean expected = DeliveryScanHelper.isScanExpected(garmentDeliveryProducts, wearerInventoryDTO);
		DeliveryScanHelper.createScanTransaction(currentRoute, currentStop, enteredID, wearerInventoryDTO, expected);

		// update list
		updateProductsList(wearerInventoryDTO, expected);
		// Called from the worker thread along with the list update so the view-items menu entry
		// reflects the new transaction.
		invalidateOptionsMenu();

		if (!expected) {
			return ScanStatusMessage.MESSAGE_UNEXPECTED;
		}


		return ScanStatusMessage.MESSAGE_OK;

	}

	private void updateLastScannedID(String scannedID) {
		// Posted to the UI thread because validateIDCode calls this from the worker thread.
		runOnUiThread(() -> txtLastScannedIDValue.setText(scannedID));
	}

	private void updateProductsList(WearerInventoryDTO wearerInventoryDTO, boolean scanExpected) {
		// The list is changed and the adapter swapped on the UI thread because RecyclerView must
		// only be changed there. A null inventory skips adding an item but the list is still
		// sorted and rebound.
		runOnUiThread(() -> {
			if (wearerInventoryDTO != null) {
				DeliveryScanHelper.addScannedItemToList(wearerInventoryDTO, garmentDeliveryProducts, scanExpected);
			}
			DeliveryScanHelper.sortProductList(garmentDeliveryProducts);
			garmentScanAdapter = new GarmentDeliveryScanAdapter(garmentDeliveryProducts);
			garmentDeliveryList.setAdapter(garmentScanAdapter);
		});
	}

	/**
	 * Shows the result image and banner in place of the progress circle, then restores the normal
	 * view after the message's duration.
	 */
	private void showScanMessage(ScanStatusMessage message) {
		// make the image visible
		msgScanningLayout.setVisibility(View.VISIBLE);
		progressBarTotal.setVisibility(View.INVISIBLE);
		txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
		ivStatus.setVisibility(View.VISIBLE);

		ivStatus.setImageResource(message.getCircleImageResourceID());

		if (message == ScanStatusMessage.MESSAGE_ALREADY_SCANNED) {
			// The already-scanned message takes the earlier transaction's creation time, converted
			// to local time and formatted as hours and minutes, as its argument.
			txtScanningStatus.setText(this.getString(message.getMessageResourceID(), ABSDateUtils.formatTimeHoursMinutes(ABSDateUtils.fromLongToLocalDateTime(existingTransaction.getCreationTimestamp()).toLocalTime())));
		} else {
			txtScanningStatus.setText(message.getMessageResourceID());
		}
		txtScanningStatus.setBackgroundResource(message.getMessageBackgroundID());

		// With an empty onTick, the timer acts as one delay of message.getDuration() milliseconds
		// before onFinish runs on the UI thread.
		scanMessageTimer = new CountDownTimer(message.getDuration(), 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				msgScanningLayout.setVisibility(View.INVISIBLE);
				progressBarTotal.setVisibility(View.VISIBLE);
				txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
				ivStatus.setVisibility(View.INVISIBLE);

				// Runs after the normal views are restored, so it can hide them again when all
				// items are scanned or long2 is set.
				refreshProgress();

				// Clearing the field lets the next scan start from empty text.
				etIDCode.setText("");
				etIDCode.setEnabled(true);
				etIDCode.requestFocus();
				scanInProgress = false;
			}
		}.start();
	}


	// listener of no scan options dialog – used to just finish the activity on OK
	@Override
	public void onOKNoScanBarcode() {
		// The dialog's OK simply closes this screen; nothing else is done here.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_scan_items_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();

		switch (itemID) {
			case R.id.action_no_scan_barcode:
				// show scan options dialog
				NoScanBarcodeDialog noScanBarcodeDialog = new NoScanBarcodeDialog();
				noScanBarcodeDialog.show(getSupportFragmentManager(), "NoScanBarcode");
				return true;
			case R.id.action_scan_barcode:
				// set reason code to null in trans stop and force user to scan items again
				askForCancelNoScanBarcode();
				// Returns false even though the item is handled; the dialog carries on the action.
				return false;
			case R.id.action_view_scanned_products:
				Intent intent = new Intent(getApplicationContext(), ViewDeliveryScannedProductsActivity.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// hide remark MenuItem
		MenuItem modifyRemark = menu.findItem(R.id.action_modify_remark);
		// The remark action from the shared menu resource has no use on this screen, so it is
		// always hidden.
		modifyRemark.setVisible(false);

		// enable or disable the ViewItems option based on the number of scan transactions
		MenuItem viewItems = menu.findItem(R.id.action_view_scanned_products);
		long numberOfScanTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfDeliveryScanTransactionsForPoolItems();

		// With no scan transactions the entry is disabled and its icon dimmed to alpha 70 of 255;
		// mutate keeps the change from reaching other users of the same drawable.
		if (numberOfScanTransactions < 1) {
			viewItems.setEnabled(false);
			Drawable icon = viewItems.getIcon();
			icon.mutate().setAlpha(70);
			viewItems.setIcon(icon);
		} else {
			viewItems.setEnabled(true);
		}

		// hide No scan barcode option if no reason codes to be displayed
		MenuItem noScan = menu.findItem(R.id.action_no_scan_barcode);
		MenuItem scan = menu.findItem(R.id.action_scan_barcode);

		// With reason codes, at most one of the two items shows: no-scan while long2 is unset,
		// scan while it is set, and neither once stop status is 1. Without reason codes both stay
		// hidden.
		if (!reasonCodeDTOList.isEmpty()) {
			noScan.setVisible((arriveAtStopTrans == null || arriveAtStopTrans.getLong2() == null) && currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED);
			scan.setVisible(arriveAtStopTrans != null && arriveAtStopTrans.getLong2() != null && currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED);
		} else {
			noScan.setVisible(false);
			scan.setVisible(false);
		}
		return true;
	}


	public void askForCancelNoScanBarcode() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//specify the message
		builder.setMessage(this.getResources().getString(R.string.msgCancelNoScanBarcodeAction));

		//Set the buttons
		builder.setPositiveButton(this.getResources().getString(R.string.btnConfirm),
				(dialog1, which) -> {
					// The scan item that opens this dialog is only visible when arriveAtStopTrans
					// is non-null with long2 set, so it is not null here. Clearing long2 and
					// saving it brings back normal scanning.
					arriveAtStopTrans.setLong2(null);
					DatabaseHelper.getInstance().getTransactionDBManager().update(arriveAtStopTrans);
					restoreComponentStates();
					dialog1.dismiss();
				});

		builder.setNegativeButton(this.getResources().getString(R.string.cancel),
				(dialog, which) -> dialog.cancel());

		// create and show the alert dialog
		builder.show();
	}


	/**
	 * Puts the screen back in scanning mode after no scan is undone, then recomputes progress and
	 * the menu.
	 */
	public void restoreComponentStates() {
		msgScanningLayout.setVisibility(View.INVISIBLE);
		ivStatus.setVisibility(View.INVISIBLE);
		etIDCode.setEnabled(true);
		progressBarTotal.setVisibility(View.VISIBLE);
		txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
		refreshProgress();
		invalidateOptionsMenu();
	}


	// region INNER CLASS
	class EditTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// A newline marks the end of a scanned code. The last character is dropped and only
			// the first line kept, e.g. "A1\nB2\n" becomes "A1\nB2" and then "A1".
			if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
				String value = etIDCode.getText().toString();
				value = value.substring(0, value.length() - 1).replace("\r", "");

				// The listener is removed while the field is rewritten so setText does not
				// re-enter afterTextChanged.
				etIDCode.removeTextChangedListener(this);
				String[] barcodesArray = value.split("\n");
				String finalIDCode = value;
				if (barcodesArray.length > 0) {
					finalIDCode = barcodesArray[0];
				}
				etIDCode.setText(finalIDCode);

				etIDCode.addTextChangedListener(this);

				// Unlike the editor action path, only carriage returns are stripped here; the
				// field text is scanned as written.
				scanAction(etIDCode.getText().toString());
			}
		}
	}
	//endregion
}
