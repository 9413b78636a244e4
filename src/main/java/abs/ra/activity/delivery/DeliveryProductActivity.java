/*
 * Lists the delivery and pick-up lines of the current stop and consumption point, lets the driver
 * open a line to enter quantities, and confirms all lines at once by writing a type 400
 * transaction for each line that lacks one, then moving on. When the MATTRANSPORT module is
 * present it also takes mat ID scans, validated on a background thread by a chain of database
 * checks that ends in a ScanStatusMessage. Some scan outcomes ask a yes/no question whose answer
 * arrives in actionYes or actionNo, which reuse the scan state (currentAction, currentMatIDDTO,
 * currentDeliveryPickUpDTO) left by the scan. Delivery and pick-up scans update the mat status,
 * mat carry unit contents, a per-mat transaction (423 or 424) and the per-line quantity
 * transaction, and refreshData then reloads the list and the Confirm All menu state.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.customviews.AutoResizeTextView;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.MatCarryUnitContentDTO;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MatIDDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ConfirmDeliveryPickUpQtyDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.ScanCleanMatDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements both dialog listeners so that yes/no answers come back through actionYes/actionNo and
 * reason-code confirmations through actionYesConfirmDeliveryPickUp.
 */
public class DeliveryProductActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener, ConfirmDeliveryPickUpQtyDialog.ConfirmDeliveryPickUpQtyListener {
	
	private static final String TAG = DeliveryProductActivity.class.getCanonicalName();
	/**
	 * Values for currentAction, recording which question the last scan raised so actionYes knows
	 * what to carry out; MAT_NO_ACTION means none is pending.
	 */
	private static final int MAT_NO_ACTION = 0;
	private static final int MAT_UNDO_DELIVERY = 1;
	private static final int MAT_UNDO_PICKUP = 2;
	private static final int MAT_MORE_THAN_NEEDED = 3;
	private static final int MAT_DIFFERENT_STOP = 4;

	/**
	 * Captured in onPrepareOptionsMenu, so it stays null until the menu has been prepared;
	 * setConfirmAllStatus and the back-press handler read it.
	 */
	MenuItem itemConfirmAll; 
	
	private DeliveryProductAdapter deliveryProductAdapter;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private ConsumptionPointDTO currentConsumptionPoint;
	private ListView listViewDeliveryProduct;
	/**
	 * Set in onStart and cleared in onStop; the Yes button of askForProductsNotConfirmed finishes
	 * the screen through it.
	 */
	private Activity currentActivity;
	/**
	 * Replaced by refreshData and actionYesConfirmDeliveryPickUp;
	 * areThereIncompleteLinesWithoutReasonCode walks this cached list instead of querying again.
	 */
	private List<DeliveryProduct> deliveryPickupList;
	
	//Scan related fieds
	private AutoResizeTextView txtScanningStatus;
	private LinearLayout msgScanningLayout;
	private EditText etIDCode;
	private ImageView keyboardImage;
	private LinearLayout idCodeLayout;
	private LinearLayout activeSoilPallet;
	private TextView txtActiveSoilPallet;
	/**
	 * Scan state written by validateIDCode and read later by the transaction builders and
	 * actionYes, which clears it once an answer has been handled.
	 */
	private MatIDDTO currentMatIDDTO;
	private MatCarryUnitContentDTO currentMatCarryUnitContent;
	private DeliveryPickUpDTO currentDeliveryPickUpDTO;
	/**
	 * Holds the latest validation thread; each scan replaces it and onDestroy interrupts it.
	 */
	private Thread scanningThread;
	private int currentAction = MAT_NO_ACTION;
	/**
	 * Set by actionNo and read once in validateIDCode, which turns a pending No into a rejected
	 * scan.
	 */
	private boolean isBtnNoPressed = false;
	private boolean keyboardDisplayed;
	/**
	 * When false the scan views are never looked up and stay null, so every scan-related view
	 * access sits behind this flag.
	 */
	private boolean hasMatTransport;
	/**
	 * Chooses whether a scanned mat is matched to a line by its finishing method as well.
	 */
	private boolean isDeliveryPickUpScanCheckFM;
	/**
	 * The line whose reason-code dialog is open; actionYesConfirmDeliveryPickUp saves the chosen
	 * reason on this line's transaction.
	 */
	private DeliveryProduct incompleteDeliveryProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerOnBackPressed();
		setContentView(R.layout.activity_delivery_product);
		
		TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		TextView accountNumber = (TextView) findViewById(R.id.accountNumber);
		TextView txtDepartmentConsPoint = (TextView) findViewById(R.id.txtDepartmentConsPoint);
		TextView txtDelivDriverInstructions = (TextView) findViewById(R.id.txtDelivDriverInstructions);
		ScrollView scrollViewDriverInstructions = (ScrollView) findViewById(R.id.scrollViewtxtDelivDriverInstrustions);
		// Configuration and module flags are read once per creation and not re-read on resume.
		isDeliveryPickUpScanCheckFM = RouteAssistantApp.getBooleanConfigurationValue("DELIVERYPICKUPSCANCHECKFM");
		hasMatTransport = RouteAssistantApp.hasModule("MATTRANSPORT");

		// The scan views are found only in this branch, which is why the later scan code tests
		// hasMatTransport first.
		if(hasMatTransport){
			LinearLayout llScanArea = (LinearLayout) findViewById(R.id.llScanArea);
			llScanArea.setVisibility(View.VISIBLE);

			idCodeLayout = (LinearLayout) findViewById(R.id.idCodeLayout);
			activeSoilPallet = (LinearLayout) findViewById(R.id.activeSoilPallet);
			txtActiveSoilPallet = (TextView) findViewById(R.id.txtActiveSoilPallet);
			etIDCode = (EditText) findViewById(R.id.etIDCode);
			keyboardImage = (ImageView) findViewById(R.id.keyboardImage);
			txtScanningStatus = (AutoResizeTextView) findViewById(R.id.txtScanningStatus);
			msgScanningLayout = (LinearLayout) findViewById(R.id.msgScanningLayout);
		}
		
		// Route, stop and consumption point are loaded by the IDs the application object holds for
		// the current selection.
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId( RouteAssistantApp.getCurrentStopID());
		
		currentConsumptionPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
		txtCustomerName.setText(currentStop.getCustomername());
		accountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
		// refresh reloads the department row through ORMLite so that its description is populated
		// before it is read on the next line.
		DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(currentConsumptionPoint.getDepartment());
		txtDepartmentConsPoint.setText(currentConsumptionPoint.getDepartment().getDepartmentDescription() + 
		   " " + currentConsumptionPoint.getConsPointDescription());
		      
