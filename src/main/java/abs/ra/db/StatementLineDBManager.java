package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StatementLineDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StatementLineDBManager extends RaBaseDaoImpl<StatementLineDTO, Long> {

	private static final String TAG = StatementLineDBManager.class.getName();

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param clazz
	 *            Class object of this manager.
	 * @throws SQLException
	 */
	public StatementLineDBManager(Class<StatementLineDTO> clazz)
			throws SQLException {
		super(clazz);
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param connectionSource
	 *            Connection source to be used.
	 * @throws SQLException
	 */
	public StatementLineDBManager(ConnectionSource connectionSource, Class<StatementLineDTO> clazz)
			throws SQLException {
		super(connectionSource, clazz);
	}
	
	public List<StatementLineDTO> getStatementLineList(long idStatement) {
		List<StatementLineDTO> lstResult = new ArrayList<StatementLineDTO>();
		try {
			QueryBuilder<StatementLineDTO, Long> qBuilder = queryBuilder();
			
			qBuilder.where().eq("statement_id", idStatement);
			qBuilder.orderBy("id", true);
			
			lstResult.addAll(qBuilder.query());
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		return lstResult;
	}

}
