/*
 * Manages consumption point rows: marking those of routed customers inactive and deleting them,
 * reading a stop's POV barcode and matching it against a transaction, and listing points per
 * customer, per department, without products, or with ordered products. Values for the current
 * customer, customer product, stop and consumption point come from RouteAssistantApp, and
 * transactions come through the DatabaseHelper singleton. inactivateAllRecords writes the '0' flag
 * that cleanRelatedConsPointsForRouteDeleted deletes on. Errors are logged and give null, false or
 * an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ConsumptionPointDBManager extends RaBaseDaoImpl<ConsumptionPointDTO, Long> {

    public static final String TAG = ConsumptionPointDBManager.class.getName();

    public ConsumptionPointDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ConsumptionPointDTO.class);
    }

    public ConsumptionPointDBManager(Class<ConsumptionPointDTO> type) throws SQLException {
        super(type);
    }

    /**
     * Sets activeYN to '0' on each consumption point whose customer is on a stop of any given
     * route. Utils builds one placeholder per route id and an argument array that joins the ids
     * with '0'. That array must put the SET value first and the IN values after it.
     */
    public void inactivateAllRecords(List<Long> routeIds) {
        try {
            this.updateRaw("update ConsumptionPointDTO\n" +
                            "   set activeYN = ?\n" +
                            " where customerID in\n" +
                            "       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeIds) + "))\n",
                    Utils.getArgumentsWithList(routeIds, String.valueOf(0))
            );
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * MAX over all points of the stop's customer yields one row. The result stays null when no
     * point matches or none has a barcode.
     */
    public String getPOVBarcode(long stopId) {
        String povBarcode = null;
        try {
            for (String[] c : queryRaw("select max(cp.POVBarcode) from ConsumptionPointDTO cp, StopDTO st\n" +
                    " where cp.customerID = st.customerID\n" +
                    "and st.id = ?", new String[]{String.valueOf(stopId)}).getResults()) {
                if (c[0] != null) {
                    povBarcode = c[0];
                }
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return povBarcode;
    }

    /**
     * True only when the current stop has a type-220 transaction for the current consumption point
     * and its string1 equals that point's POV barcode. A null string1 throws inside the try and
     * yields false.
     */
    public boolean isConsumptionPointAlreadyPOVisited() {
        boolean flag = false;
        try {
            TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForConsPoint(RouteAssistantApp.getCurrentStopID(), 220, RouteAssistantApp.getCurrentConsumptionPointID());
            ConsumptionPointDTO consumptionPointDTO = queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
            if (transactionDTO != null && consumptionPointDTO != null && transactionDTO.getString1().equals(consumptionPointDTO.getPovBarcode())) {
                flag = true;
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return flag;
    }

    /**
     * Deletes every row whose ActiveYN is '0' for any customer, including the rows
     * inactivateAllRecords marked.
     */
    public void cleanRelatedConsPointsForRouteDeleted() {
        try {
            this.updateRaw("delete from ConsumptionPointDTO where ActiveYN = ?", new String[]{"0"});
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Returns the customer's active points ordered by consPointNr ascending. It gives null, not an
     * empty list, when the query fails.
     */
    public List<ConsumptionPointDTO> getAllConsumptionPointsPerCustomer(long customerID) {
        List<ConsumptionPointDTO> consumptionPoints = null;
        try {
            QueryBuilder<ConsumptionPointDTO,Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("customerID", customerID).and().eq("activeYN", true);
            queryBuilder.orderBy("consPointNr", true);
            consumptionPoints =  queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return consumptionPoints;
    }

    public List<ConsumptionPointDTO> getAllConsumptionPointsPerDepartment(long departmentID) {
        List<ConsumptionPointDTO> consumptionPoints = null;
        try {
            QueryBuilder<ConsumptionPointDTO,Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("departmentID", departmentID).and().eq("activeYN", true);
            queryBuilder.orderBy("consPointNr", true);
            consumptionPoints =  queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return consumptionPoints;
    }

    /**
     * Returns points of the current customer that have no record for the current customer product
     * and whose department has non-empty SERVICEDAYS. IFNULL turns a missing department or null
     * days into '', which excludes those points. Rows map through getRawRowMapper, and the result
     * is null on failure.
     */
    public List<ConsumptionPointDTO> getConsumptionPointsWithoutProducts() {
        List<ConsumptionPointDTO> consumptionPointDTOList = null;

        try {
            consumptionPointDTOList = queryRaw(
                    "select *\n" +
                            "         from CONSUMPTIONPOINTDTO CP\n" +
                            "        where CP.ID not in (select CPP.CONSUMPTIONPOINT_ID\n" +
                            "                              from CONSUMPPOINTPRODDTO CPP\n" +
                            "                             where CPP.CONSUMPTIONPOINT_ID = CP.ID\n" +
                            "                               and CPP.CUSTOMERPRODUCT_ID = ?)\n" +
                            "          and IFNULL((select DP.SERVICEDAYS\n" +
                            "                from DEPARTMENTDTO DP\n" +
                            "               where DP.ID = CP.DEPARTMENTID),\n" +
                            "              '') <> ''\n" +
                            "          and CP.CUSTOMERID = ?\n",
                    getRawRowMapper(),
                    new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(RouteAssistantApp.getCurrentCustomerID())}
            ).getResults();

        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return consumptionPointDTOList;
    }

    /**
     * Returns points of the current customer in the given department that have no record for the
     * current customer product. Unlike getConsumptionPointsWithoutProducts, SERVICEDAYS is not
     * checked.
     */
    public List<ConsumptionPointDTO> getConsumptionPointsForDepartmentCP(long departmentID) {
        List<ConsumptionPointDTO> consumptionPointDTOList = null;

        try {
            consumptionPointDTOList = queryRaw(
                    "select CP.*\n" +
                            "         from CONSUMPTIONPOINTDTO CP, DEPARTMENTDTO D\n" +
                            "        where CP.ID not in (select CPP.CONSUMPTIONPOINT_ID\n" +
                            "                              from CONSUMPPOINTPRODDTO CPP\n" +
                            "                             where CPP.CONSUMPTIONPOINT_ID = CP.ID\n" +
                            "                               and CPP.CUSTOMERPRODUCT_ID = ?)\n" +
                            "          and CP.DEPARTMENTID = D.ID\n" +
                            "          and D.ID = ?\n" +
                            "          and CP.CUSTOMERID = ?"
                    ,
                    getRawRowMapper(),
                    new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(departmentID), String.valueOf(RouteAssistantApp.getCurrentCustomerID())}
            ).getResults();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return consumptionPointDTOList;
    }

    /**
     * Collects the points whose ids appear as LONG12 on type-361 transactions. In off-cycle mode
     * those transactions are scoped to the current customer, otherwise to the current stop. Gives
     * an empty list on failure.
     */
    public List<ConsumptionPointDTO> getAllConsumptionPointsWithOrderedProducts() {
        List<ConsumptionPointDTO> cpWithOrderedProds = new ArrayList<>();
        try {
            List<TransactionDTO> transactions;
            if (RouteAssistantApp.isOffCycleMode()) {
                transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(361);
            } else {
                transactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(361);
            }
            // Skipping the query when there are no transactions avoids an IN with no values. A
            // LONG12 id that repeats still returns its point only once.
            if (!transactions.isEmpty()) {
                cpWithOrderedProds.addAll(queryBuilder().where().in("id", (transactions.stream().map(TransactionDTO::getLong12).collect(Collectors.toList()))).query());
            }
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return cpWithOrderedProds;
    }
}
