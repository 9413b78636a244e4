/*
 * Wraps one route id, which Gson reads from the "RID" key; routeID stays null when the no-argument
 * constructor is used.
 */
package abs.ra.dao;

import com.google.gson.annotations.SerializedName;

public class RouteDownloadedDTO {
    @SerializedName("RID")
    private Long routeID;

    public RouteDownloadedDTO() {
    }

    public RouteDownloadedDTO(Long routeID) {
        this.routeID = routeID;
    }

    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public Long getRouteID() {
        return routeID;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RouteDownloadedDTO{");
        // A null id is left out entirely, which gives RouteDownloadedDTO{}.
        sb.append(routeID != null ? "routeID=" + routeID : "");
        sb.append('}');
        return sb.toString();
    }
}
