/*
 * Reads and removes MatCarryUnitContentDTO rows, looked up by carry unit, mat ID or stop. Rows
 * with status 0 are treated as pending: both list queries keep only those. The list methods return
 * an empty list on failure and the single lookup returns null. Deletes log errors and return
 * nothing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.MatCarryUnitContentDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MatCarryUnitContentDBManager extends RaBaseDaoImpl<MatCarryUnitContentDTO, Long> {

    private static final String TAG = MatCarryUnitContentDBManager.class.getName();

    public MatCarryUnitContentDBManager(Class<MatCarryUnitContentDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public MatCarryUnitContentDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MatCarryUnitContentDTO.class);
    }
    
    /**
     * Deletes every content row of the carry unit, whatever its status, through a raw statement
     * with one bound value.
     */
    public void deleteAllRecordsForMatCarryUnit(long matCarryUnitId) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("DELETE FROM ").append("MatCarryUnitContentDTO").append("\n");
        queryStr.append(" WHERE ").append("matCarryUnitID").append(" = ?");
        String query = queryStr.toString();
        try {
            updateRaw(query, new String[] {String.valueOf(matCarryUnitId)});
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Returns the carry unit's contents with status 0, or an empty list if the query throws.
     */
    public List<MatCarryUnitContentDTO> getMatCarryUnitContentListForMatCarryUnit(long matCarryUnitId) {
        try {
            QueryBuilder<MatCarryUnitContentDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitContentDTO, ?> where = queryBuilder.where();
            where.eq("matCarryUnitID", matCarryUnitId);
            where.and().eq("status", 0);
            return queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new ArrayList<MatCarryUnitContentDTO>();
    }
    
    /**
     * First row with this mat ID regardless of status or carry unit, or null when none exists or
     * the query fails.
     */
    public MatCarryUnitContentDTO getRecordByMatID(long itemmatID) {
        MatCarryUnitContentDTO result = null;
        try {
            QueryBuilder<MatCarryUnitContentDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitContentDTO, ?> where = queryBuilder.where();
            where.eq("matID", itemmatID);
            result = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        
        return result;
    }
    
    /**
     * Deletes every row with this mat ID. Only SQLException is caught here.
     */
    public void removeMatCarryUnitContentByMatID(long itemmatID) {
        try {
            DeleteBuilder<MatCarryUnitContentDTO, ?> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("matID", itemmatID);
            deleteBuilder.delete();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
    }
    
    /**
     * Returns status-0 contents assigned to the stop. On SQLException the initial empty list is
     * returned.
     */
    public List<MatCarryUnitContentDTO> getMatsToBeDelivered (long clockedStopId) {
        List<MatCarryUnitContentDTO> delMats = new ArrayList<MatCarryUnitContentDTO>();
        try {
            QueryBuilder<MatCarryUnitContentDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitContentDTO, ?> where = queryBuilder.where();
            where.eq("stopID", clockedStopId);
            where.and().eq("status", 0);
            delMats = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return delMats;
    }
}
