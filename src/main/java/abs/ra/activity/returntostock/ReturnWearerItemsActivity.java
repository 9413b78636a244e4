/*
 * Shows the return items of the current wearer at the current stop, with a toggle between pieces
 * mode and loss mode. In pieces mode the button opens scanning of returned items; in loss mode it
 * bills or undoes bill-for-loss through ReturnItemsProcess. refreshData reloads the list, marks
 * items as charged when all are, and recomputes the button state and total. It runs on create, on
 * resume, after each toggle and after the bill action. Back press clears the current wearer ID,
 * and tapping an item stores wearer and inventory IDs globally before opening the detail screen.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;
import java.util.List;

public class ReturnWearerItemsActivity extends AppCompatActivity
{

	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private WearerDTO currentWearer;
	protected Activity currentAct;
	
	private ListView listViewReturnedItems;
	private TextView txtPiecesAmount;
	private Button btnScanReturns;
	private MaterialButtonToggleGroup toggleButtonGroup;
	private MaterialButton btnPieces;
	
	/**
	 * True in pieces mode; it starts true.
	 */
	private boolean isPiecesShown;
	/**
	 * Set from isBilledStatusCharged and passed on as isUndoDialog, so an all-charged list leads
	 * to undo.
	 */
	private boolean isBilled;
	
	List<ReturnItemsData> returnItemsList;
	
	private ReturnWearerItemsAdapter returnItemsAdapter;
	
	private static final String TAG = ReturnWearerItemsActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Any exception during setup is only logged, so the screen may remain partly set up.
		try
        {
            super.onCreate(savedInstanceState);
			
			registerOnBackPressed();

			setContentView(R.layout.activity_returnitems_wearer);
			// Must run first: initReturnItemsListView calls refreshData, which needs the stop,
			// button, total view and mode set here, and the listeners need the button and toggle
			// group.
			initViewAndData();
			initReturnItemsListView();
			initButtonListeners();
		}
		catch (Exception e)
		{
			RaLog.e(TAG, "Failed to start ReturnWearerItemsActivity", e);
		}
	}
			
	
	private void registerOnBackPressed()
	{
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override public void handleOnBackPressed()
			{
				// Clears the current wearer with -1, then disables this callback and redispatches
				// so the back press falls through to the remaining handling.
				RouteAssistantApp.setCurrentWearerID(-1L);

				setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		currentAct = this;
		
		// Rereads the list from the database on every resume, so changes saved by screens started
		// from here show when returning.
		refreshData();
	}
	
	private void initViewAndData()
	{
		currentAct = this;
		
		TextView txtCustomerName = findViewById(R.id.txtCustomerNameHeaderRTS);
		TextView txtAccountNo = findViewById(R.id.txtAccountNoHeaderRTS);
		TextView txtWearerInfo = findViewById(R.id.txtReturnItemsWearerRTS);
		TextView txtLockerInfo = findViewById(R.id.txtReturnItemsLockerRTS);
		
		btnScanReturns = findViewById(R.id.btnScanReturnsRTS);
		txtPiecesAmount = findViewById(R.id.txtReturnedAmountRTS);

		toggleButtonGroup = findViewById(R.id.toggleButtonRTS);
		btnPieces = findViewById(R.id.btnPieces);

		toggleButtonGroup.setSingleSelection(true);
		toggleButtonGroup.setSelectionRequired(true);

		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		
		txtCustomerName.setText(currentStop.getCustomername());
		txtAccountNo.setText(String.valueOf(currentStop.getCustomerNumber()));
		
		txtWearerInfo.setVisibility(View.VISIBLE);
		txtWearerInfo.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
		
		// The locker line is shown only when both the bank and locker codes are not empty strings.
		if (! "".equals(currentWearer.getBankCode()) && !"".equals(currentWearer.getLockerCode()) ){
			txtLockerInfo.setVisibility(View.VISIBLE);
			txtLockerInfo.setText(getResources().getString(R.string.locker) + " " + currentWearer.getBankCode() + " / " + currentWearer.getLockerCode());
		}
		
		// Pieces is checked and isPiecesShown is set to match before any toggle listener is added,
		// so this initial check triggers no refresh.
		btnPieces.setChecked(true);
		
		isPiecesShown = true;
		
		setSupportActionBar(findViewById(R.id.toolbar));
	}

	private void initButtonListeners()
	{
		btnScanReturns.setOnClickListener(v -> {
			// Pieces mode sets transaction type 804 and opens scanning only when a returned-items
			// reason code ID is configured; with 0 the click does nothing.
			if (isPiecesShown){
		    	RouteAssistantApp.setCurrentTransactionType(804);
		    	long reasonCodeId = RouteAssistantApp.getAdjustReturnedItemsReasonCodeID();
		    	
				if (reasonCodeId != 0){
	    			RouteAssistantApp.setCurrentReasonCodeID(reasonCodeId);
	    			Intent i = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
	    			i.putExtra("scanReturnedItems", true);
	    			i.putExtra("wearerForSmartBarcode", currentWearer.getWearerID());
	    			startActivity(i);
				}
			}
			else {
				// Loss actions are refused with a toast for view-only end-of-route access.
				if (currentStop.getAccessMode() != StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS){
					
					// When every item is charged the action is an undo and skips the abuse check;
					// otherwise an abuse error blocks billing.
					isBilled = ReturnItemsProcess.isBilledStatusCharged(returnItemsList);
					
					String errorMsg = isBilled ? null : getErrorMsgForBillAllForLoss();
					
					if (errorMsg != null) {
						showAlertLossError(errorMsg);
						
					}else {
						ReturnItemsProcess returnItemsProcess = new ReturnItemsProcess();
						returnItemsProcess.setValues(currentAct, currentWearer);
						
						returnItemsProcess.processBillForLossNow(returnItemsList, isBilled, true); 
						// Runs as soon as the dialog is shown, before the user answers; the
						// dialog's Yes path refreshes again after the change.
						refreshData();
					}
				} else{
					CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
				}
			}
		});

		toggleButtonGroup.addOnButtonCheckedListener((group, checkedId, isChecked) ->
		{
			if (isChecked)
			{
				// Only the newly checked button acts. Unchecked events are ignored, and any button
				// other than Pieces means loss mode.
				isPiecesShown = (checkedId == R.id.btnPieces);
				refreshData();
			}
		});
	}
	
	private void showAlertLossError(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(currentAct);
		
		builder.setCancelable(false)
				.setTitle(R.string.titleError)
				.setMessage(errorMsg)
				.setPositiveButton(R.string.yes, (dialog, which) -> {

				});
		builder.show();
		
	}

	/**
	 * Queries scanned abuse for a one-element list holding the wearer number, or -1 when there is
	 * no wearer. Returns null when both queries return null; otherwise formats the message with
	 * both values, either of which may be null.
	 */
	public String getErrorMsgForBillAllForLoss(){
		
		List<Long> selectedList = new ArrayList<>();			
		
		long wearerId = currentWearer != null ? currentWearer.getWearerNumber() : -1;
		selectedList.add(wearerId);
		
		String reasonCode = DatabaseHelper.getInstance().getTransactionDBManager().getWearersForScannedAbuse(selectedList);
		String productID = DatabaseHelper.getInstance().getTransactionDBManager().getProductsForScannedAbuse(selectedList);
		
		if (reasonCode == null && productID == null){
			return null;
			
		}else{
			return  getResources().getString(R.string.msgAlreadyChargedAbuse, reasonCode, productID);
		}
	}

	private void initReturnItemsListView()
	{
		refreshData();
		
		listViewReturnedItems.setOnItemClickListener((parent, view, position, id) -> {
            ReturnItemsData data = returnItemsAdapter.getItem(position);

            RouteAssistantApp.setCurrentWearerID(data.getWearerDtoID());
            RouteAssistantApp.setCurrentWearerInventoryID(data.getWearerInventoryDtoID());

            Intent i = new Intent(getApplicationContext(), ReturnItemsDetailedActivity.class);
            startActivity(i);
        });
	}

	public void refreshData()
	{
		if (currentStop == null){
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		}
		if (currentRoute == null){
			currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		}

		populateListView();
		ReturnItemsProcess.updateButtonState(currentStop, btnScanReturns, returnItemsList, isPiecesShown);
		ReturnItemsProcess.updateTotalAmount(txtPiecesAmount, returnItemsList, isPiecesShown);
	}
	
	private void populateListView()
	{
        // Reloaded for the wearer ID held in app state, not for the currentWearer field.
        returnItemsList =
                DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(RouteAssistantApp.getCurrentWearerID(), currentStop.getCustomerID());

        isBilled = ReturnItemsProcess.isBilledStatusCharged(returnItemsList);

        // When all items are charged, each is given min and max loss status 3.
        // isBilledStatusCharged also returns true for an all-3 list, so a later call keeps the
        // same result.
        if (isBilled){
			for (ReturnItemsData data : returnItemsList){
				data.setMinLossStatus(3);
				data.setMaxLossStatus(3);
			}
		}

		// Adapter and list view are recreated on every refresh. listViewReturnedItems is first
		// assigned here, so initReturnItemsListView must refresh before setting its click
		// listener.
		returnItemsAdapter = new ReturnWearerItemsAdapter(getApplicationContext(), this, returnItemsList, isPiecesShown);
		listViewReturnedItems = findViewById(R.id.listReturnItemsWearer);
		listViewReturnedItems.setAdapter(returnItemsAdapter);
	}

	public boolean isPiecesShown()
	{
		return isPiecesShown;
	}
}
