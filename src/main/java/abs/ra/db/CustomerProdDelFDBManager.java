/*
 * Selects the delivery frequencies a customer product may be offered, filtered against the
 * customer's minimum delivery frequency in a raw SQL query. The rows are mapped back to DTOs by
 * the DAO's raw row mapper. The one-argument overload takes the customer product id from
 * RouteAssistantApp's current selection.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class CustomerProdDelFDBManager extends
		RaBaseDaoImpl<CustomerProdDelFDTO, Long> {

	public final static String TAG = CustomerProdDelFDBManager.class.getName();
	public CustomerProdDelFDBManager(Class<CustomerProdDelFDTO> recordClass)
			throws SQLException {
		super(recordClass);
	}

	public CustomerProdDelFDBManager(ConnectionSource connectionSource,
			Class<CustomerProdDelFDTO> recordClass) throws SQLException {
		super(connectionSource, recordClass);
	}

	public List<CustomerProdDelFDTO> getCustomerProductDelFreqs(CustomerDTO customer) {
		return getCustomerProductDelFreqs(customer, RouteAssistantApp.getCurrentCustomerProductId());
	}

	/**
	 * Returns at most 8 delivery frequencies of the customer product that are at least the
	 * customer's minimum delivery frequency and a multiple of it, in ascending order.
	 */
	public List<CustomerProdDelFDTO> getCustomerProductDelFreqs(CustomerDTO customer, long customerProductId) {
		List<CustomerProdDelFDTO> cpdfList = null;
		try {
			// Parameters bind in order: the product id, the customer id for the subselect, the
			// minimum frequency used as the modulus, and finally the limit 8. For example, with a
			// minimum of 2 and stored frequencies 1, 2, 3, 4 and 6, the rows 2, 4 and 6 are
			// returned. Any exception, including one from a null customer, leaves the result null.
			cpdfList = queryRaw(
					
					"select *\n" +
					  "  from CUSTOMERPRODDELFDTO CPD\n" +
					 " where CPD.CUSTOMERPRODUCT_ID = ?\n" +
					"   and CPD.DELIVERYFREQUENCY >=\n" +
					"       (select C.MINDELIVERYFREQUENCY from CUSTOMERDTO C where C.ID = ?)\n" +
					"   and CPD.DELIVERYFREQUENCY % ? = 0\n" +
					" order by CPD.DELIVERYFREQUENCY asc limit ?",
					
					getRawRowMapper(),
					new String[] { "" + customerProductId, "" + customer.getId(),
						"" + customer.getMinDeliveryFrequency(), "" + 8}).getResults();
		} catch (Exception ex) {
			RaLog.e(TAG, "", ex);
		}
		return cpdfList;
	}
}
