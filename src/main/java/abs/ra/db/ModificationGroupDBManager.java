/*
 * ORMLite data access for ModificationGroupDTO rows that adds no queries of its own; all behaviour
 * comes from RaBaseDaoImpl, with or without an explicit connection source.
 */
package abs.ra.db;

import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ModificationGroupDBManager extends RaBaseDaoImpl<ModificationGroupDTO, Long> {
	public ModificationGroupDBManager(ConnectionSource connectionSource, Class<ModificationGroupDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	public ModificationGroupDBManager(Class<ModificationGroupDTO> dataClass) throws SQLException {
		super(dataClass);
	}
}
