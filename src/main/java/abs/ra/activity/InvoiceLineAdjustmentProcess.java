package abs.ra.activity;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.AdjustAmount;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds the invoice context and the running totals for one recalculation; the totals are only
 * reloaded from the invoice in setValues, so reusing an instance without calling it again carries
 * the totals forward.
 */
public class InvoiceLineAdjustmentProcess {
    protected static final String EMPTY_STRING = "";
    protected static final String SIZE_STAR = "*";

    protected static final String TAG = InvoiceLineAdjustmentActivity.class.getName();
    InvoiceDTO currentInvoice;
    InvoiceLineDTO currentInvoiceLine;
    RouteDTO currentRoute;
    StopDTO currentStop;
    /**
     * Decimal places used for every rounding in this class, read from the app in setValues.
     */
    int noOfDecimalsAmount;
    //Running totals of the invoice's minus and plus adjustments
    double totalMinusAdjustment;
    /**
     * totalMinusAdjustment grows by the size of negative amounts: an amount of -3 is subtracted
     * from it, raising it by 3, while positive amounts are added to totalPlusAdjustment.
     */
    double totalPlusAdjustment;


    /**
     * Must be called before any other method, since the invoice, line, route and stop are used
     * later without null checks and the totals start from the values the invoice already holds.
     */
    public void setValues(final InvoiceDTO currentInvoice, final InvoiceLineDTO currentInvoiceLine, RouteDTO currentRoute, StopDTO currentStop) {
        this.currentInvoice = currentInvoice;
        this.currentInvoiceLine = currentInvoiceLine;
        noOfDecimalsAmount = RouteAssistantApp.getNoOfAmountDecimals();
        totalMinusAdjustment = currentInvoice.getTotalMinusAdjustment();
        totalPlusAdjustment = currentInvoice.getTotalPlusAdjustment();
        this.currentRoute=currentRoute;
        this.currentStop=currentStop;

        // The special charge and tax lookups read the invoice ID back through
        // RouteAssistantApp.getCurrentInvoiceID(), while recalculateInvoice uses
        // currentInvoice.getId(); this call makes both refer to the same invoice.
        setGlobalData(currentInvoice, currentInvoiceLine);

    }


    protected void setGlobalData(InvoiceDTO currentInvoice, InvoiceLineDTO currentInvoiceLine) {
        RouteAssistantApp.setCurrentInvoiceID(currentInvoice.getId());
        RouteAssistantApp.setCurrentInvoiceLineID(currentInvoiceLine.getId());
    }

    /**
     * Inserts or deletes the adjustment transactions for the special charge lines of the current invoice line.
     */
    public void adjustSpecialCharge(final List<TransactionDTO> transactionList, final ReasonCodeDTO reasonCodeDTO) {
        // The slot index is passed on because adjustSpecialChargeLine only counts lines whose
        // same-numbered slot holds the code; a charge in slot 2 ignores lines that carry that code
        // in slot 4.
        addOrRemoveAdjustInfo(transactionList, reasonCodeDTO, currentInvoiceLine.getSpecialChargeCode1(), 1);
        addOrRemoveAdjustInfo(transactionList, reasonCodeDTO, currentInvoiceLine.getSpecialChargeCode2(), 2);
        addOrRemoveAdjustInfo(transactionList, reasonCodeDTO, currentInvoiceLine.getSpecialChargeCode3(), 3);
        addOrRemoveAdjustInfo(transactionList, reasonCodeDTO, currentInvoiceLine.getSpecialChargeCode4(), 4);
        addOrRemoveAdjustInfo(transactionList, reasonCodeDTO, currentInvoiceLine.getSpecialChargeCode5(), 5);
    }

    /**
     * Handles one special charge slot. The charge line is looked up by code within the current
     * invoice, its old adjustment is taken out of the running totals, the new amount is computed
     * and added back, and its transaction is created, updated or removed. A null or empty code, or
     * a code with no matching line, does nothing.
     */
    private void addOrRemoveAdjustInfo(final List<TransactionDTO> transactionList, final ReasonCodeDTO reasonCodeDTO, final String specialChargeCode, final int specialChargeIndex) {
        if (specialChargeCode!=null && !specialChargeCode.equals(EMPTY_STRING)) {
            InvoiceLineDTO specialChargeLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getSpecialChargeByCode(RouteAssistantApp.getCurrentInvoiceID(), specialChargeCode);
            // Under the UNFCUSTOM module a manually adjusted charge line keeps its transaction and
            // is left out of the recalculation.
            if (specialChargeLine!=null && !isSpecialChargeLineManuallyAdjusted(specialChargeLine)) {
                TransactionDTO transaction = getTransactionFromList(transactionList, specialChargeLine);
                // Must run before adjustSpecialChargeLine, which adds the new amount to the
                // totals; without it the old amount of an existing transaction would be counted as
                // well.
                computePlusAdjustmentByDecreasingAndMinusAdjustmentByIncreasing(specialChargeLine, transaction);
                AdjustAmount amountPerSpecialCharge = adjustSpecialChargeLine(specialChargeLine, transaction, specialChargeIndex);    //Computation of the adjust amount for the specific special charge line.
                // The over amount is passed along so the charge line's stored over amount can be
                // compared with it when deciding whether to delete the transaction.
                addOrRemoveAdjustInfoToTransaction(transactionList, transaction, amountPerSpecialCharge.getAdjAmount(), specialChargeLine, reasonCodeDTO, amountPerSpecialCharge.getOverAmount());
            }
        }
    }

