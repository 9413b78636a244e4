/*
 * Data access for stops, built on the project's ORMLite base DAO. Most reads filter by route, stop
 * id, customer or original id through query builders, while getAllStops and
 * getNumberOfDeliveryPoints run raw SQL and parse string columns by position. Several methods read
 * the current route or stop id from RouteAssistantApp instead of taking it as a parameter. Errors
 * in public methods are logged and turned into null, false, -1 or an empty list. cancelArrival
 * pairs a transaction delete with a status reset inside one database transaction.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Class StopDBManager.
 */
public class StopDBManager extends RaBaseDaoImpl<StopDTO, Long>
{

    /** The Constant TAG. */
    private static final String TAG = StopDBManager.class.getName();

    /**
     * Instantiates a new stop dB manager.
     *
     * @param dataClass the data class
     * @throws SQLException the SQL exception
     */
    public StopDBManager(Class<StopDTO> dataClass) throws SQLException
    {
        super(dataClass);
    }

    /**
     * Instantiates a new stop db manager.
     *
     * @param connectionSource The connection source
     * @throws SQLException the SQL exception
     */
    public StopDBManager(ConnectionSource connectionSource) throws SQLException
    {
        // Both constructors hand StopDTO to the base DAO; this one binds it to an explicit
        // connection source.
        super(connectionSource, StopDTO.class);
    }

