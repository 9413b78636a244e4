/*
 * Creates or updates loss and damage charge invoice lines for one wearer inventory item on the
 * current stop's invoice. After each change it writes a matching adjustment transaction and has
 * InvoiceLineAdjustmentProcess recalculate the invoice. The transaction type and line type passed
 * to the constructor steer every branch: the quantity rule, the tax percentage, the reason code
 * and which extra transaction fields are filled. Route, stop, reason code and customer product
 * come from fields set through setValues, so that call must come before any billing method.
 * billForLossProcess first copies a snapshot of the wearer inventory and invoice line into fields,
 * and the transaction writer later reads that snapshot.
 */
package abs.ra.activity.returntostock;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceLineAdjustmentProcess;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import java.util.List;

/**
 * One instance serves one transaction type and line type. It holds the route, stop, reason code
 * and price between the setValues call and the billing call that follows.
 */
public class InvoiceLineCreationProcess {

    /**
     * Log tag used when saving the adjustment transaction fails.
     */
    private static final String TAG = InvoiceLineCreationProcess.class.getName();

    /**
     * Drives the switches in updateByTransactionType, the tax and transaction-field branches, and
     * the subtype of new lines. It is stored as the transaction's type and is the key used to find
     * an existing adjustment transaction for a line.
     */
    private int invoiceLineTransactionType;
    /**
     * Line type given to every new line. Types 10 and 9 get their own setup in
     * createNewInvoiceLine and their own tax type from the stop. Any other value gets only the
     * common fields and tax type 0.
     */
    private int invoiceLineType;

    // Route Transaction fields
    private int nowBilled;
    /**
     * This field and the ones below it hold the values from before the change. Only
     * saveDataForProcessing fills them. setValuesOnRouteTransactionIfTypeIsLossAdjust and
     * setValuesOnRouteTransactionIfTypeIsReplaceLossAdjust copy them into the long3 to long6 and
     * double4 to double5 slots of the transaction.
     */
    private int lossStatus;
    private int adjustmentQty;
    private int prebilledQty;
    private double adjustmentAmount;
    private double prebilledAmount;
    /**
     * Written to long7 on every adjustment transaction. It keeps whatever saveDataForProcessing
     * last set, which is -1 when no line existed.
     */
    private long adjustmentReasonID;
    // Route Transaction fields
    private int currentInvQty;
    /**
     * Snapshot of the quantity to be returned, written to long8 only for type 703.
     */
    private int qtyToBeReturned;

    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private GarmentIDDTO currentScannedGarment;
    private ReasonCodeDTO selectedReasonCode;
    private CustomerProductDTO customerProductDTO;

    /**
     * Set by the damage and loss-replace entry points before a line is created. It is read as the
     * price only by the line type 10 branch of createNewInvoiceLine.
     */
    private double customerProductReplacementPrice;
    /**
     * Read once when the instance is built, so the VERTEXTAX module is checked only at
     * construction.
     */
    private boolean hasModuleVertexTax = false;

    public InvoiceLineCreationProcess(int invoiceLineTransactionType, int invoiceLineType) {
        this.invoiceLineTransactionType = invoiceLineTransactionType;
        this.invoiceLineType = invoiceLineType;
        hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
    }

    /**
     * Must be called before billDamageChargeInvoiceLineProcess or
     * createBillLossReplaceInvoiceLine. Both dereference customerProductDTO and
     * selectedReasonCode, and the damage path also reads the scanned garment.
     */
    public void setValues(RouteDTO route, StopDTO stop, GarmentIDDTO currentGarment,
                          ReasonCodeDTO selectedReasonCode, CustomerProductDTO customerProductDTO) {
        this.currentRoute = route;
        this.currentStop = stop;
        this.currentScannedGarment = currentGarment;
        this.selectedReasonCode = selectedReasonCode;
        this.customerProductDTO = customerProductDTO;
    }

    /**
     * Sets only route and stop and leaves the garment, reason code and customer product as they
     * were. That is enough for paths that never read those fields.
     */
    public void setValues(RouteDTO route, StopDTO currentStop) {
        this.currentRoute = route;
        this.currentStop = currentStop;
    }

