/*
 * Data access object for MAATHeaderDTO rows keyed by Long. The constructors only pass the
 * connection and entity class to the shared base.
 */
package abs.ra.db;

import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class MAATHeaderDBManager extends RaBaseDaoImpl<MAATHeaderDTO, Long> {

    public MAATHeaderDBManager(Class<MAATHeaderDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public MAATHeaderDBManager(ConnectionSource connectionSource, Class<MAATHeaderDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
