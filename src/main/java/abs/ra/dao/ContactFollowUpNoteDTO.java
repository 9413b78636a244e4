/*
 * Stores follow-up notes on a contact in an ORMLite table whose fields double as short Gson keys
 * (ID, CI, NO, CN, FN, CT), and the SOAP loader reads the same codes. getDTOFromSoap turns each
 * SOAP child into a note and writes it at once. saveContactFollowUpNoteListForContact writes the
 * notes already held by a ContactDTO in a single batch call. getCustomerComsNameWithLabel puts a
 * localized label in front of the communication name for display.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.db.ContactFollowUpNoteDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ContactFollowUpNoteDBManager.class, tableName = "ContactFollowUpNoteDTO")
public class ContactFollowUpNoteDTO implements Serializable{
	
	public static final String CONTACTFOLLOWUPNOTES_LIST = "contactFollowUpNotesList";
	public static final String COLUMN_NAME_CUSTOMERCOMMUNICATION = "customerComsName";
	/**
	 * Private: only the contactId column annotation below uses it.
	 */
	private static final String COLUMN_CONTACT_ID = "contactId";
	/**
	 * Primary key taken from the server, not generated, so createOrUpdate matches an incoming note
	 * to the stored row with the same id.
	 */
	@SerializedName("ID")
	@DatabaseField(id=true, canBeNull=false, dataType = DataType.LONG)
	private long id;
	@SerializedName("CI")
	@DatabaseField(columnName = COLUMN_CONTACT_ID, dataType = DataType.LONG)
	private long contactId;
	@SerializedName("NO")
	@DatabaseField(canBeNull=false, dataType = DataType.STRING, width = 4000)
	private String note;
	@SerializedName("CN")
	@DatabaseField(columnName = COLUMN_NAME_CUSTOMERCOMMUNICATION, dataType = DataType.STRING, width=40)
	private String customerComsName;
	@SerializedName("FN")
	@DatabaseField(canBeNull=false, dataType = DataType.STRING)
	private String userFullName;
	@SerializedName("CT")
	@DatabaseField(canBeNull=false, dataType = DataType.LONG)
	private long creationTimestamp;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getContactId() {
		return contactId;
	}
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getCustomerComsName() {
		return customerComsName;
	}
	public void setCustomerComsName(String customerComsName) {
		this.customerComsName = customerComsName;
	}
	public String getUserFullName() {
		return userFullName;
	}
	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}
	public long getCreationTimestamp() {
		return creationTimestamp;
	}
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
	
	/**
	 * Returns nothing: every child of the followUpNotes property is cast to SoapObject, mapped
	 * field by field, and saved by its own createOrUpdate call rather than in one batch.
	 */
	public static void getDTOFromSoap(SoapObject followUpNotesSoap){
		SoapObject temp = (SoapObject) followUpNotesSoap.getProperty("followUpNotes");
		SoapObject followupNoteSoap;

		for(int i = 0; i < temp.getPropertyCount();  i++) {
			followupNoteSoap = (SoapObject) temp.getProperty(i);
			ContactFollowUpNoteDTO dto = new ContactFollowUpNoteDTO();

			// The attribute codes are the same as the @SerializedName keys, so SOAP and JSON input
			// fill the same fields.
			dto.setId(Utils.safelyParseLongAttr(followupNoteSoap, "ID"));
			dto.setContactId(Utils.safelyParseLongAttr(followupNoteSoap, "CI"));
			dto.setNote(Utils.safelyParseStringAttr(followupNoteSoap, "NO"));
			dto.setCustomerComsName(Utils.safelyParseStringAttr(followupNoteSoap, "CN"));
			dto.setUserFullName(Utils.safelyParseStringAttr(followupNoteSoap, "FN"));
			dto.setCreationTimestamp(Utils.safelyParseLongAttr(followupNoteSoap, "CT"));

			DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().createOrUpdate(dto);
		}
	}
	
	/**
	 * Does nothing when Utils.isEmptyList reports the contact's list as empty; otherwise the whole
	 * list goes to one batch upsert between two debug log lines.
	 */
	public static void saveContactFollowUpNoteListForContact(ContactDTO contact) {
		List<ContactFollowUpNoteDTO> followUpNotesList = contact.getFollowUpNotesList();
		if(!Utils.isEmptyList(followUpNotesList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime()+": Start saving followUpNotes data");
			
			DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().createOrUpdateListOfRecordsInBatch(followUpNotesList);
			
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime()+": Stop saving followUpNotes data");
		} 
	}
	
	/**
	 * Returns the localized lblCustomerComsName text, a space and the name, e.g. a name of Email
	 * gives the label followed by " Email"; an empty name per Utils.isEmptyString gives null, so
	 * callers must handle null.
	 */
	public String getCustomerComsNameWithLabel(Context context){
		if (!Utils.isEmptyString(customerComsName)){
			return context.getResources().getString(R.string.lblCustomerComsName) + " "+customerComsName;
		}
		return null;
	}
}
