/*
 * Holds one contact cause (id, code, description, default flag, active flag) mapped to a database
 * table, and builds such records from a SOAP response or stores them from a cached REST payload.
 * saveContactCauseList first marks every stored cause inactive and then writes the received ones
 * back as active. Because of that order, a cause missing from a new download stays in the table as
 * inactive rather than being deleted. Both paths attach each cause to its parent device data
 * record.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactCauseDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "ContactCauseDTO", daoClass = ContactCauseDBManager.class)
public class ContactCauseDTO implements Serializable {
	public static final String COLUMN_NAME_CONTACTCAUSE_ID = "id";
	public static final String COLUMN_NAME_DEFAULT = "bDefault";
	public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
	public static final String COLUMN_NAME_ACTIVEYN = "activeYN";

	/**
	 * Server-supplied primary key, not generated locally; -1 from the no-arg constructor means it
	 * has not been set yet.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CONTACTCAUSE_ID, dataType = DataType.LONG, id = true, canBeNull = false)
	@SerializedName("ID")
	private long id;

	@DatabaseField(columnName = COLUMN_NAME_ACTIVEYN, dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean activeYN;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 6)
	@SerializedName("CODE")
	private String code;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	@SerializedName("DESC")
	private String description;

	/**
	 * The column definition deletes a cause's row along with its parent MobileDeviceDataDTO row.
	 */
	@DatabaseField(columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true)
	private MobileDeviceDataDTO mobileDeviceData;

	/**
	 * The column may be null but the Java field is a primitive boolean.
	 */
	@DatabaseField(columnName = COLUMN_NAME_DEFAULT, dataType = DataType.BOOLEAN, canBeNull = true)
	@SerializedName("DEFA")
	private boolean bDefault;

	public ContactCauseDTO() {

		// Placeholder id; getDTOFromSoap overwrites it with the parsed ID.
		this(-1);
	}

	public ContactCauseDTO(long causeID) {
		this.id = causeID;
	}

	public long getContactCauseID() {
		return id;
	}

	public void setContactCauseID(long contactCauseID) {
		this.id = contactCauseID;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(boolean activeYN) {
		this.activeYN = activeYN;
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

	public boolean isbDefault() {
		return bDefault;
	}

	public void setbDefault(boolean bDefault) {
		this.bDefault = bDefault;
	}

	public static ArrayList<ContactCauseDTO> getDTOFromSoap(SoapObject object, MobileDeviceDataDTO mobileDeviceDataDTO) {
		ArrayList<ContactCauseDTO> contactCauseList = new ArrayList<ContactCauseDTO>();

		SoapObject causeList = (SoapObject) object.getProperty("ContactCausesList");

		for (int i = 0; i < causeList.getPropertyCount(); i++) {

			// Each child of ContactCausesList is cast to SoapObject, so every entry must be a
			// nested object.
			SoapObject causeObject = (SoapObject) causeList.getProperty(i);

			ContactCauseDTO contactCauseDTO = new ContactCauseDTO();

			contactCauseDTO.setContactCauseID(Utils.safelyParseLongAttr(causeObject, "ID"));

			contactCauseDTO.setCode(Utils.safelyParseStringAttr(causeObject, "CODE"));

			contactCauseDTO.setDescription(Utils.safelyParseStringAttr(causeObject, "DESC"));

			contactCauseDTO.setbDefault(Utils.safelyParseBooleanAttr(causeObject, "DEFA"));

			contactCauseDTO.setMobileDeviceData(mobileDeviceDataDTO);
			
			// Parsed causes start active; only saveContactCauseList clears the flag, for stored
			// rows.
			contactCauseDTO.setActiveYN(true);

			contactCauseList.add(contactCauseDTO);
		}

		// An empty SOAP list gives null rather than an empty list, so callers must check for null.
		return contactCauseList.isEmpty() ? null : contactCauseList;

	}

	public static void saveContactCauseList(MobileDeviceRestDataDTO cachedMobileDeviceRestDataDTO) {
		// Runs even when the received list is null or empty, which leaves every stored cause
		// inactive. Example: stored A, B, C and received A, C gives A and C active and B inactive.
		DatabaseHelper.getInstance().getContactCauseDBManager().inactivateAllRecords();

		List<ContactCauseDTO> receivedContactCausesList = cachedMobileDeviceRestDataDTO.getContactCausesList();

		if (receivedContactCausesList != null && !receivedContactCausesList.isEmpty()) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact causes list");

			for (ContactCauseDTO contactCauseDTO : receivedContactCausesList) {
				// Links each cause to the cached payload so the parent foreign key is set before
				// writing.
				contactCauseDTO.setMobileDeviceData(cachedMobileDeviceRestDataDTO);
				contactCauseDTO.setActiveYN(true);
			}

			// The list is written in one batch call, only after the loop has linked every item and
			// set it active.
			DatabaseHelper.getInstance().getContactCauseDBManager().createOrUpdateListOfRecordsInBatch(receivedContactCausesList);

			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact causes list");
		}
	}
}
