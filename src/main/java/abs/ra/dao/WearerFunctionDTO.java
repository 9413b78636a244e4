/*
 * Stores wearer function records keyed by the server's own ID; each is linked to a mobile device
 * data record and optionally to minimum and maximum grades. The SOAP importer reads attributes one
 * record at a time and upserts each. The REST importer first inactivates records for settled
 * routes, then marks every incoming function active, turns the transient grade ids from JSON into
 * GradeDTO references and upserts the whole list in one batch. Because the key comes from the
 * server, neither importer looks up stored rows before createOrUpdate.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerFunctionDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**#######################################################################
 * Feature: persisted data
 */
@DatabaseTable(tableName = "WearerFunctionDTO", daoClass = WearerFunctionDBManager.class)
public class WearerFunctionDTO implements Serializable {

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_SPECIALMIN_GRADE_ID = "specialMinGrade_id";
    public static final String COLUMN_SPECIALMAX_GRADE_ID = "specialMaxGrade_id";
    public static final String COLUMN_FUNCTION_DESCRIPTION = "functionDescription";
    public static final String COLUMN_FUNCTION_ACTIVEYN = "activeYN";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";

    /**
     * Not generated: the ID from the server is the primary key, so createOrUpdate rewrites any row
     * that already has that ID. The constructors' -1 remains only when no ID is supplied.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = false, id = true)
    @SerializedName("ID")
    private long id;

    @SerializedName("CU")
    @DatabaseField(canBeNull = false, columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, index = false)
    private long customerID;

    @SerializedName("CO")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 6)
    private String functionCode;

    @SerializedName("FD")
    @DatabaseField(canBeNull = false, columnName = COLUMN_FUNCTION_DESCRIPTION, dataType = DataType.STRING, width = 30)
    private String functionDescription;

    @SerializedName("AC")
    @DatabaseField(canBeNull = false, columnName = COLUMN_FUNCTION_ACTIVEYN, dataType = DataType.BOOLEAN)
    private boolean activeYn;

    /**
     * Required owner link; the cascade clause deletes these rows when the mobile device data row
     * is deleted.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Filled from the JSON key MI and not stored; saveWearerFunctionList converts it into
     * specialMinGrade.
     */
    @SerializedName("MI")
    private long setSpecialMinGradeTemp; //min grade id from RESTful JSON, not persisted

    /**
     * Nullable foreign key; it stays null when the incoming grade id is 0 or less.
     */
    @DatabaseField(columnName = COLUMN_SPECIALMIN_GRADE_ID, columnDefinition = "long references GradeDTO(id)", foreign = true, foreignAutoRefresh = true)
    private GradeDTO specialMinGrade;

    /**
     * Filled from the JSON key MA and not stored; converted into specialMaxGrade in the same way.
     */
    @SerializedName("MA")
    private long specialMaxGradeTemp; //max grade id from RESTful JSON, not persisted

    @DatabaseField(columnName = COLUMN_SPECIALMAX_GRADE_ID, columnDefinition = "long references GradeDTO(id)", foreign = true, foreignAutoRefresh = true)
    private GradeDTO specialMaxGrade;

    /**
     * -1 until an ID is set.
     */
    public WearerFunctionDTO() {
        this(-1);
    }

    public WearerFunctionDTO(final long id) {
        this.id = id;
    }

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

    public String getFunctionCode() {
        return functionCode;
    }

    public void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public String getFunctionDescription() {
        return functionDescription;
    }

    public void setFunctionDescription(String functionDescription) {
        this.functionDescription = functionDescription;
    }

