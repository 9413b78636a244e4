package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MatCarryUnitDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = MatCarryUnitDBManager.class, tableName = "MatCarryUnitDTO")
public class MatCarryUnitDTO implements Serializable {
    /**
     * If the MatCarryUnit is not prepared yet to the next route
     */
    public final static int STATUS_PREPARED_NOT_ON_TRUCK = 0;

    /**
     * If the MatCarryUnit is prepared to the next route
     */
    public final static int STATUS_LOADED_ON_TRUCK = 1;

    /**
     * If the MatCarryUnit is an extra unit that was not originally planned for delivery
     */
    public final static int STATUS_EXTRA_UNIT = 2;

    /**
     * If the MatCarryUnit is a regular container without special indication
     */
    public final static int STATUS_REGULAR_CONTAINER = 3;

    /**
     * If the MatCarryUnit is for clean mats
     */
    public final static int USAGE_CLEAN_MATS = 1;

    /**
     * If the MatCarryUnit is for soil mats
     */
    public final static int USAGE_SOIL_MATS = 2;

    public final static int ACTIVE_LOADING_NO = 0;
    public final static int ACTIVE_LOADING_YES = 1;

    private static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_CONTAINER_ID = "containerID";
    public static final String COLUMN_NAME_CONTAINER_TYPE_ID = "containerTypeID";
    public static final String COLUMN_NAME_ROUTE_ID = "routeID";
    public static final String COLUMN_NAME_USAGE = "usage";
    public static final String COLUMN_NAME_ID_CODE = "idCode";
    public static final String COLUMN_NAME_SECONDARY_ID_CODE = "secondaryIdCode";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_ACTIVE_LOADING = "activeLoading";

    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    @SerializedName("CO")
    @DatabaseField(columnName = COLUMN_NAME_CONTAINER_ID, canBeNull = false, dataType = DataType.LONG)
    private long containerID;