    /**
     * Finds the wearer inventory of the scanned garment and works out the charged price. It then
     * reuses the line of type 10 for that inventory at that price, or creates one. Last, it
     * records the adjustment and recalculates the invoice, and returns the line that was touched.
     */
    public InvoiceLineDTO billDamageChargeInvoiceLineProcess() {
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                .getWearerInventoryById(currentScannedGarment.getWearerInventoryID());

        // Reset so that a missing replacement price bills 0 instead of the price left over from an
        // earlier call on this instance.
        customerProductReplacementPrice = 0;

        // With damage insurance 1 and a reason code that does not bypass insurance, the price is
        // 0. For example, with damage insurance 0 and a replacement price of 25.00, the price is
        // 25.00. Insurance 1 with a bypassing reason code also charges 25.00.
        if (null != customerProductDTO.getReplacementPrice()) {
            customerProductReplacementPrice = (customerProductDTO.getDamageInsurance() != 1 || selectedReasonCode.isByPassCustomerInsurance()) ?
                    customerProductDTO.getReplacementPrice().doubleValue() : 0;
        }
        // get Damage Insurance from Customer Product

        InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
                .retrieveInvoiceLineByWearerInventoryAndPrice(wearerInventoryDTO, customerProductReplacementPrice,
                        10);

        // A matching line has its quantity bumped through updateByTransactionType, for example adj
        // and inv qty each plus 1 for type 705. Its amount is then recomputed.
        if (invoiceLineDTO != null) {
            updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO);
        } else {
            invoiceLineDTO = createNewInvoiceLine(wearerInventoryDTO);
        }

