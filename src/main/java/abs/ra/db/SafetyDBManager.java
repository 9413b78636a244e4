package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.SafetyDTO;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * This class will handle all the data manipulation for SafetyDTO objects.
 *
 */
public class SafetyDBManager extends BaseDaoImpl<SafetyDTO, Long> {

    /**
     * Creates a new instance of this class.
     *
     * @param clazz Class object of this manager.
     * @throws SQLException
     */
    public SafetyDBManager(Class<SafetyDTO> clazz) throws SQLException {
        super(clazz);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param connectionSource Connection source to be used.
     * @throws SQLException
     */
    public SafetyDBManager(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, SafetyDTO.class);
    }

    /**
     * This method will return all the SafetyDTO objects stored in the database.
     *
     * @return The list of SafetyDTO objects.
     */
    public List<SafetyDTO> getAllSafetys() {
        List<SafetyDTO> lstResult = null;
        try {
            lstResult = this.queryForAll();
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during getAllSafetys", e);
        }
        return lstResult;
    }

    /**
     * Get a list of safety checks for a given route.
     *
     * @param routeID The route id.
     * @return The list of safety checks for the given route.
     */
    public List<SafetyDTO> getAllSafetyChecksForRoute(long routeID) {
        List<SafetyDTO> lstResult = null;
        try {
            QueryBuilder<SafetyDTO, Long> builder = this.queryBuilder();
            builder.where().eq("routeDto_id", routeID);
            lstResult = builder.query();
            builder.orderBy("code", true);

            lstResult = builder.query();

        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during getAllSafetyChecksForRoute", e);
        }
        return lstResult;
    }

    /**
     * This method will count the safety checks for that route.
     *
     * @param routeID The route id.
     * @return The number of safety checks for the route, 0 on error.
     */
    public long countSafetyChecksForRoute(long routeID) {
        long result = 0;
        try {
            QueryBuilder<SafetyDTO, Long> builder = queryBuilder();
            builder.where().eq("routeDto_id", routeID);
            result = builder.countOf();
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during method hasSafetyChecksForRoute ", e);
            result = 0;
        }
        return result;
    }

    /**
     * This method will return a SafetyDTO object by its id.
     *
     * @param id The id of this object.
     * @return The representative SafetyDTO object.
     */
    public SafetyDTO getSafetyInfoByID(long id) {
        SafetyDTO s = null;
        try {
            s = this.queryForId(id);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(), "", e);
        }
        return s;
    }

    /**
     * This method will add a SafetyDTO object.
     *
     * @param s The SafetyDTO object.
     */
    public void addSafety(SafetyDTO s) {
        try {
            create(s);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during addSafety", e);
        }
    }

    /**
     * This method will store a list of SafetyDTO objects into the database.
     *
     * @param lstSafetyInfo The SafetyDTO list.
     */
    public void storeSafetyChecks(List<SafetyDTO> lstSafetyInfo) {
        for (SafetyDTO s : lstSafetyInfo) {
            updateSafety(s);
        }
    }

    /**
     * This method will update a SafetyDTO record in the database.
     *
     * @param s The SafetyDTO object.
     */
    public void updateSafety(SafetyDTO s) {
        try {
            update(s);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during updateRoute", e);
        }
    }

    /**
     * This method will remove all the SafetyDTO records.
     */
    public void removeAllSafetys() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance()
                    .getConnectionSource(), SafetyDTO.class);
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during removeAllSafetys", e);
        }
    }

    /**
     * This method will remove all SafetyDTO records for a given route id.
     *
     * @param routeID The route id.
     */
    public void removeAllSafetyChecksForRoute(long routeID) {
        try {
            DeleteBuilder<SafetyDTO, Long> builder = deleteBuilder();
            builder.where().eq("routeDto_id", routeID);
            builder.delete();
        } catch (SQLException e) {
            RaLog.e(SafetyDBManager.class.getName(),
                    "exception during removeAllSafetyChecksForRoute", e);
        }
    }
}