    /**
     * False whenever the UNFCUSTOM module is absent, whatever the line's manual flag says.
     */
    private boolean isSpecialChargeLineManuallyAdjusted(final InvoiceLineDTO specialChargeLine) {
        return RouteAssistantApp.hasModule("UNFCUSTOM") && specialChargeLine.isManualAdjusted();
    }

    /*
    * Go thru the list of transactions and get the transaction based on invoiceLine details
    *
     */
    public TransactionDTO getTransactionFromList(List<TransactionDTO> transactionList, InvoiceLineDTO invoiceLine) {
        // Matches by invoice line ID and returns the first hit; null entries and transactions
        // without a line are skipped, and an empty list or no match gives null.
        for (TransactionDTO transaction : transactionList) {
            if (transaction != null && transaction.getInvoiceLineDTO() != null && transaction.getInvoiceLineDTO().getId() == invoiceLine.getId()) {
                return transaction;
            }
        }
        return null;
    }

    /**
     * Sums the prebilled amounts and adjustment transactions of the lines carrying this special charge,
     * applies the charge's percentage and min/max limits and subtracts the charge's prebilled amount.
     *
     * @param specialChargeLine
     * @return the adjust amount and the rounded sum of the charged lines
     */

    public AdjustAmount adjustSpecialChargeLine(final InvoiceLineDTO specialChargeLine, final TransactionDTO transaction, int specialChargeIndex) {
        // The charge's base is the prebilled amount of each line whose slot at specialChargeIndex
        // holds this charge's code, plus the double1 of each of that line's transactions of types
        // 701 to 706. Example: two such lines prebilled 100 and 50, with a -20 adjustment on the
        // first, give an over amount of 130.
        List<InvoiceLineDTO> allInvoiceLinesForInvoices = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesWithExtendYesPerInvoice(RouteAssistantApp.getCurrentInvoiceID());
        double overAmount = 0;
        List<TransactionDTO> listOfTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForInvoice(RouteAssistantApp.getCurrentInvoiceID());
        for (InvoiceLineDTO invoiceLine : allInvoiceLinesForInvoices) {
            if (invoiceLine.getSpecialChargeCodeValueByIndex(specialChargeIndex) != null && invoiceLine.getSpecialChargeCodeValueByIndex(specialChargeIndex).equals(specialChargeLine.getCode())) {
                overAmount += invoiceLine.getPrebilledAmt();
            }
            for (TransactionDTO trans : listOfTransactions) {
                if (trans != null && trans.getInvoiceLineDTO() != null && trans.getInvoiceLineDTO().getId() == invoiceLine.getId() && (trans.getType() == 702 || trans.getType() == 701 || trans.getType() == 703 || trans.getType() == 704 || trans.getType() == 705 || trans.getType() == 706)) {
                    if (invoiceLine.getSpecialChargeCodeValueByIndex(specialChargeIndex) != null && invoiceLine.getSpecialChargeCodeValueByIndex(specialChargeIndex).equals(specialChargeLine.getCode()) && trans.getDouble1() != null) {
                        overAmount = overAmount + trans.getDouble1();
                    }
                }
            }
        }

        // The passed transaction also gets the rounded base in double2;
        // addOrRemoveAdjustInfoToTransaction sets the same value again.
        if (transaction != null) {
            transaction.setDouble2(Utils.round(overAmount, noOfDecimalsAmount));
        }

        // Continuing the example, a 10 percent charge on 130 gives 13.00 at two decimals.
        double adjAmount = Utils.round(overAmount * specialChargeLine.getPercentage() / 100, noOfDecimalsAmount);

        // A minimum of -999 disables the floor; with a minimum of 15 the 13.00 above becomes 15.
        if ((adjAmount < specialChargeLine.getMinAmount()) && (specialChargeLine.getMinAmount() != -999)) {
            adjAmount = specialChargeLine.getMinAmount();
        }

        // The ceiling applies only when the maximum is not -999 and is above the minimum, so a
        // maximum of 10 with a minimum of 15 is ignored.
        if (adjAmount > specialChargeLine.getMaxAmount() && (specialChargeLine.getMaxAmount() != -999) && (specialChargeLine.getMaxAmount() > specialChargeLine.getMinAmount())) {
            adjAmount = specialChargeLine.getMaxAmount();
        }

        // The result is the change against what was already billed: with 12 prebilled, 15 becomes
        // an adjustment of 3.
        adjAmount = adjAmount - specialChargeLine.getPrebilledAmt();

        // Only an extending charge line counts toward the totals; a positive result raises the
        // plus total, a negative one raises the minus total by its size, and zero changes neither.
        if (specialChargeLine.isExtend()) {
            if (adjAmount < 0) {
                totalMinusAdjustment = totalMinusAdjustment - adjAmount;
            } else if (adjAmount > 0) {
                totalPlusAdjustment = totalPlusAdjustment + adjAmount;
            }
        }

        AdjustAmount adjustAmount = new AdjustAmount();
        adjustAmount.setAdjAmount(adjAmount);
        adjustAmount.setOverAmount(Utils.round(overAmount, noOfDecimalsAmount));

        return adjustAmount;
    }

