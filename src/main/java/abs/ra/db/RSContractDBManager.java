/*
 * Reads contract rows in two ways: a count of contracts flagged as route-service contracts, and a
 * list of contracts still worth offering to a customer. The list is built with raw SQL. It relies
 * on RouteAssistantApp having a current route, because that route's driving date decides which
 * customer products count as active. Each result row's four columns are copied by hand into a new
 * RSContractDTO, so only id, code, description and the route-service flag are filled.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RSContractDBManager extends RaBaseDaoImpl<RSContractDTO, Long> {

    /**
     * Log entries from this class are written under InvoiceDBManager's class name.
     */
    private static final String TAG = InvoiceDBManager.class.getName();

    public RSContractDBManager(Class<RSContractDTO> clazz)
            throws SQLException {
        super(clazz);
    }

    public RSContractDBManager(ConnectionSource connectionSource, Class<RSContractDTO> class1) throws SQLException {
        super(connectionSource, class1);
    }
    
    /**
     * Returns true as soon as one contract has routeServiceContract set. A query error is logged
     * and gives false.
     */
    public boolean existRecordsWithRouteServiceContract(){
        try {
            QueryBuilder<RSContractDTO, Long> qbld = queryBuilder();
            qbld.where().eq("routeServiceContract", true);
            return qbld.countOf() > 0;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return false;
    }

    public List<RSContractDTO> getAllContractForCustomerID(long customerID, boolean includeRouteServiceContracts) {
        List<RSContractDTO> contractDTOs = new ArrayList<>();

        // If there is no current route, the later getDrivingDate call throws inside the try, and
        // the method returns an empty list.
        RouteDTO route = RouteAssistantApp.getCurrentRoute();


        try {
            // Selects contracts linked to the customer that have at least one contract product the
            // customer does not already hold. A product counts as held when it matches on product
            // and size and its dateInactive is after the driving date. DISTINCT collapses the
            // one-row-per-product join back to one row per contract.
            String customerSql = "SELECT DISTINCT rsc.id, rsc.code, rsc.description, rsc.routeservicecontract  " +
                    " FROM rscpercustomerdto rs, rscontractdto rsc, rscontractproddto rscp " +
                    " WHERE rs.customer_id = ? " +
                    "   AND rs.contract_id = rsc.id " +
                    "   AND rsc.id = rscp.contract_id " +
                    "   AND NOT EXISTS (SELECT 1 " +
                    "          FROM customerproductdto cp " +
                    "         WHERE cp.productDto_id = rscp.product_id " +
                    "           AND cp.sizeDto_id = rscp.sizeDefinition_id " +
                    "           AND cp.customer_id = rs.customer_id " +
                    "          AND cp.dateInactive > ?)\n ";

            // The optional UNION adds every route-service contract, whether or not it is linked to
            // the customer, and applies the same product filter. UNION also drops contracts
            // already returned by the first half.
            String routeServiceContact = (includeRouteServiceContracts ?
                    " UNION SELECT DISTINCT rsc.id, rsc.code, rsc.description, rsc.routeservicecontract  " +
                            " FROM rscontractdto rsc, rscontractproddto rscp " +
                            " WHERE rsc.routeServiceContract = ? " +
                            "   AND rsc.id = rscp.contract_id " +
                            "   AND NOT EXISTS (SELECT 1 " +
                            "          FROM customerproductdto cp " +
                            "         WHERE cp.productDto_id = rscp.product_id " +
                            "           AND cp.sizeDto_id = rscp.sizeDefinition_id " +
                            "           AND cp.customer_id = ? " +
                            "          AND cp.dateInactive > ?)\n ": "");

            // ORDER BY applies to the whole union. Contracts with flag 0 come before those with
            // flag 1, and each group is sorted by description.
            String query = customerSql + routeServiceContact + " ORDER BY rsc.routeservicecontract, rsc.description ASC";

            GenericRawResults<String[]> rawdtos = null;
            // The bound values must follow the placeholder order. With the union that is customer,
            // date, 1, customer, date, which is five values; without it there are only the first
            // two.
            if(includeRouteServiceContracts){
                rawdtos = queryRaw(query, String.valueOf(customerID), String.valueOf(route.getDrivingDate()), String.valueOf(1), String.valueOf(customerID), String.valueOf(route.getDrivingDate()));
            }else{
                rawdtos = queryRaw(query, String.valueOf(customerID), String.valueOf(route.getDrivingDate()));
            }

            List<String[]> rawRes = rawdtos.getResults();

            RSContractDTO contractDTO;
            for (String[] res : rawRes) {
                contractDTO = new RSContractDTO();
                contractDTO.setId(Long.parseLong(res[0]));
                contractDTO.setCode(res[1]);
                contractDTO.setDescription(res[2]);
                // The flag column arrives as text and is parsed as an integer. Only the value 1
                // maps to true.
                contractDTO.setRouteServiceContract(Integer.valueOf(res[3]) == 1);
                contractDTOs.add(contractDTO);
            }
        } catch (Exception e) {
            // On an error the list keeps the contracts mapped before the failure, and that list is
            // returned.
            RaLog.e(TAG, e);
        }

        return contractDTOs;
    }
}
