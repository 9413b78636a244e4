/*
 * Lists selectable delivery frequencies as DeliveryFrequencyDTO rows built from one raw query
 * whose clauses and bound arguments depend on the caller's options. The current consumption point
 * product and customer product IDs come from RouteAssistantApp.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeliveryFrequencyDBManager extends RaBaseDaoImpl<DeliveryFrequencyDTO, Long> {

    public static final String TAG = DeliveryFrequencyDBManager.class.getName();

    public DeliveryFrequencyDBManager(Class<DeliveryFrequencyDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public DeliveryFrequencyDBManager(ConnectionSource connectionSource, Class<DeliveryFrequencyDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns at most eight distinct frequencies in ascending order that are multiples of
     * less8Cycle; with less8Cycle 2 and stored frequencies 1 to 8, the result is 2, 4, 6, 8.
     * forConsumpPointProduct drops frequencies already used by other consumption point products of
     * the same consumption point and customer product. A contractProductId other than -1 keeps
     * only frequencies listed for that contract product.
     */
    public List<DeliveryFrequencyDTO> getDeliveryFrequency(int less8Cycle, boolean forConsumpPointProduct, long consumptionPointId, long contractProductId) {
        List<DeliveryFrequencyDTO> deliveryFrequencies = new ArrayList<>();
        try {
            String query = "select distinct DF.delf\n" +
                    "  from DELIVERYFREQUENCYDTO DF\n";
            if (contractProductId != -1) {
                query += ", RSCONTRACTPRODCOMPLDELFREQDTO RSCF\n";
            }
            query += " where DF.DELF % ? = 0\n";
            if (forConsumpPointProduct) {
                // A transaction's LONG9 value, when present, takes the place of the product's
                // stored delivery frequency.
                query += "and DF.DELF not in (select IFNULL(T.LONG9, CPP.DELIVERYFREQ)\n" +
                        "  from CONSUMPPOINTPRODDTO CPP\n" +
                        "  left outer join TRANSACTIONDTO T\n" +
                        "    on CPP.ID = T.CONSUMPPOINTPRODDTO_ID\n" +
                        " where CPP.ID != ?\n" +
                        "   and CPP.CONSUMPTIONPOINT_ID = ?\n" +
                        "   and CPP.CUSTOMERPRODUCT_ID = ?)\n";
            }
            query += "\n";
            if (contractProductId != -1) {
                query += " and RSCF.deliveryFrequency = DF.delf " +
                        " and RSCF.contractProd_id = ?\n";
            }
            query += "\n order by DF.DELF asc" +
                    " limit ?";

            GenericRawResults<DeliveryFrequencyDTO> queryResults = null;
            // Each branch's arguments must follow the placeholder order in the text: less8Cycle,
            // then the three consumption point values, then the contract product, then the limit
            // of 8.
            if (forConsumpPointProduct && contractProductId != -1) {
                queryResults = queryRaw(query, getRawRowMapper(), new String[]{String.valueOf(less8Cycle), String.valueOf(RouteAssistantApp.getCurrentConsumpPointProductId()), String.valueOf(consumptionPointId), String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(contractProductId), String.valueOf(8)});
            } else if (forConsumpPointProduct) {
                queryResults = queryRaw(query, getRawRowMapper(), new String[]{String.valueOf(less8Cycle), String.valueOf(RouteAssistantApp.getCurrentConsumpPointProductId()), String.valueOf(consumptionPointId), String.valueOf(RouteAssistantApp.getCurrentCustomerProductId()), String.valueOf(8)});
            } else if (contractProductId != -1) {
                queryResults = queryRaw(query, getRawRowMapper(), new String[]{String.valueOf(less8Cycle), String.valueOf(contractProductId), String.valueOf(8)});
            } else {
                queryResults = queryRaw(query, getRawRowMapper(), new String[]{String.valueOf(less8Cycle), String.valueOf(8)});
            }

            // The raw row mapper fills each DTO from the one selected delf column; on failure the
            // initial empty list is returned.
            deliveryFrequencies = queryResults.getResults();
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return deliveryFrequencies;
    }
}
