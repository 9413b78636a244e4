/*
 * Maps one contact-resolution entry between server payloads and an ORMLite table keyed by the
 * server's own id, with each row tied to a MobileDeviceDataDTO parent. getDTOFromSoap builds
 * instances from the "ContactResList" child of a SOAP response. saveContactResolution stores the
 * list already decoded into a MobileDeviceRestDataDTO. The save path asks the DB manager to
 * inactivate all stored records first and only then writes the incoming ones with activeYN set
 * true, so those two steps must stay in that order.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactResolutionDBManager;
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

@DatabaseTable(tableName = "ContactResolutionDTO", daoClass = ContactResolutionDBManager.class)
public class ContactResolutionDTO implements Serializable {

    public static final String COLUMN_NAME_CONTACTRESOLUTION_ID = "id";
    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
    public static final String COLUMN_NAME_DEFAULT = "bDefault";

    /**
     * The server's ID is the primary key itself rather than a generated one, so a record sent
     * again with the same ID maps to the same row.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_NAME_CONTACTRESOLUTION_ID, id = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * The columnDefinition adds an SQL cascade, so deleting the parent MobileDeviceDataDTO row
     * also deletes its contact resolutions.
     */
    @DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) " +
            "on delete cascade", foreign = true)
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Has no SerializedName, so Gson leaves it false; both load paths in this class set it to true
     * explicitly before saving.
     */
    @DatabaseField(columnName = COLUMN_NAME_ACTIVEYN, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean activeYN;

    @SerializedName("CODE")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 6)
    private String code;

    @SerializedName("DESC")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    private String description;

    /**
     * The column accepts null, although the Java field is a primitive boolean and so always holds
     * true or false.
     */
    @SerializedName("DEFA")
    @DatabaseField(columnName = COLUMN_NAME_DEFAULT, canBeNull = true, dataType = DataType.BOOLEAN)
    private boolean bDefault;

    /**
     * Starts the id at -1 until a parsed or assigned server ID replaces it.
     */
    public ContactResolutionDTO() {
        this(-1L);
    }

    public ContactResolutionDTO(long id) {
        this.id = id;
    }

    public long getContactResolutionID() {
        return id;
    }

    public void setContactResolutionID(long id) {
        this.id = id;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public boolean isActiveYN() {
        return activeYN;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isbDefault() {
        return bDefault;
    }

    public void setbDefault(boolean bDefault) {
        this.bDefault = bDefault;
    }

    /**
     * Walks each child of "ContactResList" in order, casting each to SoapObject, and fills id,
     * code, description and default flag from its attributes; every record gets the given parent
     * and is marked active.
     */
    public static ArrayList<ContactResolutionDTO> getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mobileDeviceDataParent) {
        ArrayList<ContactResolutionDTO> dtoList = new ArrayList<>();
        SoapObject theListOfResults = (SoapObject) soap.getProperty("ContactResList");
        ContactResolutionDTO recordDTO;
        for (int i = 0; i < theListOfResults.getPropertyCount(); i++) {
            SoapObject aResult = (SoapObject) theListOfResults.getProperty(i);
            recordDTO = new ContactResolutionDTO();
            recordDTO.setContactResolutionID(Utils.safelyParseLongAttr(aResult, "ID"));
            recordDTO.setCode(Utils.safelyParseStringAttr(aResult, "CODE"));
            recordDTO.setDescription(Utils.safelyParseStringAttr(aResult, "DESC"));
            recordDTO.setbDefault(Utils.safelyParseBooleanAttr(aResult, "DEFA"));
            recordDTO.setMobileDeviceData(mobileDeviceDataParent);
            recordDTO.setActiveYN(true);
            dtoList.add(recordDTO);
        }

        // An empty list comes back as null, so callers must check for null rather than for
        // emptiness.
        return dtoList.isEmpty() ? null : dtoList;
    }

    /**
     * The inactivation call runs even when the incoming list is null or empty, and in that case
     * nothing is written afterwards.
     */
    public static void saveContactResolution(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        // Before saving any record in Contact Resolution table, first inactivate all records in table
        DatabaseHelper.getInstance().getContactResolutionDBManager().inactivateAllRecords();

        List<ContactResolutionDTO> contactResolutionsList = mobileDeviceRestDataDTO.getContactResolutionsList();

        if(contactResolutionsList != null && !contactResolutionsList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact resolution list");

            for (ContactResolutionDTO contactResolution : contactResolutionsList) {
                // Passing the REST payload as the parent works because MobileDeviceRestDataDTO is
                // accepted as a MobileDeviceDataDTO; the foreign column then stores that payload's
                // id.
                contactResolution.setMobileDeviceData(mobileDeviceRestDataDTO);
                contactResolution.setActiveYN(true);
            }

            // Written in one batch call after every item has its parent and active flag, since
            // both columns are non-null.
            DatabaseHelper.getInstance().getContactResolutionDBManager().createOrUpdateListOfRecordsInBatch(contactResolutionsList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact resolution list list");
        }
    }
}