    /*
     * Based on the parameters, we can add / remove an adjustment information on the transactionDTO
     *
     */
    public void addOrRemoveAdjustInfoToTransaction(final List<TransactionDTO> transactionList, TransactionDTO transaction, final double adjAmount, final InvoiceLineDTO specialChargeLine,
                                                   final ReasonCodeDTO reasonCodeDTO, double overAmount) {
        //Add data to transaction
        double adjustAmount = Utils.round(adjAmount, noOfDecimalsAmount);
        // Both values are rounded first so tiny leftovers compare as zero; at two decimals, 0.004
        // becomes 0.00.
        double overAmountRounded = Utils.round(overAmount, noOfDecimalsAmount);
        // An existing transaction is removed from the list and deleted from the database only when
        // the new amount is zero and the rounded base equals the over amount stored on the line. A
        // zero amount with a changed base keeps the transaction, with double1 set to 0.
        if (transaction != null && adjustAmount == 0 && overAmountRounded == specialChargeLine.getOverAmt()) {
            transactionList.remove(transaction);
            DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
            return;
        } else if (transaction == null && (adjustAmount == 0 || ((currentInvoiceLine.getLineType() == 16) && currentInvoiceLine.getMinAmount() != 0))) {
            return;
        } else if (transaction == null) {
            // The new transaction is appended to the caller's list so that the batch save in
            // recalculateInvoice stores it.
            transaction = getNewTransactionDTO();
            transactionList.add(transaction);
        }
        // Under VERTEXTAX, double6 holds the tax on the new billed amount and double7 the line's
        // current total tax, and calculateAdjustmentsForVertex later uses their difference. The
        // tax percentage is multiplied as a fraction here, not divided by 100.
        if (RouteAssistantApp.hasModule("VERTEXTAX")) {
            transaction.setDouble6(Utils.round(((specialChargeLine.getPrebilledAmt() + adjustAmount) * specialChargeLine.getTaxPercentage()), RouteAssistantApp.getNoOfAmountDecimals()));
             transaction.setDouble7(specialChargeLine.getTotalTax());
        }
        transaction.setDouble1(adjustAmount);
        transaction.setDouble2(overAmountRounded);   //overAmount
        transaction.setReasonCodeDTO(reasonCodeDTO);
        transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transaction.setInvoiceLineDTO(specialChargeLine);
        transaction.setInvoiceLineID(specialChargeLine.getOriginalID()); //Setting the OriginalID of the invoice line.
        transaction.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
        // The type follows the sign of the stored amount, so zero is stored as 702 and any
        // negative amount as 701.
        transaction.setType((transaction.getDouble1() >= 0) ? 702 : 701);
        // A status of -1 is reset to 0, the status getNewTransactionDTO gives new transactions;
        // any other status is kept.
        if (transaction.getStatus() == -1){
            transaction.setStatus(0);
        }
    }

    /**
     * Creates a new transaction for the current route, stop and invoice.
     *
     * @return the new transaction
     */
    public TransactionDTO getNewTransactionDTO() {
        // Route, stop and invoice are linked both as objects and by their original IDs, so
        // setValues must have run; the amounts are filled in by the caller.
        TransactionDTO transactionDTO = new TransactionDTO();
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setStopID(currentStop.getOriginalID()); //this is the OriginalID of the stop.
        transactionDTO.setStatus(0);
        transactionDTO.setInvoiceDTO(currentInvoice);
        transactionDTO.setInvoiceID(currentInvoice.getOriginalID());//Setting the OriginalID of the invoice.
        transactionDTO.setMobileDeviceData(currentRoute.getMobileDeviceData());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
        return transactionDTO;
    }


    /**
     * Adds up the adjustment totals of the scan and plastic lines that carry this charge's code in
     * any slot. The adjusted amount starts from totalAdjustQty and the previous amount from zero,
     * with rounding after each addition. Example: totalAdjustQty 2, plus a matching scan add line
     * with 3 and an over quantity of 1, gives 5 and 1. Null lines are skipped, and null is
     * returned when all four are null.
     */
    public AdjustAmount getAmountPerSpecialCharge(final InvoiceLineDTO specialChargeLine,
                                                  final InvoiceLineDTO scanLineAdd,
                                                  final InvoiceLineDTO scanLineReturn,
                                                  final InvoiceLineDTO plasticAdd,
                                                  final InvoiceLineDTO plasticReturn,
                                                  final double totalAdjustQty,
                                                  final double totalAdjustScanAdd,
                                                  final double totalAdjustScanReturn,
                                                  final double totalAdjustPlasticAdd,
                                                  final double totalAdjustPlasticReturn,
                                                  final double scanAddOverQty,
                                                  final double scanReturnOverQty,
                                                  final double plasticAddOverQty,
                                                  final double plasticReturnOverQty) {

        //Nothing to add up when none of the lines is given.
        if (scanLineAdd == null && scanLineReturn == null && plasticAdd == null && plasticReturn == null) {
            return null;
        }

        double totalAdjustment = 0;
        AdjustAmount adjustAmount = new AdjustAmount();
        adjustAmount.setAdjAmount(totalAdjustQty);
        adjustAmount.setPrevAdjAmount(0);

        if (isInPreviousSpecialCharges(specialChargeLine.getCode(), scanLineAdd)) {
            totalAdjustment = Utils.round(adjustAmount.getAdjAmount() + totalAdjustScanAdd, noOfDecimalsAmount);
            adjustAmount.setAdjAmount(totalAdjustment);
            totalAdjustment = Utils.round(adjustAmount.getPrevAdjAmount() + scanAddOverQty, noOfDecimalsAmount);
            adjustAmount.setPrevAdjAmount(totalAdjustment);
        }

        if (isInPreviousSpecialCharges(specialChargeLine.getCode(), scanLineReturn)) {
            totalAdjustment = Utils.round(adjustAmount.getAdjAmount() + totalAdjustScanReturn, noOfDecimalsAmount);
            adjustAmount.setAdjAmount(totalAdjustment);
            totalAdjustment = Utils.round(adjustAmount.getPrevAdjAmount() + scanReturnOverQty, noOfDecimalsAmount);
            adjustAmount.setPrevAdjAmount(totalAdjustment);
        }

        if (isInPreviousSpecialCharges(specialChargeLine.getCode(), plasticAdd)) {
            totalAdjustment = Utils.round(adjustAmount.getAdjAmount() + totalAdjustPlasticAdd, noOfDecimalsAmount);
            adjustAmount.setAdjAmount(totalAdjustment);
            totalAdjustment = Utils.round(adjustAmount.getPrevAdjAmount() + plasticAddOverQty, noOfDecimalsAmount);
            adjustAmount.setPrevAdjAmount(totalAdjustment);
        }

        if (isInPreviousSpecialCharges(specialChargeLine.getCode(), plasticReturn)) {
            totalAdjustment = Utils.round(adjustAmount.getAdjAmount() + totalAdjustPlasticReturn, noOfDecimalsAmount);
            adjustAmount.setAdjAmount(totalAdjustment);
            totalAdjustment = Utils.round(adjustAmount.getPrevAdjAmount() + plasticReturnOverQty, noOfDecimalsAmount);
            adjustAmount.setPrevAdjAmount(totalAdjustment);
        }
        return adjustAmount;

    }


