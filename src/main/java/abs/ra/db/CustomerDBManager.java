/*
 * Reads customer records through the ORMLite base DAO: a name-sorted list of all customers, and
 * single fields of one customer looked up by id. Every method catches any Exception, logs it under
 * TAG and returns a fallback value instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerDBManager extends RaBaseDaoImpl<CustomerDTO, Long> {

    // Tag used for logging
    private static final String TAG = CustomerDBManager.class.getName();

    public CustomerDBManager(Class<CustomerDTO> recordClass) throws SQLException {
        super(recordClass);
    }

    public CustomerDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CustomerDTO.class);
    }


    public List<CustomerDTO> getAllCustomersOrderedByName() {
        List<CustomerDTO> customers = null;

        try {
            QueryBuilder<CustomerDTO, Long> queryBuilder = queryBuilder();
            // true sorts customerName ascending. The list is null if the query fails.
            queryBuilder.orderBy("customerName", true);
            customers = queryBuilder.query();
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
        return customers;
    }

    public long getCustomerNumber(long id) {
        try {
            QueryBuilder<CustomerDTO, Long> queryBuilder = queryBuilder();
            Where<CustomerDTO, Long> where = queryBuilder.where();
            where.eq("id", id);
            CustomerDTO customerDTO = queryBuilder.queryForFirst();
            // When no customer has this id, queryForFirst returns null and this call throws a
            // NullPointerException, which the catch below turns into the -1 result.
            return customerDTO.getCustomerNumber();
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
        return -1;
    }

    public String getCustomerRouteDays(long customerId) {
        try {
            QueryBuilder<CustomerDTO, Long> queryBuilder = queryBuilder();
            Where<CustomerDTO, Long> where = queryBuilder.where();
            where.eq("id", customerId);
            CustomerDTO customerDTO = queryBuilder.queryForFirst();
            // A missing customer lands here the same way as in getCustomerNumber, through the
            // caught NullPointerException, and yields an empty string.
            return customerDTO.getRouteDays();
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
        return "";
    }


}
