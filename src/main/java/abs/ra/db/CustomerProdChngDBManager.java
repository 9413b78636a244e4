/*
 * Reads and deletes change records of a customer product. The query builder returns the changes
 * for one customer product in ascending order of their changes number. The raw delete removes only
 * the rows of one product that carry one changes value. Errors from either path are logged and
 * swallowed.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerProdChngDBManager extends
		RaBaseDaoImpl<CustomerProdChngDTO, Long> {

	public final static String TAG = CustomerProdChngDBManager.class.getName();
	
	public CustomerProdChngDBManager(Class<CustomerProdChngDTO> recordClass)
			throws SQLException {
		super(recordClass);
	}

	public CustomerProdChngDBManager(ConnectionSource connectionSource,
			Class<CustomerProdChngDTO> recordClass) throws SQLException {
		super(connectionSource, recordClass);
	}

	/**
	 * Return a list of CustomerProdChngDTO for the matching customer product Id
	 */
    public List<CustomerProdChngDTO> getCustomerProductChanges (long customerProductId){
        List<CustomerProdChngDTO> cppList = null;
        QueryBuilder<CustomerProdChngDTO, Long> queryBuilder;
        try {
            queryBuilder = queryBuilder();
            Where<CustomerProdChngDTO, Long> where = queryBuilder.where();
            where.eq("customerProduct_id", customerProductId);
            // Rows are sorted ascending by changes. If the query throws, the method returns null
            // rather than an empty list.
            queryBuilder.orderBy("changes", true);
            cppList = queryBuilder.query();
        }
        catch (Exception ex){
            RaLog.e(CustomerProdChngDBManager.class.getName(), "", ex);
        }
        return cppList;
    }

    /**
     * Deletes the change records of the given customer product that carry the given change number.
     */
    public void deleteNewChangesCreated(long customerProductId, long customerProdChange) {
        try {
            // The two ids are passed as strings and bound to the ? placeholders in order:
            // customerProduct_id first, then changes. The deleted-row count returned by updateRaw
            // is ignored, and a failure is only logged, so callers cannot tell whether anything
            // was removed.
            updateRaw(
                            "delete from customerprodchngdto " +
                                    "  where customerProduct_id = ? " +
                                    "   and changes = ? ",
                    new String[]{customerProductId + "", customerProdChange + ""});
        } catch (Exception e) {
            RaLog.e(CustomerProductDBManager.class.getName(), "", e);
        }
    }


}
