/*
 * Data access object for truck stock rows that adds nothing to the project's base DAO beyond its
 * two constructors, one taking the entity class and one a connection source.
 */
package abs.ra.db;

import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TruckStockDBManager extends RaBaseDaoImpl<TruckStockDTO, Long>
{

    @SuppressWarnings("unused")
    private static final String TAG = "abs.ra.db.TruckStockDBManager";

    public TruckStockDBManager(Class<TruckStockDTO> dataClass) throws SQLException
    {
        super(dataClass);
    }

    public TruckStockDBManager(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TruckStockDTO.class);
    }
}
