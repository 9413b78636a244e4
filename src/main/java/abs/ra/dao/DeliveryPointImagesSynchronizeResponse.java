/*
 * Holds the reply to an image sync. Gson fills the fields straight from JSON, while getDTOFromSoap
 * builds the same object by hand and hands the image list to
 * DeliveryPointImageDTO.parseObjectList. Nothing here writes to the database.
 */
package abs.ra.dao;

import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The reply of synchronizeDeliveryPointImages, read from SOAP (getDTOFromSoap) and from REST JSON.
 */
public class DeliveryPointImagesSynchronizeResponse implements Serializable {

    /** The error code. */
    @SerializedName("EC")
    private String errorCode;

    /** The delivery point images. */
    @SerializedName("DPIL")
    private List<DeliveryPointImageDTO> deliveryPointImages;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<DeliveryPointImageDTO> getDeliveryPointImages() {
        return deliveryPointImages;
    }

    public void setDeliveryPointImages(List<DeliveryPointImageDTO> deliveryPointImages) {
        this.deliveryPointImages = deliveryPointImages;
    }

    /**
     * If propertyName is absent, both fields stay null, so callers must null-check the error code
     * and the image list.
     */
    public static DeliveryPointImagesSynchronizeResponse getDTOFromSoap(SoapObject obj, String propertyName) {
        DeliveryPointImagesSynchronizeResponse res = new DeliveryPointImagesSynchronizeResponse();
        if (obj.hasProperty(propertyName)) {
            SoapObject resultObj =  (SoapObject) obj.getProperty(propertyName);
            res.setErrorCode(Utils.safelyParseStringAttr(resultObj, "EC"));
            // Passing null as the mobile device data leaves every parsed image unlinked to a
            // device record.
            res.setDeliveryPointImages(DeliveryPointImageDTO.parseObjectList(resultObj, null));
        }
        return res;
    }
}
