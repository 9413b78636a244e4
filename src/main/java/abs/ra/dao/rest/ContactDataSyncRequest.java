/*
 * Request body for a contact sync: the inherited general fields plus the pending transactions and
 * a route control id, set through setters only and serialized by Gson under short keys.
 */
package abs.ra.dao.rest;

import abs.ra.dao.TransactionDTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ContactDataSyncRequest extends RAGeneralRequestDTO {

	// pending "update contact message" transactions
	@SerializedName("TL")
	private List<TransactionDTO> transList;

	@SerializedName("RCID")
	private Long routeControlID;

	public void setTransList(List<TransactionDTO> transList) {
		this.transList = transList;
	}

	public void setRouteControlID(Long routeControlID) {
		this.routeControlID = routeControlID;
	}
}
