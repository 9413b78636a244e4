/*
 * Base screen for scanning unique item service codes at the current stop. onCreate runs
 * initViewAndData, initListeners and initRecyclerView in that order, so subclasses that override
 * the first two must call super before using the shared fields. A code can arrive as typed text
 * ending in a newline, through the keyboard's editor action, or as a camera scanner result. Each
 * path leads to scanAction, which clears the field and, after a short pause, hands the code to the
 * subclass's scanService on the UI thread. Shared helpers save type 855 and type 850 transactions
 * together with item updates, and changeStatus shows a message in the status field for about one
 * second.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.zxing.ZXingScannerActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public abstract class ScanServiceActivity extends AppCompatActivity implements PermissionsUtil.PermissionListener {

	private final static String TAG = ScanServiceActivity.class.getCanonicalName();
	
	protected Button btnCameraScanBarcode;
	protected StopDTO currentStop;
	protected RouteDTO currentRoute;
	/**
	 * Set by subclasses, mostly in scanService, and read by both transaction helpers. It must be
	 * non-null before either helper is called.
	 */
	protected UISItemDTO currentScannedItemService;
	protected TextView msgScanningStatus;
	protected RecyclerView recyclerView;
	protected ImageView keyboardImage;
	protected EditText etScannedId;
	/**
	 * Only displayKeyboard changes this, so it records the last toggle made through the icon, not
	 * the keyboard's real visibility.
	 */
	private boolean keyboardDisplayed;
	
	protected static final int SERVICE_SCAN = 0;
	protected static final int SERVICE_NOSCAN_BARCODE_UNREADABLE = 1;
	protected static final int SERVICE_NOSCAN_NOACCESS = 2;
	/**
	 * Codes passed to changeStatus and returned by createOrderingTopUpTransaction; CLEAR resets
	 * the field to its plain background with no text.
	 */
	protected static final int MESSAGE_OKAY = 1;
	protected static final int MESSAGE_NOT_VALID = 2;
	protected static final int MESSAGE_QTY_ALREADY_ON_ORDER = 3;
	protected static final int MESSAGE_ORDERING_TOP_UP_NOT_ALLOWED = 4;
	protected static final int MESSAGE_ALREADY_SERVICED = 5;
	protected static final int MESSAGE_NO_SERVICE_NEEDED = 6;
	protected static final int CLEAR = 7;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uis_selectactions);
        // Order matters: listeners and the recycler view use views that initViewAndData finds.
        initViewAndData();
        initListeners();
        initRecyclerView();
    }
	
	protected void initRecyclerView() {
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshing on every resume picks up changes made on screens started from here, and the
    	// status field is reset.
    	refreshData();
    	changeStatus(CLEAR);
    }
    
    protected abstract void refreshData();
    
    protected void initViewAndData() {
    	TextView txtCustomerNameHeader = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNoHeader = (TextView) findViewById(R.id.txtAccountNoHeader);
    	msgScanningStatus = (TextView) findViewById(R.id.msgScanningStatus);
    	etScannedId = (EditText) findViewById(R.id.txtIDCode);
    	btnCameraScanBarcode = (Button) findViewById(R.id.action_camera_scan);
    	recyclerView = (RecyclerView) findViewById(R.id.listItems);
    	keyboardImage = (ImageView) findViewById(R.id.imageButton1);
    	
    	// A current stop and route must already be set in RouteAssistantApp; the header is filled
    	// from the stop straight away.
    	currentStop = RouteAssistantApp.getCurrentStop();
    	currentRoute = RouteAssistantApp.getCurrentRoute();
    	txtCustomerNameHeader.setText(currentStop.getCustomername());
		txtAccountNoHeader.setText(String.valueOf(currentStop.getCustomerNumber()));
    	
    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      	setSupportActionBar(toolbar);
    }
    
    protected void initListeners() {
    	
    	etScannedId.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Hardware scanners that type the code followed by Enter end up here. Because
				// "\r\n" contains "\n", the first test alone decides.
				if (etScannedId.getText().toString().contains("\n") || etScannedId.getText().toString().contains("\r\n")) {
					String finalNumber = etScannedId.getText().toString();
					// Only the final character is dropped, so for "ABC\n" the result is "ABC". For
					// "ABC\nDEF\n" the result is "ABC\nDEF", which the split below cuts down to
					// "ABC".
					String finalNumberWithoutEnter = finalNumber.substring(0, finalNumber.length() - 1);
					// The listener is detached while the text is replaced, so that setText does
					// not fire this method again, and then reattached.
					etScannedId.removeTextChangedListener(this);
					
					String[] split = finalNumberWithoutEnter.split("\n");
					if (split.length > 0) {
						finalNumberWithoutEnter = split[0];
					}
					
					etScannedId.setText(finalNumberWithoutEnter);
		        	etScannedId.addTextChangedListener(this);
		        	scanAction(etScannedId.getText().toString().trim());
				}
			}
		});
    	
    	etScannedId.setOnEditorActionListener((v, actionId,  event) -> {
    		scanAction(etScannedId.getText().toString().trim());
    		// Returning false leaves the keyboard's default handling of the action in place.
    		// onActivityResult also triggers this path to process camera results.
    		return false;
    	});
    	
    	btnCameraScanBarcode.setOnClickListener(v -> startCamera());
    	keyboardImage.setOnClickListener(v -> displayKeyboard());
    	
    }
    
    private void startCamera() {
    	if (isCameraAvailable()) {
			// The permission helper calls onPermissionGranted once the camera is allowed, and that
			// opens the scanner.
			PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
		} 
    }
    
    private void displayKeyboard() {
    	if (!keyboardDisplayed) {
    		Utils.showKeyboardForced(this);
    		keyboardDisplayed = true;
    	} else {
    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
    		keyboardDisplayed = false;
    	}
    	
    }
    
    protected void scanAction(final String idCode) {
    	// Null, empty or whitespace-only codes are ignored, so clearing the field never triggers a
    	// scan.
    	if (idCode == null || "".equals(idCode.trim())) {
    		return;
    	}
    	
    	// The 200 ms pause runs on a worker thread so the UI is not blocked. Both the clearing and
    	// the scanService call are posted to the UI thread, so the field is already empty when the
    	// subclass handles the code.
    	new Thread() {
        	public void run() {
        		try {
        			runOnUiThread(() -> {
        				// clear the edit text and the status
    					changeStatus(CLEAR);
    					etScannedId.setText(null);
    					etScannedId.requestFocus();
        			});
    				Thread.sleep(200);
    				runOnUiThread(() -> scanService(idCode));
    				
				} catch (InterruptedException e) {
					RaLog.e(TAG, e);
				}
        	};
        }.start();
    }
    
    protected abstract void scanService(String idCode);
    
    protected void changeStatus(final int status) {
    	// Each call starts its own thread, and the calls are not coordinated. A reset from an
    	// earlier call can clear a later message before that message's second has passed.
    	new Thread() {
        	public void run() {
        		try {
        			runOnUiThread(() -> showStatusWhenScanning(status));
					Thread.sleep(1000);
					runOnUiThread(() -> setScanningStatus(-1, R.drawable.tv_rounded_corners));
				} catch (InterruptedException e) {
					RaLog.e(TAG, e);
				}
        	};
        }.start();
    	
    }
    
    private void showStatusWhenScanning(int status) {
    	// Values with no case, such as the SERVICE_ constants, leave the field unchanged.
    	switch(status) {
    	case MESSAGE_OKAY:
    		setScanningStatus(R.string.msgOkay, R.drawable.tv_rounded_corners_okay);
    		break;
    	case MESSAGE_NOT_VALID:
    		setScanningStatus(R.string.msgNotValid, R.drawable.tv_rounded_corners_nf);
    		break;
    	case MESSAGE_QTY_ALREADY_ON_ORDER:
    		setScanningStatus(R.string.msgQtyAlreadyOnOrder, R.drawable.tv_rounded_corners_nf);
    		break;
    	case MESSAGE_ORDERING_TOP_UP_NOT_ALLOWED:
    		setScanningStatus(R.string.msgOrderingTopUpNotAllowed, R.drawable.tv_rounded_corners_nf);
    		break;
    	case MESSAGE_ALREADY_SERVICED:
    		setScanningStatus(R.string.msgAlreadyServiced, R.drawable.tv_rounded_corners_okay);
    		break;
    	case MESSAGE_NO_SERVICE_NEEDED:
    		setScanningStatus(R.string.mstNoServiceNeeded, R.drawable.tv_rounded_corners_okay);
    		break;
    	case CLEAR:
    		setScanningStatus(-1, R.drawable.tv_rounded_corners);
    		break;
    	}
    }
    
    private void setScanningStatus(int errorTextId, int drawableId) {
    	// A negative id stands for "no text", which CLEAR and the timed reset in changeStatus both
    	// use.
    	String text = (errorTextId < 0 ? null : getResources().getString(errorTextId));
		msgScanningStatus.setText(text);
		msgScanningStatus.setBackgroundResource(drawableId);
    }
    
    protected void createServiceScanNoScanTransaction(boolean toCreate, long long1) {
    	
    	// The service status is set on the in-memory item before the lookup. In the "already
    	// serviced" branch it is not saved.
    	currentScannedItemService.setServiceStatusCode("22");
		
		// Finds any existing type 855 transaction for this item's code, passing -1 in place of a
		// product id.
		TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 855);
		if (transaction == null) {
			transaction = new TransactionDTO();
		} else if (toCreate || transaction.getLong1() == null || long1 != 0){
			changeStatus(MESSAGE_ALREADY_SERVICED);
			etScannedId.setText(null);
			etScannedId.requestFocus();
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			return;
		
		} else {
			transaction.setLong1(null);
		}
		
		// Success is shown before the save, so a failed save below still shows the okay message.
		changeStatus(MESSAGE_OKAY);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setRouteDto(currentRoute);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setStopDto(currentStop);
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(855);
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setString1(currentScannedItemService.getIdCode());
		
		// long1 is stored only when toCreate is true. An existing transaction reused with toCreate
		// false keeps the null set above.
		if (toCreate) {
			transaction.setLong1(long1);
		}
		
		try {
			TransactionDTO finalTransaction = transaction;
			
			// The item and the transaction are saved in one database transaction, so both commit
			// or neither does. Errors are only logged.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
			    (Callable<Void>) () -> {
			    	DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
			    	DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(finalTransaction);
			        return null;
			    });
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		// The item is kept as current and the list redrawn, so a refresh after a save shows the
		// new state.
		RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
		refreshData();
    }
    
    /**
     * qty -1 adds one to the quantity on order, 0 removes the order, and any other value is stored
     * as the exact quantity. Example: with 3 in inventory and 2 on order, qty -1 saves 3; the next
     * qty -1 returns MESSAGE_QTY_ALREADY_ON_ORDER.
     */
    protected int createOrderingTopUpTransaction(UISContentDTO topUp, long qty) {

    	// Each top-up is keyed by the item's code together with the content product id, so every
    	// product has at most the one transaction found here.
    	TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), topUp.getContentProductId(), 850);
    	if (transaction == null) {
			transaction = new TransactionDTO();
		}
    	if (transaction.getLong4() != null) {
    		if (qty == -1 && transaction.getLong4().longValue() == topUp.getInventoryQuantity()) {
    			return MESSAGE_QTY_ALREADY_ON_ORDER;
    		}
    	}
    
    	transaction.setRouteID(currentRoute.getOriginalRouteID());
    	transaction.setRouteDto(currentRoute);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setStopDto(currentStop);
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(850);
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setString1(currentScannedItemService.getIdCode());
		transaction.setLong1(topUp.getContentProductId());
		
		// An explicit quantity replaces the stored one, with no check against inventory.
		if (qty != -1) {
			transaction.setLong4(qty);
		} else {
		
			if (transaction.getLong4() == null) {
				transaction.setLong4(1L);
			} else {
				if(transaction.getLong4().longValue() == topUp.getInventoryQuantity()) {
					return MESSAGE_ORDERING_TOP_UP_NOT_ALLOWED;
				}
				transaction.setLong4(transaction.getLong4() + 1L);
			}
		}
		
		try {
			TransactionDTO finalTransaction = transaction;
			// The transaction is saved first, and the item status is set to "8" if it is not
			// already. With qty 0 the same transaction is then deleted, and the item status is
			// replaced with the service's last status taken from the transaction table. All of
			// this happens inside one database transaction.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
			    (Callable<Void>) () -> {
			    	DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(finalTransaction);
			    	
			    	if (!"8".equals(currentScannedItemService.getStatusCode())) {
			    		currentScannedItemService.setStatusCode("8");
						DatabaseHelper.getInstance().getUISItemDBManager().update(currentScannedItemService);
			    	}
			    	
			    	if (qty == 0) {
			    		DatabaseHelper.getInstance().getTransactionDBManager().delete(finalTransaction);
			    		
			    		if ("8".equals(currentScannedItemService.getStatusCode())) {
			    			currentScannedItemService.setStatusCode(DatabaseHelper.getInstance().getTransactionDBManager().getLastStatusForService(currentScannedItemService.getIdCode()));
			    			DatabaseHelper.getInstance().getUISItemDBManager().update(currentScannedItemService);
			    		}
			    	}
			    	
			        return null;
			    });
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
    	// The menu is rebuilt so that onPrepareOptionsMenu in subclasses sees the changed order
    	// state.
    	invalidateOptionsMenu();
		return MESSAGE_OKAY;
    }
    
    /**
     * Status codes "2", "3" and "4" choose a specific screen; any other code, or a null code,
     * opens the item details screen.
     */
    protected void goToNextScreen(UISItemDTO item) {
    	Intent intent = new Intent(getApplicationContext(), ItemDetailsActivity.class);
    	if ("2".equals(item.getStatusCode())) {
    		intent = new Intent(getApplicationContext(), NewServiceActivity.class);
    	} else if ("3".equals(item.getStatusCode())) {
    		intent = new Intent(getApplicationContext(), RemoveServiceActivity.class);
    	} else if ("4".equals(item.getStatusCode())) {
    		intent = new Intent(getApplicationContext(), WithADeliveryServiceActivity.class);
    	}
    	startActivity(intent);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The scanned text is placed in the field, and a synthetic Done action is fired, so it
		// goes through the same editor-action path as typed input.
		if (resultCode == Activity.RESULT_OK) {
			etScannedId.setText(intent.getStringExtra("SCAN_RESULT"));
			etScannedId.selectAll();
			Utils.playScanningSound();
			etScannedId.onEditorAction(EditorInfo.IME_ACTION_DONE);
		}
		super.onActivityResult(requestCode, resultCode, intent);

	}
	
	public boolean isCameraAvailable() {

		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public void onPermissionGranted(final PermissionsUtil util) {
		ZXingScannerActivity.openZXingScannerActivity(this);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Only the camera request is handled. When it is granted, the helper calls
		// onPermissionGranted.
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_CAMERA);
	}
    
	
}
