package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StatusDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * This class will handle all the data manipulation for StatusDTO objects.
 * 
 */
public class StatusDBManager extends RaBaseDaoImpl<StatusDTO, Long> {

    public static final String TAG = StatusDBManager.class.getName();

    /**
     * Creates a new instance of this class.
     * 
     * @param clazz
     *            Class object of this manager.
     * @throws SQLException
     */
    public StatusDBManager(Class<StatusDTO> clazz) throws SQLException {
        super(clazz);
    }

    /**
     * Creates a new instance of this class.
     * 
     * @param connectionSource
     *            Connection source to be used.
     * @throws SQLException
     */
    public StatusDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, StatusDTO.class);
    }
      
    /**
     * Get status for given Code and status type
     * @param statusCode The status code.
     * @param statusType The status type.
     * @return The matching status, or null if none was found.
     */
    public StatusDTO findStatusByCodeAndType(String statusCode, String statusType) {
    	StatusDTO statusDto = null;
    	try {
			QueryBuilder<StatusDTO, Long> queryBuilder = queryBuilder();
			queryBuilder.where().eq("statusCode", statusCode).and().eq("statusType", statusType);
			statusDto = queryBuilder.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
    	return statusDto;
    }
}
