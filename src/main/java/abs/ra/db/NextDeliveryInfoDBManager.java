/*
 * ORMLite data access for NextDeliveryInfoDTO rows that adds no queries of its own; all behaviour
 * comes from RaBaseDaoImpl, with or without an explicit connection source.
 */
package abs.ra.db;

import abs.ra.dao.NextDeliveryInfoDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class NextDeliveryInfoDBManager extends RaBaseDaoImpl<NextDeliveryInfoDTO, Long> {

	public NextDeliveryInfoDBManager(Class<NextDeliveryInfoDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public NextDeliveryInfoDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, NextDeliveryInfoDTO.class);
	}
}
