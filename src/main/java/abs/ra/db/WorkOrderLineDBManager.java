package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WorkOrderLineDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class provides a Database Manager for a specific table based on a given
 * Dto. It provides operations that are normally executed against to the
 * database. Also if the Dto is extended, we can override any method of Base Dao
 * Impl to do more specific operations.
 * 
 * In the constructor, it calls the super constructor which is in the Base Class
 * which is implemented in Base Dao Impl by passing corresponding Dto Class as a
 * parameter in order BaseDaoImpl to perform specified operations on your
 * Database using your DaoDto.  
 */
public class WorkOrderLineDBManager  extends RaBaseDaoImpl<WorkOrderLineDTO, Long>{
	private static final String TAG = WorkOrderLineDBManager.class.getCanonicalName();
	public WorkOrderLineDBManager(Class<WorkOrderLineDTO> daoClass) throws SQLException {
		super(daoClass);
	} 
	
	public WorkOrderLineDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, WorkOrderLineDTO.class);
	}
	
	public List<WorkOrderLineDTO> getWorkOrderLines(long workorderId){
		List<WorkOrderLineDTO> getWorkOrderLines = new ArrayList<WorkOrderLineDTO>();
		 		
		try {
			GenericRawResults<String[]> rawResults = 
							queryRaw("select wol.id,\n" + 
									 "       p.id,\n" + 
									 "       s.id,\n" + 
									 "       wol.qtyOrdered,\n" + 
									 "       wol.qtyFilled\n" + 
								     " from WorkOrderLineDTO wol, WorkOrderDTO wo, ProductDTO p, SizeDTO s\n" + 
									 " where wol.workOrder_id = wo.id \n" + 
									 " and wol.product_id = p.id\n" + 
								     " and wol.size_id = s.id\n" + 
								     " and wo.id = ? ", 
							String.valueOf(workorderId));
			
			List<String[]> results = rawResults.getResults();

			for (String[] row : results) {
				WorkOrderLineDTO workOrderLine = new WorkOrderLineDTO(); 
				workOrderLine.setId(Long.parseLong(row[0]));
				workOrderLine.setProduct(DatabaseHelper.getInstance().getProductDbMgr().queryForId(Long.parseLong(row[1])));
				workOrderLine.setSize(DatabaseHelper.getInstance().getSizeDBMgr().queryForId(Long.parseLong(row[2])));
				workOrderLine.setQtyOrdered(Long.parseLong(row[3]));
				workOrderLine.setQtyFilled(Long.parseLong(row[4]));
				getWorkOrderLines.add(workOrderLine);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return getWorkOrderLines;
	}
	
	/**
	 * Checks for any pending workorder line (job) associated with the given
	 * wearer, optionally restricted to a product, size and finishing method
	 * (each only when greater than zero).
	 * 
	 * @param wearerId
	 * @param productId
	 * @param sizeId
	 * @param finishingMethodId
	 * @return true if an outstanding line is found else false
	 */
	public boolean hasOutstandingWorkOrders(long wearerId, long productId,
			long sizeId, long finishingMethodId) {
		boolean hasOutstandingJob = false;

		try {
			String query = "select 1 " + 
					" from WORKORDERLINEDTO wol " + 
					" join WORKORDERDTO wo on wo.ID = wol.WORKORDER_ID " + 
					" join STATUSDTO s on s.ID = wo.STATUSDTO_ID and s.STATUSTYPE = ?" + 
					" where wo.WEARER_ID = ?" +
					((productId > 0) ? "   and wol.PRODUCT_ID = ?" : "") + 
					((sizeId > 0) ? "   and wol.SIZE_ID = ?" : "") + 
					((finishingMethodId > 0) ? "   and wol.FINISHINGMETHOD_ID = ?" : "") + 
					"   and s.STATUSCODE in (?, ?, ?)" + 
					"   and wol.QTYORDERED > (wol.QTYFILLED + wol.QTYCANCELLED)";
			
			List<String> argList = new ArrayList<String>();
			argList.add("WO"); // Status ref code
			argList.add(String.valueOf(wearerId));
			if (productId > 0)
				argList.add(String.valueOf(productId));
			if (sizeId > 0)
				argList.add(String.valueOf(sizeId));
			if (finishingMethodId > 0)
				argList.add(String.valueOf(finishingMethodId));
			argList.add("15"); // Status codes: In Process
			argList.add("20"); // Backorder
			argList.add("25"); // Partial

			String[] argArray = new String[argList.size()];
			argList.toArray(argArray);
			
			GenericRawResults<String[]> rawResults = queryRaw(query, argArray);

			List<String[]> results = rawResults.getResults();

			if (results != null && !results.isEmpty()) {
				hasOutstandingJob = true;
			} 
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return hasOutstandingJob;
	}
	
	public boolean hasWorkOrdersNotCompleted(long wearerId, long productId,
			long sizeId, long finishingMethodId) {
		boolean hasWorkOrder = false;

		try {
			List<String> argList = new ArrayList<String>();
			argList.add("WO"); // Status ref code
			argList.add(String.valueOf(wearerId));
			argList.add(String.valueOf(productId));
			argList.add(String.valueOf(sizeId));
			argList.add(String.valueOf(finishingMethodId));
			argList.add("30"); // Status codes: Completed
			argList.add("40"); // Deleted

			String[] argArray = new String[argList.size()];
			argList.toArray(argArray);
			
			GenericRawResults<String[]> rawResults = queryRaw("select 1 " + 
						   " from WORKORDERLINEDTO wol " + 
						   " join WORKORDERDTO wo on wo.ID = wol.WORKORDER_ID " + 
						   " join STATUSDTO s on s.ID = wo.STATUSDTO_ID and s.STATUSTYPE = ?" + 
						   " where wo.WEARER_ID = ?" + 
						   "   and wol.PRODUCT_ID = ?" + 
						   "   and wol.SIZE_ID = ?" + 
						   "   and wol.FINISHINGMETHOD_ID = ?" + 
						   "   and s.STATUSCODE not in (?, ?)" + 
						   "   and wol.QTYORDERED > (wol.QTYFILLED + wol.QTYCANCELLED)", 
						   argArray);

			List<String[]> results = rawResults.getResults();

			if (results != null && !results.isEmpty()) {
				hasWorkOrder = true;
			} 
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return hasWorkOrder;
	}
}