    /**
     * True when any of the line's five slots equals the code. A null line gives false, and a null
     * code never matches because equals(null) is false.
     */
    public boolean isInPreviousSpecialCharges(String specialChargeCode, InvoiceLineDTO collectSpecialCharges) {
        boolean flag = false;
        if (collectSpecialCharges == null) {
            return false;
        }
        if ((collectSpecialCharges.getSpecialChargeCode1() != null && collectSpecialCharges.getSpecialChargeCode1().equals(specialChargeCode))
                ||
                (collectSpecialCharges.getSpecialChargeCode2() != null && collectSpecialCharges.getSpecialChargeCode2().equals(specialChargeCode))
                ||
                (collectSpecialCharges.getSpecialChargeCode3() != null && collectSpecialCharges.getSpecialChargeCode3().equals(specialChargeCode))
                ||
                (collectSpecialCharges.getSpecialChargeCode4() != null && collectSpecialCharges.getSpecialChargeCode4().equals(specialChargeCode))
                ||
                (collectSpecialCharges.getSpecialChargeCode5() != null && collectSpecialCharges.getSpecialChargeCode5().equals(specialChargeCode))
                ) {
            flag = true;
        }

        return flag;

    }


    /**
     * Looks at extending lines with a positive line number whose type is neither 14 nor from 16 to
     * 18. It returns the reason code of the transaction found for the last such line that has one,
     * since later lines overwrite earlier ones. Null when none has one.
     */
    public ReasonCodeDTO getReasonCodeDTO(final List<InvoiceLineDTO> allLinesWithExtendYesPerInvoice, final List<TransactionDTO> listOfTransactions) {
        ReasonCodeDTO reasonCodeDTO = null;
        for (InvoiceLineDTO invoiceLine : allLinesWithExtendYesPerInvoice) {
            if (invoiceLine.getLineNumber() > 0 && (invoiceLine.isExtend()) && invoiceLine.getLineType() != 14 && ((invoiceLine.getLineType() < 16) || (invoiceLine.getLineType() > 18))) {

                TransactionDTO transactionDTO = getTransactionFromList(listOfTransactions, invoiceLine);
                if (transactionDTO != null) {
                    reasonCodeDTO = transactionDTO.getReasonCodeDTO();
                }
            }
        }
        return reasonCodeDTO;
    }

    /**
     * Builds a base for each type-18 line of the current invoice: the prebilled amounts plus
     * adjustments of every extending non-type-18 line with the same tax type. The percentage,
     * limits and prebilled amount then give the tax adjustment, which is written through
     * addOrRemoveAdjustInfoToTransaction.
     */
    public void calculateTax(final List<InvoiceLineDTO> allLines, final List<TransactionDTO> listOfTransactions, ReasonCodeDTO reasonCodeDTO, final TransactionDTO transaction) {
        ReasonCodeDTO reasonCodeTemp = reasonCodeDTO;
        List<InvoiceLineDTO> taxLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineByLineType(RouteAssistantApp.getCurrentInvoiceID(),18);
        for(InvoiceLineDTO taxLine:taxLines) {
            if (taxLine != null) {
                //The last transaction of the tax line is used
                TransactionDTO transactionForTaxLine = null;
                for (TransactionDTO transactionTemp : listOfTransactions) {
                    if (transactionTemp != null && transactionTemp.getInvoiceLineDTO() != null && transactionTemp.getInvoiceLineDTO().getId() == taxLine.getId()) {
                        transactionForTaxLine = transactionTemp;
                    }
                }

                // The old tax adjustment leaves the totals before the new one is built; the new
                // value is added back once the transaction is rewritten.
                computePlusAdjustmentByDecreasingAndMinusAdjustmentByIncreasing(taxLine, transactionForTaxLine);
                double totalAdjustAmount = 0;
                //Check the list of InvoiceLine for others other than tax lines, which have taxes. If so compute tax then.
                for (InvoiceLineDTO invoiceLine : allLines) {

                    if (invoiceLine.getLineType() != 18 && invoiceLine.getTaxType() == taxLine.getTaxType() && invoiceLine.isExtend()) {
                        //skip state taxes if are suppress some are eligible to suppress and some not, therefore verify tax code and stop state tax code, other taxes must not be omitted.
                        if(invoiceLine.isSuppressStateTax() && taxLine.getCode().equals(currentStop.getCustomerState())){
                            continue;
                        }

                        // Under UNFCUSTOM, a manually adjusted line supplies the edited
                        // transaction's reason code when none was found before.
                        if(RouteAssistantApp.hasModule("UNFCUSTOM") && invoiceLine.isManualAdjusted() && reasonCodeTemp == null) {
                            reasonCodeTemp = transaction.getReasonCodeDTO();
                        }

                        totalAdjustAmount = totalAdjustAmount + invoiceLine.getPrebilledAmt();
                        //Before create the transaction for the tax, check if the current invoiceLine has an adjustment
                        totalAdjustAmount = searchIfCurrentLineHasAnAdjustmentTransactions(listOfTransactions, transaction, totalAdjustAmount, invoiceLine);
                    }



                }
                double taxAdjustmentAmount = calculateTaxAdjustmentAmount(taxLine, totalAdjustAmount);
                //Add, update or remove the adjustment transaction of the tax line
                addOrRemoveAdjustInfoToTransaction(listOfTransactions, transactionForTaxLine, taxAdjustmentAmount, taxLine, reasonCodeTemp, totalAdjustAmount);
                // Looked up again because the call above may have created or removed the
                // transaction; after a removal this gives null and nothing is added back.
                transactionForTaxLine = getTransactionFromList(listOfTransactions, taxLine);
                computePlusAdjustmentByIncreasingAndMinusAdjustmentByDecreasing(taxLine, transactionForTaxLine);
                // The totals are copied onto the invoice only here and in
                // calculateAdjustmentsForVertex, and only in rounded form; the fields themselves
                // keep the unrounded values.
                currentInvoice.setTotalPlusAdjustment(Utils.round(totalPlusAdjustment, noOfDecimalsAmount));
                currentInvoice.setTotalMinusAdjustment(Utils.round(totalMinusAdjustment, noOfDecimalsAmount));
            }
        }
    }


