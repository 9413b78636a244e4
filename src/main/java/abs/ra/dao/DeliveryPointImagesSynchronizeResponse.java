package abs.ra.dao;

import abs.ra.util.Utils;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class DeliveryPointImagesSynchronizeResponse.
 */
public class DeliveryPointImagesSynchronizeResponse implements Serializable {

    /** The error code. */
    private String errorCode;

    /** The delivery point images. */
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

    public static DeliveryPointImagesSynchronizeResponse getDTOFromSoap(SoapObject obj, String propertyName) {
        DeliveryPointImagesSynchronizeResponse res = new DeliveryPointImagesSynchronizeResponse();
        if (obj.hasProperty(propertyName)) {
            SoapObject resultObj =  (SoapObject) obj.getProperty(propertyName);
            res.setErrorCode(Utils.safelyParseStringAttr(resultObj, "EC"));
            res.setDeliveryPointImages(DeliveryPointImageDTO.parseObjectList(resultObj, null));
        }
        return res;
    }
}
