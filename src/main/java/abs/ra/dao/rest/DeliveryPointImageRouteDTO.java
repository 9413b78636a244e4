/*
 * Holds one route-control ID and the time of its last image upload. Gson serializes both under the
 * short keys RC and LT.
 */
package abs.ra.dao.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeliveryPointImageRouteDTO implements Serializable {

    @SerializedName("RC")
    private long routeControlID;
    /**
     * This is a primitive long, so when LT is absent from incoming JSON the field is left at zero.
     */
    @SerializedName("LT")
    private long lastUploadTimestamp;

    public DeliveryPointImageRouteDTO(long routeControlID, long lastUploadTimestamp) {
        this.routeControlID = routeControlID;
        this.lastUploadTimestamp = lastUploadTimestamp;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public long getLastUploadTimestamp() {
        return lastUploadTimestamp;
    }

    public void setLastUploadTimestamp(long lastUploadTimestamp) {
        this.lastUploadTimestamp = lastUploadTimestamp;
    }
}
