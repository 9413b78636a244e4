/*
 * Request body for synchronizing delivery-point images. It adds image lists to the credential and
 * device fields inherited from RAGeneralRequestDTO.
 */
package abs.ra.dao.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeliveryPointImagesSynchronizeRequest extends RAGeneralRequestDTO {

    /**
     * The deprecated RCL and DIL lists are still serialized whenever they are set. Gson leaves out
     * fields that are null by default.
     */
    @SerializedName("RCL")
    @Deprecated
    private List<Long> routeControlIDs;
    @SerializedName("DIL")
    @Deprecated
    private List<Long> currentDeliveryPointImageIDs;
    /**
     * Each entry pairs a route control with the time of its last upload, and the list is sent
     * under DPR.
     */
    @SerializedName("DPR")
    private List<DeliveryPointImageRouteDTO> routeControls;

    public List<Long> getRouteControlIDs() {
        return routeControlIDs;
    }

    public void setRouteControlIDs(List<Long> routeControlIDs) {
        this.routeControlIDs = routeControlIDs;
    }

    public List<Long> getCurrentDeliveryPointImageIDs() {
        return currentDeliveryPointImageIDs;
    }

    public void setCurrentDeliveryPointImageIDs(List<Long> currentDeliveryPointImageIDs) {
        this.currentDeliveryPointImageIDs = currentDeliveryPointImageIDs;
    }

    public List<DeliveryPointImageRouteDTO> getRouteControls() {
        return routeControls;
    }

    public void setRouteControls(List<DeliveryPointImageRouteDTO> routeControls) {
        this.routeControls = routeControls;
    }
}
