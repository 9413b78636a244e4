/*
 * Translates in both directions between customers and the stored first five characters of their
 * smart barcodes in the history table; each lookup returns an empty list when the query fails.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerSBCHistoryDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CustomerSBCHistoryDBManager extends RaBaseDaoImpl<CustomerSBCHistoryDTO, Long> {

    private static final String TAG = CustomerSBCHistoryDTO.class.getName();

    public CustomerSBCHistoryDBManager(Class<CustomerSBCHistoryDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public CustomerSBCHistoryDBManager(ConnectionSource connectionSource, Class<CustomerSBCHistoryDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<Long> getCustomersSBCHistoryList(String firstFiveCharacters) {
        try {
            QueryBuilder<CustomerSBCHistoryDTO, Long> qb = queryBuilder();
            qb.where().eq("firstFiveCharOfSmartBarcode", firstFiveCharacters).query();
            // Returns the customer ID of every history row with this prefix, with repeats kept, so
            // one customer can appear more than once.
            return qb.query().stream().map(customerSBCHistory -> customerSBCHistory.getCustomerID()).collect(Collectors.toList());
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new ArrayList<>();
    }

    public List<String> getSBCHistoryListForCustomerID(long customerId) {
        try {
            QueryBuilder<CustomerSBCHistoryDTO, Long> qb = queryBuilder();
            qb.where().eq("customerID", customerId).query();
            // Reverse lookup: the prefix of every history row for the customer, again with repeats
            // kept.
            return qb.query().stream().map(customerSBCHistory -> customerSBCHistory.getFirstFiveCharOfSmartBarcode()).collect(Collectors.toList());
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new ArrayList<>();
    }
}
