/*
 * Lists active contact phrases and deactivates all of them, using the inherited query builder and
 * update methods. SQL errors are logged, not thrown.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class ContactPhraseDBManager extends RaBaseDaoImpl<ContactPhraseDTO, Long> {

	public ContactPhraseDBManager(Class<ContactPhraseDTO> recordClass) throws SQLException {
		super(recordClass);
	}

	public ContactPhraseDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ContactPhraseDTO.class);
	}

	public List<ContactPhraseDTO> getAllPhrases() {
		List<ContactPhraseDTO> phrases = null;
		QueryBuilder<ContactPhraseDTO, Long> queryBuilder;
		try {
			queryBuilder = this.queryBuilder();
			queryBuilder.where().eq("activeYN", true);
			// false means descending, so the highest sequencenumber comes first. On a SQLException
			// the method returns null.
			queryBuilder.orderBy("sequencenumber", false);
			phrases = queryBuilder.query();
		} catch (SQLException ex) {
			RaLog.e(ContactPhraseDBManager.class.getName(),
					"exception during getAllPhrases", ex);
		}

		return phrases;
	}

	public void inactivateAllRecords(){
		List<ContactPhraseDTO> items;
		QueryBuilder<ContactPhraseDTO, Long> queryBuilder;
		try {
			queryBuilder = queryBuilder();
			// All rows are loaded whatever their current flag, then updated one at a time. A
			// failure stops the loop and does not undo the updates already made.
			items = queryBuilder.query();
			for (ContactPhraseDTO cpf : items) {
				cpf.setActiveYN(false);
				update(cpf);
			}
		} catch (SQLException ex) {
			RaLog.e(StopDBManager.class.getName(),
					"exception during inactivateAllRecords ContactPhrases", ex);
		}
	}
}