    /**
     * Takes an existing transaction's amount out of the totals for an extending line. A negative
     * amount lowers the minus total by its size and a positive one lowers the plus total; a null
     * transaction or a zero amount changes nothing.
     */
    private void computePlusAdjustmentByDecreasingAndMinusAdjustmentByIncreasing(final InvoiceLineDTO invoiceLine, final TransactionDTO transactionForTaxLine) {
        if (invoiceLine.isExtend()) {
            if (transactionForTaxLine != null && transactionForTaxLine.getDouble1() < 0) {
                totalMinusAdjustment = totalMinusAdjustment + transactionForTaxLine.getDouble1();
            } else if (transactionForTaxLine != null && transactionForTaxLine.getDouble1() > 0) {
                totalPlusAdjustment = totalPlusAdjustment - transactionForTaxLine.getDouble1();
            }
        }
    }


    /**
     * Reverse of the method above, run after the new transaction is written, so a change from -4
     * to -6 leaves the minus total 2 higher.
     */
    private void computePlusAdjustmentByIncreasingAndMinusAdjustmentByDecreasing(final InvoiceLineDTO invoiceLine, final TransactionDTO transactionForTaxLine) {
        if (invoiceLine.isExtend()) {
            if (transactionForTaxLine != null && transactionForTaxLine.getDouble1() < 0) {
                totalMinusAdjustment = totalMinusAdjustment - transactionForTaxLine.getDouble1();
            } else if (transactionForTaxLine != null && transactionForTaxLine.getDouble1() > 0) {
                totalPlusAdjustment = totalPlusAdjustment + transactionForTaxLine.getDouble1();
            }
        }
    }

    /**
     * Adds the double1 of each transaction of types 701 to 706 on this line, skipping null amounts
     * and those whose product settings exclude them from tax. The product is read from the edited
     * transaction, which therefore must not be null.
     */
    private double searchIfCurrentLineHasAnAdjustmentTransactions(final List<TransactionDTO> listOfTransactions, final TransactionDTO transaction, double totalAdjustAmount, final InvoiceLineDTO invoiceLine) {
        for (TransactionDTO transactionTemp : listOfTransactions) {
            if (transactionTemp != null && transactionTemp.getInvoiceLineDTO() != null && transactionTemp.getInvoiceLineDTO().getId() == invoiceLine.getId() && (transactionTemp.getType() == 702 || transactionTemp.getType() == 701 || transactionTemp.getType() == 703 ||
                    transactionTemp.getType() == 704 || transactionTemp.getType() == 705 || transactionTemp.getType() == 706)) {
                if (transactionTemp.getDouble1()!=null && !avoidTaxCalculationBasedOnProduct(transaction.getCustomerProductDTO(), transactionTemp)) {
                    totalAdjustAmount = totalAdjustAmount + transactionTemp.getDouble1();
                }
            }
        }
        return totalAdjustAmount;
    }

    /**
     * Example: a base of 200 at 8 percent gives 16.00, and with no limits and 15 prebilled the
     * result is 1.00. Unlike the special charge limits, a minimum or maximum of 0 here means no
     * limit.
     */
    private double calculateTaxAdjustmentAmount(final InvoiceLineDTO taxLine, final double totalAdjustAmount) {
        double taxAdjustmentAmount = Utils.round(totalAdjustAmount * taxLine.getPercentage() / 100, noOfDecimalsAmount);

        //check if min/max values defined and use them!
        if ((taxAdjustmentAmount < taxLine.getMinAmount()) && (taxLine.getMinAmount() != 0)) {
            taxAdjustmentAmount = taxLine.getMinAmount();
        }

        if (taxAdjustmentAmount > taxLine.getMaxAmount() && (taxLine.getMaxAmount() != 0)) {
            taxAdjustmentAmount = taxLine.getMaxAmount();
        }
        return taxAdjustmentAmount - taxLine.getPrebilledAmt();
    }