		// Only an exactly empty instruction hides the panel; any other value, null included, takes
		// the visible branch.
		if (!"".equals(currentConsumptionPoint.getDriverInstruction())) {
            scrollViewDriverInstructions.setVisibility(View.VISIBLE);
            txtDelivDriverInstructions.setText(currentConsumptionPoint.getDriverInstruction());
        } else {
            scrollViewDriverInstructions.setVisibility(View.GONE);
        }
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		initDeliveryProductsListView();
	}

	/**
	 * A back press first asks before leaving if some lines still lack a transaction and the stop
	 * is not visited; with MATTRANSPORT and Confirm All enabled it runs Confirm All instead;
	 * otherwise it disables itself and re-dispatches so the default back behaviour runs. Disabling
	 * before re-dispatching is what keeps the dispatcher from calling this callback again in a
	 * loop.
	 */
	private void registerOnBackPressed() {
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (!getProductsWithoutTransaction().isEmpty()
						&& !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) {
					askForProductsNotConfirmed();
				} else {
					if(RouteAssistantApp.hasModule("MATTRANSPORT") && itemConfirmAll.isEnabled()){
						actionConfirmAll();
					} else {
						setEnabled(false);
						DeliveryProductActivity.this.getOnBackPressedDispatcher().onBackPressed();
					}
				}
			}
		};
		this.getOnBackPressedDispatcher().addCallback(this, callback);
	}

	@Override
	protected void onResume() {
		// Reloads before super.onResume so the list shows quantities entered in
		// EnterPickedUpDeliverQtyActivity when the user returns from it.
		refreshData();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		currentActivity = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		currentActivity = null;
	}

	@Override
	protected void onDestroy() {
		if(scanningThread != null && !scanningThread.isInterrupted()){
			scanningThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_deliveryproduct_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared, so the enabled state and icon of Confirm All are
		// recomputed whenever the menu is rebuilt.
		itemConfirmAll = menu.findItem(R.id.action_confirmAll);
		setConfirmAllStatus();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_confirmAll) {
			actionConfirmAll();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * refreshData must run first because it finds listViewDeliveryProduct, which the next line
	 * uses.
	 */
	private void initDeliveryProductsListView() {
		refreshData();
		// Clicks open quantity entry only while the stop is not visited; the clicked line's id is
		// stored in the application object for the next screen and the position goes in the
		// intent.
		listViewDeliveryProduct.setOnItemClickListener((parent, view, position, id) -> {
			if(!DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) {
				Intent intent = new Intent(getApplicationContext(), EnterPickedUpDeliverQtyActivity.class);
				intent.putExtra("position", position);
				RouteAssistantApp.setCurrentDeliveryProductID(deliveryProductAdapter.getItemId(position));
				startActivity(intent);
			}
		});

		if(hasMatTransport){
			//Disable scan area when stop is visited
			etIDCode.setEnabled(!DatabaseHelper.getInstance().getStopDbMgr().isStopVisited());
			//Add TextWatcher to EditText
			etIDCode.addTextChangedListener(new EditTextWatcher());
			
			// The editor action (for example Enter on the soft keyboard) scans the text with all
			// whitespace removed, so "AB 12" is scanned as "AB12"; returning false leaves default
			// handling in place.
			etIDCode.setOnEditorActionListener((v, actionId, event) -> {
				scanAction(etIDCode.getText().toString().replaceAll("\\s",""));
				return false;
			});
			//Set focus on the EditText
			etIDCode.requestFocus();
			//Keyboard on/off
			keyboardImage.setOnClickListener(v -> {
				// Toggles the soft keyboard; hideKeyboard resets the flag on the way back.
				if (!keyboardDisplayed) {
					Utils.showKeyboardForced(this);
					keyboardDisplayed = true;
				} else {
					hideKeyboard();
				}
			});
		}
	}
	
	/**
	 * Loads the stop and consumption point only if they are still null, then builds a new adapter
	 * from a fresh query on every call rather than updating the old one. With MATTRANSPORT it
	 * shows the active loading mat carry unit code, or blank when there is none, and finally
	 * recomputes Confirm All.
	 */
	public void refreshData() {
		if (currentStop == null){
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		}
		
		if (currentConsumptionPoint == null) {
			currentConsumptionPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
		}

		// Lines are looked up by the stop's original ID, not by its local id.
		deliveryPickupList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginalID());
		deliveryProductAdapter = new DeliveryProductAdapter(getApplicationContext(), this, deliveryPickupList);
		listViewDeliveryProduct = (ListView) findViewById(R.id.listDelivPickProducts);
		listViewDeliveryProduct.setAdapter(deliveryProductAdapter);
		if (hasMatTransport) {
			MatCarryUnitDTO activeLoadingMatCarryUnit = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getActiveLoadingMatCarryUnit();
			txtActiveSoilPallet.setText(activeLoadingMatCarryUnit != null ? activeLoadingMatCarryUnit.getIdCode() : "");
		}
		
		setConfirmAllStatus();
	}
	
	/**
	 * True for the first straight-even-return line without a transaction whose planned deliver and
	 * pick-up strings differ or are both "0". For example deliver "5" and pick-up "3" makes it
	 * true, while "4" and "4" does not; the comparison is on strings, so "05" and "5" count as
	 * different.
	 */
	private boolean existsLinesWithRedExclamationNotCounted() {
		List<DeliveryProduct> deliveryPickupList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginalID());
		for (DeliveryProduct product : deliveryPickupList) {
			if ((product.isStraightEvenReturnYN() && (!Objects.equals(product.getToDeliverQty(), product.getToPickUpQty()) ||
					("0".equals(product.getToDeliverQty()) && "0".equals(product.getToPickUpQty()))) && product.getTransactionID() == null)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Queries again on every call, so transactions created a moment earlier are taken into
	 * account.
	 */
	private List<DeliveryProduct> getProductsWithoutTransaction() {
		List<DeliveryProduct> deliveryPickupList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginalID());
		
		List<DeliveryProduct> listDepartmentConsPoint = new ArrayList<>();
		for (DeliveryProduct product : deliveryPickupList) {
			if (product.getTransactionID() == null) {
				listDepartmentConsPoint.add(product);
			}
		}
		return listDepartmentConsPoint;
	}
	
	/**
	 * True if any line without a transaction has type 3 or is not straight-even-return and also
	 * needs a pick-up count entered; such lines keep Confirm All disabled.
	 */
	private boolean existsSoilCountProductsWithoutTransaction() {
		List<DeliveryProduct> deliveryProductList = getProductsWithoutTransaction();
		
		if (!deliveryProductList.isEmpty()) {
			for (DeliveryProduct product : deliveryProductList) {
				if (product.getDeliverPickUpType().longValue() == 3L || !product.isStraightEvenReturnYN()) {
					if (product.isEnterPickYN()) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * With MATTRANSPORT it first looks for incomplete lines; if a reason dialog opens it stops
	 * here, and the dialog callback calls this method again. It then writes a transaction for each
	 * line still without one, and navigates according to the number of delivery and consumption
	 * points.
	 */
	private void actionConfirmAll() {
		if (RouteAssistantApp.hasModule("MATTRANSPORT") && areThereIncompleteLinesWithoutReasonCode()) {
			return;
		}
		
		List<DeliveryProduct> deliveryProductList = getProductsWithoutTransaction();
		if (!deliveryProductList.isEmpty()) {
			for (DeliveryProduct product : deliveryProductList) {
				if (product.getTransactionID() == null) {
					createTransactionDeliveryProduct(product);
				}
			}
		}
		
		long deliveryPointCount = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfDeliveryPoints(currentStop.getOriginalID());
		long consPoinCount = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfConsumptionPoints(currentStop.getOriginalID(), false);
		
		// With several points, finish returns to the previous screen if some consumption point is
		// not done; for example one delivery point and three consumption points, one of them not
		// at status 2, just finishes.
		if(consPoinCount > 1 || deliveryPointCount > 1){
			if(hasConsPointsNotDone()){
				finish();	
			}else if (hasDeliveryPointsNotDone()){
				finish();
				Intent intent = new Intent(getApplicationContext(), DeliveryPointsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				finish();
				Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}else{
			finish();
			Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	/**
	 * Walks the cached lines and compares planned against actual quantities as strings, with null
	 * or empty values read as "0". A line that matches has any earlier reason code removed. A
	 * mismatched line that has a transaction without a reason opens the reason dialog and returns
	 * true; mismatched lines without a transaction, or with a reason already set, are skipped.
	 */
	private boolean areThereIncompleteLinesWithoutReasonCode() {
		for (DeliveryProduct deliveryProduct : this.deliveryPickupList) {
			TransactionDTO trans = getIncompleteDpTrans(deliveryProduct);
			
			String toPickUpQty = getToPickUpQty(deliveryProduct);
			String actualPickUpQty = getActualPickUpQty(deliveryProduct);
			
			// For example planned deliver "5" with actual 5 gives "5" equals "5" and counts as
			// complete, while actual 3 counts as incomplete.
			if (getToDeliverQty(deliveryProduct).equals(getActualDeliveryQty(deliveryProduct)) && toPickUpQty.equals(actualPickUpQty)) {
				if (trans != null && trans.getReasonCodeDTO() != null) {
					trans.setReasonCodeDTO(null);
					DatabaseHelper.getInstance().getTransactionDBManager().update(trans);
				}
				continue;
			}
			
			// An exception for one line is logged and the loop goes on to the next line.
			try {
				if (trans == null || trans.getReasonCodeDTO() != null) {
					continue;
				}
				
				incompleteDeliveryProduct = deliveryProduct;
				showConfirmDeliveryPickUpQtyDialog(deliveryProduct);
				return true;
			} catch (Exception e) {
				RaLog.e(TAG, e);
			}
		}
		return false;
	}

	/**
	 * Null actual quantities read as "0", so a line with no planned and no actual quantities
	 * compares as complete.
	 */
	private String getActualDeliveryQty(DeliveryProduct product) {
		return product.getActualDeliverQty() == null ? "0" : product.getActualDeliverQty().toString();
	}

	/**
	 * Null or empty planned quantities read as "0".
	 */
	private String getToDeliverQty(DeliveryProduct product) {
		return null != product.getToDeliverQty() && !product
				.getToDeliverQty().isEmpty() ? product.getToDeliverQty() : "0";
	}

	private String getActualPickUpQty(DeliveryProduct product) {
		return product.getActualPickUpQty() == null ? "0" : product.getActualPickUpQty().toString();
	}

	private String getToPickUpQty(DeliveryProduct product) {
		return null != product.getToPickUpQty() && !product
				.getToPickUpQty().isEmpty() ? product.getToPickUpQty() : "0";
	}
	
	/**
	 * The size is left off the product name when it is "-" or "."; otherwise the name becomes
	 * description, a space, then size.
	 */
	private void showConfirmDeliveryPickUpQtyDialog(DeliveryProduct deliveryProduct) {
		Bundle args = new Bundle();
		if (!"-".equals(deliveryProduct.getSizeDescription()) && !".".equals(deliveryProduct.getSizeDescription())) {
			args.putString("PARAM_PRODUCT_NAME", deliveryProduct.getProductDescription() + " " + deliveryProduct.getSizeDescription());
		} else {
			args.putString("PARAM_PRODUCT_NAME", deliveryProduct.getProductDescription());
		}
		ConfirmDeliveryPickUpQtyDialog dialog = new ConfirmDeliveryPickUpQtyDialog();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "confirmDeliveryPickUpQtyDialog");
	}
	
	/**
	 * Returns null when the line has no transaction id or when the query throws.
	 */
	private TransactionDTO getIncompleteDpTrans(DeliveryProduct deliveryProduct) {
		try {
			if (deliveryProduct.getTransactionID() != null) {
				return DatabaseHelper.getInstance().getTransactionDBManager().queryForId(deliveryProduct.getTransactionID());
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return null;
	}
	
	/**
	 * Builds a type 400 record with status 0 for one line: long1 is the line id, long2 and long3
	 * its type and source, long6 its delivery scheme. Long4 and long5 take the actual delivery and
	 * pick-up quantities if they were recorded, otherwise the planned strings parsed by
	 * tryParseLong; for example planned deliver "6" with no actual stores 6.
	 */
	private void createTransactionDeliveryProduct(DeliveryProduct deliveryProduct) {
		try {
			TransactionDTO transaction = new TransactionDTO();
			transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transaction.setStatus(0);
			transaction.setType(400);
			transaction.setRouteID(currentRoute.getOriginalRouteID());
			transaction.setRouteDto(currentRoute);
			transaction.setStopID(currentStop.getOriginalID());
			transaction.setStopDto(currentStop);

			MobileDeviceDataDTO mobileDeviceData = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
			transaction.setMobileDeviceData(mobileDeviceData);

			transaction.setLong1(deliveryProduct.getId());

			DeliveryPickUpDTO deliveryPickUpDTO = DatabaseHelper.getInstance()
					.getDeliveryPickUpDBManager().queryForId(deliveryProduct.getId());
			transaction.setLong2((long) deliveryPickUpDTO.getDeliverPickUpType());
			transaction.setLong3((long) deliveryPickUpDTO.getSourceID());

			//Products
			if(deliveryProduct.getActualDeliverQty() == null){
				transaction.setLong4(Utils.tryParseLong(deliveryProduct.getToDeliverQty()));
			} else{
				transaction.setLong4(deliveryProduct.getActualDeliverQty());
			}
			if(deliveryProduct.getActualPickUpQty() == null){
				transaction.setLong5(Utils.tryParseLong(deliveryProduct.getToPickUpQty()));
			} else {
				transaction.setLong5(deliveryProduct.getActualPickUpQty());
			}
			transaction.setLong6(deliveryPickUpDTO.getDeliverySchemeId());
			// Errors are logged and swallowed, so actionConfirmAll carries on with the remaining
			// lines.
			storeTransaction(transaction);
		} catch (Exception e) {
			RaLog.e("Gestures", e.getMessage(),e);
		}
	}

	/**
	 * ORMLite callInTransaction commits when the callable returns and rolls back if it throws; any
	 * failure is logged and not rethrown.
	 */
	private void storeTransaction(final TransactionDTO transaction) {
		try {
			TransactionManager.callInTransaction((DatabaseHelper.getInstance()).getConnectionSource(),
					() -> {
						DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
						return null;
					});
		} catch (Exception e) {
			RaLog.e(TAG, "exception during create Delivery Product Transaction", e);
		}
	}
	
	/**
	 * No just closes the dialog; Yes finishes the screen without writing transactions for the open
	 * lines.
	 */
	public void askForProductsNotConfirmed() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getResources().getString(R.string.titleNoProductsCounted));
		alertDialogBuilder.setMessage(getResources().getString(R.string.msgNoAllProductsCountedExit));
		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.msgNo), (dialog, id) -> dialog.cancel());
		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.msgYes), (dialog, id) -> {
			dialog.dismiss();
			currentActivity.finish();
		});
		// The built dialog is not kept; Builder.show() creates and shows its own dialog.
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}
	
	/**
	 * Does nothing until the menu has been prepared. Blocking lines disable Confirm All and dim
	 * its icon to alpha 95 out of 255; otherwise it is enabled with the full icon, and a visited
	 * stop disables it in any case.
	 */
	public void setConfirmAllStatus(){
		if (itemConfirmAll != null) {
			if (existsLinesWithRedExclamationNotCounted() || existsSoilCountProductsWithoutTransaction()) {
				itemConfirmAll.setEnabled(false);
				Drawable icon = itemConfirmAll.getIcon();
				// mutate() gives this item its own drawable state, so the alpha change does not
				// reach other users of the same drawable.
				icon.mutate().setAlpha(95);
				itemConfirmAll.setIcon(icon);
			} else {
				itemConfirmAll.setEnabled(true);
				itemConfirmAll.setIcon(R.drawable.doublecheck256);
			}
			if ((DatabaseHelper.getInstance().getStopDbMgr().isStopVisited())) {
				itemConfirmAll.setEnabled(false);
				Drawable icon = itemConfirmAll.getIcon();
				icon.mutate().setAlpha(95);
				itemConfirmAll.setIcon(icon);
			}
		}
	}
	
	/**
	 * @return true if the stop has at least one consumption point not done. 
	 */
	private boolean hasConsPointsNotDone() {
		// Checks only the consumption points of the current delivery point; status 2 is treated as
		// done.
		List<ConsumptionPointDTO> stopConsPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(
				currentStop.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());
		for (ConsumptionPointDTO consumptionPointDTO : stopConsPoints) {
			if (consumptionPointDTO.getStatus() != 2) {
				return true;
			}
		}
		return false;
	}
	
	private boolean hasDeliveryPointsNotDone() {
		// Checks every delivery point of the stop; status 2 is treated as done.
		List<DeliveryPointDTO> stopDelPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginalID());
		for (DeliveryPointDTO deliveryPointDTO : stopDelPoints) {
			if (deliveryPointDTO.getStatus() != 2) {
				return true;
			}
		}
		return false;
	}

	//SCAN RELATED METHODS//

	private void hideKeyboard() {
		// Uses the keyboard icon's window token, and clears the flag even if no input method
		// manager is returned.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
		}
		keyboardDisplayed = false;
	}
	
	/**
	 * Clears any earlier No answer and runs validateIDCode off the UI thread, posting view changes
	 * back with runOnUiThread. The ID field is disabled here and enabled again only when the
	 * status timer in showScanMessage finishes.
	 */
	private void scanAction(final String idCode) {
			isBtnNoPressed = false;
			scanningThread = new Thread() {
				@Override
				public void run() {
					runOnUiThread(() -> {
						//Hide Keyboard
						hideKeyboard();
						//disable EditText
						etIDCode.setEnabled(false);
					});

					//Get message validate IDCode
					final ScanStatusMessage message = validateIDCode(idCode);
					runOnUiThread(() -> {
						showScanMessage(message);
					});
				}
			};
			scanningThread.start();
	}
	
	/**
	 * Runs on the scan thread. The checks go in this order: the ID range, mat carry unit handling,
	 * the mat lookup, the matching line, then a branch on mat status. Branches that ask a question
	 * return MESSAGE_OK at once and leave the real work to actionYes.
	 */
	private ScanStatusMessage validateIDCode(String idCode) {
		
		if (!isPrimayIDInRangeForContainerOrProduct(idCode)) {
			return ScanStatusMessage.MESSAGE_MAT_CARRY_INVALID_SCAN;
		}
		
		//Check scanned object is a MatCarryUnit or unknown
		ScanStatusMessage scanStatusMessage = getScanStatusMessageForMatCarryUnits(idCode);
		if (scanStatusMessage != null) {
			return scanStatusMessage;
		}
		
		//Get MatIDDTO of the item if exists
		currentMatIDDTO = DatabaseHelper.getInstance().getMatIDDBManager().getMatIDDTOForIDCode(idCode);
		
		//Check the item was from a defined mat type request
		//Mat status not found
		if (currentMatIDDTO == null) {
			return ScanStatusMessage.MESSAGE_NOT_FOUND;
		}
		
		// The finishing method lookup applies only when the configuration flag is on and the mat
		// has a finishing method with a positive id; otherwise the line lookup is tried first with
		// true and then with false.
		if (isDeliveryPickUpScanCheckFM && currentMatIDDTO.getFinishingMethodDTO() != null && currentMatIDDTO.getFinishingMethodDTO().getID() > 0) {
			currentDeliveryPickUpDTO = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickUpForMatForCurrentStopAndFinishgMethod(currentMatIDDTO);
		} else {
			currentDeliveryPickUpDTO = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickUpForMatForCurrentStop(currentMatIDDTO,true);
			if(currentDeliveryPickUpDTO == null) {
				currentDeliveryPickUpDTO = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickUpForMatForCurrentStop(currentMatIDDTO, false);
			}
		}
		if (currentDeliveryPickUpDTO == null) {
			//Mat not requested for current stop
			return ScanStatusMessage.MESSAGE_MAT_NOT_REQUESTED_FOR_STOP;
		}
		
		//Check status of MatID
		if (currentMatIDDTO.getStatus() == 0) {
		
			//Check if the mat carry unit has contents listed
			MatCarryUnitContentDTO matCarryUnitContentDTO = DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getRecordByMatID(currentMatIDDTO.getId());
			// Without a content record, the mat cannot be traced to a carry unit at this point and
			// is rejected.
			if (matCarryUnitContentDTO == null) {
				//Clean MAT must be taken back to default location first 
				return ScanStatusMessage.MESSAGE_MAT_CLEAN_NEEDS_TO_BE_TAKEN_BACK;
			}
			
			if (isMatCustomerRelated(matCarryUnitContentDTO)) {
				//Mat is customer related
				return ScanStatusMessage.MESSAGE_MAT_IS_CUSTOMER_RELATED;
			}
			
			if (isMatMeantForADifferentStop(matCarryUnitContentDTO)) {
				//Mat is meant to be delivered to a different stop, scan rejected
				return ScanStatusMessage.MESSAGE_MAT_MEANT_TO_BE_DELIVERED_TO_DIF_STOP;
			}
			
			TransactionDTO delOrPickupTrans = DatabaseHelper.getInstance().getTransactionDBManager().getDelOrPickUpTransactionByDeliveryPickUpID(currentDeliveryPickUpDTO.getId());
			// Asks before going past the plan when the delivered count already stored in the line
			// transaction's long4 equals the planned quantity, for example planned "3" with long4
			// 3.
			if(delOrPickupTrans != null && delOrPickupTrans.getLong4() != null && currentDeliveryPickUpDTO.getToDeliverQty() != null
					&& !currentDeliveryPickUpDTO.getToDeliverQty().isEmpty()
					&& Long.parseLong(currentDeliveryPickUpDTO.getToDeliverQty()) == delOrPickupTrans.getLong4()){
				//Show warning message : You are delivering more than requested, do you want to continue?
				showQuestionDialogByMessage(getResources().getString(R.string.msgYouAreDeliveringMoreThanRequested));
				currentAction = MAT_MORE_THAN_NEEDED;
				// Kept for actionYes, which tests it again to decide whether a second question
				// about a different stop is needed.
				currentMatCarryUnitContent = matCarryUnitContentDTO;
				return ScanStatusMessage.MESSAGE_OK;
			}else if(isMatForDifferentStop(matCarryUnitContentDTO)){
				//Show warning message : This mat is meant to be delivered to a different stop, do you want to continue?
				showQuestionDialogByMessage(getResources().getString(R.string.msgMatType3DifferentStop));
				currentAction = MAT_DIFFERENT_STOP;
				return ScanStatusMessage.MESSAGE_OK;
			}
		} else if (currentMatIDDTO.getStatus() == 1) {
			// Status 1 is what a delivery scan sets; a mat delivered at another stop is rejected
			// outright.
			TransactionDTO deliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryTransactionForMatID(currentMatIDDTO.getId());
			if (deliveryTrans != null && deliveryTrans.getStopDto().getId() != RouteAssistantApp.getCurrentStopID()) {
				//Mat is processed by different stop that current, only pick up action is done, scan rejected
				return ScanStatusMessage.MESSAGE_MAT_SCAN_REJECTED;
			}

			// A 423 record for this mat at the current stop means it was delivered here, so the
			// scan offers to undo that delivery.
			TransactionDTO undoDeliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByTypeAndMatIDForCurrentStop(423, currentMatIDDTO.getId());
			if (undoDeliveryTrans != null) {
				//Mat is processed by current stop, ask if you want to undo delivery and add this item to pickup
				currentAction = MAT_UNDO_DELIVERY;
				showQuestionDialogByMessage(getResources().getString(R.string.msgAreYouSureYouWantToUndoDelivery));
				return ScanStatusMessage.MESSAGE_OK;
			} else {
				MatCarryUnitDTO activeMatCarryUnit = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getActiveLoadingMatCarryUnit();
				if (activeMatCarryUnit == null) {
					return ScanStatusMessage.MESSAGE_NO_MAT_CARRY_MARKED_FOR_SOIL;
				} else {
					// A mat that was delivered earlier and not undone is picked up directly, into
					// the active loading carry unit, with no question asked.
					processPickUpScan(currentMatIDDTO.getIdCode());
					runOnUiThread(this::refreshData);
					return ScanStatusMessage.MESSAGE_OK;
				}
			}
			
		} else if (currentMatIDDTO.getStatus() == 2) {
			// Status 2 is what a pick-up scan sets; only a 424 record at this stop allows undoing
			// it.
			TransactionDTO undoPickupTrans = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByTypeAndMatIDForCurrentStop(424, currentMatIDDTO.getId());
			if (undoPickupTrans != null) {
				currentAction = MAT_UNDO_PICKUP;
				showQuestionDialogByMessage(getResources().getString(R.string.msgAreYouSureYouWantToUndoPickup));
				return ScanStatusMessage.MESSAGE_OK;
			} else {
				//Mat Is soiled so it needs to be taken back
				return ScanStatusMessage.MESSAGE_MAT_NEEDS_TO_BE_TAKEN_BACK;
			}
		}

		//A previous question was answered with NO
		if (isBtnNoPressed) {
			isBtnNoPressed = false;
			return ScanStatusMessage.MESSAGE_MAT_SCAN_REJECTED;
		}
		
		//Proceed with the delivery of mat
		processScanAndRefreshData();
		return ScanStatusMessage.MESSAGE_OK;
	}

	/**
	 * Warning case: the mat has no related customer and its content record is still at status 0
	 * but assigned to another stop; the driver may continue.
	 */
	private boolean isMatForDifferentStop(MatCarryUnitContentDTO matCarryUnitContent) {
		return currentMatIDDTO.getRelatedCustomerDTO() == null
				&& matCarryUnitContent.getStopDTO() != null
				&& matCarryUnitContent.getStopDTO().getId() != RouteAssistantApp.getCurrentStop().getId()
				&& matCarryUnitContent.getStatus() == 0;
	}
	
	/**
	 * Rejection case: same test as isMatForDifferentStop except that the mat does have a related
	 * customer.
	 */
	private boolean isMatMeantForADifferentStop(MatCarryUnitContentDTO matCarryUnitContent) {
		return currentMatIDDTO.getRelatedCustomerDTO() != null
				&& matCarryUnitContent.getStopDTO() != null 
				&& matCarryUnitContent.getStopDTO().getId() != RouteAssistantApp.getCurrentStop().getId()
				&& matCarryUnitContent.getStatus() == 0;
	}

	/**
	 * True when the mat's customer differs from the current stop's customer and its content record
	 * belongs to another stop.
	 */
	private boolean isMatCustomerRelated(MatCarryUnitContentDTO matCarryUnitContent) {
		return currentMatIDDTO.getRelatedCustomerDTO() != null
		&& currentMatIDDTO.getRelatedCustomerDTO().getId() != RouteAssistantApp.getCurrentStop().getCustomerID()
		&& matCarryUnitContent.getStopDTO() != null
		&& matCarryUnitContent.getStopDTO().getId() != RouteAssistantApp.getCurrentStopID(); 
	}

	/**
	 * The database writes run on the calling thread and the refresh runs on the UI thread;
	 * runOnUiThread runs at once when already called from the UI thread, as it is from actionYes.
	 */
	private void processScanAndRefreshData() {
		processDeliveryScan();
		runOnUiThread(this::refreshData);
	}
	
	/**
	 * An ID is accepted if it falls in the configured range for pack type 3 or for pack type 1.
	 */
	private boolean isPrimayIDInRangeForContainerOrProduct (String idCode) {

		return DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 3)
				|| DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 1);
	}
	
	/**
	 * Returns null when the scan should go on as a mat: when the ID is outside the type 3 range,
	 * or in it with no known carry unit but also in the type 1 range. A known carry unit on the
	 * current route must have status 1 or 2, and a usage-1 unit that still holds a content record
	 * at status 0 is rejected.
	 */
	private ScanStatusMessage getScanStatusMessageForMatCarryUnits (String idCode) {

		if (DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 3)) {
			//Check if scanned object is a known mat carry unit
			MatCarryUnitDTO matCarryUnitDTO = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute(idCode);
			if (matCarryUnitDTO == null
					&& !DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 1)) {
				return ScanStatusMessage.MESSAGE_MAT_CARRY_UNKNOWN; //Scanned item is neither mat carry unit nor material
			}
			
			if (matCarryUnitDTO != null) {
				//Check item is usable as mat carry or soil pallet
				if (matCarryUnitDTO.getStatus() != 1 && matCarryUnitDTO.getStatus() != 2) {
					//Scanned item can't be used as mat carry or soil pallet
					return ScanStatusMessage.MESSAGE_CONTAINER_NOT_USED_AS_MAT_CARRY;
				}
				
				//Check if mat carry unit has not contents loaded
				List<MatCarryUnitContentDTO> matCarryUnitContentDTOs = DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getMatCarryUnitContentListForMatCarryUnit(matCarryUnitDTO.getId());
				
				if ((matCarryUnitDTO.getUsage() == 1) && (!matCarryUnitContentDTOs.isEmpty() && existsMatCarryUnitContentsLoaded(matCarryUnitContentDTOs))) {
					return ScanStatusMessage.MESSAGE_MAT_CARRY_USED_FOR_CLEAN_OR_STILL_LOADED;
				}
				
				//Mark mat carry unit as used for soil
				DatabaseHelper.getInstance().getMatCarryUnitDBManager().updateAllMatCarryUnitsForCurrentRouteAsNotActiveLoading();
				// Only a usage-1 unit is switched to usage 2, marked active and has its 425 scan
				// transaction deleted; other usages get only the route-wide reset above.
				if (matCarryUnitDTO.getUsage() == 1) {
					matCarryUnitDTO.setUsage(2);
					matCarryUnitDTO.setActiveLoading(1);
					DatabaseHelper.getInstance().getMatCarryUnitDBManager().update(matCarryUnitDTO);
					DatabaseHelper.getInstance().getTransactionDBManager().deleteScanMatCarryUnitTransaction(matCarryUnitDTO.getContainerID(), 425);
				}
				
				//Show the scanned mat carry unit as active soil pallet
				runOnUiThread(() -> txtActiveSoilPallet.setText(idCode));
				return ScanStatusMessage.MESSAGE_OK;
			}
		}
		return null;
	}
	
	/**
	 * True as soon as any content record has status 0.
	 */
	private boolean existsMatCarryUnitContentsLoaded(List<MatCarryUnitContentDTO> matCarryUnitContentList) {
		for (MatCarryUnitContentDTO matCarryUnitContentDTO : matCarryUnitContentList) {
			if (matCarryUnitContentDTO.getStatus() == 0) {
				return true;
			}
		}
		return false;
	}
	
	private void showQuestionDialogByMessage(String message) {
		QuestionYesNoDialog dialog = new QuestionYesNoDialog();
		Bundle args = new Bundle();
		args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		args.putString("PARAM_MESSAGE", message);
		dialog.setArguments(args);
		// The message text doubles as the fragment tag.
		dialog.show(getSupportFragmentManager(), message);
	}
	
	/**
	 * Must run on the UI thread. It swaps the input and active pallet rows for the status text,
	 * and after the message's duration restores them, clears the field and enables it again; the
	 * one-second ticks do nothing.
	 */
	private void showScanMessage(ScanStatusMessage scanStatusMessage) {
		msgScanningLayout.setVisibility(View.VISIBLE);
		txtScanningStatus.setText(scanStatusMessage.getMessageResourceID());
		txtScanningStatus.setBackgroundResource(scanStatusMessage.getMessageBackgroundID());
		
		activeSoilPallet.setVisibility(View.GONE);
		idCodeLayout.setVisibility(View.GONE);

		new CountDownTimer(scanStatusMessage.getDuration(), 1000) {

			public void onFinish() { 
				//Show back the active soil pallet layout
				msgScanningLayout.setVisibility(View.GONE);
				activeSoilPallet.setVisibility(View.VISIBLE);

				//Show back the EditText 
				idCodeLayout.setVisibility(View.VISIBLE);
				etIDCode.setText("");
				//Enable ONLY the EditText
				etIDCode.setEnabled(true);
				etIDCode.requestFocus();
			}

			public void onTick(long millisUntilFinished) {
			}
		}.start();
	}
	
	/**
	 * Writes the per-mat record for a delivery (423) or pick-up (424) using the current scan
	 * state, so it must run before actionYes clears currentMatIDDTO and currentDeliveryPickUpDTO.
	 * Long4, long5 and string1 describe the carry unit and are null when none is given; long6 to
	 * long8 and string2 identify the mat, product and consumption point.
	 */
	public void createMatTransaction(int type, MatCarryUnitDTO matCarryUnitDTO) {
		TransactionDTO matTrans = new TransactionDTO();
		matTrans.setRouteDto(RouteAssistantApp.getCurrentRoute());
		matTrans.setRouteID(RouteAssistantApp.getCurrentRoute().getOriginalRouteID());
		matTrans.setStopDto(RouteAssistantApp.getCurrentStop());
		matTrans.setStopID(RouteAssistantApp.getCurrentStop().getOriginalID());
		matTrans.setType(type);
		matTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		matTrans.setStatus(0);
		MobileDeviceDataDTO mobileDeviceDataDTO = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
		matTrans.setMobileDeviceData(mobileDeviceDataDTO);
		matTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		
		matTrans.setLongDate1(matTrans.getCreationTimestamp());
		matTrans.setLong1(currentDeliveryPickUpDTO.getId());
		matTrans.setLong2((long) currentDeliveryPickUpDTO.getDeliverPickUpType());
		matTrans.setLong3((long) currentDeliveryPickUpDTO.getSourceID());
		matTrans.setLong4(matCarryUnitDTO != null ? Long.valueOf(matCarryUnitDTO.getId()) : null);
		matTrans.setLong5(matCarryUnitDTO != null ? Long.valueOf(matCarryUnitDTO.getContainerID()) : null);
		matTrans.setLong6(currentMatIDDTO.getId());
		matTrans.setLong7(currentMatIDDTO.getUniqueItemID());
		matTrans.setLong8(RouteAssistantApp.getCurrentConsumptionPointID());
		matTrans.setString1(matCarryUnitDTO != null ? matCarryUnitDTO.getIdCode() : null);
		matTrans.setString2(currentMatIDDTO.getProductDTO().getProductCode());
		DatabaseHelper.getInstance().getTransactionDBManager().create(matTrans);
	}
	
	/**
	 * Creates the line's type 400 record on its first scan with a count of 1 in the delivery slot
	 * (long4) or the pick-up slot (long5) and 0 in the other; later scans increment that slot.
	 * These are the same slots that createTransactionDeliveryProduct fills.
	 */
	public void createDeliveryTransaction(boolean isDelivery) {
		TransactionDTO deliveryTrans = new TransactionDTO();
		deliveryTrans.setRouteDto(RouteAssistantApp.getCurrentRoute());
		deliveryTrans.setRouteID(RouteAssistantApp.getCurrentRoute().getOriginalRouteID());
		deliveryTrans.setStopDto(RouteAssistantApp.getCurrentStop());
		deliveryTrans.setStopID(RouteAssistantApp.getCurrentStop().getOriginalID());
		deliveryTrans.setType(400);
		deliveryTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		deliveryTrans.setStatus(0);
		MobileDeviceDataDTO mobileDeviceDataDTO = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
		deliveryTrans.setMobileDeviceData(mobileDeviceDataDTO);
		deliveryTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		
		deliveryTrans.setLong1(currentDeliveryPickUpDTO.getId());
		deliveryTrans.setLong2((long) currentDeliveryPickUpDTO.getDeliverPickUpType());
		deliveryTrans.setLong3((long) currentDeliveryPickUpDTO.getSourceID());
		deliveryTrans.setLong4(isDelivery ? 1L : 0L);
		deliveryTrans.setLong5(isDelivery ? 0L : 1L);
		deliveryTrans.setLong6(currentDeliveryPickUpDTO.getDeliverySchemeId());
		DatabaseHelper.getInstance().getTransactionDBManager().create(deliveryTrans);
	}

	/**
	 * Carries out whatever the last question proposed, then clears the scan state.
	 * MAT_MORE_THAN_NEEDED can turn into the different-stop question, and it returns early so the
	 * state is still there for that second answer.
	 */
	@Override
	public void actionYes() {
		if (currentAction == MAT_UNDO_PICKUP) {
			processUndoPickUpScan();
			refreshData();
		} else if (currentAction == MAT_UNDO_DELIVERY) {
			// Undoing a delivery is handed to ScanCleanMatDialog, which gets the mat and line
			// before the fields below are cleared.
			ScanCleanMatDialog dialog = new ScanCleanMatDialog();
			dialog.setCurrentMatIDDTO(currentMatIDDTO);
			dialog.setCurrentDeliveryPickUpDTO(currentDeliveryPickUpDTO);
			Bundle args = new Bundle();
			args.putString("PARAM_TITLE", getString(R.string.txtScanMatCarryUnit));
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "");
		} else if(currentAction == MAT_DIFFERENT_STOP){
			processScanAndRefreshData();
		} else if (currentAction == MAT_MORE_THAN_NEEDED) {
			// The same test as isMatForDifferentStop, without the content status check.
			if (currentMatIDDTO.getRelatedCustomerDTO() == null
					&& currentMatCarryUnitContent.getStopDTO() != null
					&& currentMatCarryUnitContent.getStopDTO().getId() != RouteAssistantApp.getCurrentStop().getId()) {
				showQuestionDialogByMessage(getResources().getString(R.string.msgMatType3DifferentStop));
				currentAction = MAT_DIFFERENT_STOP;
				return;
			} else {
				processScanAndRefreshData();
			}
		}
		
		currentAction = MAT_NO_ACTION;
		currentMatIDDTO = null;
		currentDeliveryPickUpDTO = null;
		currentMatCarryUnitContent = null;
	}

	/**
	 * Only records the answer; currentAction and the scan fields are left as they were.
	 */
	@Override
	public void actionNo() {
		isBtnNoPressed = true;
	}

	/**
	 * Marks the mat as status 1, writes a 423 record naming the carry unit the mat came from, and
	 * adds one to long4 of the line transaction (or creates it with 1); for example 2 becomes 3.
	 * The content record is deleted last because the 423 record reads its carry unit first.
	 */
	private void processDeliveryScan() {
		MatCarryUnitContentDTO matCarryUnitContentDTO = DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getRecordByMatID(currentMatIDDTO.getId());

		currentMatIDDTO.setStatus(1);
		DatabaseHelper.getInstance().getMatIDDBManager().update(currentMatIDDTO);

		createMatTransaction(423, matCarryUnitContentDTO.getMatCarryUnitDTO());

		TransactionDTO deliveryTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getDelOrPickUpTransactionByDeliveryPickUpID(currentDeliveryPickUpDTO.getId());
		if(deliveryTransaction == null){
			createDeliveryTransaction(true);
		}else{
			deliveryTransaction.setLong4(deliveryTransaction.getLong4() != null ?
					deliveryTransaction.getLong4() + 1 : 1L);

			DatabaseHelper.getInstance().getTransactionDBManager().update(deliveryTransaction);
		}
		
		DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().deleteById(matCarryUnitContentDTO.getId());
	}

	/**
	 * Without a mat, a bare content record with only the ID code is created in the active loading
	 * carry unit. With a mat, it is set to status 2 and its content record is moved to that unit,
	 * or created there. A 424 record and one more in long5 of the line transaction follow, for
	 * example 0 becoming 1.
	 */
	private void processPickUpScan(String idCode) {
		MatCarryUnitContentDTO matCarryUnitContentDTO;
		if(currentMatIDDTO == null) {
			matCarryUnitContentDTO = new MatCarryUnitContentDTO();
			matCarryUnitContentDTO.setMatCarryUnitDTO(DatabaseHelper.getInstance().getMatCarryUnitDBManager().getActiveLoadingMatCarryUnit());
			matCarryUnitContentDTO.setMatIDDTO(null);
			matCarryUnitContentDTO.setIdCode(idCode);
			matCarryUnitContentDTO.setStopDTO(RouteAssistantApp.getCurrentStop());
			DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().create(matCarryUnitContentDTO);
		} else {
			currentMatIDDTO.setStatus(2);
			DatabaseHelper.getInstance().getMatIDDBManager().update(currentMatIDDTO);
	
			matCarryUnitContentDTO = DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getRecordByMatID(currentMatIDDTO.getId());
			if (matCarryUnitContentDTO != null) {
				matCarryUnitContentDTO.setMatCarryUnitDTO(DatabaseHelper.getInstance().getMatCarryUnitDBManager().getActiveLoadingMatCarryUnit());
				DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().update(matCarryUnitContentDTO);
			} else{
				matCarryUnitContentDTO = new MatCarryUnitContentDTO();
				matCarryUnitContentDTO.setMatCarryUnitDTO(DatabaseHelper.getInstance().getMatCarryUnitDBManager().getActiveLoadingMatCarryUnit());
				matCarryUnitContentDTO.setMatIDDTO(currentMatIDDTO);
				matCarryUnitContentDTO.setIdCode(currentMatIDDTO.getIdCode());
				matCarryUnitContentDTO.setStopDTO(RouteAssistantApp.getCurrentStop());
				DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().create(matCarryUnitContentDTO);
			}
		}
		
		createMatTransaction(424, matCarryUnitContentDTO.getMatCarryUnitDTO());

		TransactionDTO pickUpTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getDelOrPickUpTransactionByDeliveryPickUpID(currentDeliveryPickUpDTO.getId());
		if(pickUpTransaction == null){
			createDeliveryTransaction(false);
		}else{
			pickUpTransaction.setLong5(pickUpTransaction.getLong5() + 1);
			DatabaseHelper.getInstance().getTransactionDBManager().update(pickUpTransaction);
		}
	}

	/**
	 * Reverses a pick-up: mat back to status 1, content records removed, long5 decreased by one,
	 * then the 424 record removed. For example long4 0 and long5 1 gives 0 and 0, so the line
	 * transaction is deleted, while long4 2 keeps it with 2 and 0.
	 */
	private void processUndoPickUpScan() {
		currentMatIDDTO.setStatus(1);
		DatabaseHelper.getInstance().getMatIDDBManager().update(currentMatIDDTO);
		
		DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().removeMatCarryUnitContentByMatID(currentMatIDDTO.getId());

		TransactionDTO pickUpTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getDelOrPickUpTransactionByDeliveryPickUpID(currentDeliveryPickUpDTO.getId());
		pickUpTransaction.setLong5(pickUpTransaction.getLong5() - 1);
		//If pick up qty or del qty have still values in the transaction, the transaction is updated, otherwise deleted
		if ((pickUpTransaction.getLong4() != null && pickUpTransaction.getLong4() != 0) || (pickUpTransaction.getLong5() != null && pickUpTransaction.getLong5() != 0)) {
			DatabaseHelper.getInstance().getTransactionDBManager().update(pickUpTransaction);
		} else {
			DatabaseHelper.getInstance().getTransactionDBManager().deleteById(pickUpTransaction.getId());
		}

		DatabaseHelper.getInstance().getTransactionDBManager().removeMatTransactionByTypeAndDeliveryPickUpID(
				424, currentDeliveryPickUpDTO.getId(), currentMatIDDTO.getId());
	}

	/**
	 * Saves the chosen reason on the incomplete line's transaction, then reloads the list so that
	 * the next pass sees it. Calling actionConfirmAll again either opens the dialog for the next
	 * incomplete line or, when none remain, confirms everything and navigates.
	 */
	@Override
	public void actionYesConfirmDeliveryPickUp(ReasonCodeDTO reasonCode) {
		try {
			TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().queryForId(incompleteDeliveryProduct.getTransactionID());
			transactionDTO.setReasonCodeDTO(reasonCode);
			DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		deliveryPickupList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginalID());
		actionConfirmAll();
	}

	/**
	 * Declining leaves the screen as it is, and Confirm All does not complete.
	 */
	@Override
	public void actionNoConfirmDeliveryPickUp() {
	}

	//TextWatcher Class
	class EditTextWatcher implements TextWatcher {
		public EditTextWatcher() {  
			super();  
		}  

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) {
			if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
				String stripped = etIDCode.getText().toString();
				// For example "ABC123\n" becomes "ABC123", while "A\nB\n" becomes "A\nB" and then
				// "A" after the split.
				stripped = stripped.substring(0, stripped.length() - 1);
				
				//Remove the new line character from the EditText
				etIDCode.removeTextChangedListener(this);
                String lines[] = stripped.split("[\r\n]+");
                if (lines.length > 0) {
                    stripped = lines[0];
                }
				etIDCode.setText(stripped);
				etIDCode.addTextChangedListener(this);
				scanAction(etIDCode.getText().toString());
			}
		}
	}
}
