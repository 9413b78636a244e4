/*
 * Adapts the shared scan screen to returned items. When a current wearer is set, onCreate fills a
 * header with the wearer's number, name and locker and loads the list. validateIDCode checks the
 * reason code, whether the garment is known, its returned flag, MBYO and loss billing in that
 * order; it sets a status for each rejection, and only validateSmartBarcode can accept. scanAction
 * runs a background thread that posts two UI steps: it clears the input, then records a valid scan
 * through ScanReturnItemProcess and refreshes. transactionDTO carries the transaction just created
 * into the SMARTBARCODES refresh.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.SmartBarcodeHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ScanReturnedItemsActivity extends ScanItemActivity {

	private static final String TAG = ScanReturnedItemsActivity.class.getName();
	/**
	 * Set by each valid scan and cleared only after a SMARTBARCODES refresh; without that module
	 * it keeps the last transaction.
	 */
	TransactionDTO transactionDTO;

	protected boolean isAlreadyReturned() {
		// The literal comes first, so a null returned value gives false; currentScannedGarment
		// must be non-null here.
		return ("Y".equals(currentScannedGarment.getReturned()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViewsAndData();
	}

	private void initViewsAndData() {
		// -1 means no current wearer; the header and data load are then skipped and only the flag
		// description is hidden.
		if (RouteAssistantApp.getCurrentWearerID() != -1) {
			WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr()
					.queryForId(RouteAssistantApp.getCurrentWearerID());
			TextView txtWearerName = (TextView)findViewById(R.id.txtWearerName);
			TextView txtLocker = (TextView)findViewById(R.id.txtScanItemWearerLocker);

			txtWearerName.setVisibility(View.VISIBLE);
			txtWearerName.setText(wearerDTO.getWearerNumber() + " " + wearerDTO.getFullName());
			//Display locker if not empty
			if(!"".equals(wearerDTO.getBankCode()) && !"".equals(wearerDTO.getLockerCode())){
				txtLocker.setVisibility(View.VISIBLE);
				txtLocker.setText(getResources().getString(R.string.locker) + " " +
						wearerDTO.getBankCode() + " / " + wearerDTO.getLockerCode());
			}
			refreshData(true);
		}
		txtFlagDescription.setVisibility(View.GONE);
	}

	@Override
	public void actionYes() {
		// With UNFCUSTOM the parent's handling applies; otherwise the selected transaction is
		// cancelled and the list reloaded.
		if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
			super.actionYes();
		} else {
			new ScanReturnItemProcess()
					.cancelReturnedItemTransaction(getSelectedGarmentTransaction());
			refreshData(true);
		}
	}

	@Override
	protected void scanAction(final String idCode) {
		if (idCode == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// The first post shows status 5 and clears the field at once. The 200 ms sleep
					// happens on the background thread, so the UI is not blocked before the second
					// post processes the code.
					runOnUiThread(() -> {
						changeStatus(5);
						getEtScannedID().setText(null);
					});
					Thread.sleep(200);

					runOnUiThread(() -> {
						setLastItemScanned(idCode);

						if (isValid(idCode)) {
							if(SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(idCode)){
								// A code in smart-barcode format has its current garment stored
								// before the return is processed.
								DatabaseHelper.getInstance().getGarmentIDDBMgr().create(currentScannedGarment);
							}
							changeStatus(1);
							ScanReturnItemProcess scanReturnItemProcess = new ScanReturnItemProcess();
							scanReturnItemProcess.setValues(currentScannedGarment, currentScannedWearerInventory, scantimestamp);
							transactionDTO = scanReturnItemProcess.processReturnItemScanned(true);
						}
						// SMARTBARCODES refreshes from the transaction just made instead of
						// reloading; that transaction is null if the code was invalid and no
						// earlier one is pending.
						if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
							refreshDataWithoutLoadingDataAgain(transactionDTO, true);
							transactionDTO = null;
						}
						else {
							refreshData(true);
						}
						getEtScannedID().requestFocus();
					});

				} catch (InterruptedException e) {
					RaLog.e(TAG, e);
				}
			}
		}.start();
	}
	
	@Override
	protected boolean validateIDCode(String idCode) {
		
		// check if a reason code has been selected or not
		if (RouteAssistantApp.getAdjustReturnedItemsReasonCodeID() == -1) {
			// With no reason code selected (-1), every scan is rejected with status 10 before the
			// garment is looked at.
			changeStatus(10);
		}else {
			if (currentScannedGarment == null) {
				// check whether the garment exists in the database at all
				if (DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(
						idCode, true) != null) {
					// The garment was not resolved, but the code matches a row when queried with
					// the true flag; this gets status 8, and a code with no match gets status 2.
					changeStatus(8);
				} else {
					changeStatus(2);
				}
			}
			else if(isAlreadyReturned() && !SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(idCode)){
				// An already returned garment is rejected with 3, except when the code is in
				// smart-barcode format.
				changeStatus(3);
			} else if (currentScannedWearerInventory != null
					&& isMBYO()) {
				changeStatus(13);
			}
			else if(hasWearerInventoryBeenBilledForLoss()) {
				changeStatus(18);
			}
			else {
				// Reached only after every earlier check passes; this is the only branch that can
				// return true.
				return validateSmartBarcode(idCode);
			}
		}
		return false;
	}

	private boolean hasWearerInventoryBeenBilledForLoss() {
		// Applies only under UNFCUSTOM, with a scanned inventory and current transaction type 804.
		// It then reports true when a type 703 transaction exists for that inventory.
		if(RouteAssistantApp.hasModule("UNFCUSTOM") && currentScannedWearerInventory != null && RouteAssistantApp.getCurrentTransactionType() == 804){
			return DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForWearerInventoryByType(currentScannedWearerInventory, 703)
					!= null;
		}
		return false;
	}
}
