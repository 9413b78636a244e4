/*
 * Reads the allowed change entries for contract products. getContractProductChanges filters on the
 * current contract product id held by RouteAssistantApp and sorts by changes.
 * getRemainingContractProdChng uses raw SQL to find the changes offered for a customer product's
 * product, size and finishing method that the current customer product does not yet have. That
 * query is limited to contracts tied to the current customer. The two lookups also differ on
 * failure: the first returns null and the second returns an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RSContractProdChngDBManager extends
        RaBaseDaoImpl<RSContractProdChngDTO, Long> {
    
    public static final String TAG = RSContractProdChngDBManager.class.getName();

    public RSContractProdChngDBManager(Class<RSContractProdChngDTO> clazz) throws SQLException {
        super(clazz);
    }
    
    public RSContractProdChngDBManager(ConnectionSource connectionSource, Class<RSContractProdChngDTO> class1) throws SQLException {
        super(connectionSource, class1);
    }

    /**
     * Returns the rows sorted ascending by changes. It returns null, not an empty list, when the
     * query fails, so callers must check for null.
     */
    public List<RSContractProdChngDTO> getContractProductChanges() {
        List<RSContractProdChngDTO> contractProdChngDTOList = null;
        try {
        	QueryBuilder<RSContractProdChngDTO, Long> qbld = queryBuilder();
            qbld.where().eq("contractProd_id", RouteAssistantApp.getCurrentContractProductId());
            qbld.orderBy("changes", true);
            contractProdChngDTOList = qbld.query();
        } catch (Exception ex) {
        	RaLog.e(TAG ,"",ex);
        }

        return contractProdChngDTOList;
    }
    
    public List<RSContractProdChngDTO> getRemainingContractProdChng(CustomerProductDTO customerProdDTO, boolean includeRouteServiceContracts){
    	List<RSContractProdChngDTO> cpContractProdChngDTOList = new ArrayList<>();
    	
    	try{
    		// Matches contract products by the product, size and finishing method of
    		// customerProdDTO. It then excludes changes already stored for the current customer
    		// product id from RouteAssistantApp, which is a separate source from the argument. In
    		// the contract subquery AND binds tighter than OR, so the added clause brings in every
    		// contract flagged as a route-service contract as well as the customer's own linked
    		// contracts.
    		String query = "select RSCPCH.*\n"
    	           		+"  from RSCONTRACTPRODCHNGDTO RSCPCH, RSCONTRACTPRODDTO RSCP\n"
    	           		+" where RSCPCH.CONTRACTPROD_ID = RSCP.ID\n"
    	           		+"   and RSCP.PRODUCT_ID = ?\n"
    	           		+"   and RSCP.SIZEDEFINITION_ID = ?\n"
    	           		+"   and RSCP.FINISHINGMETHOD_ID = ?\n"
    	           		+"   and RSCPCH.CHANGES not in\n"
    	           		+"       (select D.CHANGES\n"
    	           		+"          from CUSTOMERPRODCHNGDTO D\n"
    	           		+"         where D.CUSTOMERPRODUCT_ID = ?)\n"
    	           		+"   and RSCP.CONTRACT_ID in\n"
    	           		+"       (select distinct RSC.ID\n"
    	           		+"          from RSCPERCUSTOMERDTO RS, RSCONTRACTDTO RSC\n"
    	           		+"         where RS.CUSTOMER_ID = ?\n"
    	           		+"           and RS.CONTRACT_ID = RSC.ID" + (includeRouteServiceContracts ? "           or RSC.ROUTESERVICECONTRACT = ?\n" : "\n") + ")\n"
    	           		+" order by RSCPCH.CHANGES asc\n";
    		// The bound values follow the placeholder order: product, size, finishing method,
    		// current customer product, current customer, and then 1 for the route-service flag,
    		// which is passed only when that clause is in the SQL. Each result row is mapped back
    		// to an entity by the DAO's raw row mapper.
    		cpContractProdChngDTOList = (includeRouteServiceContracts 
    			? queryRaw(
                    query , this.getRawRowMapper() , String.valueOf(customerProdDTO.getProductDTO().getId()),
                    String.valueOf(customerProdDTO.getSizeDTO().getId()),
                    String.valueOf(customerProdDTO.getFinMethodDTO().getID()),
                    String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()),
                    String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
                    String.valueOf(1)) 
                : queryRaw(
                    query , this.getRawRowMapper() , String.valueOf(customerProdDTO.getProductDTO().getId()),
                    String.valueOf(customerProdDTO.getSizeDTO().getId()),
                    String.valueOf(customerProdDTO.getFinMethodDTO().getID()),
                    String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()),
                    String.valueOf(RouteAssistantApp.getCurrentCustomerID()))).getResults();
    	}catch(Exception e){
    		// The list stays the empty one created above, so a failure returns an empty result
    		// instead of null.
    		RaLog.e(TAG, e.getMessage(), e);
    	}
    	
    	return cpContractProdChngDTOList;
    }
    
}
