/*
 * Looks up a single container by its idCode, optionally narrowed to one customer, using ORMLite
 * query builders. Any exception is logged and turns into a null result.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ContainerDBManager extends RaBaseDaoImpl<ContainerDTO, Long> {
	public ContainerDBManager(Class<ContainerDTO> recordClass) throws SQLException {
		super(recordClass);
	}

	public ContainerDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, ContainerDTO.class);
	}

	public ContainerDTO getContainerByIDCode(String containerIDCodeStr){
		ContainerDTO frm = null;
		QueryBuilder<ContainerDTO, Long> queryBuilder;
		try {
			queryBuilder = queryBuilder();
			queryBuilder.where().eq("idCode", containerIDCodeStr);
			// queryForFirst yields the first matching row, or null when none matches. A null
			// result therefore means either that no container exists or that the query failed.
			frm = queryBuilder.queryForFirst();
		} catch (Exception ex) {
			RaLog.e(ContainerDBManager.class.getName(), "", ex);
		}
		return frm;
	}
	
	public ContainerDTO getContainerByIDCodeForCustomer(String containerIDCodeStr, long customerId){
		ContainerDTO frm = null;
		QueryBuilder<ContainerDTO, Long> queryBuilder;
		try {
			queryBuilder = queryBuilder();
			Where<ContainerDTO, Long> where = queryBuilder.where();
			where.eq("idCode", containerIDCodeStr).and().eq("customerID", customerId);
			frm = queryBuilder.queryForFirst();
		} catch (Exception ex) {
			RaLog.e(ContainerDBManager.class.getName(), "", ex);
		}
		return frm;
	}
	

}