    /**
     * Gets the stop which is already in progress. In this case, we assume there is only one stop in progress at the same time.
     *
     * @param currentRouteID the current route id
     * @param currentStopID the current stop id
     * @return the stop which is already in progress
     */
    public StopDTO getStopAlreadyInProgress(final long currentRouteID, final long currentStopID)
    {
        // Stays null until a matching row is found; null is also returned when the query fails, so
        // the two cases look the same to the caller.
        StopDTO stop = null;
        try
        {
            final QueryBuilder<StopDTO, Long> builder = queryBuilder();
            // All three conditions must hold: same route, status value 4 and a different id, so
            // the stop passed in is never returned even when it has status 4 itself.
            builder.where().eq("routeDto_id", currentRouteID).and().eq("status", 4).and().ne("id", currentStopID);
            final List<StopDTO> stopList = builder.query();
            if (!stopList.isEmpty())
            {
                // If several stops match, the first row the database returns is used; no ordering
                // is applied.
                stop = stopList.get(0);
            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return stop;
    }

    /**
     * Checks if stop is only arrived.
     *
     * @param stopId the stop id
     * @return true, if successful
     */
    public boolean isStopOnlyArrived(final long stopId)
    {
        // True only when the stop has exactly one transaction and that transaction has type 200.
        // For example, a single type 200 transaction gives true, while two transactions of any
        // types, or none at all, give false.
        boolean stopIsOnlyArrived = false;
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
        final ArrayList<TransactionDTO> transactionList = (ArrayList<TransactionDTO>) databaseHelper.getTransactionDBManager().getAllTransactionsForStop(stopId);
        if (transactionList != null && transactionList.size() == 1)
        {
            final int stopTransactionType = transactionList.get(0).getType().intValue();
            switch (stopTransactionType)
            {
                case 200:
                {
                    stopIsOnlyArrived = true;
                    break;
                }
                default:
                {
                    stopIsOnlyArrived = false;
                }
            }
        }
        return stopIsOnlyArrived;

    }

    /**
     * Update stop status.
     *
     * @param stopID the stop id
     */
    private void updateStopStatus(final long stopID)
    {
        // Resets the stop to STOPSTATUS_TOBEVISITED and reloads it. Nothing is caught here, so a
        // failure reaches cancelArrival's transaction and also undoes the transaction delete.
        final StopDTO stop = queryForId(stopID);
        stop.setStatus(StopDTO.STOPSTATUS_TOBEVISITED);
        update(stop);
        refresh(stop);
    }

    /**
     * Update stop sync status.
     *
     * @param stopID the stop id
     */
    void updateStopSyncStatus(final long stopID)
    {
        // Sets sync status 2. The method is package-private, so only classes in abs.ra.db can call
        // it, and like updateStopStatus it lets exceptions reach the caller.
        final StopDTO stop = queryForId(stopID);
        stop.setSyncStatus(2);
        update(stop);
        refresh(stop);
    }

    /**
     * Cancel arrival.
     *
     * @param currentStopID the current stop id
     */
    public void cancelArrival(final long currentStopID)
    {
        try
        {
            final DatabaseHelper helper = DatabaseHelper.getInstance();
            // The delete of the type 200 transaction and the status reset run in one database
            // transaction, so if either throws, neither change is kept.
            TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Void>()
            {
                public Void call() throws Exception
                {
                    //Delete transaction
                    helper.getTransactionDBManager().deleteStopTransactionByType(currentStopID, 200);
                    //Update status
                    updateStopStatus(currentStopID);
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            // Failures, including a rolled-back transaction, are only logged; the caller gets no
            // signal that the arrival was not cancelled.
            RaLog.e(TAG, e);
        }
    }

    /**
     * Checks if stopStatus is VISITED.
     *
     * @return true, if successful
     */
    public boolean isStopVisited()
    {
        boolean isStopVisited = false;
        try
        {
            // The stop checked is always the application's current stop, not one chosen by the
            // caller; a missing row gives false.
            final long currentStopID = RouteAssistantApp.getCurrentStopID();
            final StopDTO currentStop = queryForId(currentStopID);
            if (currentStop != null && currentStop.getStatus() == StopDTO.STOPSTATUS_VISITED)
            {
                isStopVisited = true;
            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return isStopVisited;
    }

    /**
     * Gets the all stops.
     *
     * @param isCancelTunnelActive true if cancel tunnel is already selected, false otherwise.
     * @return the all stops
     */
    public List<StopDTO> getAllStops(boolean isCancelTunnelActive)
    {
        final List<StopDTO> stopList = new ArrayList<StopDTO>();
        try
        {
            // STOPNR takes LONG1 from a matching transaction when one exists and falls back to the
            // stop's own STOPNUMBER, and the result is sorted by that value. The left join keeps
            // stops that have no matching transaction, but a stop with several matching
            // transactions appears once per match. Transactions are matched on the stop's
            // ORIGINAL_ID, not its ID. The eighth column counts the delivery points of the stop's
            // customer.
            String sql =
                    "select S.ID,\n" + "       S.ORIGINAL_ID,\n" + "       case\n" + "         when T.LONG1 is not null then\n" + "          T.LONG1\n" + "         else\n" + "          S.STOPNUMBER\n"
                            + "       end STOPNR," + "       S.CUSTOMERID,\n" + "       S.CUSTOMERNAME,\n" + "       S.CUSTOMERNUMBER,\n"
                            + "       S.DELIVERYPOINTDESC,\n" + "       (select count(DP.ID) \n         from DELIVERYPOINTDTO DP\n       where DP.CUSTOMER_ID = S.CUSTOMERID),\n"
                            + "       S.CUSTOMERADDRESS1,\n" + "       S.CUSTOMERADDRESS2,\n" + "       S.CUSTOMERADDRESS3,\n" + "\t\tS.CUSTOMERCITY,\n"
                            + "       S.STATUS,\n" + "\t\tS.CUSTOMERZIPCODE,\n" + "\t\tS.CUSTOMERSTATE,\n" + "\t\tS.ROUTESTOPCODE,\n" + "\t\tS.DIVISIONDESC\n"
                            + "  from STOPDTO S\n" + "  left outer join TRANSACTIONDTO T\n"
                            + "    on T.STOP_ID = S.ORIGINAL_ID\n    and T.TYPE in (?,?)\n" + "  where S.ROUTEDTO_ID = ?\n"
                            + " order by STOPNR asc";

            // Parameters bind in order: the two transaction types, then the current route id. With
            // isCancelTunnelActive true the types are 203 and 217; with false they are 208 and
            // 217.
            final GenericRawResults<String[]> queryRes =
                    queryRaw(sql, String.valueOf(isCancelTunnelActive ? 203
                            : 208), String.valueOf(217), String
                            .valueOf(RouteAssistantApp.getCurrentRouteID()));
            // Columns are read by position and must match the order of the select list. A null in
            // a numeric column makes a parse throw, which ends the loop, but rows already added
            // are still returned.
            for (final String arr[] : queryRes.getResults())
            {
                // Fill stop dto
                final StopDTO currentStop = new StopDTO();
                currentStop.setId(Long.parseLong(arr[0]));
                currentStop.setOriginalID(Long.parseLong(arr[1]));
                // arr[2] is the computed STOPNR and is parsed as an int, so a LONG1 value outside
                // the int range makes the parse throw.
                currentStop.setStopnumber(Integer.parseInt(arr[2]));
                currentStop.setCustomerID(Long.parseLong(arr[3]));
                currentStop.setCustomername(arr[4]);
                currentStop.setCustomerNumber(Long.parseLong(arr[5]));
                currentStop.setDeliveryPointDesc(arr[6]);
                currentStop.setNrOfDeliveryPoints(Integer.parseInt(arr[7]));
                currentStop.setAddress1(arr[8]);
                currentStop.setAddress2(arr[9]);
                currentStop.setAddress3(arr[10]);
                currentStop.setCustomerCity(arr[11]);
                currentStop.setStatus(Integer.parseInt(arr[12]));
                currentStop.setCustomerZipcode(arr[13]);
                currentStop.setCustomerState(arr[14]);
                currentStop.setRouteStopCode(arr[15]);
                currentStop.setDivisionDesc(arr[16]);
                stopList.add(currentStop);
            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        // Never null: an error yields an empty or partly filled list.
        return stopList;
    }

    /**
     * Checks if is number of delivery point for the customer.
     *
     * @param customerID The original customer id.
     * @return The counter of the number of delivery point for the customer.
     */
    public int getNumberOfDeliveryPoints(long customerID)
    {
        // -1 is returned only when the query or the parse fails. A customer with no delivery
        // points gives 0, because COUNT always returns one row.
        int nrOfDeliveryPoints = -1;
        try
        {
            final String query = "SELECT count(dp.id) \n  FROM DeliveryPointDTO dp\n WHERE dp.customer_id = ?";
            final GenericRawResults<String[]> queryRes = queryRaw(query, String.valueOf(customerID));
            final List<String[]> results = queryRes.getResults();
            // Get the result
            if (!results.isEmpty())
            {
                nrOfDeliveryPoints = Integer.parseInt(results.get(0)[0]);
            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return nrOfDeliveryPoints;
    }

    /*
     * Get Stop details for customer
     */
    public StopDTO getStopDTOforCustomer(long customerID)
    {
        StopDTO stop = null;
        try
        {
            final QueryBuilder<StopDTO, Long> builder = queryBuilder();
            // No route filter is applied, so this returns the first stop for the customer on any
            // stored route, in no defined order.
            builder.where().eq("customerID", Long.valueOf(customerID));
            final List<StopDTO> stopList = builder.query();
            if (!stopList.isEmpty())
            {
                stop = stopList.get(0);
            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return stop;
    }

    public StopDTO getStopWithOriginalID(long originalID)
    {
        StopDTO stopDTO = null;
        try
        {
            QueryBuilder<StopDTO, Long> queryBuilder = queryBuilder();
            // Filters on the original_id column; the result is null when no stop matches or the
            // query fails.
            queryBuilder.where().eq("original_id", originalID);
            stopDTO = queryBuilder.queryForFirst();
        }
        catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return stopDTO;
    }

    public boolean existsDepartedStop()
    {
        try
        {
            // True when any stop of the current route has status value 1; false when none does or
            // the query fails.
            return queryBuilder().where().eq("routeDto_id", Long.valueOf(RouteAssistantApp.getCurrentRouteID())).and()
                    .eq("status", Integer.valueOf(1)).queryForFirst() != null;
        }
        catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return false;
    }

    public StopDTO getFirstStopOfTheRoute(long routeID)
    {
        StopDTO stopDTO = null;
        try
        {
            // Orders by ascending id, not by stop number, so the result is the stop stored first
            // for the route.
            stopDTO = queryBuilder().orderBy("id", true).where().eq("routeDto_id", routeID).queryForFirst();
        }
        catch (SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return stopDTO;
    }
}
