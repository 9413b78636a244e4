/*
 * ORMLite data access for ModificationDTO rows that adds no queries of its own; all behaviour
 * comes from RaBaseDaoImpl, with or without an explicit connection source.
 */
package abs.ra.db;

import abs.ra.dao.ModificationDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ModificationDBManager extends RaBaseDaoImpl<ModificationDTO, Long> {

	public ModificationDBManager(ConnectionSource connectionSource, Class<ModificationDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public ModificationDBManager(Class<ModificationDTO> dataClass) throws SQLException {
		super(dataClass);
	}

}