        // Read before createInvoiceLineAdjustmentTransaction saves this call's transaction, so it
        // reflects the transactions stored before this call.
        double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
                .getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(), invoiceLineTransactionType);
        createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
        return invoiceLineDTO;
    }

    /**
     * Bills a loss against the line whose ID is stored on the wearer inventory. The loss status
     * chooses between updating that line and creating a new one.
     */
    protected void billForLossProcess(WearerInventoryDTO wearerInventoryDTO) {
        InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
                .queryForId(wearerInventoryDTO.getLossChargeInvoiceLineID());

        // When a transaction of this type already exists for the line, nothing changes. A repeated
        // call therefore does not bill the same line twice. A null line never stops processing
        // here.
        if (isAdjustmentTransAlreadyCreated(invoiceLineDTO)) {
            return;
        }

        // Must run before any change so the transaction carries the pre-change quantities, amounts
        // and reason ID.
        saveDataForProcessing(wearerInventoryDTO, invoiceLineDTO);

        // Status 2 or 3 with an existing line updates it. Status 1 creates a new line even when a
        // line ID is stored. With any other status, the line found by ID, if any, passes unchanged
        // to the steps below.
        if (invoiceLineDTO != null && (wearerInventoryDTO.getLossStatus() == 3 || wearerInventoryDTO
                .getLossStatus() == 2)) {

            // This case needs all of the following: the UNFCUSTOM module, type 703, no adjustment
            // quantity yet, status 2 and nothing left to return. Only the wearer inventory is
            // updated in that case.
            if (RouteAssistantApp.hasModule("UNFCUSTOM")
                    && invoiceLineTransactionType == 703 &&
                    (invoiceLineDTO.getAdjQty() == 0)
                    && (wearerInventoryDTO.getLossStatus() == 2)
                    && (wearerInventoryDTO.getQtyToBeReturned() == 0 )) {
                // If Adjustment Qty = 0 and we billed that quantity just update the wearer inventory and return, without any invoice line transactions

                updateWearerInventory(wearerInventoryDTO, invoiceLineDTO);
                // A null line skips the block below, so no adjustment transaction is written and
                // the invoice is not recalculated.
                invoiceLineDTO = null; // Set it to null so it will not be processed further

            } else {
                updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO);
            }

        } else if (wearerInventoryDTO.getLossStatus() == 1) {
            // Uses the adjust-loss reason code and the circulating inventory as the invoice
            // quantity.
            invoiceLineDTO = createNewInvoiceLine(wearerInventoryDTO);
        }


        // updateWearerInventory sets the status to 3 and links the line. A later call with the
        // same inventory therefore takes the update branch.
        if (invoiceLineDTO != null) {
            // For the UNFCUSTOM case above, the wearer inventory was already updated and this step
            // is skipped.
            updateWearerInventory(wearerInventoryDTO, invoiceLineDTO);
            double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(), invoiceLineTransactionType);
            createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
        }
    }

    /**
     * Bills a loss replacement of currentInvQty pieces. The quantity is kept in a field because
     * updateAdjQTYForLossCharge reads it for type 706. Unlike the damage path, the replacement
     * price is taken without checking damage insurance.
     */
    public InvoiceLineDTO createBillLossReplaceInvoiceLine(WearerInventoryDTO wearerInventoryDTO, int currentInvQty) {
        this.currentInvQty = currentInvQty;
        customerProductReplacementPrice = 0;
        if (null != customerProductDTO.getReplacementPrice()) {
            customerProductReplacementPrice = customerProductDTO.getReplacementPrice();
        }

        // Lines are matched on inventory, line type 9 and the selected reason code, so each reason
        // code keeps its own line.
        InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr()
                .retrieveInvoiceLineByWearerInventoryAndLineTypeAndReasonCode(wearerInventoryDTO,
                        9, selectedReasonCode.getReasonCodeID());

        if (invoiceLineDTO != null) {
            // The three-argument overload stores the selected reason code on the line, not the
            // adjust-loss code.
            updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO, selectedReasonCode);
        } else {
            // A new line gets the selected reason code and currentInvQty as its invoice quantity.
            // For type 706 the adjustment quantity equals that too.
            invoiceLineDTO = createNewInvoiceLine(wearerInventoryDTO, selectedReasonCode.getReasonCodeID(), this.currentInvQty);
        }

        double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
                .getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(), invoiceLineTransactionType);
        createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
        return invoiceLineDTO;
    }

    /**
     * True only when the line exists and a transaction of this instance's type is stored for it.
     */
    private boolean isAdjustmentTransAlreadyCreated(InvoiceLineDTO invoiceLineDTO) {
        if (invoiceLineDTO != null && DatabaseHelper.getInstance().getTransactionDBManager()
                .existsAdjustmentTransactionForType(invoiceLineDTO.getId(), invoiceLineTransactionType)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the transaction first, then hands it, the earlier amount and the line's
     * subject-to-minimum flag to the recalculation.
     */
    private void createAdjustmentTransactionAndRecalculateInvoice(InvoiceLineDTO invoiceLineDTO,
                                                                  double oldAdjustmentAmount, WearerInventoryDTO wearerInventoryDTO) {
        // Must run before recalculateInvoice, which receives the saved transaction.
        TransactionDTO transactionDTO = createInvoiceLineAdjustmentTransaction(invoiceLineDTO, wearerInventoryDTO);
        InvoiceLineAdjustmentProcess invoiceAdjustment = new InvoiceLineAdjustmentProcess();
        invoiceAdjustment.setValues(invoiceLineDTO.getInvoice(), invoiceLineDTO, currentRoute, currentStop);
        invoiceAdjustment.recalculateInvoice(transactionDTO, oldAdjustmentAmount, invoiceLineDTO.isSubjectToMin());
    }

    /**
     * Reuses the stored adjustment transaction for this line and type when there is one. Each call
     * rewrites every field below, so a line keeps one transaction of each type, holding its latest
     * state.
     */
    private TransactionDTO createInvoiceLineAdjustmentTransaction(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager()
                .getAdjustmentTransactionForType(invoiceLineDTO.getId(), invoiceLineTransactionType);

        // For type 705 the field itself is replaced by the app's current reason code. The change
        // lasts for later calls on this instance.
        if (invoiceLineTransactionType == 705) {
            selectedReasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                    .queryForId(RouteAssistantApp.getCurrentReasonCodeID());
        }

        if (transactionDTO == null) {
            transactionDTO = new TransactionDTO();
        }

        // Update Transaction DTO;
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setStopID(currentStop.getOriginalID());
        transactionDTO.setType(invoiceLineTransactionType);
        // Status is reset to 0 on every write, including when an existing transaction is reused.
        transactionDTO.setStatus(0);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        // The creation timestamp is refreshed on every write, not kept from the first one.
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setInvoiceDTO(invoiceLineDTO.getInvoice());
        transactionDTO.setInvoiceID(invoiceLineDTO.getInvoice().getOriginalID());
        transactionDTO.setInvoiceLineDTO(invoiceLineDTO);
        transactionDTO.setInvoiceLineID(invoiceLineDTO.getOriginalID());
        transactionDTO.setReasonCodeDTO(selectedReasonCode);
        transactionDTO.setWearerDto(wearerInventoryDTO.getWearerDTO());
        transactionDTO.setWearerID(wearerInventoryDTO.getWearerDTO().getWearerID());
        transactionDTO.setWearerInvDto(wearerInventoryDTO);
        transactionDTO.setWearerInvID(wearerInventoryDTO.getWearerInventoryID());
        transactionDTO.setCustomerProductDTO(DatabaseHelper.getInstance().getCustProdDBMgr()
                .getCustomerProduct(currentStop.getCustomerID(), wearerInventoryDTO));
        // long1 holds the adjustment quantity after the line was updated, while long5 holds the
        // snapshot from before.
        transactionDTO.setLong1((long) invoiceLineDTO.getAdjQty());
        transactionDTO.setLong2(0L);
        // Comes from the snapshot taken by saveDataForProcessing.
        transactionDTO.setLong7(adjustmentReasonID); // Original ReasonCodeID of the invoice line
        // -1 is the original ID that createNewInvoiceLine gives new lines. Only those lines get
        // long10.
        if (invoiceLineDTO.getOriginalID() == -1L) {
            transactionDTO.setLong10((long) invoiceLineDTO.getLineType());
        }
        // Only the amount is rounded to the app's decimal count. The price in double3 is stored as
        // it is.
        transactionDTO.setDouble1(Utils.round(invoiceLineDTO.getAdjAmt(), RouteAssistantApp.getNoOfAmountDecimals()));
        transactionDTO.setDouble3(invoiceLineDTO.getPrice());
        // Fills double6 and double7 only when the VERTEXTAX module was present at construction.
        setValuesOnRouteTransactionForVertexTax(invoiceLineDTO, transactionDTO);

        // Type 703 also replaces the reason code with the adjust-loss reason code and fills more
        // snapshot slots than type 706. Other types get neither set.
        if (invoiceLineTransactionType == 703) {

            setValuesOnRouteTransactionIfTypeIsLossAdjust(wearerInventoryDTO, transactionDTO);
        } else if (invoiceLineTransactionType == 706) {

            setValuesOnRouteTransactionIfTypeIsReplaceLossAdjust(transactionDTO);
        }

        setInvoiceLineTypeOnTransaction(invoiceLineDTO, transactionDTO);
        transactionDTO.setString1(invoiceLineDTO.getCode());
        transactionDTO.setString2(invoiceLineDTO.getDescription());
        transactionDTO.setString3(invoiceLineDTO.getWearerName());

        // A failed save is only logged. The unsaved transaction is still returned and still used
        // for the recalculation.
        try {
            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return transactionDTO;
    }

    /**
     * Tax is worked out on the adjustment plus the prebilled amount, then rounded. For example,
     * 40.00 plus 10.00 at a percentage value of 0.07 gives 3.50.
     */
    private void setValuesOnRouteTransactionForVertexTax(InvoiceLineDTO invoiceLineDTO, TransactionDTO transactionDTO) {
        if (hasModuleVertexTax) {
            // Types 703 and 706 use the loss tax percentage of the stop's first generated invoice.
            if (invoiceLineTransactionType == 703
                    || invoiceLineTransactionType == 706) {
                InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();
                double lossTaxPercentage = invoiceDTO.getLossTaxPercentage();
                double taxOnAdjustment = (invoiceLineDTO.getAdjAmt() + invoiceLineDTO.getPrebilledAmt()) * lossTaxPercentage;
                transactionDTO.setDouble6(Utils.round(taxOnAdjustment, RouteAssistantApp.getNoOfAmountDecimals()));
            } else if (invoiceLineTransactionType == 705) {
                InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();
                double damageTaxPercentage = invoiceDTO.getDamageTaxPercentage();
                double taxOnAdjustment = (invoiceLineDTO.getAdjAmt() + invoiceLineDTO.getPrebilledAmt()) * damageTaxPercentage;
                transactionDTO.setDouble6(Utils.round(taxOnAdjustment, RouteAssistantApp.getNoOfAmountDecimals()));
            } else {
                // Every other type uses the line's own tax percentage.
                double taxOnAdjustment = (invoiceLineDTO.getAdjAmt() + invoiceLineDTO.getPrebilledAmt()) * invoiceLineDTO.getTaxPercentage();
                transactionDTO.setDouble6(Utils.round(taxOnAdjustment, RouteAssistantApp.getNoOfAmountDecimals()));
            }
            // The line's total tax is copied without rounding.
            transactionDTO.setDouble7(invoiceLineDTO.getTotalTax());
        }
    }

    /**
     * Unlike the 703 variant, this leaves long6, long8 and long9 unset and keeps the selected
     * reason code.
     */
    private void setValuesOnRouteTransactionIfTypeIsReplaceLossAdjust(TransactionDTO transactionDTO) {
        transactionDTO.setReasonCodeDTO(selectedReasonCode);
        transactionDTO.setLong3((long) nowBilled);
        transactionDTO.setLong4((long) lossStatus);
        transactionDTO.setLong5((long) adjustmentQty);
        transactionDTO.setDouble2(0.0);
        transactionDTO.setDouble4(adjustmentAmount);
        transactionDTO.setDouble5(prebilledAmount);
    }

    /**
     * Writes the snapshot from saveDataForProcessing together with the inventory's current
     * returned quantity. Apart from long9, these values reflect the state before this call's
     * change.
     */
    private void setValuesOnRouteTransactionIfTypeIsLossAdjust(WearerInventoryDTO wearerInventoryDTO, TransactionDTO transactionDTO) {
        transactionDTO.setReasonCodeDTO(RouteAssistantApp.getAdjustLossChargeReasonCode());
        transactionDTO.setLong3((long) nowBilled);
        transactionDTO.setLong4((long) lossStatus);
        transactionDTO.setLong5((long) adjustmentQty);
        transactionDTO.setLong6((long) prebilledQty);
        transactionDTO.setLong8((long) qtyToBeReturned);
        transactionDTO.setLong9((long) wearerInventoryDTO.getNowReturned());
        transactionDTO.setDouble2(0.0);
        transactionDTO.setDouble4(adjustmentAmount);
        transactionDTO.setDouble5(prebilledAmount);
    }

    /**
     * Types 703 to 706 record the line type in long11. long10 holds it only for new lines.
     */
    private void setInvoiceLineTypeOnTransaction(InvoiceLineDTO invoiceLineDTO, TransactionDTO transactionDTO) {
        if (invoiceLineTransactionType == 703
                || invoiceLineTransactionType == 704
                || invoiceLineTransactionType == 705
                || invoiceLineTransactionType == 706) {
            transactionDTO.setLong11((long) invoiceLineDTO.getLineType());
        }
    }

    /**
     * Always uses the app's adjust-loss reason code. Damage lines updated through this overload
     * get that code as well.
     */
    private void updateInvoiceLine(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {
        updateInvoiceLine(invoiceLineDTO, wearerInventoryDTO, RouteAssistantApp.getAdjustLossChargeReasonCode());
    }

    /**
     * The quantity changes first, and the amount is then recomputed from the new quantity. For
     * example, adj qty 2 becoming 3 at a price of 15.50 gives 46.50. The refresh reloads the
     * stored row into the same object.
     */
    private void updateInvoiceLine(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO, ReasonCodeDTO reasonCodeDTO) {
        updateByTransactionType(invoiceLineDTO, wearerInventoryDTO);
        invoiceLineDTO.setAdjAmt(invoiceLineDTO.getAdjQty() * invoiceLineDTO.getPrice());
        invoiceLineDTO.setAdjReasonID(reasonCodeDTO != null ? reasonCodeDTO.getReasonCodeID() : -1L);
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(invoiceLineDTO);
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(invoiceLineDTO);
    }

    /**
     * Types not listed leave the quantities unchanged. updateInvoiceLine still recomputes their
     * amount.
     */
    private void updateByTransactionType(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {

        switch (invoiceLineTransactionType) {
            case 704:
            case 703:
                // Adds the newly computed loss quantity to the line's existing adjustment
                // quantity.
                invoiceLineDTO.setAdjQty(updateAdjQTYForLossCharge(invoiceLineDTO, wearerInventoryDTO));
                // For status 2 the prebilled part is cleared so that the whole quantity is billed
                // as an adjustment.
                if (wearerInventoryDTO.getLossStatus() == 2) {
                    invoiceLineDTO.setPrebilledQty(0);
                    invoiceLineDTO.setPrebilledAmt(0);
                    invoiceLineDTO.setExtend(true);
                }
                break;
            case 705:
                // Each damage scan adds one piece to both the adjustment and invoice quantities.
                invoiceLineDTO.setAdjQty(invoiceLineDTO.getAdjQty() + 1);
                invoiceLineDTO.setInvQty(invoiceLineDTO.getInvQty() + 1);
                invoiceLineDTO.setExtend(true);
                break;
            case 706:
                // Adds currentInvQty, as set by createBillLossReplaceInvoiceLine.
                invoiceLineDTO.setAdjQty(updateAdjQTYForLossCharge(invoiceLineDTO, wearerInventoryDTO));
                break;
        }
    }

    /**
     * Starts from the quantity still to be returned minus the quantity already billed. For
     * example, 5 minus 2 gives 3. A negative result is clamped to 0.
     */
    private int computeAdjQTYForLossCharge(WearerInventoryDTO wearerInventoryDTO) {
        int adjustmentQty = wearerInventoryDTO.getQtyToBeReturned() - wearerInventoryDTO.getNowBilled();
        // Extra conditions for Max Inventory
        if (RouteAssistantApp.getLossChargeInventoryType() == 2) {
            boolean useMaxInvTransactions = DatabaseHelper.getInstance().getTransactionDBManager()
                    .existsInventoryTransactionThatShouldBillOnMax(wearerInventoryDTO.getId());

            if (useMaxInvTransactions) {
                // For example, max 10 minus 4 returned minus 2 billed gives 4.
                adjustmentQty = wearerInventoryDTO.getMaxInv() - wearerInventoryDTO.getNowReturned() - wearerInventoryDTO.getNowBilled();
            } else {
                // Force Bill
                if (wearerInventoryDTO.getTransaction() != null && wearerInventoryDTO.getTransaction().getType().intValue() == 306) {
                    // Applies only when there is no max-billing transaction and the wearer
                    // inventory's transaction has type 306. Its long6 value is the starting point.
                    adjustmentQty = wearerInventoryDTO.getTransaction().getLong6().intValue() - wearerInventoryDTO.getMaxInv() -
                            wearerInventoryDTO.getNowReturned() - wearerInventoryDTO.getNowBilled();
                }
            }
        }
        return Math.max(adjustmentQty, 0);
    }


    /**
     * Adds the new quantity to what the line already holds, never going below 0. For example, for
     * type 706 an existing 2 plus a currentInvQty of 3 gives 5.
     */
    private int updateAdjQTYForLossCharge(InvoiceLineDTO invoiceLineDTO, WearerInventoryDTO wearerInventoryDTO) {
        int adjustmentQty = invoiceLineTransactionType == 706 ?
                currentInvQty :
                computeAdjQTYForLossCharge(wearerInventoryDTO);
        return Math.max(invoiceLineDTO.getAdjQty() + adjustmentQty, 0);
    }

    /**
     * Uses the adjust-loss reason code and the circulating inventory as the invoice quantity.
     */
    private InvoiceLineDTO createNewInvoiceLine(WearerInventoryDTO wearerInventoryDTO) {
        return createNewInvoiceLine(wearerInventoryDTO, RouteAssistantApp.getAdjustLossChargeReasonCodeID(), wearerInventoryDTO.getCircInv());
    }

    /**
     * Attaches the new line to the current stop's first generated invoice and fills the common
     * fields. It then applies the line-type branch, links the wearer inventory, stores the line
     * and reloads it.
     */
    private InvoiceLineDTO createNewInvoiceLine(WearerInventoryDTO wearerInventoryDTO, long reasonCodeID, int invQty) {
        InvoiceLineDTO invoiceLineDto = new InvoiceLineDTO();
        InvoiceDTO invoiceDto = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();
        invoiceLineDto.setInvoice(invoiceDto);
        // The line number is taken before the line is stored, from the lines the invoice already
        // has.
        invoiceLineDto.setLineNumber(DatabaseHelper.getInstance().getInvoiceLineDbMgr().getNextInvoiceLineNumber(invoiceDto));
        populateNewInvoiceLine(wearerInventoryDTO, invoiceLineDto);

        switch (invoiceLineType) {
            // A damage line always starts at one piece priced at customerProductReplacementPrice,
            // so its amount equals that price.
            case 10:
                invoiceLineDto.setLineTypeDesc(RouteAssistantApp.getDamageChargeLineTypeDesc());
                invoiceLineDto.setFrequencyCode("-");
                invoiceLineDto.setInvQty(1);
                invoiceLineDto.setAdjQty(1);
                invoiceLineDto.setPrice(customerProductReplacementPrice);
                invoiceLineDto.setAdjAmt(invoiceLineDto.getAdjQty() * invoiceLineDto.getPrice());

                invoiceLineDto.setAdjReasonID(RouteAssistantApp.getAdjustLossChargeReasonCodeID());
                invoiceLineDto.setExtend(true);
                invoiceLineDto.setAllowAdjust(true);
                // -1 is what createInvoiceLineAdjustmentTransaction checks before writing long10.
                invoiceLineDto.setOriginalID(-1L);
                boolean isSubjectToMin = DatabaseHelper.getInstance().getInvoiceLineTypeDBManager()
                        .isSubjectToMinForInvoiceLineType(10);
                invoiceLineDto.setSubjectToMin(isSubjectToMin);
                break;

            case 9:
                invoiceLineDto.setLineTypeDesc(RouteAssistantApp.getLossChargeLineTypeDesc());
                // Subtype 40 marks lines created for type 706. Every other type gets 0.
                invoiceLineDto.setInvoiceLineSubtype(invoiceLineTransactionType == 706 ?
                        40L : 0L);

                invoiceLineDto.setBillingMethod(0);
                invoiceLineDto.setFrequencyCode("-");
                invoiceLineDto.setDelQty(0);
                invoiceLineDto.setInvQty(invQty);
                invoiceLineDto.setPrebilledQty(0);

                // Override adjustment quantity to be equal to invoice quantity if it is a bill loss replacement
                int adjustmentQty = invoiceLineTransactionType == 706 ? invQty :
                        computeAdjQTYForLossCharge(wearerInventoryDTO);

                invoiceLineDto.setAdjQty(adjustmentQty);
                invoiceLineDto.setAdjDelQty(0);
                invoiceLineDto.setPrebilledAmt(0);
                // The price comes from the wearer inventory's replacement price, not from the
                // customer product.
                invoiceLineDto.setPrice(wearerInventoryDTO.getReplacementPrice());
                invoiceLineDto.setAdjAmt(invoiceLineDto.getAdjQty() * invoiceLineDto.getPrice());

                invoiceLineDto.setPercentage(0);
                invoiceLineDto.setOverAmt(0);
                invoiceLineDto.setAdjReasonID(reasonCodeID);
                invoiceLineDto.setExtend(true);

                boolean overrideSubjectToMin = DatabaseHelper.getInstance().getInvoiceLineTypeDBManager()
                        .isSubjectToMinForInvoiceLineType(9);

                invoiceLineDto.setSubjectToMin(overrideSubjectToMin);

                invoiceLineDto.setMinAmount(0.0);
                invoiceLineDto.setMaxAmount(0.0);

                // Copies the codes of the invoice's loss special charges onto the line.
                List<InvoiceLineDTO> specialCharges;
                specialCharges = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getSpecialChargeForLoss(invoiceDto);

                assignSpecialCharges(invoiceLineDto, specialCharges);
                invoiceLineDto.setIsFixedAmountSpecialCharge(false);
                invoiceLineDto.setMinQty(0);
                invoiceLineDto.setMinFreq(0);
                invoiceLineDto.setMinPerc(0);
                invoiceLineDto.setSer(0);
                invoiceLineDto.setQtyToPick(0);
                invoiceLineDto.setPickUpQty(0);
                invoiceLineDto.setAllowAdjust(true);
                invoiceLineDto.setManualAdjusted(false);
                invoiceLineDto.setOriginalID(-1L);

                invoiceLineDto.setSrcMethod(0);
                invoiceLineDto.setSrcPercentage(0);
                invoiceLineDto.setLossWeeksToGo(0);
                invoiceLineDto.setLossSpecialCharge(null);

                // With the VERTEXTAX module, the percentage cleared to 0 above is replaced by the
                // invoice's loss tax percentage.
                if (hasModuleVertexTax) {
                    invoiceLineDto.setPercentage(invoiceDto.getLossTaxPercentage());
                }

                break;
        }
        // Both the external and the local inventory IDs are stored, so the line can be traced
        // either way.
        invoiceLineDto.setExtWearerInventoryID(wearerInventoryDTO.getWearerInventoryID());
        invoiceLineDto.setWearerInventoryID(wearerInventoryDTO.getId());
        invoiceLineDto.setSuppressStateTax(wearerInventoryDTO.isSuppressStateTaxLoss());
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().create(invoiceLineDto);
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(invoiceLineDto);

        return invoiceLineDto;
    }

    /**
     * Copies the codes of the first five charges into slots 1 to 5 in list order. Any charge
     * beyond the fifth is ignored, and an empty list leaves every slot unset.
     */
    private static void assignSpecialCharges(InvoiceLineDTO invoiceLineDto, List<InvoiceLineDTO> specialCharges) {
        for (int i = 0; i < specialCharges.size(); i++) {
            switch (i) {
                case 0:
                    invoiceLineDto.setSpecialChargeCode1(specialCharges.get(i).getCode());
                    break;
                case 1:
                    invoiceLineDto.setSpecialChargeCode2(specialCharges.get(i).getCode());
                    break;
                case 2:
                    invoiceLineDto.setSpecialChargeCode3(specialCharges.get(i).getCode());
                    break;
                case 3:
                    invoiceLineDto.setSpecialChargeCode4(specialCharges.get(i).getCode());
                    break;
                case 4:
                    invoiceLineDto.setSpecialChargeCode5(specialCharges.get(i).getCode());
                    break;
            }
        }

    }

    /**
     * Dereferences the product, size, finishing method and wearer of the inventory, so each must
     * be present.
     */
    private void populateNewInvoiceLine(WearerInventoryDTO wearerInventoryDTO, InvoiceLineDTO invoiceLineDto) {
        invoiceLineDto.setLineType(invoiceLineType);
        invoiceLineDto.setCode(wearerInventoryDTO.getProductDTO().getProductCode());
        invoiceLineDto.setDescription(wearerInventoryDTO.getProductDTO().getProductDescription());
        invoiceLineDto.setSizeCode(wearerInventoryDTO.getSizeDTO().getSizeDescription());
        invoiceLineDto.setFinMethodCode(wearerInventoryDTO.getFinishingMethodDTO().getFinishingMethodCode());
        invoiceLineDto.setWearerNumber(wearerInventoryDTO.getWearerDTO().getWearerNumber());
        invoiceLineDto.setWearerName(wearerInventoryDTO.getWearerDTO().getFullName());
        invoiceLineDto.setWearerLocker(wearerInventoryDTO.getWearerDTO().getLockerCode());
        invoiceLineDto.setTaxType(retrieveTaxType());
    }

    /**
     * Damage and loss lines take their tax types from the stop. Any other line type gets 0.
     */
    private int retrieveTaxType() {
        switch (invoiceLineType) {
            case 10: {
                return currentStop.getDamageChargeTaxType();
            }

            case 9: {
                return currentStop.getLossChargeTaxType();
            }

        }
        return 0;
    }

    /**
     * Does nothing when the inventory is null, so the fields keep their previous values. When no
     * line exists, the line fields are set to 0 and the reason ID to -1.
     */
    private void saveDataForProcessing(WearerInventoryDTO wearerInventoryDTO, InvoiceLineDTO invoiceLineDTO) {
        if (wearerInventoryDTO != null) {
            /*
             * Wearer Inventory fields
             */
            nowBilled = wearerInventoryDTO.getNowBilled();
            lossStatus = wearerInventoryDTO.getLossStatus();
            qtyToBeReturned = wearerInventoryDTO.getQtyToBeReturned();

            if (invoiceLineDTO != null) {
                /*
                 * Invoice Line fields
                 */
                adjustmentQty = invoiceLineDTO.getAdjQty();
                adjustmentAmount = invoiceLineDTO.getAdjAmt();
                adjustmentReasonID = invoiceLineDTO.getAdjReasonID();
                prebilledQty = invoiceLineDTO.getPrebilledQty();
                prebilledAmount = invoiceLineDTO.getPrebilledAmt();
            } else {
                adjustmentQty = 0;
                adjustmentAmount = 0;
                adjustmentReasonID = -1L;
                prebilledQty = 0;
                prebilledAmount = 0;
            }
        }
    }

    /**
     * Works out the billed quantity, links the inventory to the line and marks the inventory with
     * status 3.
     */
    private void updateWearerInventory(WearerInventoryDTO wearerInventoryDTO, InvoiceLineDTO invoiceLineDTO) {
        int billedQty = computeQtyNowBilled(wearerInventoryDTO);
        wearerInventoryDTO.setNowBilled(billedQty);
        wearerInventoryDTO.setLossChargeInvoiceLineID(invoiceLineDTO.getId());
        wearerInventoryDTO.setExtLossChargeInvoiceLineID(invoiceLineDTO.getOriginalID());

        // Checked before the status is set to 3 below. For status 2, the billed quantity becomes
        // the line's adjustment quantity instead of the computed value.
        if (wearerInventoryDTO.getLossStatus() == 2) {
            wearerInventoryDTO.setNowBilled(invoiceLineDTO.getAdjQty());
        }

        wearerInventoryDTO.setLossStatus(3);
        DatabaseHelper.getInstance().getWearerInventoryDBMgr().createOrUpdate(wearerInventoryDTO);
    }

    /**
     * Takes one damaged piece off the transaction's line and recomputes the amount. For example,
     * adj qty 2 at 30.00 becomes 1 and 30.00. A line that reaches 0 is deleted, and the adjustment
     * transaction and recalculation still run for it.
     */
    public void updateDamageInvoiceTransaction(TransactionDTO transactionDTO) {
        InvoiceLineDTO invoiceLineDTO;
        // Reloads the line first so the decrement starts from the stored quantities.
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(transactionDTO.getInvoiceLineDTO());
        invoiceLineDTO = transactionDTO.getInvoiceLineDTO();
        if (invoiceLineDTO != null) {
            invoiceLineDTO.setAdjQty(invoiceLineDTO.getAdjQty() - 1);
            invoiceLineDTO.setInvQty(invoiceLineDTO.getInvQty() - 1);
            invoiceLineDTO.setAdjAmt(invoiceLineDTO.getAdjQty() * invoiceLineDTO.getPrice());
            DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(invoiceLineDTO);

            if (invoiceLineDTO.getAdjQty() == 0) {
                DatabaseHelper.getInstance().getInvoiceLineDbMgr().delete(invoiceLineDTO);
            }
            // ------- Get the total adjustment amount of all old transactions
            double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(), invoiceLineTransactionType);

            createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, transactionDTO.getWearerInvDto());
        }
    }

    /**
     * Starts from the quantity to be returned. Under inventory type 2 it uses max inventory minus
     * returned, for example 10 minus 3 gives 7.
     */
    private int computeQtyNowBilled(WearerInventoryDTO wearerInventoryDTO) {
        int billedQTY = wearerInventoryDTO.getQtyToBeReturned(); // Invoice Qty
        if (RouteAssistantApp.getLossChargeInventoryType() == 2) {
            billedQTY = wearerInventoryDTO.getMaxInv() - wearerInventoryDTO.getNowReturned(); // Max Inv - Returned Qty = Adjusted Qty
            if (wearerInventoryDTO.getTransaction() != null && wearerInventoryDTO.getTransaction().getType().intValue() == 306) {
                // With a type 306 transaction, the result is long6 minus that figure. For example,
                // 12 minus 7 gives 5. A negative result is clamped to 0.
                billedQTY = wearerInventoryDTO.getTransaction().getLong6().intValue() - billedQTY;
            }
        }

        return Math.max(billedQTY, 0);
    }

    /**
     * Deletes the line linked through the inventory's transaction, then writes an adjustment
     * transaction and recalculates the invoice using the deleted line object.
     */
    public void cancelLossReplaceInvoiceTransaction(WearerInventoryDTO wearerInventoryDTO) {
        InvoiceLineDTO invoiceLineDTO = wearerInventoryDTO.getTransaction().getInvoiceLineDTO();
        if (invoiceLineDTO != null) {
            DatabaseHelper.getInstance().getInvoiceLineDbMgr().delete(invoiceLineDTO);
            // ------- Get the total adjustment amount of all old transactions
            double oldAdjustmentAmount = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getOldAdjustmentAmountForLoss(invoiceLineDTO.getInvoice().getId(), invoiceLineDTO.getId(),
                            706);

            createAdjustmentTransactionAndRecalculateInvoice(invoiceLineDTO, oldAdjustmentAmount, wearerInventoryDTO);
        }
    }
}
