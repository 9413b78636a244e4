/*
 * Runs the bill-for-loss flow for the return-to-stock screens. Static helpers set the scan or bill
 * button's text and enabled state and the total shown. An instance is given the calling activity
 * through setValues, and a wearer as well for the per-wearer screen. processBillForLossNow checks
 * for a stop invoice and a loss-charge reason code, then shows a confirmation dialog whose Yes
 * path bills or undoes loss charges in one database transaction and refreshes the parent activity.
 * Billing and undo both work on transactions of type 703.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceLineAdjustmentProcess;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class ReturnItemsProcess {
	
	public static final String TAG = ReturnItemsProcess.class.getName();
	
	Activity parentActivity;
	
	/**
	 * Loaded once, when the instance is built, from the app's current route and stop IDs, so an
	 * instance created before those IDs change keeps the earlier route and stop.
	 */
	RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
	StopDTO currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
	/**
	 * Set only by the two-argument setValues; undoBillForLossNow reads its ID when
	 * isFromWearerActivity is true, so the wearer screen must use that overload.
	 */
	WearerDTO currentWearer;
	
	public void setValues(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public void setValues(Activity parentActivity, WearerDTO wearer) {
		this.parentActivity = parentActivity;
		this.currentWearer = wearer;
	}


	/**
	 * In pieces mode the button is a scan button and is always enabled. Otherwise it bills all for
	 * loss and stays enabled only if the list is non-empty, the stop's charge-for-loss flag is not
	 * "N", the invoice is not settled, and the stop has an invoice with no fully-credited
	 * transaction. When every item is already charged, the button becomes undo if a 703 stop
	 * transaction exists, enabled while that transaction's status is not 2, and is disabled when
	 * there is none.
	 */
	public static void updateButtonState(StopDTO currentStop, Button btnScanReturns, List<ReturnItemsData> returnItemsList, boolean isPiecesShown){
		
		int text = R.string.btnBillAllForLoss;
		if (isPiecesShown){
			text = R.string.btnScanReturns;
		}
		btnScanReturns.setText(text);
		// With pieces hidden and an empty list this is false, and nothing later re-enables it,
		// because the charged branch needs a non-empty list.
		btnScanReturns.setEnabled(  isPiecesShown || !Utils.isEmptyList(returnItemsList));
		
		boolean isBilledStatusCharged = isBilledStatusCharged(returnItemsList);
	
		boolean isInvoiceSettled = Utils.isInvoiceSettled();
		if (!isPiecesShown) {
			
			if ("N".equalsIgnoreCase(currentStop.getChargeForLoss())){
				btnScanReturns.setEnabled(false);
			}
			else if (!isInvoiceSettled){
				
				TransactionDTO transactionDTO =  DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), 703);
				
				// This overwrites the enabled value set above instead of combining with it.
				if(isBilledStatusCharged) {
					btnScanReturns.setEnabled(
							transactionDTO != null && transactionDTO.getStatus().intValue() != 2
					);

					text = transactionDTO != null ? R.string.btnUndoBillAllForLoss : R.string.btnBillAllForLoss;
					btnScanReturns.setText(text);
				}
				
				InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(RouteAssistantApp.getCurrentStopID());

                if (invoiceDTO != null) {
					boolean isAllReturnItemListNotCharged =  isAllReturnItemListNotCharged(transactionDTO, returnItemsList);
					boolean isFullyCreditedTransPresent = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(invoiceDTO.getId());
					// ANDed with the current state, so a button disabled by an earlier step stays
					// disabled.
					btnScanReturns.setEnabled((btnScanReturns.isEnabled()) && (!isAllReturnItemListNotCharged) && (!isFullyCreditedTransPresent));
					
				}
				else{
					btnScanReturns.setEnabled(false);
				}
			} else{
				btnScanReturns.setEnabled(false);
			}
		}
	}


	/**
	 * True only with the UNFCUSTOM module, no 703 stop transaction and a non-null empty list; a
	 * null list gives false.
	 */
	private static boolean isAllReturnItemListNotCharged(TransactionDTO transactionDTO, List<ReturnItemsData> returnItemsList) {
		
		if (RouteAssistantApp.hasModule("UNFCUSTOM")){
			if(transactionDTO == null && returnItemsList != null && returnItemsList.isEmpty() ) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True only when the list is non-empty and every item has equal min and max loss status other
	 * than 1 or 2. For example, (3,3),(3,3) gives true, while (3,3),(1,3) gives false. A null or
	 * empty list gives false.
	 */
	public static boolean isBilledStatusCharged(List<ReturnItemsData> returnItemsList) {
		boolean result = false;
		if (returnItemsList != null && !returnItemsList.isEmpty()){
			for (ReturnItemsData data : returnItemsList){
				if ((data.getMinLossStatus() == 1 && data.getMaxLossStatus() == 1 )
						|| (data.getMinLossStatus() == 2 && data.getMaxLossStatus() == 2) 
						|| (data.getMinLossStatus() != data.getMaxLossStatus())){
				    // Stops at the first item that is not charged, so a true set by earlier items
				    // cannot survive.
				    result = false;
					break;
				}
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * In pieces mode, sums the quantities to be returned and shows them with no decimals.
	 * Otherwise, sums each item's loss amount and shows it with the app's amount decimals. A null
	 * list shows 0.
	 */
	public static void updateTotalAmount(TextView txtAmount, List<ReturnItemsData> returnItemsList, boolean isPiecesShown) {
		double totalAmount = 0;
		if (returnItemsList != null){
			
			for (ReturnItemsData data : returnItemsList){
			    if (isPiecesShown) {
                    totalAmount += data.getQtyToBeReturned();
                }
			    else {
                    totalAmount += data.computeAmountBasedOnLossChargeInventoryType();
                }
			}
		}
		
		int decimalPlace = 0;
		if (!isPiecesShown){
			decimalPlace = RouteAssistantApp.getNoOfAmountDecimals();
		}
		
		txtAmount.setText(Utils.formatDouble(totalAmount, decimalPlace));
	}
	
	/**
	 * Every item is billed inside one ORMLite transaction, so an exception from any item rolls
	 * back all bills made by this call. The error is logged and shown as a toast rather than
	 * thrown. A null or empty list does nothing.
	 */
	public void billForLossNow(final List<ReturnItemsData> returnItemsList, final boolean isFromWearerActivity) {
		
		if (returnItemsList != null && !returnItemsList.isEmpty()) {
			try {
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						for (ReturnItemsData data : returnItemsList){
							
							if (isFromWearerActivity ){
								// Wearer screen: each item names one inventory record by its ID.
								WearerInventoryDTO invDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(data.getWearerInventoryDtoID());
								
								billForLossProcess(invDTO);
							}
							else{
								// Stop screen: each item names a wearer, and every inventory of
								// that wearer returned by this query is billed.
								List<WearerInventoryDTO> invList = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesWithLossStatus(data.getWearerDtoID());
								
								if (invList != null && !invList.isEmpty())
								for (WearerInventoryDTO invDTO : invList){								
								        
									billForLossProcess(invDTO);																	
								}
							}											
						}
						return null;
					}
				});
			} catch(Exception e) 	{
				RaLog.e(TAG, e.getMessage(), e);
				// Uses parentActivity, so setValues must have been called first.
				CustomToast.showLong(parentActivity.getApplicationContext(), String.valueOf(e.getMessage()));
			}			
		}
	}
	
	/**
	 * Builds a fresh InvoiceLineCreationProcess with 703 and 9 for each inventory, using the route
	 * and stop this instance loaded at construction.
	 */
	protected void billForLossProcess(WearerInventoryDTO wearerInvDto) {
		InvoiceLineCreationProcess invoiceLineCreationProcess = new InvoiceLineCreationProcess(703, 9);
		invoiceLineCreationProcess.setValues(currentRoute, currentStop);
		invoiceLineCreationProcess.billForLossProcess(wearerInvDto);
	}

	/**
	 * Reverses the 703 transactions of the current wearer, or of the route and stop, inside one
	 * transaction. For each one, values saved in the transaction are written back onto the
	 * inventory and invoice line, the transaction is deleted and the invoice is recalculated. Any
	 * failure rolls everything back and is logged and toasted.
	 */
	public void undoBillForLossNow(final boolean isFromWearerActivity) {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					
					List<TransactionDTO> transactions = null;
					if (isFromWearerActivity){
						transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllWearerTransactionsByTransactionType(currentWearer.getId(), 703);
					}
					else {
					transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(currentRoute.getId(),  currentStop.getId(),  703);
					}
					InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();
					
					for (TransactionDTO transaction : transactions){
						WearerInventoryDTO wearerInvdto = transaction.getWearerInvDto();
						// Reloads the inventory from the database, so getNowReturned below reads
						// the stored value.
						DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(wearerInvdto);

						if (wearerInvdto != null){
							wearerInvdto.setNowBilled(transaction.getLong3().intValue());					
							wearerInvdto.setLossStatus(transaction.getLong4().intValue());  
							// Rebuilt from two saved quantities minus what is already returned;
							// for example, long8 5, long9 2 and nowReturned 3 give 4.
							wearerInvdto.setQtyToBeReturned(transaction.getLong8().intValue() + transaction.getLong9().intValue() - wearerInvdto.getNowReturned());

							// When the restored loss status is 1, both loss-charge invoice line
							// IDs are reset to -1 and the 804 scanned-garment transactions are
							// detached from their invoice lines.
							if (transaction.getLong4().intValue() == 1){
								wearerInvdto.setLossChargeInvoiceLineID(-1L);
								wearerInvdto.setExtLossChargeInvoiceLineID(-1L);
								
								updateScanGarmentTransactions(wearerInvdto);
							}
							
							DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInvdto);
							
							InvoiceLineDTO invoiceLineDTO = transaction.getInvoiceLineDTO();
							
							if (invoiceLineDTO != null) {
								
								// When the restored status is 1 the line is deleted. For saved
								// status 2 or 3 its adjustment quantity, amount and reason are
								// restored, and status 2 also restores the prebilled values and
								// clears extend.
								if (wearerInvdto.getLossStatus() == 1) {
									DatabaseHelper.getInstance().getInvoiceLineDbMgr().delete(invoiceLineDTO);
								} 
								else if (transaction.getLong4().intValue() == 2 || 
										 transaction.getLong4().intValue() == 3) {
								    
									invoiceLineDTO.setAdjQty(transaction.getLong5().intValue());
									invoiceLineDTO.setAdjAmt(transaction.getDouble4());
									invoiceLineDTO.setAdjReasonID(transaction.getLong7().intValue());
									
									if (transaction.getLong4().intValue() == 2){
										
										invoiceLineDTO.setPrebilledQty(transaction.getLong6().intValue());
										invoiceLineDTO.setPrebilledAmt(transaction.getDouble5());
										
									    invoiceLineDTO.setExtend(false);
									}
									
									DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(invoiceLineDTO);
								}
								
								// Read before this transaction is deleted and passed to
								// recalculateInvoice as the prior adjustment amount.
								double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager().getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(),  invoiceLineDTO.getId(),  703);
								DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
								// For a line whose original ID is -1, its 701/702 transaction is
								// deleted as well.
								if (invoiceLineDTO.getOriginalID() == -1L){ 
									TransactionDTO dto = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(), 701, 702);
									DatabaseHelper.getInstance().getTransactionDBManager().delete(dto);
								}
								
								// The deleted transaction object is reused, with double1 zeroed,
								// as input to the recalculation.
								transaction.setDouble1(0d);
								
								invoiceLineAdjustmentProcess.setValues(invoiceLineDTO.getInvoice(), invoiceLineDTO, currentRoute, currentStop);
								invoiceLineAdjustmentProcess.recalculateInvoice(transaction, oldAdjustmentAmount, true, false);
							}
						}
					}
					return null;
				}			
			});
		} catch(Exception e)	{
			RaLog.e(TAG, e.getMessage(), e);
			CustomToast.showLong(RouteAssistantApp.getContext(), String.valueOf(e.getMessage()));
		}			
	}

	/**
	 * Finds the 804 transactions for this inventory, clears the invoice line ID, the invoice line
	 * reference and long2 on each, and saves each one.
	 */
	protected void updateScanGarmentTransactions(WearerInventoryDTO wearerInvdto) {
		
		List<TransactionDTO> list = DatabaseHelper.getInstance().getTransactionDBManager().getScannedGarmentsForTransactionType(804, wearerInvdto.getId(), false);
		
		if (list != null && !list.isEmpty()){
			for (TransactionDTO trans : list){
				trans.setInvoiceLineID(null);
				trans.setInvoiceLineDTO(null);
				trans.setLong2(null);
				
				DatabaseHelper.getInstance().getTransactionDBManager().update(trans);			
			} 
		}
	}
	
	/**
	 * Builds a confirmation with bill or undo texts. Yes dismisses the dialog, runs the chosen
	 * action and refreshes the parent; No only cancels. The refresh casts parentActivity, so it
	 * must be the matching activity class for isFromWearerActivity.
	 */
	public void showMessageDialog(final List<ReturnItemsData> returnItemsList, final boolean isUndoDialog, final boolean isFromWearerActivity){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(parentActivity);
		
		String title = parentActivity.getResources().getString(R.string.titleBillForLoss);
		String message = parentActivity.getResources().getString(R.string.msgBillForLoss);
		
		if (isUndoDialog){
			title = parentActivity.getResources().getString(R.string.titleUndoBillForLoss);
			message = parentActivity.getResources().getString(R.string.msgUndoBillForLoss);
		}
		
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setCancelable(true);

		alert.setPositiveButton(parentActivity.getResources().getString(R.string.msgYes), (dialog, whichButton) -> {
            dialog.dismiss();

            if (isUndoDialog){
                undoBillForLossNow(isFromWearerActivity);
            }
            else{
                billForLossNow(returnItemsList, isFromWearerActivity);
            }

            if (isFromWearerActivity){
                ((ReturnWearerItemsActivity) parentActivity).refreshData();
            }
            else{
                ((ReturnItemsActivity) parentActivity).refreshData();
            }
        });
		alert.setNegativeButton(parentActivity.getResources().getString(R.string.msgNo), (dialog, whichButton) -> dialog.cancel());
        
        alert.show();
        
	}
	
	public boolean existsInvoicePerStop(){
		
		// With no stop loaded there is nothing to look up, so the answer is false.
		if (currentStop == null)
			return false;
		
		return (DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(currentStop.getId()) != null);
	}
	
	public boolean existsAdjustLossChargeReasonCode(){
		if (RouteAssistantApp.getAdjustLossChargeReasonCode() == null){
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Checks the invoice first and the reason code second; each failed check toasts its message
	 * and returns before the dialog. isUndoDialog selects undo instead of bill.
	 */
	public void processBillForLossNow(final List<ReturnItemsData> returnItemsList, boolean isUndoDialog, boolean isFromWearerActivity) {
		
		if (!existsInvoicePerStop()){ 
			CustomToast.showLong( parentActivity.getApplicationContext(), parentActivity.getResources().getString(R.string.msgNoInvoiceForLoss));
			return;
		}
		else if (!existsAdjustLossChargeReasonCode()){
			CustomToast.showLong(parentActivity.getApplicationContext(), parentActivity.getResources().getString(R.string.msgNoReasonCodeForLoss));
			return;	
		}
		else{		
			showMessageDialog(returnItemsList, isUndoDialog, isFromWearerActivity);
		}
	}
	
}
