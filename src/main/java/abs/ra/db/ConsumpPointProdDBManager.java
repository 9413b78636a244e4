/*
 * Queries the rows linking a customer product to a consumption point, together with the
 * transaction table, to total quantities for a customer product and to find rows by their foreign
 * ids. The sum methods build raw SQL whose positional arguments must match each "?" in order. They
 * read every returned row as strings and add the parsed value into an int. Several methods read
 * the current customer product or consumption point product from RouteAssistantApp, so that state
 * must be set first. Failures are logged and give 0, false, null or the total reached so far.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConsumpPointProdDBManager extends RaBaseDaoImpl<ConsumpPointProdDTO, Long> {

    public static final String TAG = ConsumpPointProdDBManager.class.getName();

    public ConsumpPointProdDBManager(ConnectionSource connectionSource, Class<ConsumpPointProdDTO> type) throws SQLException {
        super(connectionSource, type);
    }

    public ConsumpPointProdDBManager(Class<ConsumpPointProdDTO> type) throws SQLException {
        super(type);
    }

    /**
     * Totals circulating inventory for a customer product, or the maximum when isMax is true. The
     * first SELECT keeps, for each consumption point, only records at that point's smallest
     * DELIVERYFREQ that have no transaction of the three listed types. The second SELECT gives,
     * for each record, the distinct sum of LONG11 from those transactions. Example: record A at
     * its point's lowest frequency with CIRCINVENTORY 10 and no transaction, and record B with a
     * transaction whose LONG11 is 4, give 10 + 4 = 14.
     */
    public int getSumOfCircInventoryQty(long customerProdId, boolean isMax, boolean includeOccasionalProducts) {
        int result = 0;
        try {
            // When includeOccasionalProducts is true, the current consumption point product id is
            // pasted into both branches, which leaves that record out. Argument order: the
            // customer product id, three types for the NOT IN, three types for the join, then the
            // customer product id again.
            for (String[] resultColumns : queryRaw("with MINDELFREQ as\n" +
                    " (select CONSUMPTIONPOINT_ID,\n" +
                    "         CUSTOMERPRODUCT_ID,\n" +
                    "         min(DELIVERYFREQ) MINDELFREQ\n" +
                    "    from CONSUMPPOINTPRODDTO\n" +
                    "   where CUSTOMERPRODUCT_ID = ?\n" + (includeOccasionalProducts ? " and ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n" : "") +
                    "   group by CONSUMPTIONPOINT_ID, CUSTOMERPRODUCT_ID)\n" +
                    "select sum(" + (isMax ? "CC.MAXCIRCINVENTORY" : "CC.CIRCINVENTORY") + ")\n" +
                    "  from CONSUMPPOINTPRODDTO CC\n" +
                    "  join MINDELFREQ\n" +
                    "    on CC.CUSTOMERPRODUCT_ID = MINDELFREQ.CUSTOMERPRODUCT_ID\n" +
                    "   and CC.CONSUMPTIONPOINT_ID = MINDELFREQ.CONSUMPTIONPOINT_ID\n" +
                    "   and CC.DELIVERYFREQ = MINDELFREQ.MINDELFREQ\n" +
                    "   where CC.ID not in (select T.CONSUMPPOINTPRODDTO_ID from TRANSACTIONDTO T where (T.TYPE = ? or T.TYPE = ? or T.TYPE = ?))\n" +
                    "   group by CC.ID\n" +
                    "union all\n" +
                    "select sum(distinct T.LONG11)\n" +
                    "  from CONSUMPPOINTPRODDTO CC\n" +
                    "  left outer join TRANSACTIONDTO T\n" +
                    "    on CC.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID and\n" +
                    " CC.ID = T.CONSUMPPOINTPRODDTO_ID and\n" +
                    " ((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) or T.TYPE = null)\n" +
                    " where CC.CUSTOMERPRODUCT_ID = ?\n" + (includeOccasionalProducts ? " and CC.ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n" : "") +
                    "  group by CC.ID\n", new String[]{String.valueOf(customerProdId), String.valueOf(505), String.valueOf(507), String.valueOf(506), String.valueOf(505), String.valueOf(507), String.valueOf(506), String.valueOf(customerProdId)}).getResults()) {
                // A record with no transaction yields a null row in the second branch, and this
                // check skips it. A parse failure jumps to the catch, so the total reached so far
                // is returned.
                if (resultColumns != null && resultColumns[0] != null)
                    result += Integer.parseInt(resultColumns[0]);
            }

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Totals billed quantity for a customer product. For a record with a transaction of a listed
     * type, LONG13 is used in place of BILLINGQTY. Rows are grouped by the transaction's record
     * id, so all records without a match share one group whose key is null. Example: A with
     * BILLINGQTY 5 and no transaction, and B with BILLINGQTY 3 and LONG13 7. The null group gives
     * 5 and B's group gives 7, for a total of 12.
     */
    public int getSumOfBillingQty(long customerProdId, boolean includeOccasionalProducts) {
        int result = 0;
        try {
            // The join keeps only the transaction whose ID the LIMIT 1 subquery returns for that
            // type and record. Arguments are the three types, then the customer product id. If
            // both sums in a group are null, Integer.parseInt throws and the catch returns the
            // partial total.
            for (String[] resultColumns : queryRaw("select sum(C.BILLINGQTY), sum(T.LONG13)\n" +
                    "  from CONSUMPPOINTPRODDTO C\n" +
                    "  left outer join TRANSACTIONDTO T\n" +
                    "    on C.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID\n" +
                    "   and C.ID = T.CONSUMPPOINTPRODDTO_ID\n" +
                    "   and (((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) and\n" +
                    "       T.ID = (select T2.ID\n" +
                    "                   from TRANSACTIONDTO T2\n" +
                    "                  where T2.TYPE = T.TYPE\n" +
                    "                    and T2.CONSUMPPOINTPRODDTO_ID = C.ID" +
                    "                   limit 1)) or\n" +
                    "       T.TYPE = null)\n" +
                    " where C.CUSTOMERPRODUCT_ID = ?\n" + (includeOccasionalProducts ? " and C.ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n" : "") +
                    " group by T.CONSUMPPOINTPRODDTO_ID;", new String[]{String.valueOf(505), String.valueOf(507), String.valueOf(506), String.valueOf(customerProdId)}).getResults()) {
                //prefer the transaction quantity (LONG13) over the billing quantity
                result += resultColumns[1] != null ? Integer.parseInt(resultColumns[1]) : Integer.parseInt(resultColumns[0]);
            }

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Has the same two-branch shape as getSumOfCircInventoryQty, but sums BILLINGQTY for records
     * without a listed transaction and the distinct LONG8 otherwise. The second branch also groups
     * by T.LONG6, so a record whose transactions carry two LONG6 values adds one row per value.
     */
    public int getSumOfBillingQtyForSales(long customerProdId, boolean includeOccasionalProducts) {
        int result = 0;
        try {
            for (String[] resultColumns : queryRaw("with MINDELFREQ as\n" +
                    " (select CONSUMPTIONPOINT_ID,\n" +
                    "         CUSTOMERPRODUCT_ID,\n" +
                    "         min(DELIVERYFREQ) MINDELFREQ\n" +
                    "    from CONSUMPPOINTPRODDTO\n" +
                    "   where CUSTOMERPRODUCT_ID = ?\n" + (includeOccasionalProducts ? " and ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n" : "") +
                    "   group by CONSUMPTIONPOINT_ID, CUSTOMERPRODUCT_ID)\n" +
                    "select sum(CC.BILLINGQTY)\n" +
                    "  from CONSUMPPOINTPRODDTO CC\n" +
                    "  join MINDELFREQ\n" +
                    "    on CC.CUSTOMERPRODUCT_ID = MINDELFREQ.CUSTOMERPRODUCT_ID\n" +
                    "   and CC.CONSUMPTIONPOINT_ID = MINDELFREQ.CONSUMPTIONPOINT_ID\n" +
                    "   and CC.DELIVERYFREQ = MINDELFREQ.MINDELFREQ\n" +
                    "   where CC.ID not in (select T.CONSUMPPOINTPRODDTO_ID from TRANSACTIONDTO T where (T.TYPE = ? or T.TYPE = ? or T.TYPE = ?))\n" +
                    "   group by CC.ID\n" +
                    "union all\n" +
                    "select sum(distinct T.LONG8)\n" +
                    "  from CONSUMPPOINTPRODDTO CC\n" +
                    "  left outer join TRANSACTIONDTO T\n" +
                    "    on CC.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID and\n" +
                    " CC.ID = T.CONSUMPPOINTPRODDTO_ID and\n" +
                    " ((T.TYPE = ? or T.TYPE = ? or T.TYPE = ?) or T.TYPE = null)\n" +
                    " where CC.CUSTOMERPRODUCT_ID = ?\n" + (includeOccasionalProducts ? " and CC.ID != " + RouteAssistantApp.getCurrentConsumpPointProductId() + "\n" : "") +
                    " group by CC.ID, T.LONG6\n", new String[]{String.valueOf(customerProdId), String.valueOf(505), String.valueOf(507), String.valueOf(506), String.valueOf(505), String.valueOf(507), String.valueOf(506), String.valueOf(customerProdId)}).getResults()) {
                if (resultColumns != null && resultColumns[0] != null)
                    result += Integer.parseInt(resultColumns[0]);
            }

        } catch (Exception e) {
            RaLog.e(ConsumpPointProdDBManager.class.getName(), "", e);
        }
        return result;
    }

    //get all consumption point products for the current customer product
    public List<ConsumpPointProdDTO> getConsumptionPointProducts() {
        // Stays null when the query fails, so callers can get null rather than an empty list.
        List<ConsumpPointProdDTO> consumptionPointProducts = null;
        try {
            consumptionPointProducts = queryForEq("customerProduct_id", RouteAssistantApp.getCurrentCustomerProductId());
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return consumptionPointProducts;
    }

    /**
     * True when at least one record of the customer product is not referenced by any transaction
     * of that customer product, whatever the transaction type. Only whether rows come back
     * matters. On failure, results keeps its empty start value and the method returns false.
     */
    public boolean existsOtherConsumptionPointsWithoutTransaction(long currentCustomerProductId) {
        List<String[]> results = new ArrayList<>();
        try {
            results = queryRaw("select 1\n" +
                    "  from CONSUMPPOINTPRODDTO CPP\n" +
                    " where CPP.CUSTOMERPRODUCT_ID = ?\n" +
                    "   and CPP.ID not in\n" +
                    "       (select CPP2.ID\n" +
                    "          from CONSUMPPOINTPRODDTO CPP2, TRANSACTIONDTO T\n" +
                    "         where CPP2.CUSTOMERPRODUCT_ID = T.CUSTOMERPRODUCT_ID\n" +
                    "           and CPP2.CUSTOMERPRODUCT_ID = ?\n" +
                    "           and CPP2.ID = T.CONSUMPPOINTPRODDTO_ID)"
                    , new String[]{String.valueOf(currentCustomerProductId), String.valueOf(currentCustomerProductId)}
            ).getResults();
        } catch (Exception e) {
            RaLog.e(ConsumpPointProdDBManager.class.getName(), "", e);
        }

        return !results.isEmpty();
    }


    /**
     * True when more than one record shares the given record's customer product and consumption
     * point. A null argument or a query error ends in the catch and gives false.
     */
    public boolean hasConsumpPointProdMoreDeliveryFreq(ConsumpPointProdDTO consumpPointProdDTO) {
        try {
            List<ConsumpPointProdDTO> cppRecords = queryBuilder().where().eq("customerProduct_id", consumpPointProdDTO.getCustomerProduct()).and().eq("consumptionPoint_id", consumpPointProdDTO.getConsumptionPoint()).query();
            if (cppRecords != null && cppRecords.size() > 1) {
                return true;
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Returns the first record for the pair, or null when none matches or the query fails. No
     * ORDER BY is set, so with several records for the pair, which one comes back is not fixed.
     */
    public ConsumpPointProdDTO getConsumptionPointProd(long customerProductId, long consumptionPointId) {
        try {
            QueryBuilder<ConsumpPointProdDTO, Long> builder = queryBuilder();
            builder.where().eq("customerProduct_id", customerProductId).and().eq("consumptionPoint_id", consumptionPointId);
            return builder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Narrows the same lookup by plpdId so a single record among several for the pair can be
     * chosen. Returns null when none matches or on error.
     */
    public ConsumpPointProdDTO getConsumptionPointProd(long customerProductId, long consumptionPointId, long plpdId) {
        try {
            return queryBuilder().where()
                    .eq("customerProduct_id", customerProductId).and()
                    .eq("consumptionPoint_id", consumptionPointId).and()
                    .eq("plpdId", plpdId).queryForFirst();

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }
}
