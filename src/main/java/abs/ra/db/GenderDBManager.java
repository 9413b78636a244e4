/*
 * Looks up gender rows through ORMLite by their code column.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.GenderDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class GenderDBManager extends RaBaseDaoImpl<GenderDTO, Long> {
    public static final String TAG = GenderDBManager.class.getName();

    public GenderDBManager(Class<GenderDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public GenderDBManager(ConnectionSource connectionSource, Class<GenderDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns the first row whose code equals the argument, or null when none matches or the query
     * throws; errors are only logged.
     */
    public GenderDTO getGenderByCode(String code) {
        GenderDTO gender = null;
        try {
            gender = queryBuilder().where().eq("code", code).queryForFirst();
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
        return gender;
    }
}
