package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerAccountabilityDTO;
import abs.ra.dao.WearerAccountabilityInfo;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class WearerAccountabilityDBManager extends RaBaseDaoImpl<WearerAccountabilityDTO, Long> {

	private static final String TAG = WearerAccountabilityDBManager.class.getName();

	public WearerAccountabilityDBManager(Class<WearerAccountabilityDTO> clazz) throws SQLException {
		super(clazz);
	}

	public WearerAccountabilityDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, WearerAccountabilityDTO.class);
	}

	/**
	 * Checks if there are any Wearer Accountabilities or not.
	 * 
	 * @param route - Looked at when neither flag is set: the route and its driving date.
	 * @param isWearerMode - If true, only the Wearer Accountabilities for the 
	 *                       current wearer will be looked at.
	 * @param wearerModulePresent - If true (and not in wearer mode), the Wearer 
	 *                       Accountabilities for the current customer will be looked at.
	 * @return True or false.
	 */
	public boolean existsWearerAccountability(RouteDTO route, boolean isWearerMode, boolean wearerModulePresent) {
		
		try {
			if (isWearerMode) {
				String sql = "select count(*)\n"
							+ "  from WEARERACCOUNTABILITYDTO WA, \n"
							+ "       WEARERINVENTORYDTO WI, \n"
							+ "       WEARERDTO W\n"
							+ " where WI.WEARERINVENTORYID = WA.WEARERINVENTORYID\n"
							+ "   and WI.WEARERDTO_ID = W.ID\n"
							+ "   and W.ID = ?";
				
				GenericRawResults<String[]> rawResults = queryRaw(sql, String.valueOf(RouteAssistantApp.getCurrentWearerID()));
				List<String[]> results = rawResults.getResults();
				
				for (String[] resultArr : results) {
					//--> We found at least one DTO
					if (resultArr[0] != null && Integer.parseInt(resultArr[0]) > 0) return true;
				}
			} else if (wearerModulePresent){
				String sql = "select count(*)\n" 
							+ "  from WEARERACCOUNTABILITYDTO WA, WEARERINVENTORYDTO WI\n"
							+ " where WA.WEARERINVENTORYID = WI.WEARERINVENTORYID\n"
							+ "   and WI.CUSTOMERID = ?";
				
				GenericRawResults<String[]> rawResults = queryRaw(sql, String.valueOf(RouteAssistantApp.getCurrentCustomerID()));
				List<String[]> results = rawResults.getResults();
				
				for (String[] resultArr : results) {
					//--> We found at least one DTO
					if (resultArr[0] != null && Integer.parseInt(resultArr[0]) > 0) return true;
				}
			} else if (route != null){
				QueryBuilder<WearerAccountabilityDTO, Long> wearerAccDBQuery = queryBuilder();
				
				//--> Match on the route and its driving date
				wearerAccDBQuery.where().
					eq("routeDto_id", route.getId()).and().
					eq("deliveryDate", route.getDrivingDate());
								
				wearerAccDBQuery.join(DatabaseHelper.getInstance().getRouteDbMgr().queryBuilder());
				
				return wearerAccDBQuery.queryForFirst() != null;
			}
		} catch(SQLException e) {
			RaLog.e(TAG, e);
		}
		
		return false;
	}
	
	/**
	 * Get the list of customers and departments on the route for its driving 
	 * date, with the total quantity in and quantity out.
	 * 
	 * @param route
	 * 
	 * @return A list of WearerAccountabilityInfo.
	 */
	public List<WearerAccountabilityInfo> getRouteAccCustomers(RouteDTO route) {
		List<WearerAccountabilityInfo> customersAcc = new ArrayList<WearerAccountabilityInfo>(); 
		
		String sql = "select C.ID,\n"
			       + "       C.CUSTOMERNAME,\n"
			       + "       C.CUSTOMERNUMBER,\n"
			       + "       DP.DEPARTMENTNUMBER,\n"
			       + "       sum(WA.QTYIN) QTYIN,\n"
			       + "       sum(WA.QTYOUT) QTYOUT\n"
			       + "  from WEARERACCOUNTABILITYDTO WA,\n"
			       + "       WEARERINVENTORYDTO WI,\n"
			       + "       WEARERDTO W,\n"
			       + "       DEPARTMENTDTO DP,\n"
			       + "       CUSTOMERDTO C\n"
			       + " where WA.WEARERINVENTORYID = WI.WEARERINVENTORYID\n"
			       + "   and WI.WEARERDTO_ID = W.ID\n"
			       + "   and W.DEPARTMENTID = DP.ID\n"
			       + "   and DP.CUSTOMER_ID = C.ID\n"
			       + "   and WA.DELIVERYDATE = ?\n"
			       + "   and WA.ROUTEDTO_ID = ?\n"
			       + " group by C.CUSTOMERNAME, C.CUSTOMERNUMBER, DP.DEPARTMENTNUMBER\n";
		
		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, String.valueOf(route.getDrivingDate()), String.valueOf(route.getId()));
			List<String[]> results = rawResults.getResults();
		
			WearerAccountabilityInfo customersAccDto;
			for (String[] resultArr : results) {
				customersAccDto = new WearerAccountabilityInfo();
				customersAccDto.setCustomerId(Long.parseLong(resultArr[0]));
				customersAccDto.setCustomerName(resultArr[1]);
				customersAccDto.setCustomerNumber(resultArr[2]);
				customersAccDto.setDepartmentNr(Long.parseLong(resultArr[3]));
				customersAccDto.setQtyIn(Integer.parseInt(resultArr[4]));
				customersAccDto.setQtyOut(Integer.parseInt(resultArr[5]));
				customersAcc.add(customersAccDto);
			}
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		
		return customersAcc;
	}
	
	/**
	 * Get the list of wearers for a customer and department id, 
	 * with the total quantities in and out.
	 * 
	 * @param customerId
	 * @param departmentId
	 * 
	 * @return A list of WearerAccountabilityInfo.
	 */
	public List<WearerAccountabilityInfo> getWearerAccountabilitiesForCustomerIdAndDepartmentId(long customerId, long departmentId) {
		List<WearerAccountabilityInfo> wearerAccDTOs = new ArrayList<WearerAccountabilityInfo>();
		
		// Sort strategy 2 adds the admin number to the selection and the ordering
		int sortStrategy = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
		
		String sql = "select wDTO.id, "
				   + "       wDTO.wearerNumber, "
				   + (sortStrategy == 2 ?
						   " wDTO.adminNumber, " : "")
				   + "       wDTO.fullName, "
				   + 
				   "       sum(waDTO.qtyIn), "
				   + "       sum(waDTO.qtyOut) "
				   + "   from WearerAccountabilityDTO waDTO, "
				   + "       WearerInventoryDTO wiDTO, "
				   + "       WearerDTO wDTO where waDTO.wearerInventoryID =  wiDTO.wearerInventoryID "
				   + "   and wiDTO.wearerDto_id = wDTO.id "
				   + "   and wDTO.customerID = ? "
				   + "   and wDTO.departmentID = ? "
				   + " group by wDTO.wearerID, wDTO.wearerNumber, wDTO.fullName "
				   + " order by " + 
				   (sortStrategy == 2 ?
						   "length(wDTO.adminNumber) asc, wDTO.adminNumber ASC, " : "")
				   + "wDTO.wearerNumber ASC";
		
		int resultsIndex = 0;
		try {
			GenericRawResults<String[]> rawResults = queryRaw(sql, customerId + " ", departmentId + " ");
			List<String[]> results = rawResults.getResults();
		
			WearerAccountabilityInfo wearerInfo;
			for (String[] resultArr : results) {
				wearerInfo = new WearerAccountabilityInfo();
				resultsIndex = 0;
				wearerInfo.setWearerId(Long.parseLong(resultArr[resultsIndex++]));
				wearerInfo.setWearerNumber(Integer.parseInt(resultArr[resultsIndex++]));
				if (sortStrategy == 2)
					wearerInfo.setAdminNumber(resultArr[resultsIndex++]);
				wearerInfo.setWearerFullName(resultArr[resultsIndex++]);
				wearerInfo.setQtyIn(Integer.parseInt(resultArr[resultsIndex++]));
				wearerInfo.setQtyOut(Integer.parseInt(resultArr[resultsIndex++]));
				wearerAccDTOs.add(wearerInfo);
			}
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		
		return wearerAccDTOs;
	}
	
	/**
	 * Get the orders (in and out) information for a current wearer, or, in other words,
	 * the current wearer's ``wearer accountabilities`` information.
	 * 
	 * @return A list of WearerAccountabilityInfo instances. 
	 */
	public List<WearerAccountabilityInfo> getWearerAccProducts() {
		List<WearerAccountabilityInfo> productsList = new ArrayList<WearerAccountabilityInfo>(); 
		
		String sql = "select P.ID,\n"
		           + "       P.PRODUCTDESCRIPTION,\n"
		           + "       P.PRODUCTCODE,\n"
		           + "       S.SIZEDESCRIPTION,\n"
		           + "       WA.QTYIN,\n"
		           + "       WA.QTYOUT,\n"
		           + "       WA.DELIVERYDATE\n"
		           + "  from WEARERACCOUNTABILITYDTO WA,\n"
		           + "       WEARERINVENTORYDTO WI,\n"
		           + "       PRODUCTDTO P,\n"
		           + "       SIZEDTO S,\n"
		           + "       PRODUCTSIZEDTO PS,\n"
		           + "       WEARERDTO W where WA.WEARERINVENTORYID = WI.WEARERINVENTORYID\n"
		           + "   and P.ID = WI.PRODUCTDTOID\n"
		           + "   and S.ID = WI.SIZEDTOID\n"
		           + "   and PS.PRODUCTDTO_ID = WI.PRODUCTDTOID\n"
		           + "   and PS.SIZEDTO_ID = WI.SIZEDTOID\n"
		           + "   and W.ID = WI.WEARERDTO_ID" +
		           "   and W.ID = ?\n"
		           + " order by WA.DELIVERYDATE desc, P.PRODUCTCODE asc, PS.SIZESEQUENCE asc";
		
		try {		
			GenericRawResults<String[]> rawResults = 
					queryRaw(sql, String.valueOf(RouteAssistantApp.getCurrentWearerID()));
			
			List<String[]> results = rawResults.getResults();
			
			WearerAccountabilityInfo products;
			for (String[] resultArr : results) {
				products = new WearerAccountabilityInfo();
				products.setProductId(Long.parseLong(resultArr[0]));
				products.setProductDesc(resultArr[1]);
				products.setProductCode(resultArr[2]);
				products.setSize(resultArr[3]);
				products.setQtyIn(Integer.parseInt(resultArr[4]));
				products.setQtyOut(Integer.parseInt(resultArr[5]));
				products.setDeliveryDate(Long.parseLong(resultArr[6]));
				productsList.add(products);
			}
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		return productsList;
	}
}
