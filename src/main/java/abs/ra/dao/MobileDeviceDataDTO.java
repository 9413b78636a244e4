/*
 * Maps a SOAP response onto a device record that ORMLite stores and Gson serializes, and drives
 * the saving of all the route and reference data that arrives with it. getDTOFromSoap reads the
 * response's error code and server version, then saves the device row and its configuration
 * records. Only for an OK code does it go on through many optional lists, clearing or inactivating
 * each table before handing the list to the matching DTO's parser. Route entries first pass
 * through invoice and garment integrity checks. Those private static helpers share class-level
 * flags and failure strings, which getDTOFromSoap resets before the route loop and passes to
 * IntegrityDTO after it.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MobileDeviceDataDBManager;
import abs.ra.db.StopActionOrderDTO;
import abs.ra.db.TruckDTO;
import abs.ra.db.TruckStockDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservices.IntegrityType;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.ksoap2.serialization.SoapObject;

/**
 * Serializable covers only the non-transient fields, so the four foreign collections are dropped
 * whenever an instance is serialized and come back null.
 */
@DatabaseTable(daoClass = MobileDeviceDataDBManager.class, tableName = "MobileDeviceDataDTO")
public class MobileDeviceDataDTO implements Serializable {

    /**
     * Log tag for the start and end timing messages that getDTOFromSoap writes around each list it
     * saves.
     */
    public static final String TAG = MobileDeviceDataDTO.class.getName();

    /**
     * Collects the garment-check failures for the routes of one download, as returned by
     * IntegrityDTO.handleRouteCheckFail. It is reset to an empty string before each route loop and
     * passed to IntegrityDTO.checkFails after it.
     */
    private static String garmentIntegrityCheckFailedRoutes = "";
    /**
     * Same as the garment string, but for routes that fail the invoice integrity check; reset and
     * reported at the same points.
     */
    private static String invoiceIntegrityCheckFailedRoutes = "";
    /**
     * Class-level list, shared by every instance, that is replaced with a new empty ArrayList each
     * time a response carries a routeList; reachable through the static getter and setter.
     */
    private static List<RouteDownloadedDTO> latestRoutesDownloaded;
    /**
     * Read from the PDAGARMENTORDER configuration. When that configuration is missing it keeps
     * whatever value an earlier download left, and it is false until first set.
     */
    private static boolean garmentOrdering;
    /**
     * Holds the RADATAINTEGRITYCHECKS configuration value; both integrity checks run only while it
     * equals 1.
     */
    private static int ssRADATAINTEGRITYCHECKS;

    /**
     * Column names used by queries. The manufacturer, phoneModel, sdk and androidVersion fields
     * below repeat the same literals in their annotations, so renaming a column means changing
     * both places.
     */
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_USER_NAME = "userName";
    public static final String COLUMN_NAME_MOBILEDEVICE_CODE = "mobileDeviceCode";
    public static final String COLUMN_NAME_PLANT_CODE = "plantCode";
    public static final String COLUMN_NAME_PHONE_MODEL = "phoneModel";
    public static final String COLUMN_NAME_MANUFACTURER = "manufacturer";
    public static final String COLUMN_NAME_SDK = "sdk";
    public static final String COLUMN_NAME_ANDROID_VERSION = "androidVersion";

    /**
     * Primary key assigned by code, not generated. getDTOFromSoap reuses the stored device's id so
     * that createOrUpdate overwrites the existing row instead of adding a second one.
     */
    @DatabaseField(columnName = COLUMN_NAME_ID, id = true, canBeNull = false, dataType = DataType.LONG)
    @SerializedName("MBID")
    private long id;

