/*
 * Data access for order priorities, with a single query that finds the priority flagged as
 * standard.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.OrderPriorityDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class OrderPriorityDBManager extends RaBaseDaoImpl<OrderPriorityDTO, Long> {

    private static final String TAG = OrderPriorityDBManager.class.getName();

    public OrderPriorityDBManager(Class<OrderPriorityDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public OrderPriorityDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, OrderPriorityDTO.class);
    }

    /**
     * Returns the first row with standardPriority true. No order is set, so with several flagged
     * rows the database decides which one comes back. Returns null when there is none, or on an
     * SQLException, which is logged.
     */
    public OrderPriorityDTO getStandardOrderPriority() {
        OrderPriorityDTO result = null;
        try {
            QueryBuilder<OrderPriorityDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("standardPriority", true);
            result = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return result;
    }
}
