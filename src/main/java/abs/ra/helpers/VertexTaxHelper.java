/*
 * Works out invoice-line tax sums and tax adjustments for the current invoice, reading from and
 * writing to the transaction and invoice-line database managers. Totals are rounded to the app's
 * amount decimals. calculateAdjustedAmount subtracts the pre-billed tax-line amount from the total
 * calculateNewTaxAmount finds. createAdjustmentTransactionForInvoiceLineTax then stores that
 * difference as a transaction whose type depends on its sign.
 */
package abs.ra.helpers;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class VertexTaxHelper {
    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    private static VertexTaxHelper vertexTaxHelper;

    private VertexTaxHelper() {
    }

    public static VertexTaxHelper getInstance() {
        if (vertexTaxHelper == null) {
            vertexTaxHelper = new VertexTaxHelper();
        }
        return vertexTaxHelper;
    }

    public List<TransactionDTO> getInvoiceLineTransactionsByTypesIgnoringTransactionID(long invoiceID, long invoiceLineID, int startIndex, int endIndex, long transactionID) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionsByTypesIgnoringTransactionID(invoiceID, invoiceLineID, startIndex, endIndex, transactionID);
    }

    private List<TransactionDTO> getInvoiceLineTransactionsByTypes(long invoiceID, long invoiceLineID, int startIndex, int endIndex) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionsByTypes(invoiceID, invoiceLineID, startIndex, endIndex);
    }

    /**
     * Sums double1 over the transactions of one invoice line whose types fall in the given range.
     * A rounded total is returned, or 0 when nothing matches.
     */
    public double calculateSumOfDouble1(int startType, int endType, TransactionDTO dto) {
        // A missing invoice or a non-positive ID falls back to the app's current invoice, and the
        // same holds for the line on the next line.
        long invoiceID = (dto.getInvoiceDTO() != null && dto.getInvoiceDTO().getId() > 0) ? dto.getInvoiceDTO().getId() : RouteAssistantApp.getCurrentInvoiceID();
        long invoiceLineID = (dto.getInvoiceLineDTO() != null && dto.getInvoiceLineDTO().getId() > 0) ? dto.getInvoiceLineDTO().getId() : RouteAssistantApp.getCurrentInvoiceLineID();
        List<TransactionDTO> perInvoiceLineTaxTrans;
        // A null ID is treated as 0, which selects the query that leaves no transaction out.
        long transactionID = (dto.getId() != null) ? dto.getId() : 0;
        // A saved transaction (positive ID) is left out of its own sum. For example, with ID 42
        // the query skips transaction 42.
        if (transactionID > 0) {
            perInvoiceLineTaxTrans = getInvoiceLineTransactionsByTypesIgnoringTransactionID(invoiceID, invoiceLineID, startType, endType, transactionID);
        } else {
            perInvoiceLineTaxTrans = getInvoiceLineTransactionsByTypes(invoiceID, invoiceLineID, startType, endType);
        }

        if (!perInvoiceLineTaxTrans.isEmpty()) {
            return Utils.round(perInvoiceLineTaxTrans.stream().mapToDouble(TransactionDTO::getDouble1).sum(), RouteAssistantApp.getNoOfAmountDecimals());
        }
        return 0;
    }

    public double calculateNewTaxAmount() {
        Collection<TransactionDTO> taxAdjTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAdjTransForInvLinesThatAreNotOfTypeTax(RouteAssistantApp.getCurrentInvoiceID());
        // Each transaction returned must carry an invoice line DTO, or this mapping throws. A line
        // with several transactions appears more than once.
        List<Long> invoiceLineIds = taxAdjTransactions.stream().map(dto -> dto.getInvoiceLineDTO().getId()).collect(Collectors.toList());
        double sumOfInvoiceLineTaxForInvoice  = DatabaseHelper.getInstance().getInvoiceLineDbMgr().sumTotalTaxForInvoiceLine(RouteAssistantApp.getCurrentInvoiceID(), invoiceLineIds);
        // The double6 values of the same transactions are added to the invoice-line tax sum before
        // rounding. For example, 3.20 + 10.005 gives 13.21 at two decimals.
        double sumOfNonTaxTypeLinesTaxTransactions = taxAdjTransactions.stream().mapToDouble(TransactionDTO::getDouble6).sum();
        return Utils.round(sumOfNonTaxTypeLinesTaxTransactions + sumOfInvoiceLineTaxForInvoice, RouteAssistantApp.getNoOfAmountDecimals());
    }

    public double calculateAdjustedAmount() {
        // 18 is the tax invoice line type
        double oldTaxAmount = DatabaseHelper.getInstance().getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(RouteAssistantApp.getCurrentInvoiceID(), 18);
        // The result is not rounded again. With a new amount of 12.50 and an old amount of 10.00
        // it returns 2.50.
        double newTaxAmount = calculateNewTaxAmount();
        return newTaxAmount - oldTaxAmount;
    }

    /**
     * Fills in the caller's transaction object and persists it. The line ID is taken from the
     * line's original ID, not its own ID.
     */
    public void createAdjustmentTransactionForInvoiceLineTax(double adjustedTaxAmount, InvoiceLineDTO invoiceLineDTO, ReasonCodeDTO reasonCodeDTO, TransactionDTO adjustmentTransaction) {
        adjustmentTransaction.setInvoiceLineDTO(invoiceLineDTO);
        adjustmentTransaction.setInvoiceLineID(invoiceLineDTO.getOriginalID());
        adjustmentTransaction.setDouble1(adjustedTaxAmount);
        // 702 adds to the invoice line tax, 701 subtracts from it
        adjustmentTransaction.setType(adjustedTaxAmount > 0 ? 702 : 701);
        adjustmentTransaction.setReasonCodeDTO(reasonCodeDTO);
        adjustmentTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        DatabaseHelper.getInstance().getTransactionDBManager().create(adjustmentTransaction);
    }
}
