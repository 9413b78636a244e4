/*
 * Represents one season record kept in the SeasonDTO table through ORMLite, with Gson key names
 * for the REST payload. Seasons arrive two ways. getDTOFromSoap parses a SOAP response into a list
 * linked to a given device data record. saveSeasonList links the seasons of a REST payload to that
 * payload and writes them in one batch. Identity rests on the season id alone, and toString
 * returns the code.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.SeasonDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "SeasonDTO", daoClass = SeasonDBManager.class)
public class SeasonDTO implements Serializable {

    /**
     * Public so query code can use the same column strings that the field annotations declare.
     */
    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_NAME_SEASON_ID = "id";
    public static final String COLUMN_NAME_SEASON_CODE = "code";
    public static final String COLUMN_NAME_WEEK_NUMBER = "weekNumber";
    public static final String COLUMN_NAME_SEASON_TYPE_ID = "seasonTypeID";

    /**
     * Only the referenced record's id is stored. The column definition cascades a delete of that
     * record to its seasons, and canBeNull = false means the link must be set before saving.
     */
    @DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, foreign = true, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Primary key supplied by the server, not generated locally.
     */
    @SerializedName("SI")
    @DatabaseField(columnName = COLUMN_NAME_SEASON_ID, dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("SC")
    @DatabaseField(columnName = COLUMN_NAME_SEASON_CODE, dataType = DataType.STRING, width = 6, canBeNull = false)
    private String code;

    /**
     * Boxed Integer so an absent week number can stay null instead of becoming 0.
     */
    @SerializedName("WN")
    @DatabaseField(columnName = COLUMN_NAME_WEEK_NUMBER, dataType = DataType.INTEGER_OBJ)
    private Integer weekNumber;

    @SerializedName("STID")
    @DatabaseField(columnName = COLUMN_NAME_SEASON_TYPE_ID, dataType = DataType.LONG, canBeNull = false)
    private long seasonTypeID;

    /**
     * Starts the id at -1 until a real id is set.
     */
    public SeasonDTO() {
        this(-1);
    }

    public SeasonDTO(long id) {
        this.id = id;
    }

    public long getSeasonID() {
        return id;
    }

    public void setSeasonID(long id) {
        this.id = id;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(Integer weekNumber) {
        this.weekNumber = weekNumber;
    }

    public long getSeasonTypeID() {
        return seasonTypeID;
    }

    public void setSeasonTypeID(long seasonTypeID) {
        this.seasonTypeID = seasonTypeID;
    }

    /**
     * Builds one season per child of the seasonsList property, reading id, code, week number and
     * season type and linking each season to mdd; nothing is stored here. Returns null rather than
     * an empty list when there are no children: 3 children give a list of 3, and 0 children give
     * null.
     */
    public static ArrayList<SeasonDTO> getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mdd) {
        ArrayList<SeasonDTO> seasonList = new ArrayList<>();
        SoapObject seasonListSoapObject = (SoapObject) soapObject.getProperty("seasonsList");
        for (int i = 0; i < seasonListSoapObject.getPropertyCount(); i++) {
            SoapObject seasonSoapObject = (SoapObject) seasonListSoapObject.getProperty(i);
            SeasonDTO seasonDTO = new SeasonDTO();
            seasonDTO.setSeasonID(Utils.safelyParseLongAttr(seasonSoapObject, "SI"));
            seasonDTO.setCode(Utils.safelyParseStringAttr(seasonSoapObject, "SC"));
            // Week number is optional: it is parsed only when WN is present and is otherwise set
            // to null explicitly.
            if (seasonSoapObject.hasProperty("WN")) {
                seasonDTO.setWeekNumber(Utils.safelyParseIntAttr(seasonSoapObject, "WN"));
            } else {
                seasonDTO.setWeekNumber(null);
            }
            seasonDTO.setSeasonTypeID(Utils.safelyParseLongAttr(seasonSoapObject, "STID"));
            seasonDTO.setMobileDeviceData(mdd);
            seasonList.add(seasonDTO);
        }
        return !seasonList.isEmpty() ? seasonList : null;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Seasons with the same id are equal even if their code or week differ; hashCode hashes that
     * same id, so equal seasons share a hash.
     */
    @Override
    public boolean equals(Object other) {
        return (other instanceof SeasonDTO) && (getSeasonID() == ((SeasonDTO) other).getSeasonID());
    }

    @Override
    public int hashCode() {
        // Use the built-in hashcode() to cover all fields use to define equality
        return Objects.hash(id);
    }

    /**
     * Returns without logging or saving for a null or empty list. The payload itself becomes each
     * season's parent, which compiles because it is passed where a MobileDeviceDataDTO is
     * expected.
     */
    public static void saveSeasonList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<SeasonDTO> seasonList = mobileDeviceRestDataDTO.getSeasonsList();
        if (seasonList == null || seasonList.isEmpty()) {
            return;
        }
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving season list");
        for (SeasonDTO season : seasonList) {
            season.setMobileDeviceData(mobileDeviceRestDataDTO);
        }
        // Parents are set before this call because the foreign column is declared not null.
        DatabaseHelper.getInstance().getSeasonDBManager().createOrUpdateListOfRecordsInBatch(seasonList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving season list");
    }

}
