/*
 * Answers whether a transaction type reason row links the given mobile device, reason code and
 * transaction type. Any query failure is logged and reported as false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.TransactionTypeReasonDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class TransactionTypeReasonDBManager extends RaBaseDaoImpl<TransactionTypeReasonDTO, Long>
{
    
    private static final String TAG = TransactionTypeReasonDBManager.class.getName();
    
    public TransactionTypeReasonDBManager(Class<TransactionTypeReasonDTO> dataClass) throws SQLException
    {
        super(dataClass);
    }
    
    public TransactionTypeReasonDBManager(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TransactionTypeReasonDTO.class);
    }
    
    /*
     * Check if transactionTypeReason exists for the mobile device
     */
    public boolean existsTransactionType(long mobileDeviceId, long reasonId, long transactionTypeId)
    {
        boolean exists = false;
        try
        {
            final QueryBuilder<TransactionTypeReasonDTO, Long> builder = queryBuilder();
            
            // The three eq clauses are added separately and then joined by where.and(3), which
            // combines the last three clauses with AND. Without that call the clauses stay
            // uncombined and the query cannot be built.
            final Where<TransactionTypeReasonDTO, Long> where = builder.where();
            where.eq("mobileDeviceDataDTO_ID", mobileDeviceId);
            where.eq("reasonCode_id", reasonId);
            where.eq("transactionType_ID", transactionTypeId);
            where.and(3);
            
            // Only existence matters, so the first row is enough.
            if (builder.queryForFirst() != null)
            {
                exists = true;
            }
        }
        catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
        return exists;
    }
}
