/*
 * Stores one set of device settings as an ORMLite row in the "DevicePreferences" table, served by
 * DevicePreferencesDBManager. It covers server connection details, reader and Bluetooth settings,
 * feature switches and auto-upload timing. The class holds no logic: callers load a row, read or
 * change fields through the accessors, and write it back through the DAO. The public column-name
 * constants match the explicit column names of the fields that declare them, so queries can name
 * those columns without repeating the literals.
 */
package abs.ra.dao;

import abs.ra.db.DevicePreferencesDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "DevicePreferences", daoClass = DevicePreferencesDBManager.class)
public class DevicePreferences implements Serializable {
	/**
	 * Only fields that give an explicit columnName use these constants; the other persisted fields
	 * take ORMLite's default column name, which is the field name itself, so renaming such a field
	 * also renames its column.
	 */
	public static final String COLUMN_ANTENNA_POWER = "antennaPower";
	public static final String COLUMN_AUTO_UPLOAD = "autoUpload";
	public static final String COLUMN_AUTO_UPLOAD_INTERVAL = "autoUploadInterval";
	public static final String COLUMN_BLUETOOTH_DEVICE_ADDRESS = "blueToothDeviceAddress";
	public static final String COLUMN_MULTIREAD = "multiread";
	public static final String COLUMN_SCAN_MULTI_READ_ALL_CUST = "scanMultiReadAllCust";
	public static final String COLUMN_SECURE_CONNECTION = "secureConnection";
	public static final String COLUMN_SOUND_NOTIFICATION = "soundNotification";
	public static final String COLUMN_UHF_TAG_READER_TYPE = "uhfTagReaderType";
	public static final String COLUMN_CHECK_ON_SITE_SOIL_SCAN = "checkOnSiteSoilScan";
	public static final String COLUMN_REST_WEBSERVICE = "restWebService";

	/**
	 * The database assigns this key when the row is created; until then a new object holds 0.
	 * ORMLite writes the assigned value back into the field after create.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = true)
	long id;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String hostIP;

	/**
	 * canBeNull = true only affects the column. In Java this primitive int cannot hold null, so an
	 * unset port reads as 0.
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
	int portNumber;

	/**
	 * A primitive boolean, so a preferences object that was never loaded reports false here rather
	 * than "unknown".
	 */
	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean customWebPath;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String customPath;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String plantCode;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String pdaCode;

	@DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
	boolean debugMode;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String appVersion;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String dbVersion;

	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	String uuid;

	/**
	 * Fields from here on give no canBeNull, so they use ORMLite's default of a nullable column.
	 * The Java primitives still default to 0 or false in memory.
	 */
	@DatabaseField(columnName = COLUMN_UHF_TAG_READER_TYPE, dataType = DataType.INTEGER)
	int uhfTagReaderType;

	@DatabaseField(columnName = COLUMN_BLUETOOTH_DEVICE_ADDRESS, dataType = DataType.STRING)
	String blueToothDeviceAddress;

	@DatabaseField(columnName = COLUMN_ANTENNA_POWER, dataType = DataType.INTEGER)
	int antennaPower;

	@DatabaseField(columnName = COLUMN_SOUND_NOTIFICATION, dataType = DataType.BOOLEAN)
	boolean soundNotification;

	@DatabaseField(columnName = COLUMN_MULTIREAD, dataType = DataType.BOOLEAN)
	boolean multiread;

	@DatabaseField(columnName = COLUMN_SCAN_MULTI_READ_ALL_CUST, dataType = DataType.BOOLEAN)
	boolean scanMultiReadAllCust;

	@DatabaseField(columnName = COLUMN_SECURE_CONNECTION, dataType = DataType.BOOLEAN)
	boolean secureConnection;

	/**
	 * Being private does not stop persistence, because ORMLite reads and writes annotated fields
	 * through reflection.
	 */
	@DatabaseField(columnName = COLUMN_CHECK_ON_SITE_SOIL_SCAN, dataType = DataType.BOOLEAN)
	private boolean checkOnSiteSoilScan;

