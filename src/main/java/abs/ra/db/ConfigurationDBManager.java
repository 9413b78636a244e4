/*
 * Fetches a single configuration entry by property name from the local ORMLite table, optionally
 * narrowed to one mobile device. Both lookups log any exception and return null, and null also
 * means that no row matched.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class ConfigurationDBManager extends RaBaseDaoImpl<ConfigurationDTO, Long> {
    public static final String TAG = ConfigurationDBManager.class.getName();

    public ConfigurationDBManager(Class<ConfigurationDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ConfigurationDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ConfigurationDTO.class);
    }

    public ConfigurationDTO getConfigurationByPropertyNameForMobileDevice(long mobileDeviceDataDto_id, String propertyName ) {
        ConfigurationDTO ConfigToReturn = null;
        try {
            QueryBuilder<ConfigurationDTO, Long> queryBuilder = queryBuilder();
            // Both clauses must hold. If several rows still match, queryForFirst returns whichever
            // row the database yields first.
            queryBuilder.where().eq("mobileDeviceDataDto_id",mobileDeviceDataDto_id).and().eq("propertyName",propertyName );
            ConfigToReturn = queryBuilder.queryForFirst();
        }catch (Exception e){
            RaLog.e(TAG, "", e);
        }
        return ConfigToReturn;
    }

    public ConfigurationDTO getConfigurationByPropertyName(String propertyName ) {
        ConfigurationDTO configToReturn = null;
        try {
            QueryBuilder<ConfigurationDTO, Long> queryBuilder = queryBuilder();
            // With no device filter, a property stored for several devices can come from any of
            // them, whichever row the database returns first.
            queryBuilder.where().eq("propertyName",propertyName);
            configToReturn = queryBuilder.queryForFirst();
        }catch (Exception e){
            RaLog.e(TAG, "", e);
        }
        return configToReturn;
    }
}
