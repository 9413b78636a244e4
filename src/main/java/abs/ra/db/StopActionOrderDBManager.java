package abs.ra.db;

import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * This class will handle all the data manipulation for StopActionOrderDTO
 * objects.
 * 
 */
public class StopActionOrderDBManager extends
		RaBaseDaoImpl<StopActionOrderDTO, Long> {

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param clazz
	 *            Class object of this manager.
	 * @throws SQLException
	 */
	public StopActionOrderDBManager(Class<StopActionOrderDTO> clazz)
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
	public StopActionOrderDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, StopActionOrderDTO.class);
	}

}
