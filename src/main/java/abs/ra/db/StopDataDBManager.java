/*
 * Data access for per-stop data rows, looked up either by the owning stop or by payment method
 * within a route. Both lookups return the first matching row, or null when nothing matches or the
 * query fails.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class StopDataDBManager extends RaBaseDaoImpl<StopDataDTO, Long>
{
    public static final String TAG = StopDataDBManager.class.getName();
    
    public StopDataDBManager(Class<StopDataDTO> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public StopDataDBManager(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, StopDataDTO.class);
    }
    
    public StopDataDTO getStopData(final long stopDTOId)
    {
        List<StopDataDTO> listStopDataDTO = null;
        try
        {
            
            final QueryBuilder<StopDataDTO, Long> builder = queryBuilder();
            
            // Query build
            builder.where().eq("stopDto_id", stopDTOId);
            listStopDataDTO = builder.query();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        // When a stop has several rows, only the first is returned. A failed query leaves the list
        // null, which also yields null.
        if (listStopDataDTO != null && !listStopDataDTO.isEmpty())
        {
            return listStopDataDTO.get(0);
        }
        else
        {
            return null;
        }
    }
    
    public StopDataDTO getStopDataForRouteIDAndPaymentType(final long currentRouteID, final int paymentMethod)
    {
        StopDataDTO stopData = null;
        try
        {
            
            final QueryBuilder<StopDataDTO, Long> builder = queryBuilder();
            
            // Payment method
            builder.where().eq("paymentMethod", paymentMethod);
            
            // Route id
            final QueryBuilder<StopDTO, Long> stopDbMgr = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            stopDbMgr.where().eq("routeDto_id", currentRouteID);
            // The join links stop data to stops and adds the stop builder's route filter to the
            // payment method filter, so a row matches only when both hold.
            builder.join(stopDbMgr);
            
            // The first matching row is returned in no defined order; if several stops on the
            // route share the payment method, which one comes back is not fixed.
            stopData = builder.queryForFirst();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        
        return stopData;
    }
}
