/*
 * Cancels or re-prices a scanned damaged-garment transaction and totals the stop's damage billing.
 * An instance captures the transaction it was given and the app's current route and stop at
 * construction time, and both instance methods reuse those captured values for the invoice update.
 * Cancelling deletes the damage record, any matching scan-returned record, and then refreshes the
 * invoice line.
 */
package abs.ra.activity.billDamageNow;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import java.util.List;

public class ScanDamagedItemProcess {

	private TransactionDTO currentDamageGarmentTransaction;
	private RouteDTO currentRoute;
	private StopDTO currentStop;

	/**
	 * The route and stop are read once here, so a later change of the app's current stop is not
	 * seen by this instance.
	 */
	public ScanDamagedItemProcess(TransactionDTO currentDamageGarmentTransaction) {
		this.currentDamageGarmentTransaction = currentDamageGarmentTransaction;
		this.currentRoute = RouteAssistantApp.getCurrentRoute();
		this.currentStop = RouteAssistantApp.getCurrentStop();
	}

	public void updateInvoiceLineAndRecalculateInvoice() {
		InvoiceLineCreationProcess creationProcess = new InvoiceLineCreationProcess(705, 10);
		creationProcess.setValues(currentRoute, currentStop);
		creationProcess.updateDamageInvoiceTransaction(currentDamageGarmentTransaction);
	}
	
	public void cancelDamagedItemTransactionAndRecalculateInvoice() {
		// The recalculation runs last, after both the damage record and any linked return record
		// have been deleted.
		DatabaseHelper.getInstance().getTransactionDBManager().deleteById(currentDamageGarmentTransaction.getId());
		deleteScanReturnedTransactionIfExists();
		updateInvoiceLineAndRecalculateInvoice();
	}

	// Cancels the scan-returned transaction (type 804) with the same id code, if there is one
	private void deleteScanReturnedTransactionIfExists() {
		String codeDamageItem = currentDamageGarmentTransaction.getString1();
		TransactionDTO transactionDB = DatabaseHelper.getInstance().getTransactionDBManager()
				.getCurrentTransactionTypeForIdCode(codeDamageItem, 804);
		if (transactionDB != null) {
			ScanReturnItemProcess itemProcess = new ScanReturnItemProcess();
			itemProcess.cancelReturnedItemTransaction(transactionDB);
		}
	}
	
	/**
	 * Sums double1 over every type 705 transaction of the stop, with 0 for a null list; for
	 * example, values 12.5 and 7.5 give 20.0.
	 */
	public static double computeNowBilledValue() {
		List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager()
				.getAllStopTransactionsByType(705);
		double nowBilledValue = 0;
		if (transactions != null) {
			for (TransactionDTO transactionDTO : transactions) {
				nowBilledValue += transactionDTO.getDouble1();
			}
		}
		return nowBilledValue;
	}

}
