/*
 * Reads the insurance rows attached to a contract product through the ORMLite query builder
 * inherited from RaBaseDaoImpl.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RSContractProdInsPDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * This class contains all db interactions with the Insurance (within a contract)
 */
public class RSContractProdInsPDBManager extends RaBaseDaoImpl<RSContractProdInsPDTO, Long> {

    /**
     * Log tag used by the error handler below.
     */
    public static final String TAG = RSContractProdInsPDBManager.class.getName();

    public RSContractProdInsPDBManager(Class<RSContractProdInsPDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public RSContractProdInsPDBManager(ConnectionSource connectionSource, Class<RSContractProdInsPDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    
    /**
     * Returns the insurance rows whose contractProd_id equals RouteAssistantApp's current contract
     * product, sorted by insuranceTypeCode ascending; returns null rather than an empty list when
     * the query throws.
     */
    public List<RSContractProdInsPDTO> getContractInsurances() {
		try {
            QueryBuilder<RSContractProdInsPDTO, Long> qb = queryBuilder();
			Where<RSContractProdInsPDTO, Long> where = qb.where();
				where.eq("contractProd_id", RouteAssistantApp.getCurrentContractProductId());
			qb.orderBy("insuranceTypeCode", true);
            return qb.query();
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
            return null;
        }
	}
    
}
