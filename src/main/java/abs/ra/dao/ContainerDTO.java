/*
 * Stores containers, each held by a customer, identified by a code string and linked to a
 * container type, under a locally generated row id. getDTOFromSoap reads them from the
 * "ContainerList" child of a SOAP response and builds the type link directly. Gson-decoded
 * containers carry only the raw type id in containerTypeTempID until saveContainerList turns it
 * into a link and writes the list in one batch. The link is a ContainerTypeDTO holding just an id,
 * which is all the foreign column stores.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContainerDBManager;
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

@DatabaseTable(tableName = "ContainerDTO", daoClass = ContainerDBManager.class)
public class ContainerDTO implements Serializable {

    public static final long ID_UNKNOWN_CONTAINER = 0L;
    public static final String COLUMN_NAME_CUSTOMER = "customerID";
    public static final String COLUMN_NAME_CONTAINER_TYPE_ID = "containerTypeID";
    public static final String COLUMN_NAME_IDCODE = "idCode";

    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    @SerializedName("CU")
    private long customerID;

    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    @SerializedName("ID")
    private String idCode;

    /**
     * Because of the SQL cascade, deleting a ContainerTypeDTO row removes every container that
     * refers to it.
     */
    @DatabaseField(columnName = COLUMN_NAME_CONTAINER_TYPE_ID, canBeNull = false, columnDefinition = "long references ContainerTypeDTO(id) " +
            "on delete cascade", foreign = true)
    private ContainerTypeDTO containerTypeID;

    /**
     * Generated by the database and absent from the payload, so newly parsed containers hold 0
     * until stored.
     */
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true)
    private long id;

    // Container type id as received; saveContainerList turns it into "containerTypeID"
    @SerializedName("CT")
    private long containerTypeTempID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public ContainerTypeDTO getContainerTypeID() {
        return containerTypeID;
    }

    public void setContainerTypeID(ContainerTypeDTO containerTypeID) {
        this.containerTypeID = containerTypeID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getContainerTypeTempID() {
        return containerTypeTempID;
    }

    public void setContainerTypeTempID(long containerTypeTempID) {
        this.containerTypeTempID = containerTypeTempID;
    }

    public static ArrayList<ContainerDTO> getDTOFromSoap(SoapObject soap) {
        ArrayList<ContainerDTO> dtoList = new ArrayList<>();

        SoapObject theListOfResults = (SoapObject) soap.getProperty("ContainerList");
        ContainerDTO containerDTO;
        for (int i = 0; i < theListOfResults.getPropertyCount(); i++) {
            SoapObject aResult = (SoapObject) theListOfResults.getProperty(i);
            containerDTO = new ContainerDTO();

            containerDTO.setCustomerID(Utils.safelyParseLongAttr(aResult, "CU"));
            // new ContainerTypeDTO(id) sets only the id, leaving description and parent null,
            // which is enough for the foreign column.
            containerDTO.setContainerTypeID(new ContainerTypeDTO(Utils.safelyParseLongAttr(aResult, "CT")));
            containerDTO.setIdCode(Utils.safelyParseStringAttr(aResult, "ID"));
            dtoList.add(containerDTO);
        }

        // Returns null, not an empty list, when the SOAP list has no children.
        return dtoList.isEmpty() ? null : dtoList;
    }

    public static void saveContainerList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<ContainerDTO> containerList = mobileDeviceRestDataDTO.getContainerList();

        // A null or empty list skips both the type conversion and the database write.
        if(containerList != null  && !containerList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container list");

            for (ContainerDTO container : containerList) {
                // Replaces any existing type link; a container whose "CT" was absent keeps the
                // default 0 and so links to type id 0.
                container.setContainerTypeID(new ContainerTypeDTO(container.getContainerTypeTempID()));
            }

            DatabaseHelper.getInstance().getContainerDBManager().createOrUpdateListOfRecordsInBatch(containerList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving container list");
        }
    }
}
