/*
 * Records a scanned returned garment and reverses such a record, keeping the garment, wearer
 * inventory, loss-charge invoice line and invoice adjustment transactions consistent.
 * processReturnItemScanned flags the garment, writes a type 804 scan transaction and, when wearer
 * inventory was found, updates inventory counters and the invoice line, possibly creating or
 * reusing a type 704 adjustment transaction and recalculating the invoice through
 * InvoiceLineAdjustmentProcess. cancelReturnedItemTransaction mirrors those steps and deletes the
 * scan transaction. setValues must run before processReturnItemScanned, because the helpers read
 * the scanned garment, inventory and wearer fields. currentInvoiceLine, currentInvoice and
 * invoiceAdjustmentTransaction are shared fields that each path reloads and the private helpers
 * then read.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceLineAdjustmentProcess;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class ScanReturnItemProcess
{
  public static final String TAG = ScanReturnItemProcess.class.getName();
  
  private GarmentIDDTO scannedGarment;
  private WearerInventoryDTO scannedWearerInventory;
  private WearerDTO scannedWearer;
  /**
   * Reloaded by the scan, the invoice-line update and the cancel path, so helpers that read it see
   * whatever the last of those loaded, and it may be null.
   */
  private InvoiceLineDTO currentInvoiceLine;
  private InvoiceDTO currentInvoice;
  /**
   * Set by the invoice-line update or by the cancel path and then read by the helpers that persist
   * and recalculate with it.
   */
  private TransactionDTO invoiceAdjustmentTransaction; 
  private RouteDTO currentRoute;
  private StopDTO currentStop;
  /**
   * Stored into LongDate1 of the scan transaction.
   */
  private long scantimestamp;
  
  
  /**
   * Route and stop are read once here for the app's current IDs; createNewTransaction dereferences
   * both, so the instance keeps these values even if the current stop changes later.
   */
  public ScanReturnItemProcess ()
  {
    super();
    currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
    currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
  }
  
  
  /**
   * scannedWearer is replaced only for a non-null inventory; with null it keeps the wearer from an
   * earlier call.
   */
  public void setValues(GarmentIDDTO scannedGarment, WearerInventoryDTO scannedWearerInventory, long scanTimeStamp)
  {
    this.scannedGarment = scannedGarment;
    this.scannedWearerInventory = scannedWearerInventory;
    this.scantimestamp = scanTimeStamp;

    if(scannedWearerInventory != null)
    {
      this.scannedWearer = scannedWearerInventory.getWearerDTO();
    }
  }
  
  public TransactionDTO processReturnItemScanned(final boolean isWearerInventoryFound)
  {
    // A one-element array lets the anonymous Callable assign the result, since captured locals
    // must be effectively final.
    final TransactionDTO[] returnedGarmentScanTransaction = new TransactionDTO [1];
    try
    {
      // All writes below run in one ORMLite database transaction, so an exception in any step
      // rolls back the garment flag, scan transaction and inventory or invoice changes together.
      TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
          new Callable<Void>()
          {
            public Void call() throws Exception
            {
              // The scan transaction is created before the inventory and invoice updates because
              // updateInvoiceLineAndRecalculateInvoice marks it or links the adjustment
              // transaction ID into it. createReturnedGarmentScanTransaction reads
              // scannedWearerInventory even when isWearerInventoryFound is false, so a null
              // inventory ends in the catch below.
              updateGarmentWithReturnedValue(scannedGarment, "Y");
              returnedGarmentScanTransaction[0] = createReturnedGarmentScanTransaction();
              if (isWearerInventoryFound)
              {
                updateWearerInventory(scannedGarment.getIdCode());
                updateInvoiceLineAndRecalculateInvoice(returnedGarmentScanTransaction[0]);
              }
              return null;
            }
          });
    }
    catch (Exception e)
    {
      RaLog.e(TAG, e);
      // After a rollback the caller receives null instead of a transaction that was never
      // committed.
      returnedGarmentScanTransaction[0] = null;
    }
    
    return returnedGarmentScanTransaction[0];
  }
  
  public void updateInvoiceLineAndRecalculateInvoice(TransactionDTO transaction)
  {
    // Loads the invoice line that carries the loss charge for the scanned inventory. When its
    // invoice has status 1 the scan transaction only gets status 1 and the line is left as is.
    // Otherwise loss status 3 lowers the adjustment quantity, while loss status 2 lowers the
    // prebilled quantity: prebilledQty 3 at price 12.50 becomes 2 and PrebilledAmt 25.00.
    currentInvoiceLine =  DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(scannedWearerInventory.getLossChargeInvoiceLineID());
    DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(currentInvoiceLine);
    if(currentInvoiceLine != null)
    {
      currentInvoice = currentInvoiceLine.getInvoice();
      if(currentInvoice != null && currentInvoice.getStatus() == 1)
      {
        transaction.setStatus(1);
        DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
      }
      else
      {
        if(scannedWearerInventory.getLossStatus() == 3)
        {
          updateCurrentInvoiceLineForLossChargedWI();
        }
        else if(scannedWearerInventory.getLossStatus() == 2 && currentInvoiceLine.getPrebilledQty() > 0)
        {
          currentInvoiceLine.setPrebilledQty(currentInvoiceLine.getPrebilledQty()-1);
          currentInvoiceLine.setPrebilledAmt(currentInvoiceLine.getPrebilledQty()*currentInvoiceLine.getPrice());
          currentInvoiceLine.setAdjReasonID(-1L);
        }
          
        DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(currentInvoiceLine);
        // Loss statuses 1 and 2 stop after the line update; status 3 and any other value go on to
        // build the adjustment transaction, and a null result from that builder means no
        // recalculation.
        if(scannedWearerInventory.getLossStatus() != 1 && scannedWearerInventory.getLossStatus() != 2)
        {
          invoiceAdjustmentTransaction = createInvoiceAdjustmentTransaction();
          if(invoiceAdjustmentTransaction != null)
          {
            updateRouteTransactionAndRecalculateInvoice(transaction);
          }
        }
      }
    }
  }

  /**
   * Runs only with the VERTEXTAX module and an application context; it finds the manual adjustment
   * transaction for the invoice line's original ID, deletes it and shows a long toast built from
   * that transaction's Long1.
   */
  private static void deleteManualAdjustmentTransaction(final long invoiceLineOriginalId)
  {
    Context context = RouteAssistantApp.getContext();
    if (RouteAssistantApp.hasModule("VERTEXTAX")
        && context != null && context.getApplicationContext() != null)
    {
      TransactionDTO manualAdjustmentTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
          .getManualAdjustmentTransaction(invoiceLineOriginalId);
      if (manualAdjustmentTransaction != null)
      {
        DatabaseHelper.getInstance().getTransactionDBManager().delete(manualAdjustmentTransaction);
        CustomToast.showVeryLong(
            context.getApplicationContext(),
            context.getApplicationContext().getResources()
                .getString(R.string.msgDeleteManualAdjustment, String.valueOf(manualAdjustmentTransaction.getLong1())));
      }
    }
  }

  private void updateCurrentInvoiceLineForLossChargedWI()
  {                    
    // Only a positive adjustment quantity is lowered. Example at price 10: adjQty 2 becomes 1 with
    // AdjAmt 10.0 and the returned-items reason; adjQty 1 becomes 0 with AdjAmt 0.0 and reason -1;
    // adjQty 0 is left unchanged.
    if(currentInvoiceLine.getAdjQty() > 0)
    {
      currentInvoiceLine.setAdjQty(currentInvoiceLine.getAdjQty()-1);
      currentInvoiceLine.setAdjAmt(currentInvoiceLine.getAdjQty()*currentInvoiceLine.getPrice());
      if(currentInvoiceLine.getAdjQty() == 0)
      {
        currentInvoiceLine.setAdjReasonID(-1L);
      }
      else //>0
      {
        currentInvoiceLine.setAdjReasonID(RouteAssistantApp.getAdjustReturnedItemsReasonCodeID());
      }
    }
  }

  private void updateRouteTransactionAndRecalculateInvoice(TransactionDTO transaction)
  {
    // The adjustment transaction is saved first so it has an ID, which goes into the scan
    // transaction's Long2; cancelReturnedItemTransaction later reads Long2 to find it again.
    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(invoiceAdjustmentTransaction);
    transaction.setLong2(invoiceAdjustmentTransaction.getId());
    DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
    
    // The previous loss adjustment amount for this invoice and line is passed to the recalculation
    // next to the updated adjustment transaction.
    double oldAdjustmentAmountForLoss = DatabaseHelper.getInstance().getTransactionDBManager().
        getOldAdjustmentAmountForLoss(currentInvoice.getId(), currentInvoiceLine.getId(), 704);
    InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();
    invoiceLineAdjustmentProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
    invoiceLineAdjustmentProcess.recalculateInvoice(invoiceAdjustmentTransaction, oldAdjustmentAmountForLoss, false);
  }

  private void updateWearerInventory(String idCode)
  {
    // NowReturned always rises by one, while the pending return quantity falls only when it is
    // positive.
    scannedWearerInventory.setNowReturned(scannedWearerInventory.getNowReturned() + 1);
    if(scannedWearerInventory.getQtyToBeReturned() > 0)
    {
      // For a non-smart barcode the quantity always falls; for a smart barcode it falls only when
      // the helper reports the pending quantity does not equal the count flagged for return.
      if(!SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(idCode) ||
    	!DatabaseHelper.getInstance().getGarmentIDDBMgr().isQtyToBeReturnedEqualToUIFlaggedForReturn(scannedWearerInventory))
      {
      	scannedWearerInventory.setQtyToBeReturned(scannedWearerInventory.getQtyToBeReturned() - 1);
      }
    }

    // NowBilled drops only for loss status 3 and only while positive, so it never goes below zero
    // here.
    if (scannedWearerInventory.getNowBilled() > 0)
    {
      if (scannedWearerInventory.getLossStatus() == 3)
      {
        scannedWearerInventory.setNowBilled(scannedWearerInventory.getNowBilled() - 1);
      }
    }

    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(scannedWearerInventory);
  }

  private void updateGarmentWithReturnedValue(GarmentIDDTO scannedGarment, String received)
  {
    // Shared by scan ("Y") and cancel ("N"); the flag is persisted immediately.
    scannedGarment.setReturned(received);
    DatabaseHelper.getInstance().getGarmentIDDBMgr().update(scannedGarment);
  }
  
  private TransactionDTO createReturnedGarmentScanTransaction()
  {
    // Reloads the loss-charge invoice line, which can be null when the inventory has no such line.
    currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(scannedWearerInventory.getLossChargeInvoiceLineID());
    TransactionDTO newReturnedGarmentScanTransaction = createNewTransaction(804);
    CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr()
        .getCustomerProduct(currentStop.getCustomerID(), scannedWearerInventory);
    
    // createNewTransaction may attach currentInvoice, so the invoice references are cleared
    // explicitly on the scan transaction.
    newReturnedGarmentScanTransaction.setInvoiceDTO(null);
    newReturnedGarmentScanTransaction.setInvoiceID(null);
    
    // With loss status 1 the line object is left off, but InvoiceLineID still holds the line's
    // original ID, or 0 when no line exists.
    newReturnedGarmentScanTransaction.setInvoiceLineDTO(
        scannedWearerInventory.getLossStatus() != 1 ? currentInvoiceLine : null);
    newReturnedGarmentScanTransaction.setInvoiceLineID(currentInvoiceLine != null ? currentInvoiceLine.getOriginalID() : 0L);
    
    // For a visited stop this overrides the links above: the transaction gets status 1 and no
    // invoice line, and the cancel path skips invoice changes for status 1.
    if(currentStop.getStatus() == StopDTO.STOPSTATUS_VISITED)
    {
      newReturnedGarmentScanTransaction.setStatus(1);
      newReturnedGarmentScanTransaction.setInvoiceLineDTO(null);
      newReturnedGarmentScanTransaction.setInvoiceLineID(null);
    }
    
    newReturnedGarmentScanTransaction.setLongDate1(scantimestamp);
    // The cancel path finds the garment again from String1, the ID code; scannedWearer must be
    // non-null for String2.
    newReturnedGarmentScanTransaction.setLong1(scannedGarment.getId());
    newReturnedGarmentScanTransaction.setString1(scannedGarment.getIdCode());
    newReturnedGarmentScanTransaction.setString2(scannedWearer.getFullName());
    newReturnedGarmentScanTransaction.setString3(scannedWearerInventory.getProductDTO().getProductDescription());
    newReturnedGarmentScanTransaction.setCustomerProductDTO(customerProductDTO);
    
    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(newReturnedGarmentScanTransaction);
    
    return newReturnedGarmentScanTransaction;
  }
  
  private TransactionDTO createInvoiceAdjustmentTransaction()
  {
    // An existing type 704 transaction for this invoice and line is reused, otherwise a new one is
    // built.
    TransactionDTO invoiceAdjustmentTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
        .getInvoiceLineTransactionByType(currentInvoice.getId(), currentInvoiceLine.getId(), 704);
    
    if(invoiceAdjustmentTransaction == null)
    {
      invoiceAdjustmentTransaction = createNewTransaction(704);
    }
    else
    {
      // For a reused transaction, null is returned when the negated adjustment total for the line
      // equals the prebilled amount, for example a total of -25.00 against PrebilledAmt 25.00, so
      // the caller skips saving and recalculation.
      if(-(DatabaseHelper.getInstance().getTransactionDBManager()
          .computeAdjustmentAmountPerInvoiceLine(currentInvoiceLine.getId())) == currentInvoiceLine.getPrebilledAmt())
      {
        return null;
      }
    }
   
    // Under VERTEXTAX any manual adjustment on the line is removed before the loss adjustment is
    // rewritten.
    deleteManualAdjustmentTransaction(currentInvoiceLine.getOriginalID());
    
    if(currentInvoice != null)
    {
      invoiceAdjustmentTransaction.setInvoiceDTO(currentInvoice);
      invoiceAdjustmentTransaction.setInvoiceID(currentInvoice.getOriginalID());
    }
    invoiceAdjustmentTransaction.setInvoiceLineDTO(currentInvoiceLine);
    invoiceAdjustmentTransaction.setInvoiceLineID(currentInvoiceLine.getOriginalID());
    invoiceAdjustmentTransaction.setLong1(computeLong1ValueForTransaction(invoiceAdjustmentTransaction));
    
    invoiceAdjustmentTransaction.setLong2(0L);
    
    if(currentInvoiceLine.getOriginalID() == -1L)
    {
      invoiceAdjustmentTransaction.setLong10((long)currentInvoiceLine.getLineType());
    }
    
    // Double1 is the adjustment quantity times the replacement price, rounded to the configured
    // decimals: Long1 -2 with price 15.00 gives -30.00.
    invoiceAdjustmentTransaction.setDouble1(Utils.round(
        (invoiceAdjustmentTransaction.getLong1() * (scannedWearerInventory.getReplacementPrice())), RouteAssistantApp.getNoOfAmountDecimals()));
    
    invoiceAdjustmentTransaction.setDouble2(null);
    invoiceAdjustmentTransaction.setDouble3(currentInvoiceLine.getPrice());
    
    if (RouteAssistantApp.hasModule("VERTEXTAX"))
    {
      double totalTax;
      double updatedLossAdjustmentAmount;
      
      // For line type 9 the tax base also includes the Double1 total the helper computes for types
      // 701 and 706. The rate is the line's own when it is extended and positive, otherwise the
      // loss rate of the stop's first generated invoice. Example: Long1 -1, price 20, prebilled
      // 50, manual 0, rate 0.08 gives (-20 + 50) * 0.08 = 2.40.
      if (currentInvoiceLine.getLineType() == 9)
      {
        double manualAdjustmentTaxableTotal = VertexTaxHelper.getInstance()
            .calculateSumOfDouble1(701,
                706, invoiceAdjustmentTransaction);
        
        double taxPercentage = (currentInvoiceLine.isExtend() && currentInvoiceLine.getTaxPercentage() > 0) ? currentInvoiceLine
            .getTaxPercentage() : DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop()
            .getLossTaxPercentage();
        updatedLossAdjustmentAmount = (((invoiceAdjustmentTransaction.getLong1() * scannedWearerInventory.getReplacementPrice())
            + currentInvoiceLine.getPrebilledAmt() + manualAdjustmentTaxableTotal) * taxPercentage);
        totalTax = Utils.round(updatedLossAdjustmentAmount, RouteAssistantApp.getNoOfAmountDecimals());
        
      }
      else
      {
        // Other line types tax the adjusted amount plus the prebilled amount at the line's own
        // rate.
        updatedLossAdjustmentAmount = ((invoiceAdjustmentTransaction.getLong1() * scannedWearerInventory.getReplacementPrice()) + currentInvoiceLine
            .getPrebilledAmt())
            * currentInvoiceLine.getTaxPercentage();
        totalTax = Utils.round(updatedLossAdjustmentAmount, RouteAssistantApp.getNoOfAmountDecimals());
      }

      // Double6 holds the new tax and Double7 the line's tax before this change.
      invoiceAdjustmentTransaction.setDouble6(totalTax);
      invoiceAdjustmentTransaction.setDouble7(currentInvoiceLine.getTotalTax());

    }

    invoiceAdjustmentTransaction.setString1(currentInvoiceLine.getCode());
    invoiceAdjustmentTransaction.setString2(currentInvoiceLine.getDescription());
    invoiceAdjustmentTransaction.setString3(currentInvoiceLine.getWearerName());
    
    return invoiceAdjustmentTransaction;
  }
  
  // Returns the existing quantity, reduced by one when the line still has an adjustable quantity
  private long computeLong1ValueForTransaction(TransactionDTO invoiceAdjustmentTransaction)
  {                      
    // A null Long1 leaves the result at -1; a non-null Long1 is kept unless a rule below lowers it
    // by one.
    long long1value = -1;
    if(invoiceAdjustmentTransaction.getLong1() != null)
    {
      long1value = invoiceAdjustmentTransaction.getLong1();
    }
                      
    if(invoiceAdjustmentTransaction.getLong1() != null)
    {
      // Outside loss charge inventory type 2, the value drops by one for a type 9 line with no
      // prebilled quantity, or when prebilledQty plus Long1 stays positive: prebilled 3 and Long1
      // -1 give -2, while prebilled 1 and Long1 -1 keep -1.
      if(RouteAssistantApp.getLossChargeInventoryType() != 2)
      {
        if(currentInvoiceLine.getPrebilledQty() == 0 && (currentInvoiceLine.getLineType() == 9))
        {
          long1value = invoiceAdjustmentTransaction.getLong1()-1;
        }
        else if(currentInvoiceLine.getPrebilledQty() > 0 && (currentInvoiceLine.getPrebilledQty() + invoiceAdjustmentTransaction.getLong1() > 0))
        {
          long1value = invoiceAdjustmentTransaction.getLong1()-1;
        }
      }
      else
      {
        // Under type 2 the adjustment quantity recorded for the line, plus the prebilled quantity
        // when the line has a real original ID, must be positive before the value drops.
        long longAdjustmentQty = DatabaseHelper.getInstance().getTransactionDBManager()
            .computeAdjustmentQtyPerInvoiceLine(currentInvoiceLine.getId());
        
        if(currentInvoiceLine.getOriginalID() != -1L)
        {
          longAdjustmentQty += currentInvoiceLine.getPrebilledQty();
        }
        
        if(longAdjustmentQty > 0)
        {
          long1value = invoiceAdjustmentTransaction.getLong1()-1;
        }
      }
    }
    
    return long1value;
  }
  
  private TransactionDTO createNewTransaction(final int transactionType)
  {
    // New transactions start with status 0, the route and stop loaded by the constructor, and the
    // wearer and inventory from setValues, so both must be non-null.
    TransactionDTO newTransaction = new TransactionDTO();
    newTransaction.setRouteDto(currentRoute);
    newTransaction.setRouteID(currentRoute.getOriginalRouteID());
    newTransaction.setStopDto(currentStop);
    newTransaction.setStopID(currentStop.getOriginalID());
    newTransaction.setType(transactionType);
    newTransaction.setStatus(0);
    newTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
    newTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
    newTransaction.setCustomerID(currentStop.getCustomerID());
    newTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
    newTransaction.setWearerDto(scannedWearer);
    newTransaction.setWearerID(scannedWearer.getWearerID());
    newTransaction.setWearerInvDto(scannedWearerInventory);
    newTransaction.setWearerInvID(scannedWearerInventory.getWearerInventoryID());
    newTransaction.setReasonCodeDTO(RouteAssistantApp.getAdjustReturnedItemsReasonCode());
    
    // The invoice is attached only when currentInvoice was already loaded by an earlier step.
    if(currentInvoice != null)
    {
      newTransaction.setInvoiceDTO(currentInvoice);
      newTransaction.setInvoiceID(currentInvoice.getOriginalID());
    }
    
    return newTransaction;
  }
  
  public void cancelReturnedItemTransaction (final TransactionDTO garmentTransaction)
  {
    // Reverses one scan transaction inside a single database transaction; an exception is logged
    // and rolls everything back, so the scan transaction is kept.
    try
    {
      TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
          new Callable<Void>()
          {
            public Void call() throws Exception
            {
              // Smart barcodes find the garment by ID code, customer and the transaction's wearer
              // inventory ID; other codes by ID code and customer alone.
              boolean isSmartBarCodeFormat = SmartBarcodeHelper.getInstance().isSmartBarcodeFormat(garmentTransaction.getString1());
              
              GarmentIDDTO garment = null;
              if(isSmartBarCodeFormat)
              {
                garment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCodeAndWearerInventoryID(garmentTransaction.getString1(),
                    garmentTransaction.getStopDto().getCustomerID(), garmentTransaction.getWearerInvID());
              }
              else
              {
                garment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(
                    garmentTransaction.getString1(),
                    garmentTransaction.getStopDto().getCustomerID(), true);
              }
              updateGarmentWithReturnedValue(garment, "N");
              
              // The inventory comes from the transaction for smart barcodes and from the found
              // garment otherwise.
              WearerInventoryDTO wearerInventory = null;
              if(isSmartBarCodeFormat)
              {
                wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                    .getWearerInventoryById(garmentTransaction.getWearerInvID());
              }
              else
              {
                wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
              .getWearerInventoryById(garment.getWearerInventoryID());
              }
              
              // Mirrors updateWearerInventory: NowReturned falls by one, and the pending quantity
              // rises unless a smart barcode's pending count already equals the flagged count.
              wearerInventory.setNowReturned(wearerInventory.getNowReturned() - 1);
              if(isSmartBarCodeFormat && DatabaseHelper.getInstance().getGarmentIDDBMgr().isQtyToBeReturnedEqualToUIFlaggedForReturn(wearerInventory))
              { // Do nothing
              }
              else
              {
                wearerInventory.setQtyToBeReturned(wearerInventory.getQtyToBeReturned() + 1);                
              }

              // NowBilled is restored only for loss status 3, and under inventory type 2 only
              // while the pending quantity is within maxInv: qtyToBeReturned 4 with maxInv 3
              // leaves it unchanged.
              if (RouteAssistantApp.getLossChargeInventoryType() == 1
                  || (RouteAssistantApp.getLossChargeInventoryType() == 2 && wearerInventory
                      .getQtyToBeReturned() <= wearerInventory.getMaxInv()))
              {
                if (wearerInventory.getLossStatus() == 3)
                {
                  wearerInventory.setNowBilled(wearerInventory.getNowBilled() + 1);
                }
              }
              DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventory);
              
              // Status 1 means the scan made no invoice-line change, so none is reversed.
              if(garmentTransaction.getStatus() != 1)
              {
                currentInvoiceLine =  DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(wearerInventory.getLossChargeInvoiceLineID());
                DatabaseHelper.getInstance().getInvoiceLineDbMgr().refresh(currentInvoiceLine);
                if(currentInvoiceLine != null)
                {
                  currentInvoice = currentInvoiceLine.getInvoice();
                  if(currentInvoice != null && currentInvoice.getStatus() != 1)
                  {
                    // Caps how far adjustment or prebilled quantity may rise under inventory type
                    // 2.
                    int billedMaxInv = computeBilledMaxInvBasedOnDecreasedTrans(wearerInventory);
                    
                    if(wearerInventory.getLossStatus() == 3)
                    {
                      if((RouteAssistantApp.getLossChargeInventoryType() == 1) || 
                          (RouteAssistantApp.getLossChargeInventoryType() == 2 && currentInvoiceLine.getAdjQty() < billedMaxInv))
                      {
                        // Adds back the unit removed at scan time: adjQty 1 at price 10 becomes 2
                        // with AdjAmt 20.
                        currentInvoiceLine.setAdjQty(currentInvoiceLine.getAdjQty() + 1);
                        currentInvoiceLine.setAdjAmt(currentInvoiceLine.getAdjQty()*currentInvoiceLine.getPrice());
                        if(currentInvoiceLine.getAdjQty() == 0)
                        {
                          currentInvoiceLine.setAdjReasonID(-1L);
                        }
                        else
                        {
                          currentInvoiceLine.setAdjReasonID(RouteAssistantApp.getAdjustReturnedItemsReasonCode().getReasonCodeID());
                        }
                      }
                    }
                    else if(wearerInventory.getLossStatus() == 2)
                    {
                      if((RouteAssistantApp.getLossChargeInventoryType() == 1) || 
                          (RouteAssistantApp.getLossChargeInventoryType() == 2 && currentInvoiceLine.getPrebilledQty() < billedMaxInv))
                      {
                        // Loss status 2 restores the prebilled unit and its amount instead.
                        currentInvoiceLine.setPrebilledQty(currentInvoiceLine.getPrebilledQty() + 1);
                        currentInvoiceLine.setPrebilledAmt(currentInvoiceLine.getPrebilledQty()*currentInvoiceLine.getPrice());
                        currentInvoiceLine.setAdjReasonID(-1L);
                      }
                    }
                      
                    DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(currentInvoiceLine);
                    
                    // Long2 holds the adjustment transaction ID stored when the scan was recorded.
                    if(garmentTransaction.getLong2() != null && wearerInventory.getLossStatus() != 1)
                    {
                      invoiceAdjustmentTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
                          .queryForId(garmentTransaction.getLong2());
                      updateAdjustmentTransactionAndRecalculateInvoice(wearerInventory);
                    }
                    // FOR VERTEXTAX
                    if (RouteAssistantApp.hasModule("VERTEXTAX"))
                    {
                      // Without a Long2 link, VERTEXTAX looks up the loss adjustment by wearer
                      // inventory and invoice line instead.
                      if (garmentTransaction.getLong2() == null && wearerInventory.getLossStatus() != 1)
                      {
                        invoiceAdjustmentTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
                            .getLossAdjustmentTransactionForWearerInventoryID(wearerInventory.getId(), currentInvoiceLine.getId());

                        if (invoiceAdjustmentTransaction != null)
                        {
                          updateAdjustmentTransactionAndRecalculateInvoice(wearerInventory);
                        }
                      }
                    }
                  }
                }
              }
              
              // The scan transaction is deleted last, in the same database transaction as the
              // reversals above.
              DatabaseHelper.getInstance().getTransactionDBManager().delete(garmentTransaction);
              
              return null;
            }
          });
    }
    catch (Exception e)
    {
      RaLog.e(TAG, e);
    }
  }
  
  private void updateAdjustmentTransactionAndRecalculateInvoice(WearerInventoryDTO wearerInventory)
  {
    // The amount is captured before updateAdjustmentTransaction changes Double1, so the
    // recalculation sees both old and new values.
    double oldAdjustmentAmountForLoss = invoiceAdjustmentTransaction.getDouble1();
    updateAdjustmentTransaction(wearerInventory.getReplacementPrice());
    InvoiceLineAdjustmentProcess invoiceLineAdjustmentProcess = new InvoiceLineAdjustmentProcess();
    invoiceLineAdjustmentProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
    invoiceLineAdjustmentProcess.recalculateInvoice(invoiceAdjustmentTransaction, oldAdjustmentAmountForLoss, false, true);
  }
  
  private int computeBilledMaxInvBasedOnDecreasedTrans(WearerInventoryDTO wearerInventory)
  {
    // Defaults to maxInv; when the inventory's transaction has type 306 it becomes Long6 minus
    // maxInv, for example 5 - 3 = 2.
    int billedMaxInv = wearerInventory.getMaxInv();
    if (wearerInventory.getTransaction() != null
        && wearerInventory.getTransaction().getType() == 306)
    {
      billedMaxInv = wearerInventory.getTransaction().getLong6().intValue() - wearerInventory.getMaxInv();
    }
    return billedMaxInv;
  }
  
  protected void updateAdjustmentTransaction(double replacementPrice)
  {
    if (invoiceAdjustmentTransaction != null)
    {
      // Long1 rises by one toward zero: -3 becomes -2 with Double1 -30 at price 15, while -1
      // becomes 0 and the transaction is deleted.
      invoiceAdjustmentTransaction.setLong1(invoiceAdjustmentTransaction.getLong1()+1);
      invoiceAdjustmentTransaction.setDouble1(invoiceAdjustmentTransaction.getLong1()*replacementPrice);
      if (invoiceAdjustmentTransaction.getLong1() == 0)
      {
        DatabaseHelper.getInstance().getTransactionDBManager().delete(invoiceAdjustmentTransaction);
      }
      else
      {
        DatabaseHelper.getInstance().getTransactionDBManager().update(invoiceAdjustmentTransaction);
      }
    }
  }
  
  public void cancelReturnItemTransactionFromList(List<TransactionDTO> listTransaction)
  {
    // Each transaction is cancelled in its own database transaction, and failures are logged
    // inside, so one failure does not stop the loop; null or empty lists do nothing.
    if(listTransaction != null && !listTransaction.isEmpty())
    {
      for(TransactionDTO transaction : listTransaction)
      {
        cancelReturnedItemTransaction(transaction);
      }
    }
  }
}
