/*
 * Reads global property rows by name: queryForProperty returns the first GlobalDTO with that
 * propertyName, and queryForPropertyValue unwraps its value.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.GlobalDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GlobalDBManager extends RaBaseDaoImpl<GlobalDTO, Long> {
    private static final String TAG = GlobalDBManager.class.getName();

	public GlobalDBManager(Class<GlobalDTO> dataClass) throws SQLException {
		super(dataClass);
	}

    public GlobalDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, GlobalDTO.class);
    }

    public String queryForPropertyValue(String property) {
        GlobalDTO globalDTO = null;

        try {
            globalDTO = this.queryForProperty(property);
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        // A missing property or a failed lookup yields the string -1 rather than null, so callers
        // test for that marker.
        return globalDTO != null ? globalDTO.getPropertyValue() : "-1";
    }

    public GlobalDTO queryForProperty(String property) {
        GlobalDTO globalDTO = null;

        try {
            QueryBuilder<GlobalDTO, Long> qb = this.queryBuilder();
            Where<GlobalDTO, Long> where = qb.where();
            where.eq("propertyName", property);

            // Returns null when no row has the name or the query throws; the error is logged, not
            // rethrown.
            globalDTO = qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return globalDTO;
    }

}
