/*
 * Reads delivery rows keyed by consumption point product and day number, totals their quantities,
 * and deletes a row tied to a transaction. The current consumption point product comes from
 * RouteAssistantApp. Through the DatabaseHelper singleton's consumption-point-product manager, the
 * class decides whether rows at the current delivery frequency are left out of a customer product
 * total. Query failures are logged and give 0, null or an empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransactionDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConsumpPointProdDelDBManager extends RaBaseDaoImpl<ConsumpPointProdDelDTO, Long> {
    public ConsumpPointProdDelDBManager(Class<ConsumpPointProdDelDTO> type) throws SQLException {
        super(type);
    }

    public ConsumpPointProdDelDBManager(ConnectionSource connectionSource, Class<ConsumpPointProdDelDTO> type) throws SQLException {
        super(connectionSource, type);
    }

    public List<ConsumpPointProdDelDTO> getConsumpPointProdDelList() {
        try {
            // Returns the rows of the current consumption point product. It gives an empty list,
            // not null, on failure, so getDeliveryQty can loop without a check.
            return queryForEq("consumptionPointProd_id", RouteAssistantApp.getCurrentConsumpPointProductId());
        } catch (Exception e) {
            RaLog.e(ConsumpPointProdDelDBManager.class.getName(), "", e);
        }
        return new ArrayList<>();
    }

    /**
     * Totals delivery quantity for a customer product, preferring the summed transaction quantity
     * LONG8 over summed QUANTITY. The query has no GROUP BY, so it returns a single aggregate row.
     * With nothing matched, both sums are null and the result stays 0.
     */
    public int getSumOfDeliveryQty(long customerProdId, boolean includeOccasionalProducts) {
        int result = 0;
        // The current record is loaded outside the try. It supplies the id excluded when
        // includeOccasionalProducts is true. It also supplies the DELIVERYFREQ excluded when more
        // than one record shares its customer product and consumption point.
        ConsumpPointProdDTO consumpPointProdDTO = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryForId(RouteAssistantApp.getCurrentConsumpPointProductId());
        boolean multipleDeliveryFrequencies = DatabaseHelper.getInstance().getConsumpPointProdDBManager().hasConsumpPointProdMoreDeliveryFreq(consumpPointProdDTO);
        try {
            for (String[] resultColumns : queryRaw("select sum(CONSDEL.QUANTITY), sum(T.LONG8) \n" +
                    " from CONSUMPPOINTPRODDELDTO CONSDEL \n" +
                    " join CONSUMPPOINTPRODDTO C \n" +
                    " on CONSDEL.CONSUMPTIONPOINTPROD_ID = C.ID \n" +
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
                    " where C.CUSTOMERPRODUCT_ID = ?\n" +
                    (includeOccasionalProducts ? " and C.ID != " + consumpPointProdDTO.getId() + "\n" : "") +
                    (multipleDeliveryFrequencies ? " and CONSDEL.DELIVERYFREQ != " + consumpPointProdDTO.getDeliveryFreq() + "\n" : "")
                    , new String[]{String.valueOf(505), String.valueOf(507), String.valueOf(506), String.valueOf(customerProdId)}).getResults()) {

                //check with LONG8 first
                if (resultColumns[1] != null)
                    result += Integer.parseInt(resultColumns[1]);
                else if (resultColumns[0] != null)
                    result += Integer.parseInt(resultColumns[0]);
            }

        } catch (Exception e) {
            RaLog.e(ConsumpPointProdDelDBManager.class.getName(), e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns the first delivery row of the record for day number dayNr, or null when there is
     * none or on error.
     */
    public ConsumpPointProdDelDTO getConsumpPointProdDelForDayNr(long consPointProdId, long dayNr) {
        try {
            QueryBuilder<ConsumpPointProdDelDTO, Long> builder = queryBuilder();
            builder.where().eq("consumptionPointProd_id", consPointProdId).and().eq("dayId", dayNr);
            return builder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(ConsumpPointProdDelDBManager.class.getName(), "", e);
        }
        return null;
    }

    /**
     * The transaction's LONG6 is used as the day number, and a row found with plpdId 0 is deleted.
     * The transaction and its consumption point product must be non-null, because this code runs
     * outside any try.
     */
    public void deleteConsPointProdDelIfNewlyAdded(TransactionDTO transactionDTO) {
        ConsumpPointProdDelDTO consumpPointProdDelDTO = getConsumpPointProdDelForDayNr(transactionDTO.getConsumpPointProdDTO().getId(), transactionDTO.getLong6());
        if (consumpPointProdDelDTO != null && consumpPointProdDelDTO.getPlpdId() == 0) {
            //newly added on the day nr
            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().delete(consumpPointProdDelDTO);
        }
    }


    /**
     * Adds up the quantities of the current record's delivery rows. The result is 0 when there are
     * none or the read fails.
     */
    public int getDeliveryQty() {
        int result = 0;
        for (ConsumpPointProdDelDTO consumpPointProdDelDTO : getConsumpPointProdDelList()) {
            result += consumpPointProdDelDTO.getQuantity();
        }
        return result;
    }

}
