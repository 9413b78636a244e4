/*
 * Lists active contact resolutions and deactivates all stored ones through the inherited DAO. Both
 * methods catch a SQLException, log it and carry on.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ContactResolutionDBManager extends
		RaBaseDaoImpl<ContactResolutionDTO, Long> {

	public ContactResolutionDBManager(Class<ContactResolutionDTO> recordClass)
			throws SQLException {
		super(recordClass);
	}

	public ContactResolutionDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, ContactResolutionDTO.class);
	}

	public List<ContactResolutionDTO> getAllContactResolutions() {
		List<ContactResolutionDTO> contactResolutions = null;
		QueryBuilder<ContactResolutionDTO, Long> queryBuilder;
		try {
			queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("activeYN", true);
			// After filtering on activeYN, rows are sorted by bDefault in descending order. A
			// failed query leaves the result null.
			queryBuilder.orderBy("bDefault", false);
			contactResolutions = queryBuilder.query();
		} catch (SQLException ex) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during getAllContactResolutions", ex);
		}

		return contactResolutions;
	}

	public void inactivateAllRecords(){
		List<ContactResolutionDTO> items;
		QueryBuilder<ContactResolutionDTO, Long> queryBuilder;
		try {
			queryBuilder = queryBuilder();
			items = queryBuilder.query();
			// Every row, active or not, is set inactive and saved on its own. All rows end with
			// activeYN false only if no update fails.
			for (ContactResolutionDTO cpf : items) {
				cpf.setActiveYN(false);
				update(cpf);
			}
		} catch (SQLException ex) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during inactivateAllRecords ContactResolutions", ex);
		}
	}
}
