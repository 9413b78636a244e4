/*
 * Gives access to mobile device data and finds the row for this device by matching both the PDA
 * code and the plant code from the device preferences.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class MobileDeviceDataDBManager extends RaBaseDaoImpl<MobileDeviceDataDTO, Long> {

	public static final String TAG = MobileDeviceDataDBManager.class.getName();

	public MobileDeviceDataDBManager(Class<MobileDeviceDataDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public MobileDeviceDataDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MobileDeviceDataDTO.class);
	}

    /**
     * Returns the first matching row, or null when none matches or the query fails; the failure is
     * logged with an empty message.
     */
    public MobileDeviceDataDTO getMobileDeviceData() {
        try {
			List<MobileDeviceDataDTO> mdData
					= queryBuilder().where().eq("mobileDeviceCode", RouteAssistantApp.getDevicePreferences().getPdaCode())
					.and().eq("plantCode", RouteAssistantApp.getDevicePreferences().getPlantCode()).query();
			if (mdData != null && !mdData.isEmpty()) {
				return mdData.get(0);
			}
		} catch (SQLException e) {
			RaLog.e(TAG, "", e);
		}
        return null;
    }
}
