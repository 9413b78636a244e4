/*
 * Maps one item loaded on a material carry unit to the ORMLite table "MatCarryUnitContentDTO".
 * Each row links a material ID, the carry unit, an optional stop, an ID code, a status and the
 * device-data row. On the SOAP path, getDTOFromSoap has parseObjectList build the rows from
 * "matCarryUnitContentList" and then saves them all in one batch. On the REST path,
 * saveMatCarryUnitContentList takes rows that Gson built inside the carry unit and saves each
 * referenced material ID first. It then fills the references and batch-saves the rows. Both paths
 * set the status to STATUS_LOADED_ON_MCU and find the stop by its original server ID.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MatCarryUnitContentDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = MatCarryUnitContentDBManager.class, tableName = "MatCarryUnitContentDTO")
public class MatCarryUnitContentDTO implements Serializable {

    /**
     * This device-data column name is private and, unlike the column name in the two template
     * classes, has no "Dto" in it.
     */
    private static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_MAT_ID = "matID";
    public static final String COLUMN_NAME_STOP_ID = "stopID";
    public static final String COLUMN_NAME_MAT_CARRY_UNIT_ID = "matCarryUnitID";
    public static final String COLUMN_NAME_ID_CODE = "idCode";
    public static final String COLUMN_STATUS = "status";
    /**
     * The two status values: 0 for loaded on the carry unit, 1 for removed. Both loaders set only
     * 0.
     */
    public static final int STATUS_LOADED_ON_MCU = 0;
    public static final int STATUS_REMOVED = 1;

    @DatabaseField(canBeNull = false, generatedId = true, columnName = "id", dataType = DataType.LONG)
    private long id;

    /**
     * Nullable foreign key. Through "MID", Gson fills it with a nested material-ID object on the
     * REST path.
     */
    @DatabaseField(columnName = COLUMN_NAME_MAT_ID, columnDefinition = "long references MatIDDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    @SerializedName("MID")
    private MatIDDTO matIDDTO;

    @DatabaseField(columnName = COLUMN_NAME_MAT_CARRY_UNIT_ID, columnDefinition = "long references MatCarryUnitDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private MatCarryUnitDTO matCarryUnitDTO;

    /**
     * Nullable. It is set only when a stop ID came with the payload.
     */
    @DatabaseField(columnName = COLUMN_NAME_STOP_ID, columnDefinition = "long references StopDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true)
    private StopDTO stopDTO;

    /**
     * Not stored. It holds the server's stop ID ("ST") from the REST payload until the loader
     * turns it into stopDTO. Because it is a boxed Long, an absent value is null and not 0.
     */
    @SerializedName("ST")
    private Long stopIDTemp;

    /**
     * Required, so a row without an ID code cannot be saved.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_NAME_ID_CODE, dataType = DataType.STRING, canBeNull = false)
    private String idCode;

    @DatabaseField(columnName = COLUMN_STATUS, dataType = DataType.INTEGER, canBeNull = false)
    private int status;

    @DatabaseField(canBeNull = false, columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    public MatCarryUnitContentDTO() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public MatCarryUnitDTO getMatCarryUnitDTO() {
        return matCarryUnitDTO;
    }

    public void setMatCarryUnitDTO(MatCarryUnitDTO matCarryUnitDTO) {
        this.matCarryUnitDTO = matCarryUnitDTO;
    }

    public MatIDDTO getMatIDDTO() {
        return matIDDTO;
    }

    public void setMatIDDTO(MatIDDTO matIDDTO) {
        this.matIDDTO = matIDDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public StopDTO getStopDTO() {
        return stopDTO;
    }

    public void setStopDTO(StopDTO stopDTO) {
        this.stopDTO = stopDTO;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Saves all parsed rows in one batch and returns the same list, so the caller gets the objects
     * that were written.
     */
    public static List<MatCarryUnitContentDTO> getDTOFromSoap(SoapObject result, MatCarryUnitDTO matCarryUnitDTO, MobileDeviceDataDTO deviceDataDTO) {
        List<MatCarryUnitContentDTO> matCarryUnitContentDTOList = parseObjectList(result, matCarryUnitDTO, deviceDataDTO);
        DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().createOrUpdateListOfRecordsInBatch(matCarryUnitContentDTOList);
        return matCarryUnitContentDTOList;
    }

    /**
     * Builds rows but writes none of them itself. Each child of "matCarryUnitContentList" must
     * hold a nested "matID" SoapObject, which MatIDDTO.getSingleDTOFromSoap turns into the
     * material-ID reference. The carry unit and the device data passed in are shared by every row.
     */
    public static List<MatCarryUnitContentDTO> parseObjectList(SoapObject result, MatCarryUnitDTO matCarryUnitDTO, MobileDeviceDataDTO deviceDataDTO) {
        SoapObject matCarryUnitContentListSoap = (SoapObject) result.getProperty("matCarryUnitContentList");
        List<MatCarryUnitContentDTO> matCarryUnitContentDTOList = new ArrayList<MatCarryUnitContentDTO>();
        MatCarryUnitContentDTO matCarryUnitContentDTO;
        SoapObject singleMatCarryUnitContentSoap;
        MatIDDTO matIDDTO;
        long stopID;

        for (int i = 0; i < matCarryUnitContentListSoap.getPropertyCount(); i++) {
            singleMatCarryUnitContentSoap = (SoapObject) matCarryUnitContentListSoap.getProperty(i);
            matIDDTO = MatIDDTO.getSingleDTOFromSoap((SoapObject) singleMatCarryUnitContentSoap.getProperty("matID"), deviceDataDTO);
            matCarryUnitContentDTO = new MatCarryUnitContentDTO();
            matCarryUnitContentDTO.setMatCarryUnitDTO(matCarryUnitDTO);
            matCarryUnitContentDTO.setMatIDDTO(matIDDTO);
            matCarryUnitContentDTO.setIdCode(Utils.safelyParseStringAttr(singleMatCarryUnitContentSoap, "ID"));
            matCarryUnitContentDTO.setStatus(STATUS_LOADED_ON_MCU);

            // Only a positive ST causes a lookup. For example, ST 12 links the stop whose original
            // ID is 12, while 0 or a negative value leaves the stop null.
            stopID = Utils.safelyParseLongAttr(singleMatCarryUnitContentSoap, "ST");
            if (stopID > 0) {
                matCarryUnitContentDTO.setStopDTO(DatabaseHelper.getInstance().getStopDbMgr().getStopWithOriginalID(stopID));
            }

            matCarryUnitContentDTO.setMobileDeviceData(deviceDataDTO);

            matCarryUnitContentDTOList.add(matCarryUnitContentDTO);
        }
        return matCarryUnitContentDTOList;
    }

    @SuppressWarnings("unchecked")
    public static void saveMatCarryUnitContentList(MatCarryUnitDTO matCarryUnitDTO, MobileDeviceRestDataDTO dto) {
        List<MatCarryUnitContentDTO> matCarryUnitContentDTOList = matCarryUnitDTO.getMatCarryUnitContentList();
        if (!Utils.isEmptyList(matCarryUnitContentDTOList)) {
            for (MatCarryUnitContentDTO item : matCarryUnitContentDTOList) {
                // save the actual material ID
                MatIDDTO.saveMatID(item.getMatIDDTO(), dto);

                item.setMatCarryUnitDTO(matCarryUnitDTO);
                item.setStatus(STATUS_LOADED_ON_MCU);
                // Here only null is checked. Unlike the SOAP path, an ST of 0 still triggers a
                // lookup.
                if (item.stopIDTemp != null) {
                    item.setStopDTO(DatabaseHelper.getInstance().getStopDbMgr().getStopWithOriginalID(item.stopIDTemp));
                }
                item.setMobileDeviceData(dto);
            }
            // A single batch write after the loop, so each content row already has its carry unit,
            // status, stop and device data set.
            DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().createOrUpdateListOfRecordsInBatch(matCarryUnitContentDTOList);
        }
    }
}
