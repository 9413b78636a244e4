package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StatementDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class StatementDBManager extends RaBaseDaoImpl<StatementDTO, Long> {

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param clazz
	 *            Class object of this manager.
	 * @throws SQLException
	 */
	public StatementDBManager(Class<StatementDTO> clazz) throws SQLException {
		super(clazz);
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param connectionSource
	 *            Connection source to be used.
	 * @throws SQLException
	 */
	public StatementDBManager(ConnectionSource connectionSource, Class<StatementDTO> clazz)
			throws SQLException {
		super(connectionSource, clazz);
	}

	public StatementDTO getStatementForCurrentCustomer() {
		StatementDTO statement = null;
		try {
			QueryBuilder<StatementDTO, Long> builder = this.queryBuilder();

			builder.where().eq("customer_id",
					RouteAssistantApp.getCurrentCustomerID());

			statement = builder.queryForFirst();
		} catch (Exception e) {
			RaLog.e(StatementDBManager.class.getName(), e.getMessage(), e);
		}
		return statement;
	}

	public boolean existsStatementForCustomer() {
		return getStatementForCurrentCustomer() != null;
	}

}
