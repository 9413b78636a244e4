/*
 * Reads contract-product delivery-frequency rows with raw SQL through the ORMLite DAO inherited
 * from RaBaseDaoImpl, mapping each row back into an RSContractProdDelFDTO with the DAO's raw row
 * mapper. Each query keeps only frequencies at or above the customer's minimum delivery frequency,
 * read from CUSTOMERDTO in a subquery; two of them also require a whole multiple of that minimum
 * and cap the list at eight rows. Part of the input comes from RouteAssistantApp's current
 * contract product or current customer, so those must be set before calling. Errors are logged and
 * swallowed, giving null or an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains all the db related functions regarding Contract Product Frequency (RSContractProdDelFDTO)
 */
public class RSContractProdDelFDBManager extends RaBaseDaoImpl<RSContractProdDelFDTO, Long> {

    /**
     * Builds the DAO for the entity class through the base constructor; the second form binds it
     * to an explicit connection source.
     */
    public RSContractProdDelFDBManager(Class<RSContractProdDelFDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public RSContractProdDelFDBManager(ConnectionSource connectionSource, Class<RSContractProdDelFDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the current contract product's frequencies that are at least the customer's minimum
     * and a whole multiple of it, smallest first, at most eight. Example: minimum 2 and stored
     * frequencies 1, 2, 3, 4, 6 give 2, 4, 6. Returns null if the query throws.
     */
    public List<RSContractProdDelFDTO> getContractProductDelFreqs(CustomerDTO customerDTO) {

        List<RSContractProdDelFDTO> results = null;
        try {
            String sql = "select *\n" +
                    "  from RSCONTRACTPRODDELFDTO RSC\n" +
                    " where RSC.CONTRACTPROD_ID = ?\n" +
                    "   and RSC.DELIVERYFREQUENCY >=\n" +
                    "       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)\n" + 
                    "   and RSC.DELIVERYFREQUENCY % ? = 0\n" +
                    " order by RSC.DELIVERYFREQUENCY asc limit ?";
            RawRowMapper<RSContractProdDelFDTO> mapper = getRawRowMapper();
            // Arguments bind in placeholder order: contract product id from RouteAssistantApp,
            // customer id for the minimum subquery, the minimum itself as the modulus, then the
            // row limit.
            GenericRawResults<RSContractProdDelFDTO> rawResults = queryRaw(sql, mapper, String.valueOf(RouteAssistantApp.getCurrentContractProductId()),
                    String.valueOf(customerDTO.getId()),String.valueOf(customerDTO.getMinDeliveryFrequency()),String.valueOf(8));
            results = rawResults.getResults();
        } catch (Exception e) {
            RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
        }
        return results;
    }
    
    /**
     * Lists frequencies of every contract product whose product, size and finishing method match
     * the customer product, taken only from contracts linked to the current customer whose
     * route-service flag matches isRouteContract, at or above the customer's minimum and not yet
     * held by the customer product. The list starts empty, so a failure returns an empty list
     * rather than null; no distinct is applied, so a frequency can appear once per matching
     * contract product.
     */
    public List<RSContractProdDelFDTO> getRemainingContractProdDelF(CustomerProductDTO customerProductDTO, boolean isRouteContract) {
        List<RSContractProdDelFDTO> results = new ArrayList<>();
        try {
            
            RawRowMapper<RSContractProdDelFDTO> custDelMapper = getRawRowMapper();
            
            // Both branches hold the same SQL text; isRouteContract only changes the value bound
            // to RSC.ROUTESERVICECONTRACT below.
            String sql = isRouteContract
            	?  "select RSCPDF.*\n" +
            	"  from RSCONTRACTPRODDELFDTO RSCPDF, RSCONTRACTPRODDTO RSCP\n" +
            	 " where RSCPDF.CONTRACTPROD_ID = RSCP.ID\n" +
            	 "   and RSCP.PRODUCT_ID = ?\n" +
            	 "   and RSCP.SIZEDEFINITION_ID = ?\n" +
            	 "   and RSCP.FINISHINGMETHOD_ID = ?\n" +
            	 "   and RSCPDF.DELIVERYFREQUENCY >=\n" +
            	 "       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)\n" +
            	 "   and RSCPDF.DELIVERYFREQUENCY not in\n" +
            	 "       (select D. DELIVERYFREQUENCY\n" +
            	 "          from CUSTOMERPRODDELFDTO D\n" +
            	 "         where D.CUSTOMERPRODUCT_ID = ?)\n" +
            	 "   and RSCP.CONTRACT_ID in\n" +
            	 "       (select distinct RSC.ID\n" +
            	 "          from RSCPERCUSTOMERDTO RS, RSCONTRACTDTO RSC\n" +
            	 "         where RS.CUSTOMER_ID = ?\n" +
            	 "           and RS.CONTRACT_ID = RSC.ID\n" +
            	 "           and RSC.ROUTESERVICECONTRACT = ?)\n" +
            	 "\n" +
            	 " order by RSCPDF.DELIVERYFREQUENCY asc\n" 
            	 
            	:   
            	"select RSCPDF.*\n" +
            	"  from RSCONTRACTPRODDELFDTO RSCPDF, RSCONTRACTPRODDTO RSCP\n" +
            	" where RSCPDF.CONTRACTPROD_ID = RSCP.ID\n" +
            	"   and RSCP.PRODUCT_ID = ?\n" +
            	"   and RSCP.SIZEDEFINITION_ID = ?\n" +
            	"   and RSCP.FINISHINGMETHOD_ID = ?\n" +
            	"   and RSCPDF.DELIVERYFREQUENCY >=\n" +
            	"       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)\n" +
            	"   and RSCPDF.DELIVERYFREQUENCY not in\n" +
            	"       (select D. DELIVERYFREQUENCY\n" +
            	"          from CUSTOMERPRODDELFDTO D\n" +
            	"         where D.CUSTOMERPRODUCT_ID = ?)\n" +
            	"   and RSCP.CONTRACT_ID in\n" +
            	"       (select distinct RSC.ID\n" +
            	"          from RSCPERCUSTOMERDTO RS, RSCONTRACTDTO RSC\n" +
            	"         where RS.CUSTOMER_ID = ?\n" +
            	"           and RS.CONTRACT_ID = RSC.ID\n" +
            	"           and RSC.ROUTESERVICECONTRACT = ?)\n" +
            	"\n" +
            	" order by RSCPDF.DELIVERYFREQUENCY asc\n";
            
            GenericRawResults<RSContractProdDelFDTO> rawResults;
            // Placeholders in order: product, size, finishing method, current customer for the
            // minimum, the customer product whose frequencies are excluded, current customer again
            // for the contract link, then the flag, 1 when isRouteContract is true and 0
            // otherwise.
            if (isRouteContract) {
            	rawResults = queryRaw(sql, custDelMapper, String.valueOf(customerProductDTO.getProductDTO().getId()),
            			String.valueOf(customerProductDTO.getSizeDTO().getId()),
            			String.valueOf(customerProductDTO.getFinMethodDTO().getID()),
            			String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
            			String.valueOf(customerProductDTO.getId()),String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(1));
	        } else {
	        	rawResults = queryRaw(sql, custDelMapper, String.valueOf(customerProductDTO.getProductDTO().getId()),
            			String.valueOf(customerProductDTO.getSizeDTO().getId()),
            			String.valueOf(customerProductDTO.getFinMethodDTO().getID()),
            			String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
            			String.valueOf(customerProductDTO.getId()),String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(0));
	        }
            
            results = rawResults.getResults(); 	
              
             
        } catch (Exception e) {
            RaLog.e(RSContractProdDelFDBManager.class.getName(), e.getMessage(), e);
        }
        return results;
    }
    
    

    
    /**
     * Offers frequencies still open for a customer product when customerProductId is positive,
     * otherwise for the contract product, ascending and at most eight. A frequency is dropped when
     * a type 500 transaction of this customer records it in LONG3 for a matching product, when the
     * customer already holds it on a customer product with the same product, size and finishing
     * method, or when it is not a multiple of the customer's minimum. Returns null on failure.
     */
    public List<RSContractProdDelFDTO> getRemainedContractProductDelFreqs(long customerProductId, long contractProdcutId,
    		CustomerDTO customerDTO) {

        List<RSContractProdDelFDTO> results = null;
        
        try {
        	// distinct collapses copies made when the customer product join matches several rows
        	// for one frequency. The final exists clause means: if the contract product has any
        	// rows in RSCONTRACTPRODCOMPLDELFREQDTO, only frequencies listed there pass, through
        	// the left-joined RSCPCDF being non-null; with no such rows every frequency passes.
        	String sql = "select distinct CPD.*\n" +
        			"  from RSCONTRACTPRODDTO RCP\n" +
        			"  left outer join CUSTOMERPRODUCTDTO CP\n" + 
        			"    on RCP.PRODUCT_ID = CP.PRODUCTDTO_ID\n" +
        			"   and RCP.SIZEDEFINITION_ID = CP.SIZEDTO_ID\n" +
        			"   and RCP.FINISHINGMETHOD_ID = CP.FINISHINGMETHODDTO_ID\n" +
        			"  join RSCONTRACTPRODDELFDTO CPD\n" + 
        			"    on RCP.ID = CPD.CONTRACTPROD_ID\n" +
        			"  left outer join RSCONTRACTPRODCOMPLDELFREQDTO RSCPCDF\n" +
        			"    on (CPD.CONTRACTPROD_ID = RSCPCDF.CONTRACTPROD_ID and\n" +
        			"       CPD.DELIVERYFREQUENCY = RSCPCDF.DELIVERYFREQUENCY)\n" +
        			"   where " + (customerProductId > 0 ? "CP.ID = ?\n" : "RCP.ID = ?\n") +
        			"   and CPD.ID not in\n" +
        			"       (select CPD2.ID\n" + 
        			"          from TRANSACTIONDTO        T,\n" +
        			"               CUSTOMERPRODUCTDTO    CP2,\n" +
        			"               RSCONTRACTPRODDTO     RCP2,\n" +
        			"               RSCONTRACTPRODDELFDTO CPD2\n" +
        			"         where T.CUSTOMERPRODUCT_ID = CP2.ID\n" +
        			"           and T.CUSTOMERID = ?\n" +
        			"           and RCP2.PRODUCT_ID = CP2.PRODUCTDTO_ID\n" +
        			"           and RCP2.SIZEDEFINITION_ID = CP2.SIZEDTO_ID\n" +
        			"           and RCP2.FINISHINGMETHOD_ID = CP2.FINISHINGMETHODDTO_ID\n" +
        			"           and RCP2.ID = CPD2.CONTRACTPROD_ID\n" +
        			"           and CPD2.DELIVERYFREQUENCY = T.LONG3\n" +
        			"           and T.TYPE = ?)\n" +
        			"   and CPD.DELIVERYFREQUENCY not in\n" +
        			"       (select CPD3.DELIVERYFREQUENCY\n" +
        			"          from RSCONTRACTPRODDTO RCP3\n" +
        			"          left outer join CUSTOMERPRODUCTDTO CP3\n" +
        			"            on (RCP3.PRODUCT_ID = CP3.PRODUCTDTO_ID and\n" +
        			"               RCP3.SIZEDEFINITION_ID = CP3.SIZEDTO_ID and\n" +
        			"               RCP3.FINISHINGMETHOD_ID = CP3.FINISHINGMETHODDTO_ID)\n" +
        			"          left outer join CUSTOMERPRODUCTDTO CP4\n" +
        			"            on (CP4.PRODUCTDTO_ID = CP3.PRODUCTDTO_ID and\n" +
        			"               CP4.SIZEDTO_ID = CP3.SIZEDTO_ID and\n" +
        			"               CP4.FINISHINGMETHODDTO_ID = CP3.FINISHINGMETHODDTO_ID)\n" +
        			"          join CUSTOMERPRODDELFDTO CPD3\n" +
        			"            on CP3.ID = CPD3.CUSTOMERPRODUCT_ID\n" +
        			"           and CPD3.DELIVERYFREQUENCY >=\n" + 
        			"               (select C.MINDELIVERYFREQUENCY\n" +
        			"                  from CUSTOMERDTO C\n" +
        			"                 where C.ID = CP3.CUSTOMER_ID)\n" +
        			"         where CP3.CUSTOMER_ID = ?\n" + 
        			"           and " + (customerProductId > 0 ? "CP4.ID = ?\n" : "RCP3.ID = ?\n") +
        			")"+
        			"   and CPD.DELIVERYFREQUENCY % ? = 0\n" +
        			"   and ((exists (select 1\n" +
        			"                   from RSCONTRACTPRODCOMPLDELFREQDTO RSCPCDF2\n" +
        			"                  where RSCPCDF2.CONTRACTPROD_ID = CPD.CONTRACTPROD_ID) and\n" +
        			"        RSCPCDF.CONTRACTPROD_ID is not null) or not exists\n" +
        			"        (select 1\n" +
        			"           from RSCONTRACTPRODCOMPLDELFREQDTO RSCPCDF3\n" +
        			"          where RSCPCDF3.CONTRACTPROD_ID = CPD.CONTRACTPROD_ID))\n" +
        			" order by CPD.DELIVERYFREQUENCY asc\n" +
        			" limit ?";
 
        	RawRowMapper<RSContractProdDelFDTO> mapper = getRawRowMapper();
        	GenericRawResults<RSContractProdDelFDTO> rawResults;        	
        	// Seven arguments in placeholder order: the selected id, customer id for the
        	// transactions, transaction type 500, customer id again, the selected id again (both
        	// expressions yield the same value), the minimum as modulus, and limit 8. Example:
        	// customerProductId 0 and contractProdcutId 42 make both id filters RCP.ID = 42 and
        	// RCP3.ID = 42.
        	rawResults = queryRaw(sql, mapper, String.valueOf(customerProductId >0 ? customerProductId : contractProdcutId),
        			          String.valueOf(customerDTO.getId()),String.valueOf(500),String.valueOf(customerDTO.getId()), String.valueOf(customerProductId <= 0? contractProdcutId : customerProductId),String.valueOf(customerDTO.getMinDeliveryFrequency()),String.valueOf(8));
       
            results = rawResults.getResults();
        } catch (Exception e) {
            RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
        }
        return results;
    }
    

}