    @DatabaseField(columnName = COLUMN_NAME_USER_NAME, canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("UN")
    private String userName;

    /**
     * Has no SerializedName, so Gson uses the field name as its JSON key. getDTOFromSoap fills it
     * from the app's current credentials, not from the response.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    private String password;

    /**
     * Filled from the device preferences' PDA code, not from the response, even though it carries
     * the MDC JSON key.
     */
    @DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICE_CODE, canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("MDC")
    private String mobileDeviceCode;

    @DatabaseField(columnName = COLUMN_NAME_PLANT_CODE, canBeNull = false, dataType = DataType.STRING, width = 6)
    @SerializedName("PC")
    private String plantCode;

    /**
     * Always set to the same fixed application name by getDTOFromSoap; the response has no APPN
     * value that is read.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("APPN")
    private String appName;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("APPV")
    private String appVersion;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("ABSV")
    private String abssoluteVersion;

    /**
     * The foreign collections are transient, so Gson and Java serialization skip them; ORMLite
     * fills them from child tables whose rows refer back to this record.
     */
    @ForeignCollectionField
    private transient ForeignCollection<RouteDTO> routes;

    @ForeignCollectionField
    private transient ForeignCollection<ConfigurationDTO> configList;

    @ForeignCollectionField
    private transient ForeignCollection<ReasonCodeDTO> adjustmentReasonList;

    @ForeignCollectionField
    private transient ForeignCollection<SeasonDTO> seasonList;

    /**
     * The only nullable string column. getDTOFromSoap may overwrite the server's code with the
     * NODATAFOUND or incorrect-server-version code.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 10)
    @SerializedName("EC")
    private String errorCode;

    /**
     * Parsed from SUID, the same value that getDTOFromSoap also publishes as the app-wide current
     * system user id.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    @SerializedName("SUID")
    private long systemUserID;

    /**
     * The plant name, address, city and state columns are non-null and come straight from the PN,
     * PA, PCI and PS response attributes.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("PN")
    private String plantName;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("PA")
    private String plantAddress;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("PCI")
    private String plantCity;

    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("PS")
    private String plantState;

    /**
     * Not mapped to any column, so it lives only in memory and in Gson output and is lost when the
     * record is reloaded from the database.
     */
    @SerializedName("ITL")
    private List<IntegrityDTO> integrityList;

    /**
     * Set by getDTOFromSoap in one of two time formats, chosen by the server version parsed from
     * ABSV.
     */
    @SerializedName("LT")
    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    private long lastTimestamp;


    /**
     * These device details have no canBeNull flag, so ORMLite's default allows null.
     * getDTOFromSoap never sets them; callers fill them through the setters.
     */
    @DatabaseField(columnName = "manufacturer", dataType = DataType.STRING)
    private String manufacturer;

    @DatabaseField(columnName = "phoneModel", dataType = DataType.STRING)
    private String phoneModel;

    @DatabaseField(columnName = "sdk", dataType = DataType.INTEGER)
    private int sdk;

    @DatabaseField(columnName = "androidVersion", dataType = DataType.STRING)
    private String androidVersion;


    /**
     * ORMLite needs a no-argument constructor to build rows it reads. Every such instance starts
     * with id -1 until setId or a database load replaces it.
     */
    public MobileDeviceDataDTO() {
        this(-1);
    }

    /**
     * Only the id is set; every other field keeps its Java default (null or 0) until the setters
     * or ORMLite fill it.
     */
    public MobileDeviceDataDTO(long id) {
        super();
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public String getAbssoluteVersion() {
        return abssoluteVersion;
    }

    public void setAbssoluteVersion(String abssoluteVersion) {
        this.abssoluteVersion = abssoluteVersion;
    }

    /**
     * Returns the field itself, not a copy, so changes a caller makes to the list show up in this
     * instance.
     */
    public List<IntegrityDTO> getIntegrityList() {
        return integrityList;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setIntegrityList(List<IntegrityDTO> integrityList) {
        this.integrityList = integrityList;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public int getSdk() {
        return sdk;
    }

    public void setSdk(int sdk) {
        this.sdk = sdk;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String plantName) {
        this.plantName = plantName;
    }

    public String getPlantAddress() {
        return plantAddress;
    }

    public void setPlantAddress(String plantAddress) {
        this.plantAddress = plantAddress;
    }

    public String getPlantCity() {
        return plantCity;
    }

    public void setPlantCity(String plantCity) {
        this.plantCity = plantCity;
    }

    public String getPlantState() {
        return plantState;
    }

    public void setPlantState(String plantState) {
        this.plantState = plantState;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Returns the ORMLite collection as is. Because the field is transient, it is null on an
     * instance rebuilt by Gson or by Java deserialization.
     */
    public ForeignCollection<RouteDTO> getRoutes() {
        return routes;
    }

    public void setRoutes(ForeignCollection<RouteDTO> routes) {
        this.routes = routes;
    }

    public ForeignCollection<ConfigurationDTO> getConfigList() {
        return configList;
    }

    public void setConfigList(ForeignCollection<ConfigurationDTO> configList) {
        this.configList = configList;
    }

    public ForeignCollection<ReasonCodeDTO> getAdjustmentReasonList() {
        return adjustmentReasonList;
    }

    public void setAdjustmentReasonList(ForeignCollection<ReasonCodeDTO> adjustmentReasonList) {
        this.adjustmentReasonList = adjustmentReasonList;
    }

    public ForeignCollection<SeasonDTO> getSeasonList() {
        return seasonList;
    }

    public void setSeasonList(ForeignCollection<SeasonDTO> seasonList) {
        this.seasonList = seasonList;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public String getMobileDeviceCode() {
        return mobileDeviceCode;
    }

    public void setMobileDeviceCode(String mobileDeviceCode) {
        this.mobileDeviceCode = mobileDeviceCode;
    }

    public String getPlantCode() {
        return plantCode;
    }

    public void setPlantCode(String plantCode) {
        this.plantCode = plantCode;
    }

    /**
     * Returns null when resultTemp has no property named key; otherwise returns a new instance
     * whose errorCode reflects the outcome. There is no catch, so any parse or database exception
     * leaves the method after some tables may already have been cleared or rewritten.
     */
    public static MobileDeviceDataDTO getDTOFromSoap(SoapObject resultTemp, String key, Context mContext) throws Exception {
        MobileDeviceDataDTO result = null;
        if (resultTemp.hasProperty(key)) {
            SoapObject dataObject = (SoapObject) resultTemp.getProperty(key);
            result = new MobileDeviceDataDTO();

            // The raw code picks one of three paths. OK runs the full download, NODATAFOUND saves
            // only the device and configuration data, and any other code returns result with
            // nothing but errorCode set.
            String errorCode = Utils.safelyParseStringAttr(dataObject, "EC");
            result.setErrorCode(errorCode);
            // Queried before the error code is checked, so it runs for every response. A non-empty
            // list turns on the settled-route inactivation steps further down.
            List<Long> settledRoutesIds = DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();

            if (errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode())
                    || errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {

                // An incompatible ABSV value skips all saving and falls through to the branch that
                // sets the incorrect-server-version code.
                if (RouteAssistantApp.isABSSoluteVersionCompatible(Utils.safelyParseStringAttr(dataObject, "ABSV"))) {
                    // Reusing the stored id makes the later createOrUpdate replace the existing
                    // device row. Only when no device is stored yet is the server's MBID used, and
                    // only then is it published as the current device id.
                    MobileDeviceDataDTO currentMobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
                    if (currentMobileDeviceData != null) {
                        result.setId(currentMobileDeviceData.getId());
                    } else {
                        long mobileDeviceID = Utils.safelyParseLongAttr(dataObject, "MBID");
                        result.setId(mobileDeviceID);
                        RouteAssistantApp.setCurrentMobileDeviceID(mobileDeviceID);
                    }

                    // SUID is parsed twice, once for the app-wide current user and once for the
                    // persisted field, and both receive the same value.
                    RouteAssistantApp.setCurrentSystemUserID(Utils.safelyParseLongAttr(dataObject, "SUID"));
                    // Credentials, device code and plant code are taken from app state and
                    // preferences as they stand when this method runs, not from the response.
                    result.setUserName(RouteAssistantApp.getCurrentUserName());
                    result.setPassword(RouteAssistantApp.getCurrentPassword());
                    result.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
                    result.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
                    result.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(mContext));
                    result.setAppName("RouteAssistantAndroid");
                    result.setSystemUserID(Utils.safelyParseLongAttr(dataObject, "SUID"));
                    result.setPlantName(Utils.safelyParseStringAttr(dataObject, "PN"));
                    result.setPlantAddress(Utils.safelyParseStringAttr(dataObject, "PA"));
                    result.setPlantCity(Utils.safelyParseStringAttr(dataObject, "PCI"));
                    result.setPlantState(Utils.safelyParseStringAttr(dataObject, "PS"));
                    result.setAbssoluteVersion(Utils.safelyParseStringAttr(dataObject, "ABSV"));

                    IntegrityDTO.getDTOFromSoap(dataObject, result);
                    // ABSV is reduced to a number and compared with 90404. Servers at or above it
                    // get the UTC timestamp from ABSDateUtils; older ones get the old-format
                    // timestamp from Utils.
                    if (Utils.getAbssoluteServerVersionNoReleaseOrPatch(result.getAbssoluteVersion())>=90404){
                        result.setLastTimestamp(ABSDateUtils.getLocalDateTimeUTC());
                    }else{
                        result.setLastTimestamp(Utils.getTsLongOldTimeFormat());
                    }
                    // Configuration rows are deleted before the device row is saved. A response
                    // without configList therefore leaves the device with no configuration
                    // records.
                    DatabaseHelper.getInstance().getConfigurationDbManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getMobileDeviceDataDbManager().createOrUpdate(result);

                    if (dataObject.hasProperty("configList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving config list");
                        SoapObject configListSoap = (SoapObject) dataObject.getProperty("configList");
                        // Called with the configList field name before any configuration child is
                        // linked to result through setMobileDeviceData.
                        DatabaseHelper.getInstance().getMobileDeviceDataDbManager().assignEmptyForeignCollection(result, "configList");
                        int countConfigs = configListSoap.getPropertyCount();
                        // Created lazily on the first SoapObject entry. Entries of any other type
                        // are skipped, and if none qualify the list stays null and no batch write
                        // happens.
                        ArrayList<ConfigurationDTO> configDTOList = null;
                        for (int i = 0; i < countConfigs; i++) {
                            Object configListObj = configListSoap.getProperty(i);
                            if (configListObj instanceof SoapObject) {
                                // Each parsed configuration is pointed at result, so its foreign
                                // key refers to the device row saved just above.
                                ConfigurationDTO configDTOTemp = ConfigurationDTO.getDTOFromSoap((SoapObject) configListObj);
                                configDTOTemp.setMobileDeviceData(result);
                                if (configDTOList == null) {
                                    configDTOList = new ArrayList<>();
                                    configDTOList.add(configDTOTemp);
                                } else {
                                    configDTOList.add(configDTOTemp);
                                }
                            }
                        }
                        if (configDTOList != null && !configDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getConfigurationDbManager().createOrUpdateListOfRecordsInBatch(configDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving config list");
                    }
                    // NODATAFOUND responses stop here, after the device row and configuration are
                    // stored; every step below runs only for CODE_OK.
                    if (!errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                        return result;
                    }

                    // From here each table is refreshed in one of three ways. deleteAllRecords
                    // empties it, inactivateAllRecords keeps its rows but marks them inactive, and
                    // the variants taking settledRoutesIds run only when settled routes exist.
                    // Unconditional clears happen even when the matching list is absent, which
                    // leaves that table empty or fully inactive.
                    DatabaseHelper.getInstance().getContainerTypeDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("ContainerTypesList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container types list");
                        ArrayList<ContainerTypeDTO> containerTypeDTOList = ContainerTypeDTO.getDTOFromSoap(dataObject, result);
                        if (containerTypeDTOList != null && !containerTypeDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContainerTypeDBManager().createOrUpdateListOfRecordsInBatch(containerTypeDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving container types list");
                    }

                    if (dataObject.hasProperty("ContainerList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving container list");
                        // Unlike the container types, the container table is not cleared first, so
                        // createOrUpdate merges the new containers over the existing rows.
                        ArrayList<ContainerDTO> containerDTOList = ContainerDTO.getDTOFromSoap(dataObject);
                        if (containerDTOList != null && !containerDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContainerDBManager().createOrUpdateListOfRecordsInBatch(containerDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving container list");
                    }

                    // The contact resolution, category, cause and phrase tables are inactivated
                    // unconditionally, then the response's entries are written by createOrUpdate
                    // in batch.
                    DatabaseHelper.getInstance().getContactResolutionDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("ContactResList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact resolution list");
                        ArrayList<ContactResolutionDTO> contactResolutionDTOList = ContactResolutionDTO.getDTOFromSoap(dataObject, result);
                        if (contactResolutionDTOList != null && !contactResolutionDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContactResolutionDBManager().createOrUpdateListOfRecordsInBatch(contactResolutionDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact resolution list list");
                    }

                    DatabaseHelper.getInstance().getContactCategoryDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("ContactCategoriesList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact categories list");
                        ArrayList<ContactCategoryDTO> contactCategoryDTOList = ContactCategoryDTO.getDTOFromSoap(dataObject, result);
                        if (contactCategoryDTOList != null && !contactCategoryDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContactCategoryDBManager().createOrUpdateListOfRecordsInBatch(contactCategoryDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact categories list");
                    }

                    DatabaseHelper.getInstance().getContactCauseDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("ContactCausesList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact causes list");
                        ArrayList<ContactCauseDTO> contactCauseDTOList = ContactCauseDTO.getDTOFromSoap(dataObject, result);
                        if (contactCauseDTOList != null && !contactCauseDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContactCauseDBManager().createOrUpdateListOfRecordsInBatch(contactCauseDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact causes list");
                    }

                    DatabaseHelper.getInstance().getContactPhraseDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("ContactPhrasesList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact phrases list");
                        ArrayList<ContactPhraseDTO> contactPhraseDTOList = ContactPhraseDTO.getDTOFromSoap(dataObject, result);
                        if (contactPhraseDTOList != null && !contactPhraseDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContactPhraseDBManager().createOrUpdateListOfRecordsInBatch(contactPhraseDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact phrases list");
                    }

                    // Contact person functions are inactivated only when at least one settled
                    // route exists. Otherwise the existing rows stay as they are and the new list
                    // is merged over them.
                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().inactivateAllRecords();
                    }
                    if (dataObject.hasProperty("contactPersonFunctionList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person function list");
                        ArrayList<ContactPersonFunctionDTO> contactPersonFunctionList = ContactPersonFunctionDTO.getDTOFromSoap(dataObject, result);
                        if (contactPersonFunctionList != null && !contactPersonFunctionList.isEmpty()) {
                            DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().createOrUpdateListOfRecordsInBatch(contactPersonFunctionList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person function list");
                    }

                    // The product, finishing method, size and access template parsers receive
                    // result and return nothing that is used here; any saving happens inside them.
                    if (dataObject.hasProperty("productList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product list");
                        ProductDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving product list");
                    }

                    if (dataObject.hasProperty("finishingMethodList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving finishing method list");
                        FinishingMethodDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving finishing method list");
                    }

                    if (dataObject.hasProperty("sizeDefitionList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving side definition list");
                        SizeDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving side definition list");
                    }

                    if (dataObject.hasProperty("maaTHeaderList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving Mobile Application Access Template Headers List");
                        MAATHeaderDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving Mobile Application Access Template Headers List");
                    }

                    if (dataObject.hasProperty("maaTDetailList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving Mobile Application Access Template Details List");
                        MAATDetailDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving Mobile Application Access Template Details List");
                    }

                    // Each route is saved as soon as it passes the integrity checks, so a route
                    // that fails never reaches RouteDTO.getDTOFromSoap.
                    if (dataObject.hasProperty("routeList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving route list");
                        SoapObject routeListSoap = (SoapObject) dataObject.getProperty("routeList");
                        // failedIntegrityRouteCount counts only failures, while routesCount counts
                        // every child property, including entries that are not SoapObject.
                        int failedIntegrityRouteCount = 0;
                        int routesCount = routeListSoap.getPropertyCount();
                        // Refreshes the static integrity flags from configuration for this
                        // download. It then clears the failure strings and the route list left by
                        // any earlier download, so results from two downloads never mix.
                        readConfigurationForIntegrityCheck();
                        invoiceIntegrityCheckFailedRoutes = "";
                        garmentIntegrityCheckFailedRoutes = "";
                        setLatestRoutesDownloaded(new ArrayList<RouteDownloadedDTO>());

                        // Called with the routes field name before route children are parsed
                        // against result.
                        DatabaseHelper.getInstance().getMobileDeviceDataDbManager().assignEmptyForeignCollection(result, "routes");

                        for (int k = 0; k < routesCount; k++) {
                            Object routeObj = routeListSoap.getProperty(k);
                            if (routeObj instanceof SoapObject) {
                                SoapObject routeSoap = (SoapObject) routeObj;
                                // When checks are off, isIntegrityCheckFailed always returns
                                // false, so every SoapObject route is parsed.
                                if (isIntegrityCheckFailed(dataObject, routeSoap)) {
                                    failedIntegrityRouteCount++;
                                } else {
                                    RouteDTO.getDTOFromSoap(routeSoap, result);
                                }
                            }
                        }

                        // With checks on, IntegrityDTO.checkFails receives both failure strings.
                        // mContext is cast to AppCompatActivity here, so a caller with checks
                        // enabled must pass an activity or a ClassCastException is thrown. If
                        // every entry failed, for example 3 of 3, the code becomes NODATAFOUND and
                        // the rest of the download is skipped; with 2 of 3 failing, processing
                        // continues. An empty routeList never triggers this.
                        if (hasIntegrityToBeChecked()) {
                            IntegrityDTO.checkFails((AppCompatActivity) mContext, invoiceIntegrityCheckFailedRoutes, garmentIntegrityCheckFailedRoutes);
                            if (routesCount > 0 && failedIntegrityRouteCount == routesCount) {
                                result.setErrorCode(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode());
                                return result;
                            }
                        }

                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving route list");
                    }

                    // Reason codes are written without clearing the table first, so codes missing
                    // from the response stay as they were.
                    if (dataObject.hasProperty("ReasonCodesList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving reason code list");
                        ArrayList<ReasonCodeDTO> reasonCodesList = ReasonCodeDTO.getDTOFromSoap(dataObject, result);

                        if (reasonCodesList != null && !reasonCodesList.isEmpty()) {
                            DatabaseHelper.getInstance().getAdjustmentReasonDBManager().createOrUpdateListOfRecordsInBatch(reasonCodesList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving reason code list");
                    }

                    // Grades are inactivated unconditionally before GradeDTO parses the new list
                    // against result.
                    DatabaseHelper.getInstance().getGradeDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("gradeList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving grade data");
                        GradeDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving grade data");
                    }

                    // Starts empty so the two customer-scoped inactivations below still run,
                    // covering no customers, when customersList is absent. Otherwise the ids
                    // CustomerDTO returns decide which contact persons and contacts are
                    // inactivated.
                    List<Long> customersDownloaded = new ArrayList<>();
                    if (dataObject.hasProperty("customersList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customersList data");
                        customersDownloaded = CustomerDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving customersList data");
                    }

                    // Delivery points, departments, consumption points, wearer functions, lockers,
                    // emblem templates, wearers, wearer inventories and customer products are
                    // inactivated only for the settled route ids, and only when that list is
                    // non-empty.
                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getDeliveryPointDBManager().inactivateAllRecords(settledRoutesIds);
                    }

                    if (dataObject.hasProperty("deliveryPointList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery point list");
                        DeliveryPointDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery point list");
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getDepartmentDBMgr().inactivateAllRecords(settledRoutesIds);
                    }

                    if (dataObject.hasProperty("departmentList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving department list");
                        DepartmentDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving department list");
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getConsumptionPointDBManager().inactivateAllRecords(settledRoutesIds);
                    }

                    if (dataObject.hasProperty("distributionPointList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving distribution point list");
                        ConsumptionPointDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving distribution point list");
                    }

                    // Only the contact persons of customers in customersDownloaded are inactivated
                    // before the new contact persons are written in batch.
                    DatabaseHelper.getInstance().getContactPersonDbMgr().inactivateAllRecordsForCustomersDownloaded(customersDownloaded);
                    if (dataObject.hasProperty("contactPersonsList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person list");
                        ArrayList<ContactPersonDTO> contactPersonDTOList = ContactPersonDTO.getDTOFromSoap(dataObject);
                        if (contactPersonDTOList != null && !contactPersonDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getContactPersonDbMgr().createOrUpdateListOfContactPersonsInBatch(contactPersonDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person list");
                    }

                    // Closed contact ids are kept in app memory, not in the database. Each entry
                    // must be numeric text, because Long.parseLong throws NumberFormatException
                    // otherwise and that exception leaves this method.
                    if (dataObject.hasProperty("closedContactsList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving closed contacts list");
                        SoapObject closedContactsListSoap = (SoapObject) dataObject.getProperty("closedContactsList");
                        List<Long> closedContactIDsList = new ArrayList<>();
                        for (int i = 0; i < closedContactsListSoap.getPropertyCount(); i++) {
                            String contactID = closedContactsListSoap.getPropertyAsString(i);
                            closedContactIDsList.add(Long.parseLong(contactID));
                        }
                        RouteAssistantApp.setClosedContactsIDsList(closedContactIDsList);
                    }

                    // Contacts are inactivated with the same customer scope as contact persons,
                    // just before ContactDTO parses the contact data.
                    DatabaseHelper.getInstance().getContactDBManager().inactivateAllRecordsForCustomersDownloaded(customersDownloaded);
                    if (dataObject.hasProperty("contactData")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact data");
                        ContactDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact data");
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getWearerFunctionDBMgr().inactivateAllRecords(settledRoutesIds);
                    }
                    if (dataObject.hasProperty("wearerFunctionList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving wearer function list");
                        WearerFunctionDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving wearer function list");
                    }

                    // Transaction type reasons, like reason codes, are merged by createOrUpdate
                    // with no clear beforehand.
                    if (dataObject.hasProperty("transTypeReasonList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving transaction type reason list");
                        ArrayList<TransactionTypeReasonDTO> transactionTypeReasonList = TransactionTypeReasonDTO.getDTOFromSoap(dataObject, result);
                        if (transactionTypeReasonList != null && !transactionTypeReasonList.isEmpty()) {
                            DatabaseHelper.getInstance().getTransTypeReasonDBMgr().createOrUpdateListOfRecordsInBatch(transactionTypeReasonList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving transaction type reason list");
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getLockerDBMgr().inactivateAllRecords(settledRoutesIds);
                    }
                    if (dataObject.hasProperty("lockerList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving locker list");
                        LockerDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving locker list");
                    }

                    if (dataObject.hasProperty("productSizeList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product size list");
                        ProductSizeDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving product size list");
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getEmblemTemplateDBMgr().inactivateAllRecords(settledRoutesIds);
                    }
                    if (dataObject.hasProperty("emblemTemplateList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving emblem template list");
                        EmblemTemplateDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving emblem template list");
                    }

                    if (dataObject.hasProperty("standardInventoryList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving standard inventory list");
                        StandardInventoryDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving standard inventory list");
                    }

                    if (dataObject.hasProperty("statusList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving status data");
                        StatusDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving status data");
                    }

                    if (dataObject.hasProperty("modificationGroupList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modificationGroup data");
                        ModificationGroupDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving modificationGroup data");
                    }

                    if (dataObject.hasProperty("modificationList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modification data");
                        ModificationDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving modification data");
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getWearerDBMgr().inactivateAllRecords(settledRoutesIds);
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().inactivateAllRecords(settledRoutesIds);
                    }
                    if (dataObject.hasProperty("wearersList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving wearers list");
                        WearerDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving wearers list");
                    }

                    // Inactive wearers are inactivated unconditionally, unlike wearers, whose
                    // inactivation depends on settled routes.
                    DatabaseHelper.getInstance().getInactiveWearerDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("inactiveWearerList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving inactive wearers list");
                        InactiveWearerDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving inactive wearers list");
                    }

                    // Contract child tables are emptied before contracts are parsed.
                    // contractIDsList stays null when rsContractList is absent and is then passed
                    // on as is to deleteContractProducts.
                    DatabaseHelper.getInstance().getRSCPerCustomerDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getContractProdInsPDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getContractProdChngDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getContractProdDelFDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getRSContractProdQmglDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().deleteAllRecords();

                    List<Long> contractIDsList = null;

                    if (dataObject.hasProperty("rsContractList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContract data");
                        contractIDsList = RSContractDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContract data");
                    }

                    if (dataObject.hasProperty("rsContractProductList")) {
                        SoapObject rsContractProductListSoap = (SoapObject) dataObject.getProperty("rsContractProductList");
                        // Existing contract products are removed only when the new product list
                        // has at least one entry, so an empty rsContractProductList keeps the old
                        // rows.
                        if (rsContractProductListSoap.getPropertyCount() > 0) {
                            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProd data");
                            DatabaseHelper.getInstance().getContractProdDBManager().deleteContractProducts(contractIDsList);
                            RSContractProdDTO.getNewDTOFromSoap(dataObject);
                            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProd data");
                        }
                    }

                    if (!settledRoutesIds.isEmpty()) {
                        DatabaseHelper.getInstance().getCustProdDBMgr().inactivateAllRecords(settledRoutesIds);
                    }
                    if (dataObject.hasProperty("custProdList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer product list");
                        CustomerProductDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer product list");
                    }

                    // Flags are inactivated unconditionally before the flag list is parsed against
                    // result.
                    DatabaseHelper.getInstance().getFlagDBMgr().inactivateAllRecords();
                    if (dataObject.hasProperty("flagList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving flag list");
                        FlagDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving flag list");
                    }

                    // The garment id, deliveries/pickup and relief driver lists are parsed with no
                    // clearing step in this method.
                    if (dataObject.hasProperty("garmentIDList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving garment ID list");
                        GarmentIDDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving garment ID list");
                    }

                    if (dataObject.hasProperty("deliveryPickUpList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving deliveries/pickup data");
                        DeliveryPickUpDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving deliveries/pickup data");
                    }

                    if (dataObject.hasProperty("reliefDriversList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving relief drivers data");
                        ReliefDriverDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving relief drivers data");
                    }

                    // Unique id configuration rows are deleted unconditionally and rebuilt only
                    // from uiConfigList.
                    DatabaseHelper.getInstance().getUniqueIdConfigDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("uiConfigList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uniqueIdConfiguration data");
                        UniqueIdConfigurationDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving uniqueIdConfiguration data");
                    }

                    if (dataObject.hasProperty("statementList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving statement data");
                        StatementDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving statement data");
                    }

                    if (dataObject.hasProperty("openInvoiceList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving openInvoice data");
                        OpenInvoiceDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving openInvoice data");
                    }

                    // Inactivated once, before FirstDeliverySchemeDTO.getDTOFromSoap runs for
                    // fdsList and again for firstDelSchemeList.
                    DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().inactivateAllRecords();
                    if (dataObject.hasProperty("fdsList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving firstDeliveryScheme data");
                        FirstDeliverySchemeDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving firstDeliveryScheme data");
                    }

                    if (dataObject.hasProperty("cppList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving consumpPointProd data");
                        ConsumpPointProdDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving consumpPointProd data");
                    }

                    if (dataObject.hasProperty("firstDelSchemeList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving flag list");
                        FirstDeliverySchemeDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving flag list");
                    }

                    if (dataObject.hasProperty("delFreqList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery frequency list");
                        DeliveryFrequencyDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery frequency list");
                    }

                    if (dataObject.hasProperty("rsContractProdQMGLList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdQMGLList data");
                        RSContractProdQMGLDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdQMGLList data");
                    }

                    // UIS items, UIS contents and delivery point images are each emptied
                    // unconditionally and reloaded only from their own lists.
                    DatabaseHelper.getInstance().getUISItemDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("uisItemList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisItemList data");
                        UISItemDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisItemList data");
                    }

                    DatabaseHelper.getInstance().getUISContentDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("uisContentList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisContentList data");
                        UISContentDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisContentList data");
                    }

                    DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("deliveryPointImageList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery point image list");
                        DeliveryPointImageDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery point image list");
                    }

                    // Mat carry unit contents and mat ids are emptied before the carry units
                    // themselves, then carry units and ids are reloaded from their own lists.
                    DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getMatIDDBManager().deleteAllRecords();
                    DatabaseHelper.getInstance().getMatCarryUnitDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("matCarryUnitList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving mat carry unit list");
                        MatCarryUnitDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving mat carry unit list");
                    }
                    if (dataObject.hasProperty("matIDList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving mat ID list");
                        MatIDDTO.getDTOFromSoap(dataObject, result);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving mat ID list");
                    }


                    if (dataObject.hasProperty("orderPriorityList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving order priorities list");
                        OrderPriorityDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving order priorities list");
                    }

                    // Truck stock, customer SBC history and active truck lists are parsed without
                    // result and without a clearing step here.
                    if (dataObject.hasProperty("truckStockList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving truck stock list");
                        TruckStockDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving truck stock list");
                    }
                    if (dataObject.hasProperty("custSBCHistList")) {
                        CustomerSBCHistoryDTO.getDTOFromSoap(dataObject);
                    }
                    if (dataObject.hasProperty("activeTruckList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving active truck list");
                        TruckDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving active truck list");
                    }

                    // The in-memory stop action order is replaced with an empty TreeMap and its
                    // table emptied, so both stay empty when stopActionOrderList is absent.
                    RouteAssistantApp.setStopActionsOrder(new TreeMap<>());
                    DatabaseHelper.getInstance().getStopActionOrderDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("stopActionOrderList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving stop actions order list");
                        StopActionOrderDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving stop actions order list");
                    }

                    // Invoice line types are collected by the parser and written here in one
                    // batch, only when the list is non-null and non-empty.
                    if (dataObject.hasProperty("InvoiceLineTypeList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving invoice line type list");
                        List<InvoiceLineTypeDTO> invoiceLineTypeDTOList = InvoiceLineTypeDTO.getDTOFromSoap(dataObject, result);
                        if (invoiceLineTypeDTOList != null && !invoiceLineTypeDTOList.isEmpty()) {
                            DatabaseHelper.getInstance().getInvoiceLineTypeDBManager().createOrUpdateListOfRecordsInBatch(invoiceLineTypeDTOList);
                        }
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving invoice line type list");
                    }

                    // Next-delivery info is deleted unconditionally, so a response without
                    // nextDeliveryInfoList leaves that table empty.
                    DatabaseHelper.getInstance().getNextDeliveryInfoDBManager().deleteAllRecords();
                    if (dataObject.hasProperty("nextDeliveryInfoList")) {
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving next delivery data info list");
                        NextDeliveryInfoDTO.getDTOFromSoap(dataObject);
                        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving next delivery data info list");
                    }
                } else {
                    // Reached only for an incompatible ABSV value; nothing from this response was
                    // saved, and the server's OK or NODATAFOUND code is replaced.
                    result.setErrorCode(ErrorCodesEnum.CODE_INCORRECT_SERVER_VERSION.getErrorCode());
                }
            }
        }
        // Still null here when resultTemp had no property named key.
        return result;
    }

    /**
     * Called once per route list, before the loop. Boolean.valueOf yields true only for the text
     * true, in any letter case, so any other value, including null, turns garment ordering off.
     */
    private static void readConfigurationForIntegrityCheck() {
        ssRADATAINTEGRITYCHECKS = RouteAssistantApp.getIntegerConfigurationValue("RADATAINTEGRITYCHECKS");
        ConfigurationDTO pdaGarmentOrderCofig = RouteAssistantApp.getConfigurationObject("PDAGARMENTORDER");
        if (pdaGarmentOrderCofig != null) {
            garmentOrdering = Boolean.valueOf(pdaGarmentOrderCofig.getPropertyValue());
        }
    }

    public static List<RouteDownloadedDTO> getLatestRoutesDownloaded() {
        return latestRoutesDownloaded;
    }

    public static void setLatestRoutesDownloaded(List<RouteDownloadedDTO> latestRoutesDownloaded) {
        MobileDeviceDataDTO.latestRoutesDownloaded = latestRoutesDownloaded;
    }

    /**
     * Short-circuits: a route that fails the invoice check is never tested for garments, so it
     * appears only in the invoice failure string.
     */
    private static boolean isIntegrityCheckFailed(SoapObject dataObject, SoapObject routeSoap) {
        if (hasIntegrityToBeChecked()) {
            return isInvoiceIntegrityCheckFailed(routeSoap) || isGarmentIntegrityCheckFailed(dataObject, routeSoap);
        }
        return false;
    }

    /**
     * Any configured value other than 1, including 0, disables both integrity checks.
     */
    private static boolean hasIntegrityToBeChecked() {
        return ssRADATAINTEGRITYCHECKS == 1;
    }


    /**
     * On failure, the route's RD value goes to IntegrityDTO.handleRouteCheckFail, and its return
     * value replaces the accumulated invoice failure string.
     */
    private static boolean isInvoiceIntegrityCheckFailed(SoapObject routeSoap) {
        if (isInvoiceIntegritySuccess(routeSoap)) {
            return false;
        }
        invoiceIntegrityCheckFailedRoutes = IntegrityDTO.handleRouteCheckFail(invoiceIntegrityCheckFailedRoutes, Utils.safelyParseStringAttr(routeSoap, "RD"), IntegrityType.INVOICES);
        return true;
    }

    // A route passes when it has invoices and not all of its stops are completed (status 3)
    private static boolean isInvoiceIntegritySuccess(SoapObject routeSoap) {
        // With these starting values, a route whose stopList is missing or empty returns false,
        // which counts as an invoice integrity failure.
        boolean isCompleted = true;
        boolean hasInvoices = false;

        if (!Utils.isEmptySOAPList(routeSoap, "stopList")) {
            SoapObject stopListSoap = (SoapObject) routeSoap.getProperty("stopList");
            int stopsCount = stopListSoap.getPropertyCount();

            // First pass: stops at the first stop whose invoiceList is not empty; if none has
            // invoices, hasInvoices ends false.
            for (int i = 0; i < stopsCount; i++) {
                Object stopObj = stopListSoap.getProperty(i);
                if (stopObj instanceof SoapObject) {
                    SoapObject stopsSoap = (SoapObject) stopObj;
                    hasInvoices = !Utils.isEmptySOAPList(stopsSoap, "invoiceList");
                    if (hasInvoices) {
                        break;
                    }
                }
            }
            // Second pass: each SoapObject stop sets isCompleted from its own STATUS, and the loop
            // stops at the first stop whose status is not 3. A non-SoapObject entry keeps the
            // previous value.
            for (int i = 0; i < stopsCount; i++) {
                Object stopObj = stopListSoap.getProperty(i);
                if (stopObj instanceof SoapObject) {
                    SoapObject stopsSoap = (SoapObject) stopObj;
                    isCompleted = (3 == Utils.safelyParseIntAttr(stopsSoap, "STATUS"));
                }
                if (!isCompleted) {
                    break;
                }
            }
        }
        // Example: statuses 3, 3, 1 with invoices on any stop give isCompleted false and
        // hasInvoices true, so success. Statuses 3, 3, 3, or a route with no invoices, give false.
        return !isCompleted && hasInvoices;
    }

    private static boolean isGarmentIntegrityCheckFailed(SoapObject dataObject, SoapObject routeSoap) {
        // Runs only when garment ordering is on, the route has stops, and no wearer in the whole
        // response has inventory. The last test depends only on dataObject, so it gives the same
        // answer for every route of a download.
        if (garmentOrdering && !Utils.isEmptySOAPList(routeSoap, "stopList") && !hasGarmentRelatedRecords(dataObject)) {
            SoapObject stopListSoap = (SoapObject) routeSoap.getProperty("stopList");
            int numberOfStops = stopListSoap.getPropertyCount();
            for (int i = 0; i < numberOfStops; i++) {
                Object stopObj = stopListSoap.getProperty(i);
                if (stopObj instanceof SoapObject) {
                    SoapObject stopsSoap = (SoapObject) stopObj;
                    if (!Utils.isEmptySOAPList(stopsSoap, "invoiceList")) {
                        SoapObject invoicesListSoap = (SoapObject) stopsSoap.getProperty("invoiceList");
                        int numberOfInvoices = invoicesListSoap.getPropertyCount();
                        for (int j = 0; j < numberOfInvoices; j++) {
                            Object invoiceObj = invoicesListSoap.getProperty(j);
                            if (invoiceObj instanceof SoapObject) {
                                SoapObject invoiceSoap = (SoapObject) invoiceObj;
                                if (!Utils.isEmptySOAPList(invoiceSoap, "invoiceLineList")) {
                                    SoapObject invoiceLinesListSoap = (SoapObject) invoiceSoap.getProperty("invoiceLineList");
                                    int numberOfInvoiceLine = invoiceLinesListSoap.getPropertyCount();
                                    for (int k = 0; k < numberOfInvoiceLine; k++) {
                                        Object invoiceLineObj = invoiceLinesListSoap.getProperty(k);
                                        if (invoiceLineObj instanceof SoapObject) {
                                            SoapObject invoiceLineSoap = (SoapObject) invoiceLineObj;
                                            // The first invoice line with T equal to 1 and TOM
                                            // equal to 2 adds the route to the garment failure
                                            // string and ends the search; a route with no such
                                            // line passes.
                                            int invoiceLineType = Utils.safelyParseIntAttr(invoiceLineSoap, "T");
                                            int tomType = Utils.safelyParseIntAttr(invoiceLineSoap, "TOM");
                                            if (invoiceLineType == 1 && tomType == 2) {
                                                garmentIntegrityCheckFailedRoutes = IntegrityDTO.handleRouteCheckFail(garmentIntegrityCheckFailedRoutes, Utils.safelyParseStringAttr(routeSoap, "RD"), IntegrityType.GARMENTS);
                                                return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one wearer has a non-empty wearerInventoriesList, and only when both
     * wearersList and lockerList are non-empty; otherwise returns false.
     */
    private static boolean hasGarmentRelatedRecords(SoapObject dataObject) {
        boolean hasInventory = false;
        if (!Utils.isEmptySOAPList(dataObject, "wearersList") && !Utils.isEmptySOAPList(dataObject, "lockerList") && !Utils.isEmptySOAPList(dataObject, "wearersList")) {
            SoapObject wearerListSoap = (SoapObject) dataObject.getProperty("wearersList");
            int numberOfWearers = wearerListSoap.getPropertyCount();
            for (int i = 0; i < numberOfWearers; i++) {
                Object wearerObj = wearerListSoap.getProperty(i);
                SoapObject wearerSoap = (SoapObject) wearerObj;
                hasInventory = !Utils.isEmptySOAPList(wearerSoap, "wearerInventoriesList");
                if (hasInventory) {
                    return hasInventory;
                }
            }
        }
        return hasInventory;
    }

}
