/*
 * Looks up the complementary delivery-frequency rows of a contract product by its contract product
 * id. There are two variants. getContractProdComplDelFreqs sorts ascending by deliveryFrequency
 * and returns null on error. getDeliveryFrequencyComplContractList applies no ordering and returns
 * an empty list on error. Both write failures to the log under DatabaseHelper's tag.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RSContractProdComplDelFreqDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RSContractProdComplDelFreqDBManager extends
		RaBaseDaoImpl<RSContractProdComplDelFreqDTO, Long> {

	public RSContractProdComplDelFreqDBManager(
			Class<RSContractProdComplDelFreqDTO> clazz) throws SQLException {
		super(clazz);
	}

	public RSContractProdComplDelFreqDBManager(
			ConnectionSource connectionSource,
			Class<RSContractProdComplDelFreqDTO> class1) throws SQLException {
		super(connectionSource, class1);
	}

	/**
	 * Callers must handle a null result, because the list stays null when the query throws.
	 */
	public List<RSContractProdComplDelFreqDTO> getContractProdComplDelFreqs(long contractProductDTOID) {
		List<RSContractProdComplDelFreqDTO> contractProdComplDelFreqDTOList = null;
		try {
			QueryBuilder<RSContractProdComplDelFreqDTO, Long> qbld = queryBuilder();
	        qbld.where().eq("contractProd_id"
	        		, contractProductDTOID);
	        qbld.orderBy("deliveryFrequency", true);
	        contractProdComplDelFreqDTOList = qbld.query();
		} catch (Exception ex) {
			RaLog.e(DatabaseHelper.TAG, "", ex);
		}

		return contractProdComplDelFreqDTOList;
	}

	public List<RSContractProdComplDelFreqDTO> getDeliveryFrequencyComplContractList(
			long contractProductDTOID) {
		List<RSContractProdComplDelFreqDTO> compDelFreqList = new ArrayList<RSContractProdComplDelFreqDTO>();
		try {
			// queryForEq adds no ORDER BY, so rows come back in whatever order the database
			// returns them. The pre-built empty list is what a failure returns.
			compDelFreqList = queryForEq("contractProd_id",
					contractProductDTOID);
		} catch (Exception ex) {
			RaLog.e(DatabaseHelper.TAG, "", ex);
		}
		return compDelFreqList;
	}

}
