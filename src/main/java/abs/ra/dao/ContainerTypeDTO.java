/*
 * Stores container types keyed by the server's "OID", each tied to a MobileDeviceDataDTO parent
 * through a cascading foreign key. getDTOFromSoap reads them from the "ContainerTypesList" child
 * of a SOAP response and attaches the given parent. saveContainerTypeList attaches the REST
 * payload as parent and writes the decoded list in one batch. ContainerDTO refers to these rows by
 * id, and the toDeliver and scanned counters live only in memory.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContainerTypeDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "ContainerTypeDTO", daoClass = ContainerTypeDBManager.class)
public class ContainerTypeDTO implements Serializable {

    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * The server id is the primary key, so ContainerDTO references built with only this id point
     * at the matching row.
     */
    @SerializedName("OID")
    @DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Deleting the parent MobileDeviceDataDTO row cascades to its container types, and through
     * ContainerDTO's own cascade to their containers.
     */
    @DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO"
            + "(id) on delete cascade", foreign = true)
    private MobileDeviceDataDTO mobileDeviceData;

    @SerializedName("CD")
    @DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 40)
    private String description;

    // Not persisted
    private int toDeliver;
    /**
     * Like toDeliver it has no DatabaseField, so both start at 0 whenever an instance is loaded or
     * parsed.
     */
    private int scanned;

    /**
     * -1 marks an id not yet set from the server.
     */
    public ContainerTypeDTO() {
        this(-1L);
    }

    /**
     * Also used by ContainerDTO to build an id-only reference for its foreign column.
     */
    public ContainerTypeDTO(long id) {
        this.id = id;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getToDeliver() {
        return toDeliver;
    }

    public void setToDeliver(int toDeliver) {
        this.toDeliver = toDeliver;
    }

    public int getScanned() {
        return scanned;
    }

    public void setScanned(int scanned) {
        this.scanned = scanned;
    }

    public static ArrayList<ContainerTypeDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataDTO) {
        ArrayList<ContainerTypeDTO> dtoList = new ArrayList<>();
        SoapObject theListOfResults = (SoapObject) soap.getProperty("ContainerTypesList");
        ContainerTypeDTO containerTypeDTO;
        for (int i = 0; i < theListOfResults.getPropertyCount(); i++) {
            SoapObject aResult = (SoapObject) theListOfResults.getProperty(i);
            containerTypeDTO = new ContainerTypeDTO();

            containerTypeDTO.setId(Utils.safelyParseLongAttr(aResult, "OID"));
            containerTypeDTO.setDescription(Utils.safelyParseStringAttr(aResult, "CD"));
            containerTypeDTO.setMobileDeviceData(mobileDeviceDataDTO);
            dtoList.add(containerTypeDTO);
        }

        // Null instead of an empty list when the SOAP list has no children.
        return dtoList.isEmpty() ? null : dtoList;
    }

    public static void saveContainerTypeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContainerTypeDTO> containerTypeList = mobileDeviceRestDataDTO.getContainerTypeList();

        if(containerTypeList != null && !containerTypeList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container types list");

            for (ContainerTypeDTO containerType : containerTypeList) {
                // The parent must be set on each item before the batch write because the foreign
                // column is non-null.
                containerType.setMobileDeviceData(mobileDeviceRestDataDTO);
            }

            DatabaseHelper.getInstance().getContainerTypeDBManager().createOrUpdateListOfRecordsInBatch(containerTypeList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving container types list");
        }
    }
}