    @SerializedName("CT")
    private long containerTypeIDTemp;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_CONTAINER_TYPE_ID, canBeNull = false, columnDefinition = "long references ContainerTypeDTO(id) on delete cascade")
    private ContainerTypeDTO containerTypeID;

    @SerializedName("RT")
    private Long routeIDTemp;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_ROUTE_ID, canBeNull = false, columnDefinition = "long references RouteDTO(id) on delete cascade")
    private RouteDTO routeDTO;

    /**
     * Describes the usage of the containers / mats
     * "US" is the name of the attribute in the XML / web service
     * 1 -> Clean mats
     * 2 -> Soil mats
     */
    @SerializedName("US")
    @DatabaseField(columnName = COLUMN_NAME_USAGE, canBeNull = false, dataType = DataType.INTEGER)
    private int usage;

    /**
     * "ID" is the name of the attribute in the XML / web service
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_NAME_ID_CODE, canBeNull = false, dataType = DataType.STRING)
    private String idCode;

    /**
     * "SID" is the name of the attribute in the XML / web service
     */
    @SerializedName("SID")
    @DatabaseField(columnName = COLUMN_NAME_SECONDARY_ID_CODE, dataType = DataType.STRING)
    private String secondaryIdCode;

    /**
     * Describes the MatCarryUnit status
     * "ST" is the name of the attribute in the XML / web service
     * 0 -> Not prepared yet to the next route
     * 1 -> prepared to the next route
     * 2 -> extra unit
     */
    @SerializedName("ST")
    @DatabaseField(columnName = COLUMN_NAME_STATUS, canBeNull = false, dataType = DataType.INTEGER)
    private int status;

    /**
     * Active Loading enables the driver to switch between loading trucks
     * 0 -> Not in an active Loading mode.
     * 1 -> Loading is active on a different truck.
     */
    @DatabaseField(columnName = COLUMN_NAME_ACTIVE_LOADING, canBeNull = false, dataType = DataType.INTEGER)
    private int activeLoading;

    /**
     * <p/>
     * Not an attribute from the XML / web service
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * "MCUL" is the name of the attribute in the XML / web service
     * <p/>
     * Not a table attribute but crucial for creating the entities in their different sequence
     */
    @SerializedName("MCUL")
    private List<MatCarryUnitContentDTO> matCarryUnitContentList;

    /**
     * Dummy constructor for ORM
     */
    public MatCarryUnitDTO() {
        // Empty constructor
    }

    public MatCarryUnitDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContainerID() {
        return containerID;
    }

    public void setContainerID(long containerID) {
        this.containerID = containerID;
    }

    public ContainerTypeDTO getContainerTypeID() {
        return containerTypeID;
    }

    public void setContainerTypeID(ContainerTypeDTO containerTypeID) {
        this.containerTypeID = containerTypeID;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getSecondaryIdCode() {
        return secondaryIdCode;
    }

    public void setSecondaryIdCode(String secondaryIdCode) {
        this.secondaryIdCode = secondaryIdCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public RouteDTO getRouteDTO() {
        return routeDTO;
    }

    public void setRouteDTO(RouteDTO routeDTO) {
        this.routeDTO = routeDTO;
    }

    public int getActiveLoading() {
        return activeLoading;
    }

    public void setActiveLoading(int activeLoading) {
        this.activeLoading = activeLoading;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public List<MatCarryUnitContentDTO> getMatCarryUnitContentList() {
        return matCarryUnitContentList;
    }

    public void setMatCarryUnitContentList(List<MatCarryUnitContentDTO> matCarryUnitContentList) {
        this.matCarryUnitContentList = matCarryUnitContentList;
    }

    public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceData) {
        SoapObject matCarryUnitListSoap = (SoapObject) soapObject.getProperty("matCarryUnitList");
        for (int i = 0; i < matCarryUnitListSoap.getPropertyCount(); i++) {
            SoapObject matCarryUnitSoap = (SoapObject) matCarryUnitListSoap.getProperty(i);
            MatCarryUnitDTO.getSingleDTOFromSoap(matCarryUnitSoap, mobileDeviceData);
        }
    }

    public static MatCarryUnitDTO getSingleDTOFromSoap(SoapObject matCarryUnitSoap, MobileDeviceDataDTO mobileDeviceData) {
        MatCarryUnitDTO matCarryUnitDTO = new MatCarryUnitDTO();
        matCarryUnitDTO.setContainerID(Utils.safelyParseLongAttr(matCarryUnitSoap, "CO"));
        matCarryUnitDTO.setContainerTypeID(new ContainerTypeDTO(Utils.safelyParseLongAttr(matCarryUnitSoap, "CT")));
        matCarryUnitDTO.setUsage(Utils.safelyParseIntAttr(matCarryUnitSoap, "US"));
        matCarryUnitDTO.setIdCode(Utils.safelyParseStringAttr(matCarryUnitSoap, "ID"));
        matCarryUnitDTO.setSecondaryIdCode(Utils.safelyParseStringAttr(matCarryUnitSoap, "SID"));
        matCarryUnitDTO.setStatus(Utils.safelyParseIntAttr(matCarryUnitSoap, "ST"));

        // Looking in the attribute group of the row
        long routeID = Utils.safelyParseLongAttr(matCarryUnitSoap, "RT");
        // If the attribute is available in XML / web service
        if (routeID > 0) {
            matCarryUnitDTO.setRouteDTO(DatabaseHelper.getInstance().getRouteDbMgr().getRouteControlInDBWithOriginalID(routeID));
        } else {
            matCarryUnitDTO.setRouteDTO(RouteAssistantApp.getCurrentRoute());
        }
        matCarryUnitDTO.setActiveLoading(ACTIVE_LOADING_NO);
        matCarryUnitDTO.setMobileDeviceData(mobileDeviceData);
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(matCarryUnitDTO);
        if (matCarryUnitSoap.hasProperty("matCarryUnitContentList")) {
            MatCarryUnitContentDTO.getDTOFromSoap(matCarryUnitSoap, matCarryUnitDTO, mobileDeviceData);
        }
        return matCarryUnitDTO;
    }

    public static void saveMatCarryUnitList(MobileDeviceRestDataDTO mobileDeviceRestData) {
        List<MatCarryUnitDTO> matCarryUnitList = mobileDeviceRestData.getMatCarryUnitList();
        if (!Utils.isEmptyList(matCarryUnitList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving mat carry unit list");
            for (MatCarryUnitDTO matCarryUnit : matCarryUnitList) {
                matCarryUnit.setContainerTypeID(new ContainerTypeDTO(matCarryUnit.containerTypeIDTemp));

                Long routeID = matCarryUnit.routeIDTemp;
                if (routeID != null) {
                    matCarryUnit.setRouteDTO(DatabaseHelper.getInstance().getRouteDbMgr().getRouteControlInDBWithOriginalID(routeID));
                } else {
                    matCarryUnit.setRouteDTO(RouteAssistantApp.getCurrentRoute());
                }
                matCarryUnit.setActiveLoading(ACTIVE_LOADING_NO);
                matCarryUnit.setMobileDeviceData(mobileDeviceRestData);
                DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(matCarryUnit);
                MatCarryUnitContentDTO.saveMatCarryUnitContentList(matCarryUnit, mobileDeviceRestData);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving mat carry unit list");
        }
    }
}
