/*
 * Stores status definitions, pairs of a type and a code with a description, tied to a device-data
 * record. Two types are defined, "WO" for work orders and "US" for unique item service, each with
 * its own code constants. Statuses arrive either as a SOAP "statusList" node, written one row at a
 * time, or as a Gson-parsed REST list, written in a single batch. On both paths an empty type
 * string is replaced by "WO" before saving.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StatusDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = StatusDBManager.class, tableName = "StatusDTO")
public class StatusDTO implements Serializable{
    /**
     * The id comes from the server and is never generated, so re-importing the same ID updates the
     * existing status row.
     */
    @SerializedName("ID")
    @DatabaseField(id = true, generatedId = false, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Column width 2 fits the two-letter type codes, "WO" and "US".
     */
    @SerializedName("ST")
    @DatabaseField(columnName = COLUMN_STATUS_TYPE, canBeNull = false, dataType = DataType.STRING, width = 2)
    private String statusType;

    @SerializedName("SC")
    @DatabaseField(columnName = COLUMN_STATUS_CODE, canBeNull = false, dataType = DataType.STRING)
    private String statusCode;

    @SerializedName("SD")
    @DatabaseField(columnName = COLUMN_STATUS_DESCRIPTION, canBeNull = false, dataType = DataType.STRING)
    private String statusDescription;

    /**
     * With foreignAutoCreate, OrmLite inserts the referenced device-data object first when a
     * status is created while that object's id is still at its default value.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public static final String TYPE_WORKORDER = "WO";
    public static final String TYPE_UNIQUEITEM_SERVICE = "US";

    /**
     * Codes only need to be unique within one type. For example, "20" is both
     * WORKORDER_IN_PROGRESS and US_SERVICE, so finding a status needs both the type and the code.
     */
    public static final String WORKORDER_IN_PROGRESS = "20";
    public static final String WORKORDER_IN_PROGRESS_WITH_PRIORITY = "25";
    public static final String WORKORDER_PICKED = "15";
    public static final String WORKORDER_CANCELLED = "40";
    public static final String WORKORDER_COMPLETED = "30";

    /**
     * Unique item service codes, meaningful only together with TYPE_UNIQUEITEM_SERVICE.
     */
    public static final String US_CONTENT_ORDERED = "8";
    public static final String US_NO_ACTION = "1";
    public static final String US_INSTALLATION = "2";
    public static final String US_REMOVAL = "3";
    public static final String US_DELIVERY = "4";
    public static final String US_DELETED = "5";
    public static final String US_INSTALLED = "6";
    public static final String US_DELIVERED = "7";
    public static final String US_REMOVAL_POSTPONED = "9";
    public static final String US_SERVICE = "20";
    public static final String US_SERVICE_NEEDED = "21";
    public static final String US_SERVICED = "22";
    public static final String US_NO_SERVICE_NEEDED = "23";

    public static final String COLUMN_STATUS_TYPE = "statusType";
    public static final String COLUMN_STATUS_CODE = "statusCode";
    public static final String COLUMN_STATUS_DESCRIPTION = "statusDescription";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * -1 marks a status that has no server id yet. The SOAP import overwrites it.
     */
    public StatusDTO() {
        this(-1L);
    }

    public StatusDTO(long id) {
        this.id = id;

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatusType() {
        return statusType;
    }

    public void setStatusType(String statusType) {
        this.statusType = statusType;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Reads each child of the "statusList" node with the safelyParse helpers and writes each
     * status right away. The node must exist and each child must be a SoapObject, or the cast
     * throws.
     */
    public static void getDTOFromSoap(SoapObject mobileDeviceDataSoapObj,
                               MobileDeviceDataDTO mobileDeviceData) {
        SoapObject statusListObj = (SoapObject) mobileDeviceDataSoapObj.getProperty("statusList");
        for (int i = 0; i < statusListObj.getPropertyCount(); i++) {
            SoapObject temp = (SoapObject) statusListObj.getProperty(i);

            StatusDTO status = new StatusDTO();

            status.setId(Utils.safelyParseLongAttr(temp, "ID"));

            status.setStatusCode(Utils.safelyParseStringAttr(temp, "SC"));

            status.setStatusDescription(Utils.safelyParseStringAttr(temp, "SD"));

            String statusType = Utils.safelyParseStringAttr(temp, "ST");
            // Only an empty string is defaulted: ST="" becomes "WO", while a null type is left as
            // it is.
            if ("".equals(statusType)) {
                statusType = StatusDTO.TYPE_WORKORDER;
            }
            status.setStatusType(statusType);

            status.setMobileDeviceData(mobileDeviceData);

            DatabaseHelper.getInstance().getStatusDBManager().createOrUpdate(status);
        }
    }

    /**
     * REST import: fixes the type and sets the owner on every status first, then saves them all
     * together. An empty list writes nothing.
     */
    public static void saveStatusList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<StatusDTO> statusList = mobileDeviceRestDataDTO.getStatusList();

        if (!Utils.isEmptyList(statusList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving status data");
            for (StatusDTO status : statusList) {
                String statusType = status.getStatusType();
                // Same defaulting as the SOAP path: "" becomes "WO" and any other value, null
                // included, is kept.
                if ("".equals(statusType)) {
                    statusType = StatusDTO.TYPE_WORKORDER;
                }
                status.setStatusType(statusType);

                status.setMobileDeviceData(mobileDeviceRestDataDTO);
            }

            // A single batch call after the loop writes every status at once instead of one
            // database call per row.
            DatabaseHelper.getInstance().getStatusDBManager().createOrUpdateListOfRecordsInBatch(statusList);

            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving status data");
        }
    }
}
