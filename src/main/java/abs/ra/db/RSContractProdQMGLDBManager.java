/*
 * Looks up the limit row tying a customer's contract QM group to a contract product. The
 * wearer-inventory lookup resolves the invoice line to a customer product through the customer
 * product manager, loads and refreshes the customer, then delegates to the basic lookup with the
 * customer's group id and the customer product's contract product id. Both return null when
 * nothing matches or a query throws.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class RSContractProdQMGLDBManager extends RaBaseDaoImpl<RSContractProdQMGLDTO, Long> {

	private static final String TAG = RSContractProdQMGLDBManager.class.getName();

	public RSContractProdQMGLDBManager(Class<RSContractProdQMGLDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public RSContractProdQMGLDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, RSContractProdQMGLDTO.class);
	}

	/**
	 * Returns the first row matching both contractQMGroupId and contractProd_id, or null if none
	 * exists or an error is logged.
	 */
	public RSContractProdQMGLDTO retrieveContractProdQMGroupLimit(long contractQMGroupId, long contractProductId){
		try {
			QueryBuilder<RSContractProdQMGLDTO, Long> qb = queryBuilder();
			Where<RSContractProdQMGLDTO, Long> where = qb.where();
			where.eq("contractQMGroupId", contractQMGroupId);
			where.and().eq("contractProd_id", contractProductId);
            return qb.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Returns the Contract Product QM group limit for the Wearer Inventory number in the Invoice line.
	 * 
	 * @param customerId - to find the limit we need the Contract QM group of the customer.
	 */
	public RSContractProdQMGLDTO retrieveContractProdQMGroupLimitForWearerInventory(long customerId, InvoiceLineDTO invoiceLine) {
		try {
			// find the customer product and its contract product id
			CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(customerId, invoiceLine);
			CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(customerId);
			DatabaseHelper.getInstance().getCustomerDBManager().refresh(customerDTO);
			// A contract product id of 0 is treated as no link, so the method falls through to
			// return null instead of querying.
			if (customerProductDTO != null && customerDTO != null && customerProductDTO.getContractProductId() != 0) {
				return retrieveContractProdQMGroupLimit(customerDTO.getContractQMGroupId(), customerProductDTO.getContractProductId());
			}
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}

}
