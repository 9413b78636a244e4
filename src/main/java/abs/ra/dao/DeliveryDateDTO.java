/*
 * Gson-only holder that pairs a delivery date, kept as a long under key "D", with that date's
 * wearer accountability entries under "WA". It has no database annotations.
 */
package abs.ra.dao;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DeliveryDateDTO implements Serializable {

    @SerializedName("D")
    private long deliveryDate;

    @SerializedName("WA")
    private List<WearerAccountabilityDTO> wearerAccountabilityList;

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public List<WearerAccountabilityDTO> getWearerAccountabilityList() {
        return wearerAccountabilityList;
    }

    public void setWearerAccountabilityList(List<WearerAccountabilityDTO> wearerAccountabilityList) {
        this.wearerAccountabilityList = wearerAccountabilityList;
    }
}
