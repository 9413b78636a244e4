/*
 * Keeps delivery schemes as ORMLite rows, each with an active flag and a default flag, linked to
 * MobileDeviceDataDTO by a cascading foreign key. getDTOFromSoap parses a SOAP response and saves
 * each scheme as it goes. saveFirstDeliverySchemeList first calls inactivateAllRecords and then
 * writes each incoming scheme with createOrUpdate.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.FirstDeliverySchemeDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "FirstDeliverySchemeDTO", daoClass = FirstDeliverySchemeDBManager.class)
public class FirstDeliverySchemeDTO implements Serializable {

	public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	public static final String COLUMN_NAME_CODE = "code";
	public static final String COLUMN_NAME_ACTIVE = "active";

	/**
	 * The id is the server-assigned primary key. There is no constructor, so a new instance has id
	 * 0 until setId is called.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false)
	@SerializedName("ID")
	private long id;

	/**
	 * The code column allows up to 10 characters, wider than the 6 used for emblem template codes.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CODE, dataType = DataType.STRING, canBeNull = false, width = 10)
	@SerializedName("IC")
	private String code;

	@DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 30)
	@SerializedName("DE")
	private String description;

	@DatabaseField(columnName = COLUMN_NAME_ACTIVE, dataType = DataType.BOOLEAN, canBeNull = false)
	@SerializedName("AC")
	private boolean active;

	/**
	 * A primitive boolean column that cannot be null, read from the "DF" attribute or JSON key.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	@SerializedName("DF")
	private boolean defaultDS;

	/**
	 * The mobile device data this delivery scheme belongs to; deleted together with it.
	 */
	@DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",  foreignAutoRefresh = true)
	private MobileDeviceDataDTO mobileDeviceDataDTO;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDefaultDS() {
		return defaultDS;
	}

	public void setDefaultDS(boolean defaultDS) {
		this.defaultDS = defaultDS;
	}

	public MobileDeviceDataDTO getMobileDeviceDataDTO() {
		return mobileDeviceDataDTO;
	}

	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}

	/**
	 * Reads the "firstDelSchemeList" child and maps the ID, IC, DE, AC and DF attributes. It uses
	 * the Utils.parse* helpers rather than the safelyParse* ones used by the other imports. Each
	 * scheme is saved as soon as it is parsed.
	 */
	public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mdDto) {
		SoapObject soap1 = (SoapObject) soap.getProperty("firstDelSchemeList");
		FirstDeliverySchemeDTO firstDeliverySchemeDTO;
		for (int i = 0; i < soap1.getPropertyCount(); i++) {
			SoapObject soap2 = (SoapObject) soap1.getProperty(i);
			firstDeliverySchemeDTO = new FirstDeliverySchemeDTO();

			firstDeliverySchemeDTO.setId(Utils.parseLongAttr(soap2, "ID"));
			firstDeliverySchemeDTO.setCode(Utils.parseStringAttr(soap2, "IC"));
			firstDeliverySchemeDTO.setDescription(Utils.parseStringAttr(soap2, "DE"));
			boolean activeYN = Utils.parseBooleanAttr(soap2, "AC");
			firstDeliverySchemeDTO.setActive(activeYN);

			firstDeliverySchemeDTO.setDefaultDS(Utils.parseBooleanAttr(soap2, "DF"));

			firstDeliverySchemeDTO.setMobileDeviceDataDTO(mdDto);
			DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager()
					.createOrUpdate(firstDeliverySchemeDTO);
		}
	}

	/**
	 * inactivateAllRecords runs on every call, before the incoming list is even checked. An empty
	 * or missing list therefore still applies the inactivation, and the active flags come only
	 * from the incoming schemes written afterwards.
	 */
	public static void saveFirstDeliverySchemeList(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		/**
		 * First inactive all Delivery scheme in table, then save.*/
		DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().inactivateAllRecords();

		final List<FirstDeliverySchemeDTO> fdsDtoList = mobileDeviceRestDataDTO.getFirstDeliverySchemeList();

		if (!Utils.isEmptyList(fdsDtoList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving firstDeliveryScheme data");
			for (final FirstDeliverySchemeDTO fsdDto : fdsDtoList) {
				fsdDto.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);
				// Each scheme gets its own createOrUpdate call rather than one batch write, so an
				// exception partway through leaves the earlier schemes saved.
				DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().createOrUpdate(fsdDto);
			}
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving firstDeliveryScheme data");
		}
	}

	@Override
	public String toString() {
		// Returns the description as the display text. It is null when no description has been
		// set.
		return getDescription();
	}
}
