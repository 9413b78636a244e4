/*
 * Holds a size definition, an id and a description, persisted through ORMLite in the SizeDTO table
 * and linked to the owning device data record. Rows arrive two ways. getDTOFromSoap walks the SOAP
 * size list and writes each entry with its own createOrUpdate call. saveSizeDefinitionList sets
 * the parent on each entry of a Gson-built REST payload and hands the list to one batch call.
 * isSizeStarOrNothing tells whether the description is one of three fixed values.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.SizeDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "SizeDTO", daoClass = SizeDBManager.class)
public class SizeDTO implements Serializable {

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    /**
     * Equals the default column name ORMLite derives from the sizeDescription field, which
     * declares no columnName of its own.
     */
    public static final String COLUMN_SIZE_CODE = "sizeDescription";

    /**
     * Primary key supplied by the server, not generated locally; constructors start it at -1.
     */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, id = true, generatedId = false, dataType = DataType.LONG)
    private long id;

    /**
     * The column is limited to 30 characters.
     */
    @SerializedName("SD")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    private String sizeDescription;

    /**
     * foreignAutoRefresh makes ORMLite load the full device data row when a size is read, not just
     * its id; deleting that row cascades to its sizes.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", foreignAutoRefresh = true)
    private MobileDeviceDataDTO mobileDeviceData;

    public SizeDTO() {
        this(-1);
    }

    public SizeDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * True only for exactly "*", "-" or "All sizes"; the match is case-sensitive, and a null
     * description gives false because the constants are on the left.
     */
    public boolean isSizeStarOrNothing() {
        return "*".equals(sizeDescription) || "-".equals(sizeDescription) || "All sizes".equals(sizeDescription);
    }

    /**
     * Returns nothing: each child of sizeDefitionList is parsed, linked to mobileDTO and passed to
     * createOrUpdate one at a time inside the loop.
     */
    public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDTO) {
        SoapObject keyWordListSoapObject = (SoapObject) soapObject.getProperty("sizeDefitionList");
        for (int i = 0; i < keyWordListSoapObject.getPropertyCount(); i++) {
            SoapObject sizeDefinitionSoapObject = (SoapObject) keyWordListSoapObject.getProperty(i);
            SizeDTO sizeDTO = new SizeDTO();
            sizeDTO.setId(Utils.safelyParseLongAttr(sizeDefinitionSoapObject, "ID"));
            sizeDTO.setSizeDescription(Utils.safelyParseStringAttr(sizeDefinitionSoapObject, "SD"));
            sizeDTO.setMobileDeviceData(mobileDTO);
            DatabaseHelper.getInstance().getSizeDBMgr().createOrUpdate(sizeDTO);
        }
    }

    /**
     * Every entry gets the payload as its parent before the list goes to the batch save, since the
     * foreign column is declared not null.
     */
    public static void saveSizeDefinitionList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<SizeDTO> sizeDefitionList = mobileDeviceRestDataDTO.getSizeDefitionList();
        if (sizeDefitionList != null && !sizeDefitionList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving side definition list");
            for (SizeDTO sizeDTO : sizeDefitionList) {
                sizeDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
            }

        }
        DatabaseHelper.getInstance().getSizeDBMgr().createOrUpdateListOfRecordsInBatch(sizeDefitionList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving side definition list");
    }

}
