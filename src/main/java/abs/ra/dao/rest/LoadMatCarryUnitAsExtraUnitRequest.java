/*
 * Request that carries a carry unit's ID code and a route-control ID, serialized under IDC and
 * RCID.
 */
package abs.ra.dao.rest;

import com.google.gson.annotations.SerializedName;

public class LoadMatCarryUnitAsExtraUnitRequest extends RAGeneralRequestDTO {

    @SerializedName("IDC")
    private String idCode;
    /**
     * This is a boxed Long, so it can stay null, and Gson then omits RCID.
     */
    @SerializedName("RCID")
    private Long routeControlID;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public Long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(Long routeControlID) {
        this.routeControlID = routeControlID;
    }
}
