package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;

import java.util.List;

/**
 * Util class for content management that are related to wearer/employee. 
 *
 */
public class WearerUtils {
    
    /**
     * private
     */
    private WearerUtils() {
        
    }


    /**
     * Updates all damage/replacement Transactions for specified wearerInventory
     * to the given status.
     * 
     * @param pWearerInventoryDTO
     * @param pStatus
     */
    public static void updateReplDamageTransactionsWithStatus(WearerInventoryDTO pWearerInventoryDTO, int pStatus) {
        List<TransactionDTO> replDamageTransactionsToUpdate = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionsForWearerInventoryByType(pWearerInventoryDTO, 801, 806);
        if (replDamageTransactionsToUpdate != null && !replDamageTransactionsToUpdate.isEmpty()) {
            // update status for all these transactions of this wearer inventory item
            for(TransactionDTO transaction : replDamageTransactionsToUpdate) {
                transaction.setStatus(pStatus);
            }
            DatabaseHelper.getInstance().getTransactionDBManager()
                    .updateListOfRecordsInBatch(replDamageTransactionsToUpdate);
        }
    }

    
	/**
	 * Mark all Damaged Items of wearer inventory "IN Return Stock".
	 * 
	 * @param wearerInventoryDTO
	 */
	public static void processDamagedItemsAsReturned(WearerInventoryDTO wearerInventoryDTO) {
		List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager()
				.getTransactionsForWearerInventoryByType(wearerInventoryDTO, 806);
		for (TransactionDTO transaction : transactions) {
			
	        transaction.setStatus(2);
	        DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
			
			// mark the item as "in return stock" 
			GarmentIDDTO garmentIDDTO = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(transaction.getString1(), true);
			
			ScanReturnItemProcess scanReturnProcess = new ScanReturnItemProcess();
	        scanReturnProcess.setValues(garmentIDDTO, wearerInventoryDTO, transaction.getCreationTimestamp());
	        scanReturnProcess.processReturnItemScanned(true);
	        
	        // Update invoice line on return stock transaction
	        TransactionDTO returnStockTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getCurrentTransactionTypeForIdCode(transaction.getString1(), 804);
	        returnStockTransaction.setInvoiceLineDTO(transaction.getInvoiceLineDTO());
	        DatabaseHelper.getInstance().getTransactionDBManager().update(returnStockTransaction);
		}
	}
	
	   /**
     * Checks whether the wearer inventory loss status is marked as "Charged"
     * 
     * @param pWearerInventoryDTO
     *            wearer's inventory
     * 
     * @return true/false
     */
    private static boolean hasWearerInventoryLossStatusCharged(WearerInventoryDTO pWearerInventoryDTO) {
    	return (pWearerInventoryDTO.getLossStatus() == 3);
    }

    /**
     * Checks whether the wearer inventory loss status is marked as "Charged"
     * and shows a message if so.
     * 
     * @param pWearerInventoryDTO
     *            wearer's inventory
     * 
     * @return true/false
     */
    public static boolean isWearerInventoryLossCharged(WearerInventoryDTO pWearerInventoryDTO) {
    	
    	if (hasWearerInventoryLossStatusCharged(pWearerInventoryDTO)) {
            CustomToast.showLong(RouteAssistantApp.getContext(),
                RouteAssistantApp.getContext().getString(R.string.msgLossChargeNotAllowedDueToPayment));
    		return true;
        }
    	
    	return false;
    }
    
    /**
     * Checks whether there are work orders not completed for this Product/size/finishingMethod
     * and the same wearer; if so, exchange is not allowed and a message is shown.
     * 
     * @param pWearerInventoryDTO
     *            wearer's inventory
     * 
     * @return true if there are work orders not completed (exchange not allowed)
     */
    public static boolean hasWorkOrdersNotCompleted(WearerInventoryDTO pWearerInventoryDTO) {
        
        if (DatabaseHelper.getInstance().getWorkOrderLineDBManager()
                .hasWorkOrdersNotCompleted(pWearerInventoryDTO.getWearerDTO().getId(), pWearerInventoryDTO
                        .getProductDTO().getId(), pWearerInventoryDTO.getSizeDTO().getId(), pWearerInventoryDTO
                                .getFinishingMethodDTO().getID())) {
            CustomToast.showLong(RouteAssistantApp.getContext(),
                RouteAssistantApp.getContext().getString(R.string.msgExchangeNotAllowedDueToWorkOrders));
            return true;
        }
        
        return false;
    }
}
