package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class provides a Database Manager for a specific table based on a given
 * Dto. It provides operations that are normally executed against to the
 * database. Also if the Dto is extended, we can override any method of Base Dao
 * Impl to do more specific operations.
 * 
 * In the constructor, it calls the super constructor which is in the Base Class
 * which is implemented in Base Dao Impl by passing corresponding Dto Class as a
 * parameter in order BaseDaoImpl to perform specified operations on your
 * Database using your DaoDto.
 */
public class WearerFunctionDBManager
		extends RaBaseDaoImpl<WearerFunctionDTO, Long> {
	public WearerFunctionDBManager(Class<WearerFunctionDTO> daoClass)
			throws SQLException {
		super(daoClass);
	}

	public WearerFunctionDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, WearerFunctionDTO.class);
	}

	/**
	 * Inactivate all WearerFunctions in the Route by setting the Active_YN to
	 * zero.
	 */
	public void inactivateAllRecords(List<Long> customerIds) {

		final String INACTIVATE_ALL_RECORDS = "update WearerFunctionDTO" + "    set ACTIVEYN = ?\n"
				+ " where customer_id in\n"
				+ "       (select S.CUSTOMERID" + " from STOPDTO S"
				+ " where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(customerIds) + ")" + ")\n";
		try {
			updateRaw(
					INACTIVATE_ALL_RECORDS,
					Utils.getArgumentsWithList(customerIds, String.valueOf(0)));
		} catch (Exception e) {
			RaLog.e(WearerFunctionDBManager.class.getName(), "", e);
		}
	}

	/**
	 * Deletes the WearerFunctions that are marked as inactive.
	 */
	public void cleanRelatedWearerFunctionsForRouteDeleted() {
		try {
			updateRaw("delete from WearerFunctionDTO where ActiveYN = ?",
					new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(WearerFunctionDBManager.class.getName(), "", e);
		}
	}

	/**
	 * returns list of active customer work functions
	 * 
	 * @param customerId
	 * @return List<WearerFunctionDTO>
	 */
	public List<WearerFunctionDTO> getAllWearerFunctionPerCustomer(
			long customerId) {
		List<WearerFunctionDTO> getWearerFunctions = new ArrayList<WearerFunctionDTO>();

		try {
			GenericRawResults<String[]> rawResults = queryRaw(
					"select id, customer_id, functionCode, functionDescription  "
					+ "from WearerFunctionDTO " + " where customer_id = ? "
					+ " \tand activeYN = ?",
							new String[] { customerId + " ", "1"
							/* Active Yes */});

			List<String[]> results = rawResults.getResults();

			for (String[] row : results) {
				WearerFunctionDTO wearerFunctionDTO = new WearerFunctionDTO();
				wearerFunctionDTO.setId(Long.parseLong(row[0]));
				wearerFunctionDTO.setCustomerID(Long.parseLong(row[1]));
				wearerFunctionDTO.setFunctionCode(row[2]);
				wearerFunctionDTO.setFunctionDescription(row[3]);
				getWearerFunctions.add(wearerFunctionDTO);
			}
		} catch (Exception e) {
			RaLog.e(WearerFunctionDBManager.class.getName(), "", e);
		}

		return getWearerFunctions;
	}
}
