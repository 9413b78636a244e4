/*
 * Reads delivery notes: a stop's notes in note-number order, and the total number of colli over
 * the current stop's notes.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DeliveryNoteDBManager extends RaBaseDaoImpl<DeliveryNoteDTO, Long> {

    public DeliveryNoteDBManager(Class<DeliveryNoteDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public DeliveryNoteDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DeliveryNoteDTO.class);
    }

    /**
     * Returns the stop's notes sorted by noteNumber ascending. When the query fails it returns
     * null instead of an empty list, so callers must check for null.
     */
    public List<DeliveryNoteDTO> getAllDeliveryNotesForStop(StopDTO stopDTO) {
        List<DeliveryNoteDTO> res = null;
        try {
            QueryBuilder<DeliveryNoteDTO, Long> qb = queryBuilder();
            qb.orderBy("noteNumber", true);
            qb.where().eq("stopID", stopDTO);
            res = qb.query();
        }
        catch (Exception e) {
            RaLog.e(DeliveryNoteDBManager.class.getName(), "", e);
        }
        return res;
    }

    /**
     * Sums NUMBEROFCOLLI for the current stop taken from RouteAssistantApp; notes with 3 and 2
     * colli give 5.
     */
    public long getNoOfColli() {
        long noOfColli = 0;
        try {
            String query = "select sum(DN.NUMBEROFCOLLI)\n" +
                    "  from DELIVERYNOTEDTO DN, STOPDTO S\n" +
                    " where DN.STOPID = S.ID\n" +
                    "   and S.ID = ?";

            List<String[]> results = queryRaw(query, new String[] {String.valueOf(RouteAssistantApp
                    .getCurrentStopID())}).getResults();
            for (String[] line : results) {
                // The sum comes back as a single row that holds null when the stop has no notes,
                // so it is parsed only if Utils.isNumber accepts it; otherwise the count stays 0.
                if (Utils.isNumber(line[0])) {
                    noOfColli = Long.parseLong(line[0]);
                }
            }
        }
        catch (Exception e){
            RaLog.e(DeliveryNoteDBManager.class.getName(), "", e);
        }
        return noOfColli;
    }
}
