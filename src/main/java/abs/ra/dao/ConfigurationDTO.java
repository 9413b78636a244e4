/*
 * Persists one named configuration property (name, value and type code) for a mobile device data
 * record, together with its detail entries, through ORMLite. getDTOFromSoap builds an entry and
 * its nested details from a SOAP object. saveConfigList takes REST entries deserialized by Gson,
 * stamps them and links them to the device data. It then moves each entry's temporary CDL details
 * into its detail collection through ConfigurationDetailDTO.setConfigurationDetails and writes all
 * entries in one batch. configDetailList is the transient ORMLite collection, so Gson and Java
 * serialization skip it; configDetailListTemp is the field that carries incoming details.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ConfigurationDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "ConfigurationDTO", daoClass = ConfigurationDBManager.class)
public class ConfigurationDTO implements Serializable {
    /**
     * Codes for the type column; getDTOFromSoap stores the raw T attribute without checking it
     * against these values.
     */
    public final static int TYPE_SYSTEMSETTING = 0;
    public final static int TYPE_MODULE = 1;
    public final static int TYPE_USER_PREFERENCE = 2;
    public final static int TYPE_OTHERS = 3;
    public static final String COLUMN_PROPERTY_NAME = "propertyName";

    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Required parent link, deleted in cascade with the device data. foreignAutoRefresh makes
     * ORMLite load the full device data record whenever a configuration row is read.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",
            canBeNull = false)
    private MobileDeviceDataDTO mobileDeviceData;

    @SerializedName(value = "PN")
    @DatabaseField(dataType = DataType.STRING, width = 30,
            columnName = COLUMN_PROPERTY_NAME, canBeNull = false)
    private String propertyName;

    /**
     * Non-null column, so saveConfigList replaces a null incoming value with an empty string
     * before writing.
     */
    @SerializedName(value = "PV")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING,
            width = 10)
    private String propertyValue;

    @SerializedName(value = "T")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int type;

    /**
     * Set to ABSDateUtils.getLocalDateTimeLong() on both intake paths, not taken from the incoming
     * data.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    private long importedTimestamp;

    /**
     * Eager, so a configuration's details are loaded together with it.
     */
    @ForeignCollectionField(eager = true)
    private transient ForeignCollection<ConfigurationDetailDTO> configDetailList;

    @SerializedName(value = "CDL")
    private List<ConfigurationDetailDTO> configDetailListTemp;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getImportedTimestamp() {
        return importedTimestamp;
    }

    public void setImportedTimestamp(long importedTimestamp) {
        this.importedTimestamp = importedTimestamp;
    }

    public ForeignCollection<ConfigurationDetailDTO> getConfigDetailList() {
        return configDetailList;
    }

    public void setConfigDetailList(ForeignCollection<ConfigurationDetailDTO> configDetailList) {
        this.configDetailList = configDetailList;
    }

    public List<ConfigurationDetailDTO> getConfigDetailListTemp() {
        return configDetailListTemp;
    }

    public void setConfigDetailListTemp(List<ConfigurationDetailDTO> configDetailListTemp) {
        this.configDetailListTemp = configDetailListTemp;
    }

    /**
     * The result has no mobileDeviceData; because that column is non-null, the caller must set it
     * before the entry is saved. configDetailList is created only when the SOAP object has a
     * "configDetailList" property and otherwise stays null.
     */
    public static ConfigurationDTO getDTOFromSoap(SoapObject obj) throws Exception {
        ConfigurationDTO configurationDTO = new ConfigurationDTO();
        configurationDTO.setType(Utils.safelyParseIntAttr(obj, "T"));
        configurationDTO.setPropertyName(Utils.safelyParseStringAttr(obj, "PN"));
        configurationDTO.setPropertyValue(Utils.safelyParseStringAttr(obj, "PV"));
        configurationDTO.setImportedTimestamp(ABSDateUtils.getLocalDateTimeLong());

        if (obj.hasProperty("configDetailList")) {
            SoapObject configurationDetailList = (SoapObject) obj.getProperty("configDetailList");
            // The collection must exist before the loop adds to it, because a newly constructed
            // ConfigurationDTO has none.
            DatabaseHelper.getInstance().getConfigurationDbManager().assignEmptyForeignCollection(configurationDTO, "configDetailList");
            for (int i = 0, n = configurationDetailList.getPropertyCount(); i < n; i++) {
                Object configDetailObj = configurationDetailList.getProperty(i);
                // Children that are not SoapObjects are skipped rather than cast.
                if (configDetailObj instanceof SoapObject) {
                    ConfigurationDetailDTO configurationDetailDTO =
                            ConfigurationDetailDTO.getDTOFromSoap((SoapObject) configDetailObj);
                    // The back-link fills the detail's non-null parent column.
                    configurationDetailDTO.setConfigurationDTO(configurationDTO);
                    configurationDTO.getConfigDetailList().add(configurationDetailDTO);
                }
            }
        }
        return configurationDTO;
    }

    /**
     * Links the configuration list of the mobile device data to it and stores it in the database.
     *
     * @param mobileDeviceData The object which contains the ConfigurationDTO list
     * @throws SQLException
     */
    public static void saveConfigList(MobileDeviceRestDataDTO mobileDeviceData) throws SQLException {
        List<ConfigurationDTO> configurationList = mobileDeviceData.getConfigurationList();
        DatabaseHelper helper = DatabaseHelper.getInstance();
        // Runs before the empty check, so the device data gets an empty configList collection even
        // when no configuration entries arrived.
        helper.getMobileDeviceDataDbManager().assignEmptyForeignCollection(mobileDeviceData, "configList");
        if (configurationList == null || configurationList.isEmpty())
            return;
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving config list");
        for (ConfigurationDTO item : configurationList) {
            // The timestamp is read per item inside the loop, so entries in one call can carry
            // slightly different values.
            item.setImportedTimestamp(ABSDateUtils.getLocalDateTimeLong());
            item.setMobileDeviceData(mobileDeviceData);

            String importedValue = item.getPropertyValue();
            if (importedValue == null) {
                item.setPropertyValue("");
            }

            // When an entry has CDL details, its configDetailList must already be non-null,
            // because setConfigurationDetails adds to it directly.
            ConfigurationDetailDTO.setConfigurationDetails(item);
        }
        // A single batch write after the loop, so every entry is already stamped, linked and given
        // its details.
        helper.getConfigurationDbManager().createOrUpdateListOfRecordsInBatch(configurationList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving config list");
    }
}
