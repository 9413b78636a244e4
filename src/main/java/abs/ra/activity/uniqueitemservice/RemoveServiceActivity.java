/*
 * Screen for removing a unique item service at the current stop, built on the base scanning
 * screen. Setup loads the current item from the id stored in RouteAssistantApp, shows the removal
 * panel and hides the scan panel. Confirming writes new status codes to the item and saves it with
 * a type 854 transaction in one database transaction, then closes. The options menu adds a
 * postpone action that sets status code "9" after a confirmation dialog. Scanning a code that
 * belongs to the current customer makes that item current and records a scan through the base
 * class.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class RemoveServiceActivity extends ScanServiceActivity {

	private final static String TAG = RemoveServiceActivity.class.getCanonicalName();
	
	/**
	 * Both buttons are assigned in initViewAndData, which onCreate runs before initListeners
	 * attaches their handlers.
	 */
	private Button btnConfirmRemoval, btnCancel;
	
	@Override
	protected void initViewAndData() {
		// The base setup must run first because it fills currentStop, currentRoute, recyclerView
		// and the scan views that this screen and its listeners use.
		super.initViewAndData();
		LinearLayout layoutServiceContentDetails= (LinearLayout) findViewById(R.id.layoutServiceContentDetails);
		LinearLayout layoutHeaderListItemDetails= (LinearLayout) findViewById(R.id.layoutHeaderListItemDetails);
		LinearLayout layoutRemoveService= (LinearLayout) findViewById(R.id.layoutRemoveService);
		RelativeLayout layoutServiceItemScan= (RelativeLayout) findViewById(R.id.layoutServiceItemScan);
		TextView txtLocationName = (TextView) findViewById(R.id.txtLocationName);
		TextView txtLocationStatus = (TextView) findViewById(R.id.txtLocationStatus);
		TextView headerListOrderColumn = (TextView) findViewById(R.id.headerListOrderColumn);
		TextView spacer = (TextView) findViewById(R.id.spacer);
		btnConfirmRemoval = (Button) findViewById(R.id.action_remove);
		btnCancel = (Button) findViewById(R.id.action_cancel);
		View divider2 = findViewById(R.id.divider2);
		
		// The item id must be set in RouteAssistantApp before this screen opens, because the
		// location text and both menu and button actions read this item directly.
		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
		
		//showing and hiding information
		layoutServiceContentDetails.setVisibility(View.VISIBLE);
		layoutHeaderListItemDetails.setVisibility(View.VISIBLE);
		layoutRemoveService.setVisibility(View.VISIBLE);
		divider2.setVisibility(View.VISIBLE);
		spacer.setVisibility(View.VISIBLE);
		
		headerListOrderColumn.setVisibility(View.GONE);
		layoutServiceItemScan.setVisibility(View.GONE);
		
		//setting up data
		txtLocationName.setText(currentScannedItemService.getLocation());
		txtLocationStatus.setText(R.string.serviceRemove);
	}

	@Override
	protected void refreshData() {
		// A new adapter is built on every refresh, so each scan and each onResume redraws the
		// whole list from the database.
		List<UISContentDTO> list = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		ServiceContentAdapter adapter = new ServiceContentAdapter(this, list, false, true);
		recyclerView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void scanService(String idCode) {
		
		// The code is first matched against the current customer's items; only if that fails is it
		// tried as a content code.
		UISItemDTO uisForCurrentCustomer = DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer(idCode);
		if (uisForCurrentCustomer != null) {
			currentScannedItemService = uisForCurrentCustomer;
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			// With toCreate false and long1 0, the base method builds a new type 855 transaction
			// when none exists. If one exists with a null long1, it reports "already serviced". If
			// one exists with long1 set, it clears long1 and saves it again.
			createServiceScanNoScanTransaction(false, 0L);
			refreshData();
		} else {
			// A code that matches content but not an item only brings up a toast; any other
			// unmatched code just refreshes the list.
			UISContentDTO uisContent = DatabaseHelper.getInstance().getUISContentDBManager().retrieveContent(idCode);
			
			if (uisContent != null) {
				CustomToast.showLong(this, R.string.msgNoTopUpIsOrdered);
			} 
			refreshData();
		}
		
		
		
	}
	
	protected void initListeners() {
		super.initListeners();
		btnConfirmRemoval.setOnClickListener(v -> createRemoveServiceTransaction());
		btnCancel.setOnClickListener(v -> finish());
	};
	
	/**
	 * This runs only from the confirm button and uses whichever item is current, which may be one
	 * scanned after the screen opened.
	 */
	private void createRemoveServiceTransaction() {
		
		currentScannedItemService.setStatusCode("5");
		currentScannedItemService.setServiceStatusCode("23");
		
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setRouteDto(currentRoute);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setStopDto(currentStop);
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(854);
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setString1(currentScannedItemService.getIdCode());
		
		// Saving the item and the transaction together means both commit or neither does. A
		// failure is only logged, and the screen still closes below.
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
			    (Callable<Void>) () -> {
			    	DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
			    	DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
			        return null;
			    });
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		finish();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The postpone entry comes from the shared menu resource and is turned on here for this
		// screen.
		menu.findItem(R.id.action_service_postpone_removal).setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
        case R.id.action_service_postpone_removal:
        	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(getResources().getString(R.string.titlePostponeRemoval));
			dialogBuilder.setMessage(getResources().getString(R.string.msgPostponeRemoval));
			
        	// Postponing updates only the item row. It creates no transaction and does not wrap
        	// the update in a database transaction.
        	dialogBuilder.setPositiveButton(getResources().getString(R.string.btnConfirm), (dialog, which) -> {
        		currentScannedItemService.setStatusCode("9");
				DatabaseHelper.getInstance().getUISItemDBManager().update(currentScannedItemService);
				dialog.dismiss();
				finish();
        	});
        	
        	dialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        	dialogBuilder.show();
        	break;
        	
        default:
            break;
	    }
	    return super.onOptionsItemSelected(item);
	}

}
