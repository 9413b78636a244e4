/*
 * Reads and deactivates contact person function records through the inherited ORMLite DAO. One
 * method lists only the rows whose activeYN flag is true, and the other clears that flag on every
 * row. Both methods log a SQLException and do not rethrow it.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ContactPersonFunctionDBManager extends
		RaBaseDaoImpl<ContactPersonFunctionDTO, Long> {

	public ContactPersonFunctionDBManager(
			Class<ContactPersonFunctionDTO> recordClass) throws SQLException {
		super(recordClass);
	}

	public ContactPersonFunctionDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, ContactPersonFunctionDTO.class);
	}

	/**
	 * Returns only active rows, or null if the query throws, so callers must check for null rather
	 * than expect an empty list.
	 */
	public List<ContactPersonFunctionDTO> getAllContactPersonFunctions() {
		List<ContactPersonFunctionDTO> functions = null;
		QueryBuilder<ContactPersonFunctionDTO, Long> queryBuilder;
		try {
			queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("activeYN",
					true);
			functions = queryBuilder.query();
		} catch (SQLException ex) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during getAllContactPersonFunctions", ex);
		}

		return functions;
	}

	public void inactivateAllRecords(){
		List<ContactPersonFunctionDTO> items;
		QueryBuilder<ContactPersonFunctionDTO, Long> queryBuilder;
		try {
			queryBuilder = queryBuilder();
			items = queryBuilder.query();
			// Each row is written with its own update call. The first SQLException ends the loop,
			// so earlier rows stay inactive and later ones stay unchanged.
			for (ContactPersonFunctionDTO cpf : items) {
				cpf.setActiveYN(false);
				update(cpf);
			}
		} catch (SQLException ex) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during inactivateAllRecords Contact Person Functions", ex);
		}
	}

}
