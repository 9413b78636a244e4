/*
 * Stores name/value pairs that belong to one ConfigurationDTO. getDTOFromSoap builds a pair from
 * SOAP; setConfigurationDetails attaches the pairs that arrived in a configuration's
 * Gson-deserialized CDL list. Each row requires its parent.
 */
package abs.ra.dao;

import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "ConfigurationDetailDTO")
public class ConfigurationDetailDTO implements Serializable {
    public static final String PROPERTYNAME_IDCODE_LENGTHS_GARMENTS = "IDCode";

    public static final String COLUMN_NAME_CONFIGURATION_ID = "configurationdto_id";

    /**
     * The parent link cascades on delete and reloads the parent when a row is read.
     * foreignAutoCreate makes ORMLite insert a parent that has no id yet when this row is created.
     */
    @DatabaseField(columnName = COLUMN_NAME_CONFIGURATION_ID, foreign = true,
            canBeNull = false, columnDefinition = "long references ConfigurationDTO(id) on delete cascade",
            foreignAutoRefresh = true, foreignAutoCreate = true)
    private ConfigurationDTO configurationDTO;

    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    @SerializedName(value = "PN")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    private String propertyName;

    /**
     * Non-null and up to 40 wide; nothing in this class replaces a null value before saving.
     */
    @SerializedName(value = "PV")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
    private String propertyValue;

    public ConfigurationDTO getConfigurationDTO() {
        return configurationDTO;
    }

    public void setConfigurationDTO(ConfigurationDTO configurationDTO) {
        this.configurationDTO = configurationDTO;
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

    /**
     * Returns a pair with no parent set; ConfigurationDTO.getDTOFromSoap sets the parent right
     * after this call.
     */
    public static ConfigurationDetailDTO getDTOFromSoap(SoapObject obj) {
        ConfigurationDetailDTO configurationDetailDTO = new ConfigurationDetailDTO();
        configurationDetailDTO.setPropertyName(Utils.safelyParseStringAttr(obj, "PN"));
        configurationDetailDTO.setPropertyValue(Utils.safelyParseStringAttr(obj, "PV"));
        return configurationDetailDTO;
    }

    /**
     * Links each temporary configuration detail to the configuration and adds it to the configuration's detail collection.
     * @param configItem an object which contains the list of temporary configuration details.
     */
    public static void setConfigurationDetails(ConfigurationDTO configItem){
        // A null or empty temporary list returns early. The temporary list is never cleared, so a
        // second call on the same configuration adds the same items to its collection again.
        if (configItem.getConfigDetailListTemp() == null || configItem.getConfigDetailListTemp().isEmpty())
            return;

        for (ConfigurationDetailDTO detailItem : configItem.getConfigDetailListTemp()) {
            detailItem.setConfigurationDTO(configItem);
            configItem.getConfigDetailList().add(detailItem);
        }
    }
}
