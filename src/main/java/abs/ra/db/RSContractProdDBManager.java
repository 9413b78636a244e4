/*
 * Manages contract-product rows, each tying a product, size definition and finishing method to a
 * contract. Rows can be deleted for one contract or for a list of contract ids. Raw-SQL lookups
 * find contract products the current customer does not yet hold as a customer product active after
 * the current route's driving date. A reverse lookup finds the contract product matching the
 * current customer product. These lookups read the current customer, customer product and route
 * from RouteAssistantApp. They map "RSCP.*" rows back through getRawRowMapper, so the selected
 * columns must match the entity's fields.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RSContractProdDBManager extends RaBaseDaoImpl<RSContractProdDTO, Long> {

    private static final String TAG = RSContractProdDBManager.class.getName();

    public RSContractProdDBManager(Class<RSContractProdDTO> clazz) throws SQLException {
        super(clazz);
    }

    public RSContractProdDBManager(ConnectionSource connectionSource, Class<RSContractProdDTO> class1) throws SQLException {
        super(connectionSource, class1);
    }

    public void deleteContractProducts(RSContractDTO contractDTO) {
        try {
            // The contract id is bound as a string by appending it to an empty string. Errors are
            // logged under ContactDBManager's class name and not rethrown.
            updateRaw("delete from RSContractProdDTO where contract_id = ?",
                    contractDTO.getId() + "");
        } catch (Exception e) {
            RaLog.e(ContactDBManager.class.getName(), e);
        }
    }

    public void deleteContractProducts(List<Long> contractIDs) {
        // A null or empty id list leaves the method before a statement is built, so nothing is
        // deleted.
        if (contractIDs == null || contractIDs.isEmpty()) {
            return;
        }
        try {
            DeleteBuilder<RSContractProdDTO, Long> dBuilder = this.deleteBuilder();
            dBuilder.where().in("contract_id", contractIDs);
            dBuilder.delete();
        } catch (Exception ex) {
            RaLog.e(ContactDBManager.class.getName(), "", ex);
        }
    }

    /**
     * Returns products from contracts linked to the current customer whose ROUTESERVICECONTRACT is
     * 0. A product is left out when the customer already has a customer product with the same
     * product, size and finishing method that is active after the driving date.
     */
    public List<RSContractProdDTO> getContractProductsForPredefinedContracts() {
        List<RSContractProdDTO> rscProds = new ArrayList<>();
        RouteDTO route = RouteAssistantApp.getCurrentRoute();
        try {
            String query = " select RSCP.* \n" +
                    "   from RSCONTRACTPRODDTO RSCP, RSCPerCustomerDTO CUST, RSContractDTO CONTRACTS \n" +
                    "  where  RSCP.CONTRACT_ID = CUST.CONTRACT_ID \n" +
                    "      and RSCP.CONTRACT_ID = CONTRACTS.ID \n" +
                    "      and CUST.CUSTOMER_ID =  ? \n" +
                    "      and CONTRACTS.ROUTESERVICECONTRACT = ?  \n" +
                    "       and not exists (select 1 \n" +
                    "                                   from CUSTOMERPRODUCTDTO CP\n" +
                    "                                where CP.PRODUCTDTO_ID = RSCP.PRODUCT_ID\n" +
                    "                                    and CP.SIZEDTO_ID = RSCP.SIZEDEFINITION_ID\n" +
                    "                                    and CP.FINISHINGMETHODDTO_ID = RSCP.FINISHINGMETHOD_ID\n" +
                    "                                    and CP.CUSTOMER_ID = ? \n" +
                    "                                    and CP.dateinactive > ?  )\n";
            // Bound in placeholder order: customer id, flag 0, customer id again for the subquery,
            // and the driving date.
            GenericRawResults<RSContractProdDTO> result = queryRaw(query,
                    getRawRowMapper(),
                    "" + RouteAssistantApp.getCurrentCustomerID(),
                    "" + 0,
                    "" + RouteAssistantApp.getCurrentCustomerID(),
                    "" + route.getDrivingDate());

            rscProds = result.getResults();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return rscProds;
    }

    public List<RSContractProdDTO> getContractProducts(String[] contractIdList) {
        RouteDTO route;
        route = RouteAssistantApp.getCurrentRoute();
        List<RSContractProdDTO> rscProds = null;
        try {
            // A null array switches the filter to "is null", which picks contract products with no
            // contract. Otherwise one placeholder is made per id, so three ids give "in (?,?,?)".
            // The customer id and driving date are written into the SQL text instead of being
            // bound. The join to PRODUCTDTO exists for ordering by product code, and it drops rows
            // whose product has no PRODUCTDTO entry.
            String query = "select RSCP.*\n" +
                    "  from RSCONTRACTPRODDTO RSCP, PRODUCTDTO P\n" +
                    " where RSCP.CONTRACT_ID" +
                    (contractIdList == null ? " is null \n" : " in (" + TextUtils.join(",", Collections.nCopies(contractIdList.length, "?")) + ")\n") +
                    "   and not exists (select 1\n" +
                    "          from CUSTOMERPRODUCTDTO CP\n" +
                    "         where CP.PRODUCTDTO_ID = RSCP.PRODUCT_ID\n" +
                    "           and CP.SIZEDTO_ID = RSCP.SIZEDEFINITION_ID\n" +
                    "           and CP.FINISHINGMETHODDTO_ID = RSCP.FINISHINGMETHOD_ID\n" +
                    "           and CP.CUSTOMER_ID = " + RouteAssistantApp.getCurrentCustomerID() +
                    "           and CP.dateinactive > " + route.getDrivingDate() +
                    "  )\n" +
                    "    and RSCP.PRODUCT_ID = P.ID\n" +
                    "    order by P.PRODUCTCODE asc";
            // The ids are bound in array order to the generated placeholders. A null array sends
            // no arguments, which matches the "is null" form.
            GenericRawResults<RSContractProdDTO> result = queryRaw(query,
                    getRawRowMapper(),
                    contractIdList == null ? new String[0] : contractIdList);
            rscProds = result.getResults();
        } catch (Exception e) {
            // Unlike the predefined-contract lookup, this one returns null when the query fails.
            RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
        }
        return rscProds;
    }

    /**
     * Returns the id of a contract product with the same product, size and finishing method as the
     * current customer product, provided that customer product belongs to the current customer. It
     * returns 0 when there is no match or an error occurs.
     */
    public long getContractProductForCustomerProductId() {
        List<RSContractProdDTO> rscProds;
        long contractProductID = 0;
        try {
            String query = "select RS.*\n" +
                    "  from RSCONTRACTPRODDTO RS, CUSTOMERPRODUCTDTO CP\n" +
                    " where CP.PRODUCTDTO_ID = RS.PRODUCT_ID\n" +
                    "   and CP.SIZEDTO_ID = RS.SIZEDEFINITION_ID\n" +
                    "   and CP.FINISHINGMETHODDTO_ID = RS.FINISHINGMETHOD_ID\n" +
                    "   and CP.ID = ?\n" +
                    "   and CP.CUSTOMER_ID = ?\n";
            GenericRawResults<RSContractProdDTO> result = queryRaw(query,
                    getRawRowMapper(),
                    "" + RouteAssistantApp.getCurrentCustomerProductId(),
                    "" + RouteAssistantApp.getCurrentCustomerID());
            rscProds = result.getResults();
            // With no ORDER BY, the first matching row is taken when several contracts offer the
            // same combination, and which row comes first depends on the database.
            contractProductID = rscProds == null || rscProds.isEmpty() ? 0 : rscProds.get(0).getId();
        } catch (Exception e) {
            RaLog.e(RSContractProdDBManager.class.getName(), e.getMessage(), e);
        }
        return contractProductID;
    }
}
