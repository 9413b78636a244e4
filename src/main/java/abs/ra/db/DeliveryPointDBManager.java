/*
 * Maintains delivery points per route: it flags those of customers on given routes as inactive,
 * deletes inactive ones, and checks whether a stop points to a delivery point of its own customer.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DeliveryPointDBManager extends RaBaseDaoImpl<DeliveryPointDTO, Long> {

    public static final String TAG = DeliveryPointDBManager.class.getName();
    public DeliveryPointDBManager(Class<DeliveryPointDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public DeliveryPointDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DeliveryPointDTO.class);
    }

    /**
     * Same pattern as the customer product update: ActiveYN is set from the leading "0" argument
     * for customers with a stop on the given routes, and the route IDs fill the remaining
     * placeholders.
     */
    public void inactivateAllRecords(List<Long> routeList) {
        try {
            String query = "update DeliveryPointDTO set ActiveYN = ? where customer_id in\n " +
                    "      (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeList) + "))\n";
            updateRaw(query, Utils.getArgumentsWithList(routeList, String.valueOf(0)));
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Deletes every row whose ActiveYN is 0, including those just flagged by inactivateAllRecords,
     * so a delivery point that should stay must be set active again before this runs.
     */
    public void cleanRelatedDeliveryPointsForRouteDeleted() {
        try {
            String query = "delete from deliveryPointDTO where ActiveYN = ?";
            updateRaw(query, new String[] {"0"});
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * True only when the stop's DELIVERYPOINTID names a delivery point belonging to the stop's
     * customer; a failed query leaves results null and gives false.
     */
    public boolean existDeliveryPointDefined(long stopId) {
        List<String[]> results =null;
        try {
            String query = "select *\n" +
                    "  from DELIVERYPOINTDTO  D,\n" +
                    "       STOPDTO            S\n" +
                    " where D.CUSTOMER_ID = S.CUSTOMERID\n" +
                    "   and S.DELIVERYPOINTID = D.ID\n" +
                    "   and S.ID = ?";
            results = queryRaw(query, new String[] {String.valueOf(stopId)}).getResults();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return results != null && !results.isEmpty();
    }
}
