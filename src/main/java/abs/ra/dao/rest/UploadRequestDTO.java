/*
 * Upload body that adds the transaction list, serialized by Gson under key TL, to the inherited
 * general fields.
 */
package abs.ra.dao.rest;

import abs.ra.dao.TransactionDTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UploadRequestDTO extends RAGeneralRequestDTO {

	@SerializedName("TL")
	private List<TransactionDTO> transList;

	public void setTransList(List<TransactionDTO> transList) {
		this.transList = transList;
	}
}
