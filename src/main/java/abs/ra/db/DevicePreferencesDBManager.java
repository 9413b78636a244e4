/*
 * Reads the single-row device preferences table. One method returns the first stored row, and the
 * other turns its appVersion text into an integer. Both log any exception and return a default
 * instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DevicePreferencesDBManager extends RaBaseDaoImpl<DevicePreferences, Long> {

	public static final String TAG = DevicePreferencesDBManager.class.getName();

	public DevicePreferencesDBManager(Class<DevicePreferences> dataClass)
			throws SQLException {
		super(dataClass);
	}

	public DevicePreferencesDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, DevicePreferences.class);
	}

	public DevicePreferences getDevicePreferences() {
		DevicePreferences mDevicePreferences = null;
		try {
			List<DevicePreferences> mDevicePreferencesList = queryForAll();
			if (mDevicePreferencesList != null && !mDevicePreferencesList.isEmpty()) {
				// Only the first row is used; an empty table leaves the result null.
				mDevicePreferences = mDevicePreferencesList.get(0);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return mDevicePreferences;
	}
	
	public int getAppVersion() {
    	try {
    		GenericRawResults<String[]> array = queryRaw("select appVersion from DevicePreferences", new String[] { });
    		String[] results = array.getFirstResult();
    		if (results != null && results.length > 0) {
    			// Dots are stripped before parsing, so "1.2.3" becomes 123; a non-numeric value
    			// falls through the catch to the fallback.
    			return Integer.parseInt(results[0].replace(".", ""));
    		}
    	} catch (Exception e) {
    		RaLog.e(TAG, e);
    	}
    	
    	// Fallback when no row exists or reading or parsing fails.
    	return -999;
    }
}
