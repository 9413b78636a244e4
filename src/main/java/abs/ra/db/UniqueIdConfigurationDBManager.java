package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.UniqueIdConfigurationDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link UniqueIdConfigurationDBManager} extends the {@link RaBaseDaoImpl} class for more detail It is responsible for manipulating
 * the information required for the {@link UniqueIdConfigurationDTO}.
 */
public class UniqueIdConfigurationDBManager extends RaBaseDaoImpl<UniqueIdConfigurationDTO, Long> {

    private static final String TAG = UniqueIdConfigurationDBManager.class.getName();

    /**
     * @param clazz_
     *            for holding the {@link UniqueIdConfigurationDTO} class the instance will manage later
     * @throws SQLException
     *             Any sql exception will be thrown
     */
    public UniqueIdConfigurationDBManager(Class<UniqueIdConfigurationDTO> clazz_) throws SQLException {
        super(clazz_);
    }

    /**
     * @param connectionSource_
     *            for holding the connection to the database
     * @throws SQLException
     *             Any sql exception will be thrown
     */
    public UniqueIdConfigurationDBManager(ConnectionSource connectionSource_) throws SQLException {
        super(connectionSource_, UniqueIdConfigurationDTO.class);
    }

    /**
     * This method is to get all {@link UniqueIdConfigurationDTO}s associated with the passed packType
     *
     * @param packageType the packType to be used to get the associated {@link UniqueIdConfigurationDTO}s
     * @return a list of {@link UniqueIdConfigurationDTO}s that has the passed packType
     */
    public List<UniqueIdConfigurationDTO> getAllConfigurationsByPackType(int packageType) {
        List<UniqueIdConfigurationDTO> configurationsList = new ArrayList<UniqueIdConfigurationDTO>();
        try {
            QueryBuilder<UniqueIdConfigurationDTO, Long> queryBuilder = queryBuilder();
            Where<UniqueIdConfigurationDTO, Long> where = queryBuilder.where();
            where.eq("packageType", packageType);
            configurationsList = queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return configurationsList;
    }

    /**
     * This is to check if the primary Id is valid and is in the potential range for the provided packageType
     *
     * @param id_            the value to be used to check the configuration
     * @param packageType_   the packType used to get the associated {@link UniqueIdConfigurationDTO}s
     * @return boolean
     */
    public boolean isPrimayIDInRangeForPackType(String id_, int packageType_) {
        for (UniqueIdConfigurationDTO unDTO : getAllConfigurationsByPackType(packageType_)) {
            if (unDTO.getLength() == id_.trim().length() && doesMatchConfiguration(unDTO, id_.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is to check if the passed id value matches the passed uniqueIdConfigurationDTO<br>
     * Format 1 needs a digits only id, format 2 a hexadecimal id, formats 3 and 4 are compared as strings
     *
     * @param uniqueIdConfigurationDTO_
     *            the value to be used to check the configuration
     * @param idValue_ the passed idValue to be used to check against the passed {@link UniqueIdConfigurationDTO}
     * @return true if it matches the configuration
     */
    public boolean doesMatchConfiguration(UniqueIdConfigurationDTO uniqueIdConfigurationDTO_, String idValue_) {
        if (uniqueIdConfigurationDTO_ != null && idValue_ != null) {
            switch (uniqueIdConfigurationDTO_.getIdcodeformat()) {
                case 1: // numeric
                    return uniqueIdConfigurationDTO_.getLength() == idValue_.length()
                    // string compare value is 0 if the 2 values are identical or diff of ASCII values
                    && uniqueIdConfigurationDTO_.getMinRange().compareTo(idValue_) <= 0
                    && uniqueIdConfigurationDTO_.getMaxRange().compareTo(idValue_) >= 0 && Utils.containsJustDigits(idValue_);
                case 2: // hexa-numeric
                    if(Utils.isHexaNumeric(idValue_)) {
                        if(uniqueIdConfigurationDTO_.getLength() == idValue_.length()) {
                            try {
                                long minRange = Long.valueOf(uniqueIdConfigurationDTO_.getMinRange(), 16);
                                long maxRange = Long.valueOf(uniqueIdConfigurationDTO_.getMaxRange(), 16);
                                long idValue = Long.valueOf(idValue_, 16);
                                return minRange <= idValue && idValue <= maxRange;
                            } catch(NumberFormatException ex) { // if parsing as hexadecimal fails we compare as strings
                                try {
                                    return uniqueIdConfigurationDTO_.getLength() == idValue_.length()
                                    && uniqueIdConfigurationDTO_.getMinRange().compareTo(idValue_) <= 0
                                    && uniqueIdConfigurationDTO_.getMaxRange().compareTo(idValue_) >= 0;
                                } catch(Exception exx) {
                                    RaLog.e("", exx);
                                }
                            } catch(Exception e) {
                                RaLog.e("", e);
                            }
                        }
                    }
                    return false;
                case 3:
                // fall through
                case 4:
                    // string compare value is 0 if the 2 values are identical or diff of ASCII values
                    return uniqueIdConfigurationDTO_.getLength() == idValue_.length()
                    && uniqueIdConfigurationDTO_.getMinRange().compareTo(idValue_) <= 0
                    && uniqueIdConfigurationDTO_.getMaxRange().compareTo(idValue_) >= 0;
                default:
                    break;
            }
        }
        return false;
    }
}
