/*
 * Stores unique-id configuration rows, each with a length, a minimum and maximum range kept as
 * text, a format code and a package type, under the parent mobile-device record. The primary key
 * is the server's own "ID", not a generated value. getDTOFromSoap writes rows from a SOAP
 * "uiConfigList" node. saveUniqueIdConfiguration clears the table, then stores a list decoded by
 * Gson.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.UniqueIdConfigurationDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "UniqueIdConfigurationDTO", daoClass = UniqueIdConfigurationDBManager.class)
public class UniqueIdConfigurationDTO implements Serializable {

	/**
	 * These ints are meant to match packageType and idcodeformat; the columns store whatever int
	 * arrives, so a value matching none of them is kept as it is.
	 */
	public static final int PACK_TYPE_PROD = 1;
	public static final int PACK_TYPE_CONTAINER = 3;

	public static final int FORMAT_NUMERIC = 1;
	public static final int FORMAT_HEXA = 2;
	public static final int FORMAT_ALPHANUMERIC = 3;
	public static final int FORMAT_ASCII = 4;
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
	public static final String COLUMN_PACKAGE_TYPE = "packageType";

	/**
	 * Because the key comes from the payload, createOrUpdate updates the row with a matching id
	 * rather than adding one. Two entries that both carry ID 4 leave a single row holding the
	 * later entry's values.
	 */
	@DatabaseField(id = true, canBeNull = false, generatedId = false, dataType = DataType.LONG)
	@SerializedName("ID")
	private long id;

	/**
	 * With foreignAutoCreate, ORMLite inserts the referenced MobileDeviceDataDTO if it has no id
	 * yet when this row is created. The column name here is "mobileDeviceData_id", unlike
	 * "mobileDeviceDataDto_id" in the other tables.
	 */
	@DatabaseField(foreign = true, columnName = COLUMN_MOBILEDEVICEDATA_ID,
			canBeNull = false, foreignAutoRefresh = true, foreignAutoCreate = true,
			columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	@SerializedName("L")
	private int length;

	@DatabaseField(canBeNull = false, columnName = COLUMN_PACKAGE_TYPE, dataType = DataType.INTEGER)
	@SerializedName("PT")
	private int packageType;

	/**
	 * Both range bounds are stored as text; in JSON, "MX" is the maximum and "MR" the minimum, and
	 * the SOAP path maps them the same way.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	@SerializedName("MX")
	private String maxRange;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	@SerializedName("MR")
	private String minRange;

	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	@SerializedName("N")
	private int idcodeformat;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public String getMaxRange() {
		return maxRange;
	}

	public void setMaxRange(String maxRange) {
		this.maxRange = maxRange;
	}

	public String getMinRange() {
		return minRange;
	}

	public void setMinRange(String minRange) {
		this.minRange = minRange;
	}

	public int getIdcodeformat() {
		return idcodeformat;
	}

	public void setIdcodeformat(int idcodeformat) {
		this.idcodeformat = idcodeformat;
	}

	/**
	 * Each child of "uiConfigList" must be a SoapObject, or the cast throws. Every attribute is
	 * read with a safely-prefixed parser even though all of these columns are required, and
	 * entries whose "ID" is already stored update that row.
	 */
	public static void getDTOFromSoap(SoapObject soapObject,
			MobileDeviceDataDTO mobileDeviceDataDTO) {
		SoapObject uiConfigListObject = (SoapObject) soapObject.getProperty("uiConfigList");
		for (int i = 0; i < uiConfigListObject.getPropertyCount(); i++) {
			SoapObject uiConfigObject = (SoapObject) uiConfigListObject.getProperty(i);
			UniqueIdConfigurationDTO uiConfigDto = new UniqueIdConfigurationDTO();
			uiConfigDto.setId(Utils.safelyParseLongAttr(uiConfigObject, "ID"));
			uiConfigDto.setPackageType(Utils.safelyParseIntAttr(uiConfigObject, "PT"));
			uiConfigDto.setLength(Utils.safelyParseIntAttr(uiConfigObject, "L"));
			uiConfigDto.setMinRange(Utils.safelyParseStringAttr(uiConfigObject, "MR"));
			uiConfigDto.setMaxRange(Utils.safelyParseStringAttr(uiConfigObject, "MX"));
			uiConfigDto.setIdcodeformat(Utils.safelyParseIntAttr(uiConfigObject, "N"));
			uiConfigDto.setMobileDeviceData(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getUniqueIdConfigDBManager().createOrUpdate(uiConfigDto);
		}
	}

	public static void saveUniqueIdConfiguration(MobileDeviceRestDataDTO mobileDeviceDto) {
		// The table is cleared before the empty check, so a payload with a null or empty list
		// leaves no configuration stored.
		DatabaseHelper.getInstance().getUniqueIdConfigDBManager().deleteAllRecords();
		List<UniqueIdConfigurationDTO> uniqueIdConfigList = mobileDeviceDto.getUniqueIdConfigList();
		if (!Utils.isEmptyList(uniqueIdConfigList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uniqueIdConfiguration data");
			for (UniqueIdConfigurationDTO uniqueIdConfig : uniqueIdConfigList){
				uniqueIdConfig.setMobileDeviceData(mobileDeviceDto);
				DatabaseHelper.getInstance().getUniqueIdConfigDBManager().createOrUpdate(uniqueIdConfig);
			}
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving uniqueIdConfiguration data");
		}
	}

}
