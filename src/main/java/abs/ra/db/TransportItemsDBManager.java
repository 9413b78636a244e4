/*
 * Data access for the transport items of stops. The simple lookups filter by stop id, by idCode,
 * or by both, through query builders. Two methods run the same raw SQL to find the items of a stop
 * still to be scanned, one returning the rows and one only whether any exist, so the two query
 * strings must be changed together. getCountTransportItems counts the items of the application's
 * current stop.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransportItemDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TransportItemsDBManager extends RaBaseDaoImpl<TransportItemDTO, Long>
{

    public final static String TAG = TransportItemsDBManager.class.getName();

    public TransportItemsDBManager(Class<TransportItemDTO> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public TransportItemsDBManager(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TransportItemDTO.class);
    }
    
    /**
     * Get all TI (transport items) for one stop
     * @param currentStopID the stop id
     * @return the transport items of the stop, or null on error
     */
    public List<TransportItemDTO> getAllTransportItemsForStop(final long currentStopID)
    {
        // Stays null when the query throws, so callers get null on error and an empty list when
        // the stop has no items.
        List<TransportItemDTO> transportItems = null;
        try
        {
            // Query builder
            final QueryBuilder<TransportItemDTO, Long> builder = queryBuilder();
            builder.where().eq("stopDto_id", currentStopID);
            transportItems = builder.query();
        }
        catch (SQLException e)
        {
            RaLog.e(TAG, "SQLException during getAllTransportItemsForStop", e);
        }
        catch (Exception e)
        {
            RaLog.e(TAG, "Exception during getAllTransportItemsForStop", e);
        }
        return transportItems;
    }
    
    /**
     *  Gets Transport Items still to be scanned.
     * @param currentStopID the stop id
     * @return the transport items not yet scanned for the stop
     */
    @SuppressWarnings("resource")
    public List<TransportItemDTO> getTransportItemsStillToScanForStop(final long currentStopID)
    {
        List<TransportItemDTO> transportLst = new ArrayList<>();
        try
        {
            // An item counts as still to scan when no transaction refers to its id in LONG1 and
            // its idcode does not appear as STRING1 in any transaction of any stop. The STRING1 is
            // not null filter is needed because NOT IN against a list that contains NULL matches
            // no rows. DISTINCT collapses items that share a container description and idcode into
            // one row.
            String tranGroupByID = "select DISTINCT ct.description, ti.idcode " +
                    " from transportitemDTO ti, stopDTO st, containertypeDTO ct " +
                    " where st.id = ti.stopdto_id " +
                    " and ti.stopdto_id = ? " +
                    " and ti.containertypedto_id=ct.id " +
                    " and not exists " +
                    " (select *" +
                    " from transactionDTO td" +
                    " where td.long1 = ti.id)" +
                    " AND ti.idcode NOT IN" +
                    " (SELECT t.string1" +
                    " from TransactionDTO t" +
                    " WHERE t.string1 is not null)";
            GenericRawResults<String[]> queryRes = queryRaw(tranGroupByID, String.valueOf(currentStopID));
            for (final String arr[] : queryRes.getResults())
            {
                // Result objects carry only the container description and idCode; the id and the
                // stop link are left unset.
                TransportItemDTO ti = new TransportItemDTO();
                ti.setContainerDesc(arr[0]);
                ti.setIdCode(arr[1]);
                transportLst.add(ti);
            }
        }
        catch(Exception e)
        {
            RaLog.e(TAG, e);
        }
        // Returns an empty list rather than null on error, and rows parsed before a failure are
        // kept.
        return transportLst;
    }
    
    public TransportItemDTO getTransportItemByCodeForStop(String idCode, long stopID)
    {
        TransportItemDTO transportItemDTO = null;
        try
        {
            // Query build
            final QueryBuilder<TransportItemDTO, Long> builder = queryBuilder();
            // Matches the code only within the given stop; if several items match, the first row
            // returned is used.
            builder.where().eq("idCode", idCode).and().eq("stopDto_id", stopID);
            transportItemDTO = builder.queryForFirst();
            
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return transportItemDTO;
    }
    
    public TransportItemDTO getTransportItemByCode(String idCode)
    {
        TransportItemDTO transportItemDTO = null;
        try
        {
            // Query build
            final QueryBuilder<TransportItemDTO, Long> builder = queryBuilder();
            // No stop filter is applied, so an idCode shared by items on several stops returns
            // whichever row comes first.
            builder.where().eq("idCode", idCode);
            transportItemDTO = builder.queryForFirst();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return transportItemDTO;
    }
    
    /**
     * Check if there are transportItems still to be scanned.
     * @param currentStopID the stop id
     * @return true if at least one transport item is still to be scanned
     */
    @SuppressWarnings("resource")
    public boolean existTransportItemsStillToScan(long currentStopID)
    {
        boolean exists = false;
        
        try
        {
            String tranGroupByID = "select DISTINCT ct.description, ti.idcode " +
                    " from transportitemDTO ti, stopDTO st, containertypeDTO ct " +
                    " where st.id = ti.stopdto_id " +
                    " and ti.stopdto_id = ? " +
                    " and ti.containertypedto_id=ct.id " +
                    " and not exists " +
                    " (select *" +
                    " from transactionDTO td" +
                    " where td.long1 = ti.id)" +
                    " AND ti.idcode NOT IN" +
                    " (SELECT t.string1" +
                    " from TransactionDTO t" +
                    " WHERE t.string1 is not null)";
            // Runs the same query as getTransportItemsStillToScanForStop and fetches all rows only
            // to test whether the list is empty.
            GenericRawResults<String[]> queryRes = queryRaw(tranGroupByID, String.valueOf(currentStopID));
            List<?> results = queryRes.getResults();
            if (results != null && !results.isEmpty())
            {
                exists = true;
            }
        }
        catch(Exception e)
        {
            RaLog.e(TAG, e);
        }
        return exists;
    }
    
    /**
     * Counts the TI (transport items) of the current stop
     * @return the number of transport items, 0 on error
     */
    public long getCountTransportItems()
    {
        long countTI = 0;
        try
        {
            // Query builder
            final QueryBuilder<TransportItemDTO, Long> builder = queryBuilder();
            // Counts the items of the application's current stop; 0 is returned both when there
            // are no items and on error.
            builder.where().eq("stopDto_id", RouteAssistantApp.getCurrentStopID());
            countTI = builder.countOf();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return countTI;
    }
}
