/*
 * Gson-filled reply to a contact sync, read through getters only: an error code plus contact and
 * follow-up note lists, each left null when its key is absent from the JSON.
 */
package abs.ra.dao.rest;

import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactDataSyncResponse {

	@SerializedName("EC")
	private String errorCode;

	@SerializedName("CNL")
	private List<ContactDTO> contacts;

	@SerializedName("FNL")
	private List<ContactFollowUpNoteDTO> contactFollowUpNotes;

	public String getErrorCode() {
		return errorCode;
	}

	public List<ContactDTO> getContacts() {
		return contacts;
	}

	public List<ContactFollowUpNoteDTO> getContactFollowUpNotes() {
		return contactFollowUpNotes;
	}
}
