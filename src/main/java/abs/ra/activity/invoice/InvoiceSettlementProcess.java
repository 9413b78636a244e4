/*
 * Creates settle transactions for a stop's locked, unsettled invoices and marks those invoices
 * settled. The public entry point returns early unless the module is enabled and both the stop and
 * the current route exist. It then loads the stop's unsettled locked invoices, keeps those flagged
 * for auto settle, and builds one transaction per invoice. createSettleTransactionAndSettleInvoice
 * stores each transaction and the invoice status update in a single database transaction, so
 * either both are saved or neither is. Each invoice is committed on its own, and errors are caught
 * and logged, so one failed invoice does not stop the rest.
 */
package abs.ra.activity.invoice;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class InvoiceSettlementProcess {

    /**
     * Only static methods, so no instances are created.
     */
    private InvoiceSettlementProcess() {
    }

    public static final String TAG = InvoiceSettlementProcess.class.getName();

    /**
     * All invoices of the stop that are not settled, locked and auto settle on RA have the settle transaction created
     */
    public static void createSettleTransactionForLockedInvoices(final StopDTO stop) {
        // Does nothing, and logs nothing, unless this module is present.
        if (!RouteAssistantApp.hasModule("AUSCUSTOM")) {
            return;
        }

        if (stop == null) {
            RaLog.d(TAG, "createSettleTransactionForLockedInvoices called for null currentStop");
            return;
        }

        // The route comes from the app's current route id, not from the stop.
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        if (currentRoute == null) {
            RaLog.d(TAG, "createSettleTransactionForLockedInvoices:  currentRoute is null for currentStopID = " + stop.getId());
            return;
        }

        List<InvoiceDTO> allInvoicesNotSettledLockedPerStop = DatabaseHelper.getInstance()
                .getInvoiceDbMgr().getAllInvoicesNotSettledLockedPerStop(stop.getId());
        if (allInvoicesNotSettledLockedPerStop.isEmpty()) {
            return;
        }

        for (InvoiceDTO currentInvoice : allInvoicesNotSettledLockedPerStop) {
            // The query already limits the invoices to unsettled and locked ones; this flag
            // narrows them further.
            if (!currentInvoice.isLockAndAutoSettleOnRA()) {
                continue;
            }

            createSettleTransactionForLockedInvoice(stop, currentRoute, currentInvoice);
        }
    }

    private static void createSettleTransactionForLockedInvoice(StopDTO stop, RouteDTO currentRoute, InvoiceDTO currentInvoice) {
        if (currentInvoice == null) {
            RaLog.d(TAG, "createSettleTransactionForLockedInvoice called with currentInvoice null");
            return;
        }

        TransactionDTO transactionDTO = new TransactionDTO();
        // Both the original server-side ids and the local DTOs are stored on the transaction.
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setStopID(stop.getOriginalID());
        transactionDTO.setStopDto(stop);
        transactionDTO.setType(700);
        // The same status code 1 is later written to the invoice itself.
        transactionDTO.setStatus(1);

        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

        transactionDTO.setInvoiceID(currentInvoice.getOriginalID());
        transactionDTO.setInvoiceDTO(currentInvoice);

        //the whole pay-this amount of the invoice is settled (setDouble1)
        transactionDTO.setDouble1(Utils.round(currentInvoice.getPayThisAmount(), RouteAssistantApp.getNoOfAmountDecimals()));
        // The settled amount is the pay-this amount, rounded to the app's configured number of
        // amount decimals.
        transactionDTO.setDouble2(0.0);
        // The transaction keeps the invoice date, not the settlement date.
        transactionDTO.setLongDate1(currentInvoice.getInvoiceDate());

        createSettleTransactionAndSettleInvoice(transactionDTO, currentInvoice);
    }

    /**
     * Creates the settle transaction and updates the invoice status within one database transaction;
     * returns whether both were saved.
     */
    public static boolean createSettleTransactionAndSettleInvoice(final TransactionDTO transactionDTO, final InvoiceDTO currentInvoice) {
        // Null inputs are logged and skipped rather than thrown.
        if (currentInvoice == null || transactionDTO == null) {
            RaLog.d(TAG, "createSettleTransactionAndSettleInvoice called with currentInvoice null or transactionDTO null");
            return false;
        }

        try {

            // ORMLite commits when call returns and rolls back if it throws, so the transaction
            // row and the invoice status change together.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
                            currentInvoice.setStatus(1);
                            DatabaseHelper.getInstance().getInvoiceDbMgr().update(currentInvoice);
                            return null;
                        }
                    });
            return true;
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return false;
        }
    }
}
