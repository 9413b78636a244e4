/*
 * Data access object for LogDb rows keyed by Long. It only adds the two constructors of the shared
 * base class.
 */
package abs.ra.db;

import abs.ra.dao.LogDb;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Database manager for LogDb entity
 */
public class LogDbManager extends RaBaseDaoImpl<LogDb, Long> {

    public LogDbManager(Class<LogDb> dataClass) throws SQLException {
        super(dataClass);
    }

    public LogDbManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, LogDb.class);
    }
}