	@DatabaseField(columnName = COLUMN_REST_WEBSERVICE, dataType = DataType.BOOLEAN)
	private boolean restWebService;

	/**
	 * This initializer sets the value for a preferences object built in code before its first
	 * save. When ORMLite loads an existing row it builds the object the same way and then
	 * overwrites the field with the stored value, so the stored value wins.
	 */
	@DatabaseField(columnName = COLUMN_AUTO_UPLOAD, dataType = DataType.BOOLEAN)
	private boolean autoUpload = true;

	/**
	 * A newly built object starts with an interval of 5. As with autoUpload, a value loaded from
	 * the database replaces this default.
	 */
	@DatabaseField(columnName = COLUMN_AUTO_UPLOAD_INTERVAL, dataType = DataType.INTEGER)
	private int autoUploadInterval = 5;

	public String getHostIP() {
		return hostIP;
	}

	public void setHostIP(String hostIP) {
		this.hostIP = hostIP;
	}

	public int getPortNumber() {
		return portNumber;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public boolean isCustomWebPath() {
		return customWebPath;
	}

	public void setCustomWebPath(boolean customWebPath) {
		this.customWebPath = customWebPath;
	}

	public String getCustomPath() {
		return customPath;
	}

	public void setCustomPath(String customPath) {
		this.customPath = customPath;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public long getId() {
		return id;
	}

	/**
	 * Setting the id by hand changes which row a later update or delete through the DAO targets.
	 * It bypasses the generated key.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getPdaCode() {
		return pdaCode;
	}

	public void setPdaCode(String pdaCode) {
		this.pdaCode = pdaCode;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(String dbVersion) {
		this.dbVersion = dbVersion;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getUhfTagReaderType() {
		return uhfTagReaderType;
	}

	public void setUhfTagReaderType(int uhfTagReaderType) {
		this.uhfTagReaderType = uhfTagReaderType;
	}

	public String getBlueToothDeviceAddress() {
		return blueToothDeviceAddress;
	}

	public void setBlueToothDeviceAddress(String blueToothDeviceAddress) {
		this.blueToothDeviceAddress = blueToothDeviceAddress;
	}

	public int getAntennaPower() {
		return antennaPower;
	}

	public void setAntennaPower(int antennaPower) {
		this.antennaPower = antennaPower;
	}

	public boolean isSoundNotification() {
		return soundNotification;
	}

	public void setSoundNotification(boolean soundNotification) {
		this.soundNotification = soundNotification;
	}

	public boolean isMultiread() {
		return multiread;
	}

	public void setMultiread(boolean multiread) {
		this.multiread = multiread;
	}

	public boolean isScanMultiReadAllCust() {
		return scanMultiReadAllCust;
	}

	public void setScanMultiReadAllCust(boolean scanMultiReadAllCust) {
		this.scanMultiReadAllCust = scanMultiReadAllCust;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}

	public void setSecureConnection(boolean secureConnection) {
		this.secureConnection = secureConnection;
	}

	public boolean isCheckOnSiteSoilScan() {
		return checkOnSiteSoilScan;
	}

	public void setCheckOnSiteSoilScan(boolean checkOnSiteSoilScan) {
		this.checkOnSiteSoilScan = checkOnSiteSoilScan;
	}

	public boolean isRestWebService() {
		return restWebService;
	}

	public void setRestWebService(boolean restWebService) {
		this.restWebService = restWebService;
	}

	public boolean isAutoUpload() {
		return autoUpload;
	}

	public void setAutoUpload(final boolean autoUpload) {
		this.autoUpload = autoUpload;
	}

	/**
	 * The setter below stores any int, including zero or a negative number; no range is checked
	 * here.
	 */
	public int getAutoUploadInterval() { return autoUploadInterval; }

	public void setAutoUploadInterval(final int autoUploadInterval) { this.autoUploadInterval = autoUploadInterval; }
}