    /**
     * @param customerProductDTO
     * @param t
     * @return true for a loss transaction when the product's loss charge is not taxed, or for a damage
     * transaction when the product's damage charge is not taxed.
     */
    private boolean avoidTaxCalculationBasedOnProduct(CustomerProductDTO customerProductDTO, TransactionDTO t) {
        // A null product never excludes anything, so every transaction is then counted.
        return customerProductDTO != null && (((t.getType() == 703 ||
                t.getType() == 704 || t.getType() == 706) &&
                !customerProductDTO.isLossChargeTax())

                || (t.getType() == 705 &&
                !customerProductDTO.isDamageChargeTax()));
    }


    /**
     * Takes the edited line's previous adjustment out of the totals when the line extends. A
     * positive amount lowers the plus total; zero or a negative amount is added to the minus
     * total, which lowers it by the amount's size.
     */
    public void addingOldAdjAmount(double oldAdjAmount) {
        if (currentInvoiceLine.isExtend()) {
            if (oldAdjAmount > 0) {
                totalPlusAdjustment = totalPlusAdjustment - oldAdjAmount;
            } else {
                totalMinusAdjustment = totalMinusAdjustment + oldAdjAmount;
            }
        }


    }

    /**
     * Counterpart of addingOldAdjAmount for the new amount; zero changes nothing.
     */
    public void addingNewAdjAmount(double newAdjAmount) {
        if (currentInvoiceLine.isExtend()) {
            if (newAdjAmount > 0) {
                totalPlusAdjustment = totalPlusAdjustment + newAdjAmount;

            } else if (newAdjAmount < 0) {
                totalMinusAdjustment = totalMinusAdjustment - newAdjAmount;
            }
        }
    }

    public void recalculateMininumInvoiceAmountLine(final List<InvoiceLineDTO> allInvoiceLines, final List<TransactionDTO> allTransactionsPerInvoice, final ReasonCodeDTO reasonCodeDTO) {
        InvoiceLineDTO minInvoiceLine;
        double currentTransactionAmount;

        // Runs only when the invoice has exactly one line of type 17; zero or several such lines
        // leave everything unchanged.
        List<InvoiceLineDTO> minInvoiceLineFilteredResponse = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineByLineType(RouteAssistantApp.getCurrentInvoiceID(), 17);
        minInvoiceLine = (minInvoiceLineFilteredResponse.size() == 1) ? minInvoiceLineFilteredResponse.get(0) : null;
        if (minInvoiceLine != null) {
            //The minimum invoice amount of the invoice.
            double totalMinInvAmount = currentInvoice.getMinInvoiceAmount();
            //Get the current transaction for the minimum invoice line.
            TransactionDTO currentTransactionDTO = getTransactionFromList(allTransactionsPerInvoice, minInvoiceLine);
            if (currentTransactionDTO != null) {
                // The old amount of the minimum line leaves the totals here, and the new one is
                // added back at the end.
                currentTransactionAmount = currentTransactionDTO.getDouble1();
            } else {
                currentTransactionAmount = 0;
            }
            if (currentTransactionAmount > 0) {
                totalPlusAdjustment = totalPlusAdjustment - currentTransactionAmount;
            } else if (currentTransactionAmount < 0) {
                totalMinusAdjustment = totalMinusAdjustment + currentTransactionAmount;
            }
            //Make the sum of all subjectToMin total. This should be substracted from totalMinInvAmount
            double totalLinesSubjectToMin = 0;
            // The base is the prebilled amount of every other line subject to the minimum, plus
            // the adjustments of types 701 to 706 on extending lines subject to the minimum.
            for (InvoiceLineDTO invoiceLine : allInvoiceLines) {
                if (invoiceLine.getId() != minInvoiceLine.getId() && invoiceLine.isSubjectToMin()) {
                    totalLinesSubjectToMin = totalLinesSubjectToMin + invoiceLine.getPrebilledAmt();
                }
            }
            for (TransactionDTO transactionDTO : allTransactionsPerInvoice) {
                // Each transaction's line is refreshed through the line manager before its flags
                // are read, so every transaction in the list needs a line.
                DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(transactionDTO.getInvoiceLineDTO());
                if (transactionDTO.getInvoiceLineDTO().isSubjectToMin() && (transactionDTO.getType() == 702 || transactionDTO.getType() == 701 || transactionDTO.getType() == 703 ||
                        transactionDTO.getType() == 704 || transactionDTO.getType() == 705 || transactionDTO.getType() == 706) && transactionDTO.getDouble1() != null &&
                        transactionDTO.getInvoiceLineDTO().isExtend()
                        ) {
                    totalLinesSubjectToMin = totalLinesSubjectToMin + transactionDTO.getDouble1();
                }
            }
            //Perform totalMinInvAmount - totalLinesSubjectToMin
            double substractMinInvAmountPlusSubjectMin = Utils.round(totalMinInvAmount - totalLinesSubjectToMin, noOfDecimalsAmount);
            // Example: a minimum of 50 with a base of 25 leaves 25 still owed, while a base above
            // 50 is clamped to 0.
            if (substractMinInvAmountPlusSubjectMin < 0) {
                substractMinInvAmountPlusSubjectMin = 0;
            }
            //new amount = substractMinInvAmountPlusSubjectMin - previous(prebilledAmt)
            substractMinInvAmountPlusSubjectMin = substractMinInvAmountPlusSubjectMin - minInvoiceLine.getPrebilledAmt();

            //Add, update or remove the adjustment transaction of the minimum invoice line.
            addOrRemoveAdjustInfoToTransaction(allTransactionsPerInvoice, currentTransactionDTO, substractMinInvAmountPlusSubjectMin, minInvoiceLine, reasonCodeDTO, substractMinInvAmountPlusSubjectMin);
            /**-compute the PlusAdjustment and minusAdjustment values **/
            if (substractMinInvAmountPlusSubjectMin < 0) {
                // With 20 prebilled, the 25 above becomes an adjustment of 5 and raises the plus
                // total; the clamped case becomes -20 and raises the minus total by 20.
                totalMinusAdjustment = totalMinusAdjustment - substractMinInvAmountPlusSubjectMin;
            } else if (substractMinInvAmountPlusSubjectMin > 0) {
                totalPlusAdjustment = totalPlusAdjustment + substractMinInvAmountPlusSubjectMin;
            }


        }

    }

