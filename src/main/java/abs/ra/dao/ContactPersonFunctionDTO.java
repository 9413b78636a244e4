/*
 * Keeps contact person functions (a code and a description) in an ORMLite table, each row owned by
 * a MobileDeviceDataDTO and deleted with it. saveContactPersonFunctionList first calls
 * inactivateAllRecords on the function manager, then upserts the received functions with activeYN
 * set to true. getDTOFromSoap builds the same kind of list from SOAP without saving it.
 * ContactPersonDTO later resolves its function ids against the rows stored here.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactPersonFunctionDBManager;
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

@DatabaseTable(daoClass = ContactPersonFunctionDBManager.class, tableName = "ContactPersonFunctionDTO")
public class ContactPersonFunctionDTO implements Serializable{
	
	public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

	/**
	 * The server id stays the key: allowGeneratedIdInsert inserts a nonzero id unchanged, and
	 * ContactPersonDTO relies on this when it looks functions up by the CPF id.
	 */
	@SerializedName("ID")
	@DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true, allowGeneratedIdInsert=true)
	private long id;
	
	/**
	 * No Gson key, so JSON never fills it; both loaders set it to true themselves.
	 */
	@DatabaseField(columnName = COLUMN_NAME_ACTIVEYN, dataType = DataType.BOOLEAN, canBeNull = true)
	private boolean activeYN;

	@SerializedName("CODE") // Code
	@DatabaseField(dataType = DataType.STRING, width = 6, canBeNull = false)
	private String functionCode;
	
	@SerializedName("DESC") // Description
	@DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
	private String functionDescription;
	
	/**
	 * Required owner; on delete cascade removes the function when its MobileDeviceDataDTO row is
	 * deleted.
	 */
	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(boolean activeYN) {
		this.activeYN = activeYN;
	}

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getFunctionDescription() {
		return functionDescription;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	/**
	 * Links every function to mobileDeviceDataDto and marks it active, but saves nothing; returns
	 * null instead of an empty list when contactPersonFunctionList has no children, so callers
	 * must check for null.
	 */
	public static ArrayList<ContactPersonFunctionDTO> getDTOFromSoap(SoapObject mobileDeviceData, MobileDeviceDataDTO mobileDeviceDataDto) {
		ArrayList<ContactPersonFunctionDTO> contactPersonFunctionList = new ArrayList<ContactPersonFunctionDTO>();
		SoapObject temp = (SoapObject) mobileDeviceData.getProperty("contactPersonFunctionList");
		SoapObject personFunctionSoap;

		for(int i = 0; i < temp.getPropertyCount();  i++) {
			personFunctionSoap = (SoapObject) temp.getProperty(i);
			ContactPersonFunctionDTO personFunctionDto = new ContactPersonFunctionDTO();
			
			personFunctionDto.setId(Utils.safelyParseLongAttr(personFunctionSoap, "ID"));
			personFunctionDto.setFunctionCode(Utils.safelyParseStringAttr(personFunctionSoap, "CODE"));
			personFunctionDto.setFunctionDescription(Utils.safelyParseStringAttr(personFunctionSoap, "DESC"));
			personFunctionDto.setMobileDeviceData(mobileDeviceDataDto);
			personFunctionDto.setActiveYN(true);

			contactPersonFunctionList.add(personFunctionDto); 
		}
		
		if(contactPersonFunctionList.isEmpty()) {
			contactPersonFunctionList = null;
		}
		
		return contactPersonFunctionList;
	}
	
	public static void saveContactPersonFunctionList(MobileDeviceRestDataDTO mobileDeviceDto) {
		// Runs before the null and empty check, so it takes effect even when the sync carries no
		// functions.
		DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().inactivateAllRecords();
		List<ContactPersonFunctionDTO> contactPersonFunctionsList = mobileDeviceDto.getContactPersonFunctionsList();
		
		if (!(contactPersonFunctionsList == null) && !contactPersonFunctionsList.isEmpty()) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact person function list");
		
			for (ContactPersonFunctionDTO contactPersonFunctionDto : contactPersonFunctionsList) {
				// The REST data object is itself a MobileDeviceDataDTO and becomes the owner
				// written to the foreign column.
				contactPersonFunctionDto.setMobileDeviceData(mobileDeviceDto);
				contactPersonFunctionDto.setActiveYN(true);
			}
			
			// Upserts by id, so functions already stored are updated and set active again.
			DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().createOrUpdateListOfRecordsInBatch(contactPersonFunctionsList);

			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact person function list");
		}
	}
}
