/*
 * Looks up stored trucks by code to tell whether a given code exists.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TruckDBManager extends RaBaseDaoImpl<TruckDTO, Long>
{
    private static final String TAG = TruckDBManager.class.getName();
    
    public TruckDBManager(Class<TruckDTO> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public TruckDBManager(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TruckDTO.class);
    }
    
    public boolean truckCodeExists(final String code)
    {
        boolean richiesto = false;
        try
        {
            // Query builder
            final QueryBuilder<TruckDTO, Long> builder = queryBuilder();
            // Matches the code column exactly; the first hit returns true at once, skipping the
            // flag.
            builder.where().eq(TruckDTO.COLUMN_NAME_CODE, code);
            final TruckDTO retValue = builder.queryForFirst();
            if (retValue != null)
            {
                return true;
            }
        }
        catch (Exception e)
        {
            // A failed query is logged together with the code and reported as false, the same as
            // no match.
            RaLog.e(TAG, "Exception during truckCodeExists called for truck number " + code, e);
            richiesto = false;
        }
        return richiesto;
    }
    
}
