package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WorkOrderDTO;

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
public class WorkOrderDBManager  extends RaBaseDaoImpl<WorkOrderDTO, Long>{
	private static final String TAG = WorkOrderDBManager.class.getCanonicalName();
	public WorkOrderDBManager(Class<WorkOrderDTO> daoClass) throws SQLException {
		super(daoClass);
	} 
	
	public WorkOrderDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, WorkOrderDTO.class);
	}
	
	public List<WorkOrderDTO> getWorkOrders(long customerId, long wearerId, boolean withoutCompleted){
		List<WorkOrderDTO> getWorkOrders = new ArrayList<WorkOrderDTO>();
		 		
		try {
			String query = "select wo.id,\n" + 
					       "       w.id,\n" + 
					       "       wo.workOrderNumber\n" + 
					       " from WorkOrderDTO wo, StatusDTO s, WearerDTO w\n" +
					       " where wo.customer_id = ? \n" + 
					       " and wo.statusDto_id = s.id\n" + 
					       " and wo.wearer_id = w.id\n" + 
					       " and s.statusCode " + (withoutCompleted ? " not in (30, 40)\n" : " = 30\n") + 
					       ((wearerId != -1) ? " and w.wearerID = ?" :"");
			
			
			GenericRawResults<String[]> rawResults = wearerId != -1 ? queryRaw(query, String.valueOf(customerId), String.valueOf(wearerId)) :
					queryRaw(query, String.valueOf(customerId));
			
			List<String[]> results = rawResults.getResults();

			for (String[] row : results) {
			    WorkOrderDTO workOrder = new WorkOrderDTO(); 
			    workOrder.setId(Long.parseLong(row[0]));
			    workOrder.setWearer(DatabaseHelper.getInstance().getWearerDBMgr().queryForId(Long.parseLong(row[1])));
			    workOrder.setWorkOrderNumber(Long.parseLong(row[2]));
			    getWorkOrders.add(workOrder);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return getWorkOrders;
		
	}
	
	public String getWorkOrderNumber(long workorderId){
		String workorderNumber = "";
		try {
			GenericRawResults<String[]> rawResults = queryRaw(
				"select wo.workOrderNumber\n" + 
						" from WorkOrderDTO wo\n" +
						" where wo.id = ? ", new String[] { String.valueOf(workorderId)});

			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				workorderNumber = results.get(0)[0];
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return workorderNumber;
	}
	
	public String getWorkOrderReason(long workorderId){
		String workorderReason = "";
		try {
			GenericRawResults<String[]> rawResults = queryRaw(
				"select r.description\n" + 
						" from WorkOrderDTO wo, ReasonCodeDTO r\n" +
						" where wo.reasonCode_id = r.id \n" +
						" and wo.id = ? ", 
				new String[] { String.valueOf(workorderId)});

			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				workorderReason = results.get(0)[0];
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return workorderReason;
	}
	
	public String getWorkOrderStatus(long workorderId){
		String workorderStatus = "";
		try {
			GenericRawResults<String[]> rawResults = queryRaw(
				"select s.statusDescription\n" + 
						" from WorkOrderDTO wo, StatusDTO s\n" +
						" where wo.statusDto_id = s.id \n" +
						" and wo.id = ? ", 
				new String[] { String.valueOf(workorderId)});

			List<String[]> results = rawResults.getResults();
			if (!results.isEmpty()) {
				workorderStatus = results.get(0)[0];
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return workorderStatus;
	}
	
	/**
	 * Check if the Customer has any workorders
	 * @param customerId
	 * @return true if work order is found else false
	 */
	public boolean hasWorkOrders(long customerId, long wearerId) {
		boolean hasWorkOrder = false;
		
		try {
			String query = "select wo.id\n" + 
						   " from WorkOrderDTO wo, WearerDTO w\n" + 
						   " where wo.wearer_id = w.id \n" + 
						   " and wo.customer_id = ? \n" + 
							((wearerId != -1) ? " and w.id = ?" : "");
			
			GenericRawResults<String[]> rawResults = wearerId != -1 ? queryRaw(query, String.valueOf(customerId), String.valueOf(wearerId)) :
																	  queryRaw(query, String.valueOf(customerId));
			
			List<String[]> results = rawResults.getResults();

			if (!results.isEmpty()) {
				hasWorkOrder = true;
			} 
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return hasWorkOrder;
	}
}
