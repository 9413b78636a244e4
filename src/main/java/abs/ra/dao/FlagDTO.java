/*
 * Stores flag records taken from a SOAP response or a REST (Gson) payload in an ORMLite table,
 * keyed by the id the server sends. getDTOFromSoap reads the "flagList" child of a SOAP response
 * and writes each entry as it is parsed. saveFlagList first inactivates every stored flag and then
 * writes the payload's list in one batch. Both loaders mark the flags they write as active and
 * point them at the device-data object they were given.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.FlagDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The table is named FlagDTO, and its reads and writes go through FlagDBManager as the DAO class.
 */
@DatabaseTable(daoClass = FlagDBManager.class, tableName = "FlagDTO")
public class FlagDTO implements Serializable {

    public static final String COLUMN_FLAGTYPE = "flagType";
    public static final String COLUMN_ACTIVE = "activeYN";
    /**
     * Must match the columnName given on mobileDeviceData, so that queries built with this
     * constant hit the foreign-key column.
     */
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    public static final int TYPE_GARMENT = 1;

    /**
     * The primary key is the server's "ID" and is not generated locally, so the same flag arriving
     * in a later sync carries the same key.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull = false, generatedId = false)
    private long id;

    @SerializedName("FT")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int flagType;

    @SerializedName("FD")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String flagDescription;

    /**
     * Has no Gson mapping, so a flag read from JSON starts as false; both loaders set it to true
     * before saving.
     */
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean activeYN;//so that we can inactivate those not returned after sync

    /**
     * A required link to the owning device-data row. Because of the cascade clause, deleting that
     * row removes its flags, and foreignAutoRefresh loads the linked object whenever a flag is
     * read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", canBeNull = false)
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * ORMLite and Gson need this no-argument constructor; -1 is only a placeholder until setId or
     * the loaded data sets the real key.
     */
    public FlagDTO() {
        this(-1L);
    }

    public FlagDTO(long id) {
        this.id = id;
    }

    public long getID() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getFlagType() {
        return flagType;
    }

    public void setFlagType(int flagType) {
        this.flagType = flagType;
    }

    public String getFlagDescription() {
        return flagDescription;
    }

    public void setFlagDescription(String flagDescription) {
        this.flagDescription = flagDescription;
    }

    public boolean isActiveYN() {
        return activeYN;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }


    /**
     * Unlike saveFlagList, this loader does not inactivate existing flags first, so stored flags
     * missing from the response keep their current active state. Each entry is saved with its own
     * createOrUpdate call rather than in a batch.
     */
    public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO mobileDeviceDataDTO) {

        SoapObject prod = (SoapObject) response.getProperty("flagList");
        for (int j = 0; j < prod.getPropertyCount(); j++) {

            SoapObject soapP = (SoapObject) prod.getProperty(j);

            FlagDTO dto = new FlagDTO();
            dto.setId(Utils.safelyParseLongAttr(soapP, "ID"));
            dto.setFlagType(Utils.safelyParseIntAttr(soapP, "FT"));
            dto.setFlagDescription(Utils.safelyParseStringAttr(soapP, "FD"));
            dto.setActiveYN(true);
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getFlagDBMgr().createOrUpdate(dto);
        }
    }

    public static void saveFlagList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        //inactivate all records first, it will be activated again if sent back by web service
        DatabaseHelper.getInstance().getFlagDBMgr().inactivateAllRecords();

        List<FlagDTO> flagDTOList = mobileDeviceRestDataDTO.getFlagList();
        // The inactivation above has already run, so a null or empty list leaves every stored flag
        // inactive and writes nothing.
        if (!Utils.isEmptyList(flagDTOList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving flag list");
            for (FlagDTO flag : flagDTOList) {
                flag.setActiveYN(true);
                flag.setMobileDeviceData(mobileDeviceRestDataDTO);
            }
            // The owner and active state are set on every element first, so the batch write sees
            // complete rows.
            DatabaseHelper.getInstance().getFlagDBMgr().createOrUpdateListOfRecordsInBatch(flagDTOList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving flag list");
        }
    }
}
