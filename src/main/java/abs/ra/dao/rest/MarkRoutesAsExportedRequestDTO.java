/*
 * Request that lists downloaded routes under RL and a Firebase token under FT, on top of the
 * inherited device and credential fields.
 */
package abs.ra.dao.rest;

import abs.ra.dao.RouteDownloadedDTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MarkRoutesAsExportedRequestDTO extends RAGeneralRequestDTO {
	
	@SerializedName("RL")
	private List<RouteDownloadedDTO> routesList;
	
	/**
	 * Gson serializes this field because of its annotation, whatever the field's access modifier.
	 */
	@SerializedName("FT")
    public String firebaseToken;

	public List<RouteDownloadedDTO> getRoutesList() {
		return routesList;
	}

	public void setRoutesList(List<RouteDownloadedDTO> routesList) {
		this.routesList = routesList;
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	public void setFirebaseToken(String firebaseToken) {
		this.firebaseToken = firebaseToken;
	}
}
