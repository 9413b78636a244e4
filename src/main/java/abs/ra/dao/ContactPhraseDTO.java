/*
 * Keeps contact phrases (a text with a sequence number) in an ORMLite table, each owned by a
 * MobileDeviceDataDTO row and deleted with it. getDTOFromSoap builds an unsaved list of active
 * phrases from SOAP. saveContactPhrasesList calls inactivateAllRecords on the phrase manager
 * before it upserts the received phrases as active, in the same pattern as
 * ContactPersonFunctionDTO.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactPhraseDBManager;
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

@DatabaseTable(daoClass = ContactPhraseDBManager.class, tableName = "ContactPhraseDTO")
public class ContactPhraseDTO implements Serializable {
	
	public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
	public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
	public static final String COLUMN_NAME_CONTACTPHRASE_ID = "id";
	public static final String COLUMN_NAME_SEQUENCENUMBER = "sequencenumber";

	/**
	 * Primary key assigned by the server, with no generation, so the incoming id alone decides
	 * whether a phrase is inserted or updated.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CONTACTPHRASE_ID, dataType = DataType.LONG, canBeNull = false, id=true)
	@SerializedName("ID")
	private long id;
	
	@DatabaseField(columnName = COLUMN_NAME_ACTIVEYN, dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean activeYN;
	
	/**
	 * Stored under the default column name, which is the field name sequencenumber, the same text
	 * as COLUMN_NAME_SEQUENCENUMBER.
	 */
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	@SerializedName("SEQN")
	private int sequencenumber;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 150)
	@SerializedName("PHRA")
	private String phrase;

	/**
	 * Without foreignAutoRefresh, a phrase read from the database carries a MobileDeviceDataDTO
	 * with only its id filled; cascade delete removes phrases together with their owner.
	 */
	@DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	/**
	 * Accessors for the id column under a different name.
	 */
	public long getContactPhraseID() {
		return id;
	}

	public void setContactPhraseID(long id) {
		this.id = id;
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

	public int getSequencenumber() {
		return sequencenumber;
	}

	public void setSequencenumber(int sequencenumber) {
		this.sequencenumber = sequencenumber;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	/**
	 * Reads the ContactPhrasesList property, spelled with a capital C, builds active phrases owned
	 * by mobileDeviceDataDto, saves nothing, and returns null when there are no children.
	 */
	public static ArrayList<ContactPhraseDTO> getDTOFromSoap(SoapObject mobileDeviceData, MobileDeviceDataDTO mobileDeviceDataDto) {
		ArrayList<ContactPhraseDTO> contactPhrasesList = new ArrayList<ContactPhraseDTO>();
		SoapObject temp = (SoapObject) mobileDeviceData.getProperty("ContactPhrasesList");
		SoapObject contactPhrasesSoap;

		for(int i = 0; i < temp.getPropertyCount();  i++) {
			contactPhrasesSoap = (SoapObject) temp.getProperty(i);
			ContactPhraseDTO contactPhraseDto = new ContactPhraseDTO();
			contactPhraseDto.setContactPhraseID(Utils.safelyParseLongAttr(contactPhrasesSoap, "ID"));
			contactPhraseDto.setPhrase(Utils.safelyParseStringAttr(contactPhrasesSoap, "PHRA"));
			contactPhraseDto.setSequencenumber(Utils.safelyParseIntAttr(contactPhrasesSoap, "SEQN"));
			contactPhraseDto.setMobileDeviceData(mobileDeviceDataDto);
			contactPhraseDto.setActiveYN(true);

			contactPhrasesList.add(contactPhraseDto); 
		}
		
		if(contactPhrasesList.isEmpty()) {
			contactPhrasesList = null;
		}
		
		return contactPhrasesList;
	}
	
	public static void saveContactPhrasesList(MobileDeviceRestDataDTO mobileDeviceDto) {
		// Runs before the null and empty check, so it takes effect even when the sync carries no
		// phrases.
		DatabaseHelper.getInstance().getContactPhraseDBManager().inactivateAllRecords();
		List<ContactPhraseDTO> contactPhrasesList = mobileDeviceDto.getContactPhrasesList();
				
		if (!(contactPhrasesList == null) && !contactPhrasesList.isEmpty()) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact phrases list");
		
			for (ContactPhraseDTO contactPhraseDto : contactPhrasesList) {
				// The REST data object doubles as the owning MobileDeviceDataDTO.
				contactPhraseDto.setMobileDeviceData(mobileDeviceDto);
				contactPhraseDto.setActiveYN(true);
			}
			
			DatabaseHelper.getInstance().getContactPhraseDBManager().createOrUpdateListOfRecordsInBatch(contactPhrasesList);
		}
		
		// Outside the if, so this end line is logged even when no phrases were saved.
		RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact phrases list");
	}
}
