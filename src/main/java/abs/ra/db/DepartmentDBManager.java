package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DepartmentDBManager extends RaBaseDaoImpl<DepartmentDTO, Long>{

	public static final String TAG = DepartmentDBManager.class.getName();
	
    public DepartmentDBManager(Class<DepartmentDTO> pDataClass) throws SQLException {
        super(pDataClass);
    }

    public DepartmentDBManager(ConnectionSource pConnectionSource) throws SQLException {
        super(pConnectionSource, DepartmentDTO.class);
    }

	/**
     * Sets all current DepartmentDTO in the database 
     * for a list of RouteDTOs to inactive.
     * This method is invoked when starting a synchronization process.
     *
     * @param pRouteDTOIDs
     */
	public void inactivateAllRecords(List<Long> pRouteDTOIDs) {
		try {
			updateRaw("update DepartmentDTO " +
						"   set ACTIVEYN = ?\n" +
						" where customer_id in\n" +
						"       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(pRouteDTOIDs) + "))\n",
						Utils.getArgumentsWithList(pRouteDTOIDs, String.valueOf(0)));
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
	}
	
	/**
     * Method that will delete all department that do not have any relationship and their Active
     * Flag is already set to 0 (inactive)
     */
    public void cleanRelatedDepartmentsForRouteDeleted() {
        try {
        	updateRaw("delete from DepartmentDTO where ActiveYN = ?", new String[] {String.valueOf(0)});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
    }
    
    /**
     * To get all the Departments Per Customer
     * 
     * @param pCustomerID Customer ID that will be used to filter the query
     * 
     * @return All the Departments Per Customer
     */
	public List<DepartmentDTO> getAllDepartmentsPerCustomer(long pCustomerID) {
		List<DepartmentDTO> mDepartmentDTOList = null;
		
		try {
			final QueryBuilder<DepartmentDTO, Long> queryBuilder = queryBuilder();
			queryBuilder.where().eq("customer_id", pCustomerID).and().eq("activeYn", true);
			queryBuilder.orderBy("departmentDescription", true);
			mDepartmentDTOList = queryBuilder.query();
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		
		return mDepartmentDTOList;
	}

	/**
	 * Retrieves the DepartmentDTO related to a ConsumptionPointDTO
	 * 
	 * @param pConsumptionPointId used to obtain the DepartmentDTO
	 * 
	 * @return The DepartmentDTO related to the pConsumptionPointId
	 */
	public DepartmentDTO getDepartmentByConsumptionPoint(long pConsumptionPointId) {
		DepartmentDTO mDepartmentDTO = null;
		
		try {
			ConsumptionPointDTO mConsumptionPointDTO = DatabaseHelper.getInstance().
					                                               getConsumptionPointDBManager().
					                                                             queryForId(pConsumptionPointId);
			mDepartmentDTO = mConsumptionPointDTO.getDepartment();
			refresh(mDepartmentDTO);
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return mDepartmentDTO;
	}
	
	/**
	 * Retrieves the DepartmentNumber associated to 
	 * the current Wearer
	 * 
	 * @return Department number from database
	 */
	public String getDepartmentNumberForWearer() {
		try {
			GenericRawResults<String[]> mResult = 
					queryRaw("select D.DEPARTMENTNUMBER\n" +
							  "  from WEARERDTO W, DEPARTMENTDTO D\n" +
							  " where W.DEPARTMENTID = D.ID\n" +
							  "   and W.ID = ?\n", 
							new String[] {String.valueOf(RouteAssistantApp.getCurrentWearerID())});
			
			for (String[] mResultArray : mResult.getResults()) {
			    return mResultArray[0];
			}
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}

		return "";	
	}
	
	/**
	 * The Departments of all the Delivery Consumption Points
	 * that are not registered on the Consumption Point Product
	 * related options table.
	 * Filtered by the current customer product and customer
	 * 
	 * @return All Departments of the Delivery Consumption Points
	 *         that are not related to the Consumption Point Product
	 *         related options table
	 */
	public List<DepartmentDTO> getDepartmentsForDeliveryCP() {
		List<DepartmentDTO> deliveryDepartments = new ArrayList<DepartmentDTO>();
		
		try {
			GenericRawResults<String[]> result = 
					queryRaw("select distinct D.ID,\n" +
						"                D.DEPARTMENTDESCRIPTION,\n" +
						"                D.DEPARTMENTNUMBER,\n" +
						"                D.SERVICEDAYS\n" +
						"  \t\t  from CONSUMPTIONPOINTDTO CP, DEPARTMENTDTO D\n" +
						" \t\t where CP.ID not in (select CPP.CONSUMPTIONPOINT_ID\n" +
						"                         \t   from CONSUMPPOINTPRODDTO CPP\n" +
						"                             where CPP.CONSUMPTIONPOINT_ID = CP.ID\n" +
						"                               and CPP.CUSTOMERPRODUCT_ID = ?)\n" +
						"          and CP.DEPARTMENTID = D.ID\n" +
						"          and CP.CUSTOMERID = ?\n" +
						"          and IFNULL(D.SERVICEDAYS, '') <> ''\n",
						new String[] {String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(RouteAssistantApp.getCurrentCustomerID())});
			
			for(String[] departmentArray : result.getResults()) {
				DepartmentDTO department = new DepartmentDTO();
				department.setId(Long.parseLong(departmentArray[0]));
				department.setDepartmentDescription(departmentArray[1]);
				department.setDepartmentNumber(Long.parseLong(departmentArray[2]));
				department.setServiceDays(departmentArray[3]);
				deliveryDepartments.add(department);
			}
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		
		return deliveryDepartments;
	}
}
