/*
 * Stores modification entries in a local ORMLite table. Each entry has a service-supplied id and a
 * description of up to 30 characters, and is tied to a MobileDeviceDataDTO row whose deletion
 * cascades to it. There are two import paths: the SOAP parser builds and saves each row one at a
 * time, while the REST path takes a list already filled by Gson, attaches the parent and saves the
 * whole list in one batch.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ModificationDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ModificationDBManager.class, tableName = "ModificationDTO")
public class ModificationDTO implements Serializable {

    public static final String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobileDeviceDataDto_id";

    /**
     * "ID" is the name of the attribute in the XML / web service
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    /**
     * "MD" is the name of the attribute in the XML / web service
     */
    @SerializedName("MD")
    @DatabaseField(canBeNull = false, width = 30, dataType = DataType.STRING)
    private String modificationDesc;

    /**
     * <p/>
     * Not an attribute from the XML / web service
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false,
            columnName = COLUMN_NAME_MOBILE_DEVICEDATADTO_ID, columnDefinition = "long references "
            + "MobileDeviceDataDTO(id)" + " on delete cascade")
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    public ModificationDTO(long id) {
        this.id = id;
    }

    /**
     * Dummy constructor for ORM
     */
    public ModificationDTO() {
        // The id starts at -1 until the ORM or the parser overwrites it with the service value.
        this(-1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModificationDesc() {
        return modificationDesc;
    }

    public void setModificationDesc(String modificationDesc) {
        this.modificationDesc = modificationDesc;
    }

    public MobileDeviceDataDTO getMobileDeviceDataDTO() {
        return mobileDeviceDataDTO;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceDataDTO = mobileDeviceData;
    }

    public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceData) {
        SoapObject modificationListSoap = (SoapObject) soapObject.getProperty("modificationList");
        for (int i = 0; i < modificationListSoap.getPropertyCount(); i++) {
            SoapObject modificationSoap = (SoapObject) modificationListSoap.getProperty(i);
            ModificationDTO modificationDTO = new ModificationDTO();
            // The service id is the primary key rather than a generated one, so importing the same
            // id again updates the existing row instead of adding a second one.
            modificationDTO.setId(Utils.parseLongAttr(modificationSoap, "ID"));
            modificationDTO.setModificationDesc(Utils.parseStringAttr(modificationSoap, "MD"));
            // The parent must be set before saving because the foreign column is declared not
            // nullable.
            modificationDTO.setMobileDeviceDataDTO(mobileDeviceData);
            DatabaseHelper.getInstance().getModificationDBManager().createOrUpdate(modificationDTO);
        }
    }

    public static void saveModificationList(MobileDeviceRestDataDTO mobileDeviceRestData) {
        List<ModificationDTO> modificationList = mobileDeviceRestData.getModificationList();
        if (!Utils.isEmptyList(modificationList)) {
            for (ModificationDTO modificationDTO : modificationList) {
                // The REST data object is passed as the parent, so each entry references the same
                // record that holds this import.
                modificationDTO.setMobileDeviceDataDTO(mobileDeviceRestData);
            }
        }
        // Every entry gets its parent in the loop above, before this single batch write.
        DatabaseHelper.getInstance().getModificationDBManager().createOrUpdateListOfRecordsInBatch(modificationList);
    }
}
