package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OpenInvoiceDBManager extends RaBaseDaoImpl<OpenInvoiceDTO, Long> {

    private static final String TAG = OpenInvoiceDBManager.class.getName();

    public OpenInvoiceDBManager(Class<OpenInvoiceDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public OpenInvoiceDBManager(ConnectionSource connectionSource, Class<OpenInvoiceDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Get all open debit invoices for the current customer, ordered by transaction date
     *
     * @param excludeMiscellaneousTrans - true if the Miscellaneous transactions should be excluded from the result
     *                                  and only invoices delivered to the current customer or to none should be kept
     * @return the list with all the open invoices for a customer
     */
    public List<OpenInvoiceDTO> getAllOpenInvoices(boolean excludeMiscellaneousTrans) {
        List<OpenInvoiceDTO> openInvoiceDTOs = new ArrayList<OpenInvoiceDTO>();
        try {
            QueryBuilder<OpenInvoiceDTO, Long> queryBuilder = queryBuilder();
            Where<OpenInvoiceDTO, Long> openInvoicesPredicate = queryBuilder.where();
            openInvoicesPredicate.eq("customer_id", RouteAssistantApp.getCurrentCustomerID()).and().eq("debitCredit", 'D');
            if(excludeMiscellaneousTrans) {
                openInvoicesPredicate.and().eq("miscellaneousTransaction", false).and().in("deltocustomer_id", RouteAssistantApp.getCurrentCustomerID(), 0);
            }
            queryBuilder.orderBy("transactionDate", true);
            openInvoiceDTOs = queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return openInvoiceDTOs;
    }
    
    public boolean existsOpenInvoicesForCustomer() {
    	List<OpenInvoiceDTO> openInvoices = getAllOpenInvoices(false);
    	return openInvoices != null && !openInvoices.isEmpty();
    }

    /**
     * Get the total open amount of the current customer's debit invoices
     *
     * @return the amount that needs to be paid
     */
    public double getTotalToPay() {
        return getTotalOpenInvoice("debitCredit", 'D', false);
    }

    public double getTotalPreviousPaymentValueAmounts() {
        double regualar = getTotalOpenInvoice("overPayment", true, true);
        return regualar < 0 ? regualar * -1 : regualar;
    }

    /**
     * Get the sum of the open amounts of the open invoices matching a column value
     * @param columnParam - the column of the open invoices to filter on
     * @param columnValue - the value of the column
     * @param byDeliveryToCustomer - true if the search should be done based on delivery to customer, else based on customer itself
     * @return the sum of the open invoices with the given columnParam == columnValue
     */
    public double getTotalOpenInvoice(String columnParam, Object columnValue, boolean byDeliveryToCustomer) {
        double result = 0D;
        List<OpenInvoiceDTO> openInvoicesList = null;
        try {
            QueryBuilder<OpenInvoiceDTO, Long> queryBuilder = queryBuilder();
            Where<OpenInvoiceDTO, Long> where = queryBuilder.where();
            where.eq(byDeliveryToCustomer ? "deltocustomer_id" : "customer_id", RouteAssistantApp.getCurrentCustomerID()).and().eq(columnParam, columnValue);
            openInvoicesList = queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        if (openInvoicesList != null && !openInvoicesList.isEmpty()) {
            for (OpenInvoiceDTO openInvoice : openInvoicesList) {
                result = Utils.sumDoubles(result, openInvoice.getOpenAmount());
            }
        }
        return result;
    }

}
