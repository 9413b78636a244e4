/*
 * Stores inactive-wearer records, each naming a customer id and wearer number, received either in
 * a SOAP "inactiveWearerList" or in a REST response. Each loader marks every record active, ties
 * it to the device data record it arrived with, and stores it by id through the inactive-wearer
 * manager's create-or-update. The REST loader first inactivates all stored records, so only the
 * wearers in the latest list remain active. The column-name constants let query code refer to
 * these columns without repeating the strings.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.InactiveWearerDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "InactiveWearerDTO", daoClass = InactiveWearerDBManager.class)
public class InactiveWearerDTO implements Serializable 
{
	/**
	 * These strings match the field names, which become the column names because the fields set no
	 * explicit column name.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CUSTOMER_ID = "customerId";
	public static final String COLUMN_WEARER_NR = "wearerNumber";
	public static final String COLUMN_ACTIVEYN = "activeYN";

	/** The record's ID. **/
	@DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
    @SerializedName("ID")
	private long id;
	
	/** The customer ID. **/
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
    @SerializedName("CU")
	private long customerId;

	/** The wearer number. **/
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
    @SerializedName("WN")
	private long wearerNumber;
	
	/** Whether the record is active or not. **/
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean activeYN;

	/* Foreign objects */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, 
			columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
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
	 * Creates the DTO and saves it into the database
	 */
	public static void getDTOFromSoap(SoapObject envelope, MobileDeviceDataDTO mobileDeviceDataDTO)
	{
		// Each child of the list is cast to SoapObject and stored on its own; earlier records are
		// not inactivated first.
		SoapObject wearers = (SoapObject)envelope.getProperty("inactiveWearerList");
		for (int i = 0; i < wearers.getPropertyCount(); i++)
		{
			SoapObject wearerObject = (SoapObject)wearers.getProperty(i);
			final InactiveWearerDTO inactiveWearerDTO = new InactiveWearerDTO();
			// The "ID", "CU" and "WN" attributes are read with the safe parsing variant instead of
			// the plain parser that the grade loader uses.
			inactiveWearerDTO.setId(Utils.safelyParseLongAttr(wearerObject, "ID"));
			inactiveWearerDTO.setCustomerId(Utils.safelyParseLongAttr(wearerObject, "CU"));
			inactiveWearerDTO.setWearerNumber(Utils.safelyParseLongAttr(wearerObject, "WN"));
			// The SOAP data has no active flag, so every received record is treated as active.
			inactiveWearerDTO.setActiveYN(true);
			inactiveWearerDTO.setMobileDeviceData(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getInactiveWearerDBManager().createOrUpdate(inactiveWearerDTO);
		}
	}

	/**
	 * Inactivates all current records and inserts the new ones
	 */
	public static void saveInactiveWearerList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO)
	{		
		/* First inactive all records */
		DatabaseHelper.getInstance().getInactiveWearerDBManager().inactivateAllRecords();
		// The records were already built from JSON under ID, CU and WN, so their active flag and
		// owner link are still unset here.
		final List<InactiveWearerDTO> inactiveWearerDTOList = mobileDeviceRestDataDTO.getInactiveWearerList();
		// A null or empty list writes nothing, which leaves every stored record inactive after the
		// step above.
		if (!Utils.isEmptyList(inactiveWearerDTOList))
		{
			// The start and end log lines bracket the batch write.
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving inactive wearers list");
			for (InactiveWearerDTO inactiveWearerDTO : inactiveWearerDTOList)
			{
				inactiveWearerDTO.setActiveYN(true);
				// The REST response serves as the owning device data record, which relies on
				// MobileDeviceRestDataDTO extending MobileDeviceDataDTO.
				inactiveWearerDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
			}

			// All records are written in one batch call instead of one create-or-update per
			// record.
			DatabaseHelper.getInstance().getInactiveWearerDBManager().createOrUpdateListOfRecordsInBatch(inactiveWearerDTOList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving inactive wearers list");
		}	
	}    
}
