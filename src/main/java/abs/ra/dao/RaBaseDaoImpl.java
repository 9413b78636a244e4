/*
 * Wraps ORMLite's BaseDaoImpl so database calls log exceptions through RaLog under the entity
 * class name and return a sentinel value instead of throwing. Each override delegates to the
 * superclass and maps failure to a result: -1 for row counts, null for queries, a zero-line status
 * for createOrUpdate and 3 for clearing a table. Apart from the constructors, no method rethrows,
 * so callers must check the returned values. The batch helpers run their loops inside
 * callBatchTasks and turn a failed row into an exception so the loop stops there.
 */
package abs.ra.dao;

import abs.ra.RaLog;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The superclass id type is Long whatever ID is bound to, so row ids are passed as long values.
 */
public class RaBaseDaoImpl<T, ID> extends BaseDaoImpl<T, Long> {

    /**
     * Returned in place of exceptions; -1 cannot be a real row count, so callers can tell a
     * failure from 0 affected rows.
     */
    public static final int OPERATION_FAILED = -1;
    public static final int OPERATION_OK = 1;
    public static final int OPERATION_DELETE_ALL_FAILED = 3;

    public RaBaseDaoImpl(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public RaBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * Returns the superclass's inserted-row count, or -1 after logging; SQLException and other
     * exceptions get different messages but are handled the same way.
     */
    @Override
    public int create(T type) {
        try {
            return super.create(type);
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during create ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during create ", e);
        }
        return OPERATION_FAILED;
    }

    @Override
    public int delete(T type) {
        try {
            return super.delete(type);
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during delete ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during delete ", e);
        }
        return OPERATION_FAILED;
    }

    @Override
    public int delete(Collection<T> data) {
        try {
            return super.delete(data);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), e);
        }
        return OPERATION_FAILED;
    }

    @Override
    public int deleteById(Long id) {
        try {
            return super.deleteById(id);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), e);
        }
        return OPERATION_FAILED;
    }

    @Override
    public int update(T type) {
        try {
            return super.update(type);
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during update ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during update ", e);
        }
        return OPERATION_FAILED;
    }

    /**
     * On failure the status has created and updated both false and 0 lines changed, which is how
     * createOrUpdateListOfRecordsInBatch detects a failed row.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(T type) {
        try {
            return super.createOrUpdate(type);
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during createOrUpdate ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during createOrUpdate ", e);
        }
        return new CreateOrUpdateStatus(false, false, 0);
    }

    /**
     * Returns null on failure, while a table with no rows gives an empty list, so callers must
     * check for null.
     */
    @Override
    public List<T> queryForAll() {
        try {
            return super.queryForAll();
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during queryForAll ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during queryForAll ", e);
        }
        return null;
    }

    /**
     * Clears every row through TableUtils and returns OPERATION_OK (1), not the number of rows
     * removed; failure returns 3.
     */
    public int deleteAllRecords() {
        try {
            TableUtils.clearTable(connectionSource, dataClass);
            return OPERATION_OK;
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during deleteAllRecords", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during deleteAllRecords", e);
        }
        return OPERATION_DELETE_ALL_FAILED;
    }

    /**
     * The overridden createOrUpdate never throws, so the loop checks the changed-line count and
     * throws when it is below 1. That ends the loop at the first failed row, and the exception is
     * logged here rather than reaching the caller. For a list of five where the third fails, the
     * last two are never attempted.
     */
    public void createOrUpdateListOfRecordsInBatch(final List<T> list) {
        try {
            callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (T object : list) {
                        if (createOrUpdate(object).getNumLinesChanged() < 1) {
                            throw new SQLException("createOrUpdate failed");
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during createOrUpdateListOfRecordsInBatch", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during createOrUpdateListOfRecordsInBatch", e);
        }
    }

    /**
     * Calls the superclass update directly, bypassing the logging override, so an SQLException
     * from any row leaves the callable, ends the loop and is logged once by the catches below.
     */
    public void updateListOfRecordsInBatch(final List<T> list) {
        try {
            callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (T object : list) {
                        RaBaseDaoImpl.super.update(object);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during updateListOfRecordsInBatch", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during updateListOfRecordsInBatch", e);
        }
    }

    /**
     * Overload taking a primitive long, boxed for the superclass lookup; returns null both when no
     * row has that id and when the query fails.
     */
    public T queryForId(long id) {
        try {
            return super.queryForId(id);
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during queryForId", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during queryForId", e);
        }
        return null;
    }

    /**
     * A failure to switch the object cache is only logged; the caller gets no signal.
     */
    @Override
    public void setObjectCache(boolean enabled) {
        try {
            super.setObjectCache(enabled);
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during setObjectCache ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during setObjectCache ", e);
        }
    }

    /**
     * Returns -1 on failure, distinct from the 0 of an empty table.
     */
    @Override
    public long countOf() {
        try {
            return super.countOf();
        } catch (SQLException e) {
            RaLog.e(dataClass.getName(), "SQL Exception during countOf ", e);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Exception during countOf ", e);
        }
        return RaBaseDaoImpl.OPERATION_FAILED;
    }

    /**
     * Reads the first column of the first row of a raw query; a sum that returns the single row
     * [12.5] yields 12.5. A null results object, no rows or a null cell each give 0. A cell that
     * is not a Double throws ClassCastException, which is logged and also gives 0.
     */
    public double getDoubleValueFromGenericRawResultsDouble(GenericRawResults<Object[]> results) {
        double finalResult = 0;
        if (results == null) {
            return finalResult;
        }

        try {
            List<Object[]> resultList = results.getResults();
            if (resultList != null && !resultList.isEmpty()) {
                Object[] result = resultList.get(0);
                if (result[0] != null) {
                    // Returns single result
                    finalResult = ((Double) result[0]);
                }
            }
            results.close();
            return finalResult;
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), "Error in getDoubleValueFromGenericRawResults ", e);
        }
        return finalResult;
    }

    /**
     * Reloads the fields of data from its stored row, returning -1 after logging on failure.
     */
    @Override
    public int refresh(T data) {
        try {
            return super.refresh(data);
        } catch (Exception e) {
            RaLog.e(dataClass.getName(), e);
        }
        return OPERATION_FAILED;
    }

}