    /**
     * Same as the four-argument form, with isCancelScanReturn false.
     */
    public void recalculateInvoice(final TransactionDTO transaction, double oldAmount, final boolean recalculateMinimum) {
        recalculateInvoice(transaction, oldAmount, recalculateMinimum, false);
    }

    public void recalculateInvoice(final TransactionDTO transaction, double oldAmount, final boolean recalculateMinimum, final boolean isCancelScanReturn) {

        double newAdjAmount = transaction.getDouble1();
        // The lines and transactions are loaded once and shared by every step, so transactions
        // added or removed by one step are seen by the later ones.
        List<InvoiceLineDTO> allLinesWithExtendYesPerInvoice = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesWithExtendYesPerInvoice(currentInvoice.getId());
        ArrayList<TransactionDTO> listOfTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForInvoice(currentInvoice.getId());
        ReasonCodeDTO reasonCodeDTO = getReasonCodeDTO(allLinesWithExtendYesPerInvoice, listOfTransactions);

        //If there is an old adjustment amount then it should be subtracted or added, depending on its sign.
        addingOldAdjAmount(oldAmount);

        // Special charges are rebuilt between removing the old amount and adding the new one. This
        // happens before the minimum and tax steps, whose bases read the transactions this step
        // adds to the list.
        adjustSpecialCharge(listOfTransactions, reasonCodeDTO);

        addingNewAdjAmount(newAdjAmount);
        // Recalculate the minimum invoice amount line if requested
        if (recalculateMinimum)
            recalculateMininumInvoiceAmountLine(allLinesWithExtendYesPerInvoice, listOfTransactions, reasonCodeDTO);

        // Calculate tax if we are not using Vertex Tax
        if (!RouteAssistantApp.hasModule("VERTEXTAX")) {
            // Tax comes last among the list-based steps, so its base includes the minimum line's
            // new transaction when the tax types match.
            calculateTax(allLinesWithExtendYesPerInvoice, listOfTransactions, reasonCodeDTO, transaction);
        }

        //Save all the transactions.
        if(!Utils.isEmptyList(listOfTransactions)) {
            // Everything left in the list is written in one batch; transactions deleted by earlier
            // steps were already removed from both the database and the list.
            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdateListOfRecordsInBatch(listOfTransactions);
        }

        if (RouteAssistantApp.hasModule("VERTEXTAX")) {
            // The Vertex path runs after the save because calculateAdjustmentsForVertex reloads
            // the transactions from the database.
            createAdjustmentTransactionForTaxLine(transaction, listOfTransactions, reasonCodeDTO, isCancelScanReturn);
        }
        // The invoice is saved last, with whatever totals the tax steps copied onto it.
        DatabaseHelper.getInstance().getInvoiceDbMgr().update(currentInvoice);
    }

    private void calculateAdjustmentsForVertex() {
        List<InvoiceLineDTO> taxInvoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineGroupedByLineType(18);
        for (InvoiceLineDTO taxLine : taxInvoiceLines) {
            // For each type-18 line, this invoice's transactions for that line's tax type are
            // loaded.
            ArrayList<TransactionDTO> transactionsForVertexTax = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForInvoiceForVertexTax(currentInvoice.getId(), taxLine.getTaxType());
            List<TransactionDTO> processedTransactions = new ArrayList<>();

            for(TransactionDTO transaction :transactionsForVertexTax)   {
                // A double20 of null or at most 0 marks an unprocessed transaction, and it is set
                // to 1.0 so a later run skips it. The amount is double6 minus double7, or 0 when
                // either is null; for example 1.20 minus 1.00 gives 0.20.
                if(transaction.getDouble20() == null || transaction.getDouble20()<=0) {
                    processedTransactions.add(transaction);
                    double adjAmount = (transaction.getDouble6() != null && transaction.getDouble7() != null) ? transaction.getDouble6() - transaction.getDouble7() : 0;
                    transaction.setDouble20(1.0);
                    // Calculating positive adjust amounts
                    if (transaction !=null && transaction.getInvoiceLineDTO() != null && (transaction.getType() == 702 || transaction.getType() == 703 || transaction.getType() == 705 || transaction.getType() == 706)) {
                        if (transaction.getDouble6() != null) {
                            totalPlusAdjustment = totalPlusAdjustment + adjAmount;
                        }        // Calculating negative adjust amounts
                    } else if (transaction !=null && transaction.getInvoiceLineDTO() != null && (transaction.getType() == 701 || transaction.getType() == 704)) {
                        totalMinusAdjustment = totalMinusAdjustment - adjAmount;
                    }
                }
            }
            if(!processedTransactions.isEmpty()) {
                // Only the transactions marked in this pass are written back.
                DatabaseHelper.getInstance().getTransactionDBManager().updateListOfRecordsInBatch(processedTransactions);
            }
            currentInvoice.setTotalPlusAdjustment(Utils.round(totalPlusAdjustment, noOfDecimalsAmount));
            currentInvoice.setTotalMinusAdjustment(Utils.round(totalMinusAdjustment, noOfDecimalsAmount));
        }
    }

