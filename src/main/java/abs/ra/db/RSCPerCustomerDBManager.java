/*
 * Queries the rows that link customers to contracts through the customer_id column.
 * existRecordsForCustomer counts the links for a given customer. The three editable checks read
 * the current customer from RouteAssistantApp and join each link to its contract through the
 * ContractDBManager query builder from DatabaseHelper. Each check then reads one flag on the
 * joined contract. All three share one rule: no rows or an error gives true, one contract with the
 * flag set gives true, and anything else gives false.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSCPerCustomerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class RSCPerCustomerDBManager extends RaBaseDaoImpl<RSCPerCustomerDTO, Long> {

    public static final String TAG = RSCPerCustomerDBManager.class.getName();

    public RSCPerCustomerDBManager(Class<RSCPerCustomerDTO> clazz) throws SQLException {
        super(clazz);
    }

    public RSCPerCustomerDBManager(ConnectionSource connectionSource, Class<RSCPerCustomerDTO> class1) throws SQLException {
        super(connectionSource, class1);
    }

    /**
     * Counts the rows with customer_id equal to the argument instead of loading them. A failed
     * query is logged and reported as false, so the caller sees the same result as "no records".
     */
    public boolean existRecordsForCustomer(long customerID){
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> qbld = queryBuilder();
            qbld.where().eq("customer_id", customerID);
            return qbld.countOf() > 0;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Check the isBillingEditable for current customer. Return TRUE if
     * isBillingEditable not specified for current Customer.
     *
     * @return boolean
     */
    public boolean isBillingEditable() {
        List<RSCPerCustomerDTO> rscPerCustomerDTOs = null;
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> qbld = queryBuilder();
            qbld.where().eq("customer_id",
                    RouteAssistantApp.getCurrentCustomerID());
            // The join keeps only link rows that have a matching contract and fills the contract
            // each row refers to, so getContractDTO() can be read in the loop below.
            rscPerCustomerDTOs = qbld
                    .join(DatabaseHelper.getInstance()
                            .getContractDBManager().queryBuilder()).query();
            if (rscPerCustomerDTOs == null || rscPerCustomerDTOs.isEmpty()) {
                return true;
            }
            // One permissive contract is enough. With two linked contracts flagged false and true,
            // the method returns true on the second row.
            for (RSCPerCustomerDTO rscPerCustomerDTO : rscPerCustomerDTOs) {
                if (rscPerCustomerDTO.getContractDTO().isBillingEditable()) {
                    return true;
                }
            }
            // Reached only when rows exist and every joined contract has billing editing turned
            // off.
            return false;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        // A query error or a missing current customer ends up here, so failures allow editing,
        // just like a customer with no contracts.
        return true;
    }

    /**
     * Check the isLogisticEditable for current customer. Return TRUE if
     * isLogisticEditable not specified for current Customer.
     *
     * @return boolean
     */
    public boolean isLogisticEditable() {
        List<RSCPerCustomerDTO> rscPerCustomerDTOs = null;
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> qbld = queryBuilder();
            qbld.where().eq("customer_id",
                    RouteAssistantApp.getCurrentCustomerID());
            rscPerCustomerDTOs = qbld
                    .join(DatabaseHelper.getInstance()
                            .getContractDBManager().queryBuilder()).query();
            if (rscPerCustomerDTOs == null || rscPerCustomerDTOs.isEmpty()) {
                return true;
            }
            for (RSCPerCustomerDTO rscPerCustomerDTO : rscPerCustomerDTOs) {
                // Same rule as billing, applied to the contract's logistics flag.
                if (rscPerCustomerDTO.getContractDTO().isLogisticsEditable()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        // Errors fall through to true, as in the billing check.
        return true;
    }

    /**
     * Check the isInsuranceEditable for current customer. Return TRUE if
     * isInsuranceEditable not specified for current Customer.
     *
     * @return boolean
     */
    public boolean isInsuranceEditable() {
        List<RSCPerCustomerDTO> rscPerCustomerDTOs = null;
        try {
            QueryBuilder<RSCPerCustomerDTO, Long> qbld = queryBuilder();
            qbld.where().eq("customer_id",
                    RouteAssistantApp.getCurrentCustomerID());
            rscPerCustomerDTOs = qbld
                    .join(DatabaseHelper.getInstance()
                            .getContractDBManager().queryBuilder()).query();
            if (rscPerCustomerDTOs == null || rscPerCustomerDTOs.isEmpty()) {
                return true;
            }
            for (RSCPerCustomerDTO rscPerCustomerDTO : rscPerCustomerDTOs) {
                // Same rule again, applied to the contract's insurance flag.
                if (rscPerCustomerDTO.getContractDTO().isInsuranceEditable()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        // Errors fall through to true, as in the other two checks.
        return true;
    }

}