    public boolean isActiveYn() {
        return activeYn;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public GradeDTO getSpecialMinGrade() {
        return specialMinGrade;
    }

    public void setSpecialMinGrade(GradeDTO specialMinGrade) {
        this.specialMinGrade = specialMinGrade;
    }

    public GradeDTO getSpecialMaxGrade() {
        return specialMaxGrade;
    }

    public void setSpecialMaxGrade(GradeDTO specialMaxGrade) {
        this.specialMaxGrade = specialMaxGrade;
    }

    public long getSetSpecialMinGradeTemp() {
        return setSpecialMinGradeTemp;
    }

    public void setSetSpecialMinGradeTemp(long setSpecialMinGradeTemp) {
        this.setSpecialMinGradeTemp = setSpecialMinGradeTemp;
    }

    public long getSpecialMaxGradeTemp() {
        return specialMaxGradeTemp;
    }

    public void setSpecialMaxGradeTemp(long specialMaxGradeTemp) {
        this.specialMaxGradeTemp = specialMaxGradeTemp;
    }

    /**
     * Reads the wearerFunctionList child of objHome and upserts one record per entry, each forced
     * active and linked to mobileDeviceDataDTO.
     */
    public static void getDTOFromSoap(SoapObject objHome, MobileDeviceDataDTO mobileDeviceDataDTO) {
        SoapObject objList = (SoapObject)objHome.getProperty("wearerFunctionList");
		
        for (int i = 0; i < objList.getPropertyCount(); i++){
            SoapObject objFunction = (SoapObject)objList.getProperty(i);
            WearerFunctionDTO dto = new WearerFunctionDTO();
            dto.setId(Utils.safelyParseLongAttr(objFunction, "ID"));
            dto.setCustomerID(Utils.safelyParseLongAttr(objFunction, "CU"));
            dto.setFunctionCode(Utils.safelyParseStringAttr(objFunction, "CO"));
            dto.setFunctionDescription(Utils.safelyParseStringAttr(objFunction, "FD"));
            dto.setActiveYn(true);
            // Example: MI = 7 gives a GradeDTO built from 7, while MI = 0 leaves specialMinGrade
            // null so the column stays NULL.
            long minGradeID = Utils.safelyParseLongAttr(objFunction, "MI");
            if (minGradeID > 0) {
                dto.setSpecialMinGrade(new GradeDTO(minGradeID));
            }
            long maxGradeID = Utils.safelyParseLongAttr(objFunction, "MA");
            if (maxGradeID > 0) {
                dto.setSpecialMaxGrade(new GradeDTO(maxGradeID));
            }
            dto.setMobileDeviceData(mobileDeviceDataDTO);

            // Written one record at a time, unlike the batch write in the REST path.
            DatabaseHelper.getInstance().getWearerFunctionDBMgr().createOrUpdate(dto);
        }
	}

    /**
     * Returns the description, which is null when none has been set.
     */
    @Override
    public String toString() {
        return functionDescription;
    }

    /**
     * Passes the settled route ids to inactivateAllRecords first, then prepares each incoming
     * function and saves the whole list with one batch call. With an empty incoming list the
     * inactivation still stands.
     */
    public static void saveWearerFunctionList(MobileDeviceRestDataDTO mobileDeviceRestData) {
        //inactivate WF data for all settled routes
        List<Long> routeIDList = DatabaseHelper.getInstance().getTransactionDBManager()
                .getAllSettledRoutesIDList();
        // When no route is settled, the inactivation step is skipped.
        if (!Utils.isEmptyList(routeIDList)) {
            DatabaseHelper.getInstance().getWearerFunctionDBMgr().inactivateAllRecords(routeIDList);
        }
        List<WearerFunctionDTO> wearerFunctionList = mobileDeviceRestData.getWearerFunctionList(); //wearerFunction list parsed from RESTful JSON...
        if(!Utils.isEmptyList(wearerFunctionList))
        {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving wearer function list");
            for (WearerFunctionDTO wearerFunctionDTO : wearerFunctionList) {
                // Forced active after the inactivation step, so every function the server sent is
                // written back as active by the batch below.
                wearerFunctionDTO.setActiveYn(true);
                //set min grade object
                long minGradeID = wearerFunctionDTO.getSetSpecialMinGradeTemp();
                // A temp id of 0 or less, including one left at 0 because the JSON key was absent,
                // leaves the grade reference null.
                if (minGradeID > 0) {
                    wearerFunctionDTO.setSpecialMinGrade(new GradeDTO(minGradeID));
                }
                //set max grade
                long maxGradeID = wearerFunctionDTO.getSpecialMaxGradeTemp();
                if (maxGradeID > 0) {
                    wearerFunctionDTO.setSpecialMaxGrade(new GradeDTO(maxGradeID));
                }
                //set the foreign field
                wearerFunctionDTO.setMobileDeviceData(mobileDeviceRestData);
            }
            // One batch call for the whole list, after every record has been prepared in the loop
            // above.
            DatabaseHelper.getInstance().getWearerFunctionDBMgr().createOrUpdateListOfRecordsInBatch(wearerFunctionList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving wearer function list");
        }
    }
}