    private void createAdjustmentTransactionForTaxLine(final TransactionDTO transaction, final List<TransactionDTO> listOfTransactions, ReasonCodeDTO reasonCodeDTO, final boolean isCancelScanReturn) {
        InvoiceLineDTO invoiceLine = null;
        if(!Utils.isEmptyList(listOfTransactions)) {
            // The filter reads each transaction's line without a null check, so every transaction
            // in the list needs one.
            List<TransactionDTO> adjustmentTransactions = getAdjTransForInvoiceLineTax(listOfTransactions);
            // When a scan return is cancelled, the edited transaction's double6 is recomputed
            // first: always for type 704, and for type 703 only when the route has no type 704
            // transaction.
            if(isCancelScanReturn && transaction != null) {
                if(transaction.getType()==703 &&
                        DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteAndType(RouteAssistantApp.getCurrentRouteID(),704) == null ){
                    updateReturnedAdjustmentTransWhenCancelScanReturn(transaction);
                }else if(transaction.getType()==704){
                    updateReturnedAdjustmentTransWhenCancelScanReturn(transaction);
                }
            }
            if(!Utils.isEmptyList(adjustmentTransactions)) {
                invoiceLine = adjustmentTransactions.get(0).getInvoiceLineDTO();
                // Existing 701 and 702 adjustments on type-18 lines are deleted from the database
                // but stay in the list. The first one's line is remembered, so the new adjustment
                // goes on the same line.
                DatabaseHelper.getInstance().getTransactionDBManager().delete(adjustmentTransactions);
            }
        }
        calculateAdjustmentsForVertex();
        //Use the line of the removed tax adjustments, or else the first tax line of the invoice
        InvoiceLineDTO taxLine = getTaxLine(invoiceLine);
        double adjAmount = VertexTaxHelper.getInstance().calculateAdjustedAmount();
        if(adjAmount != 0 && taxLine != null) {
            // A new tax adjustment is created only for a nonzero amount when a type-18 line
            // exists. Its reason code falls back to the edited line's adjustment transaction.
            VertexTaxHelper.getInstance().createAdjustmentTransactionForInvoiceLineTax(adjAmount, taxLine, getReasonCode(listOfTransactions, reasonCodeDTO),getNewTransactionDTO());
        }
    }

    private List<TransactionDTO> getAdjTransForInvoiceLineTax(final List<TransactionDTO> listOfTransactions) {
        return listOfTransactions.stream()
                .filter(t -> (t.getType() == 701 || t.getType() == 702) && t.getInvoiceLineDTO().getLineType() == 18)
                .collect(Collectors.toList());
    }

    private void updateReturnedAdjustmentTransWhenCancelScanReturn(final TransactionDTO transaction) {
        // The tax and amount start from the edited line. For line type 9, a zero tax falls back to
        // the loss tax percentage of the stop's first generated invoice. A zero amount falls back
        // to another loss adjustment transaction of the line, or stays 0 when that transaction is
        // missing or is the edited one.
        double tax = currentInvoiceLine.getTaxPercentage();
        double amount = currentInvoiceLine.getPrebilledAmt();
        if(currentInvoiceLine.getLineType() == 9) {
            if(tax == 0)
                tax = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop().getLossTaxPercentage();
            if(amount==0) {
                TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getLossAdjustmentTransactionForInvoiceLineID(currentInvoiceLine.getId());
                if(transactionDTO != null && !transactionDTO.getId().equals(transaction.getId())) {
                    amount = transactionDTO.getDouble1();
                }else{
                    amount = 0;
                }
            }
        }
        // Example: price 2.50, long1 of 4, amount 0 and tax 0.08 give (10 + 0) x 0.08 = 0.80, with
        // the tax used as a fraction.
        transaction.setDouble6(Utils.round((currentInvoiceLine.getPrice() * transaction.getLong1() + amount) * tax, noOfDecimalsAmount));
        DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
    }

    /**
     * Returns the given line; when it is null, the first type-18 line of the current invoice, or
     * null when the invoice has none.
     */
    private InvoiceLineDTO getTaxLine(final InvoiceLineDTO invoiceLine) {
        InvoiceLineDTO taxLine = invoiceLine;
        if(invoiceLine == null ) {
            List<InvoiceLineDTO> listOfInvoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineByLineType(currentInvoice.getId(), 18);
            if(!listOfInvoiceLines.isEmpty()) {
                taxLine = listOfInvoiceLines.get(0);
            }
        }
        return taxLine;
    }

    private ReasonCodeDTO getReasonCode(final List<TransactionDTO> listOfTransactions, ReasonCodeDTO reasonCodeDTO) {
        // Only a null reason code is replaced, taken from the first 701 or 702 transaction on the
        // edited line, or null when there is none.
        if(reasonCodeDTO == null) {
            reasonCodeDTO = listOfTransactions.stream()
                    .filter(t -> (t.getType() == 701 || t.getType() == 702) && t.getInvoiceLineDTO().getId()==currentInvoiceLine.getId())
                    .map(TransactionDTO::getReasonCodeDTO).findFirst().orElse(null);
        }
        return reasonCodeDTO;
    }

}
