/*
 * Carries the result of a request to load a carry unit as an extra unit: an error code and, when
 * present, the carry unit itself. It can be read from JSON through Gson or from SOAP, where the
 * factory looks up the named response node and parses "matCarryUnit" against the app's mobile
 * device data.
 */
package abs.ra.dao;

import abs.ra.RouteAssistantApp;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class LoadMatCarryUnitAsExtraUnitResponse implements Serializable {

    @SerializedName("EC")
    private String errorCode;

    @SerializedName("MCU")
    private MatCarryUnitDTO matCarryUnitDTO;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Returns an object with both fields null when the named node is missing. The carry unit is
     * only parsed when "matCarryUnit" exists, and it is assigned directly because there is no
     * setter for it.
     */
    public static LoadMatCarryUnitAsExtraUnitResponse getDTOFromSoap(final SoapObject response, final String responseSchemaName) {
        LoadMatCarryUnitAsExtraUnitResponse loadMatCarryUnitAsExtraUnitResponse = new LoadMatCarryUnitAsExtraUnitResponse();
        if (response.hasProperty(responseSchemaName)) {
            SoapObject resp = (SoapObject) response.getProperty(responseSchemaName);
            loadMatCarryUnitAsExtraUnitResponse.setErrorCode(Utils.safelyParseStringAttr(resp, "EC"));
            if (resp.hasProperty("matCarryUnit")) {
                loadMatCarryUnitAsExtraUnitResponse.matCarryUnitDTO =  MatCarryUnitDTO.getSingleDTOFromSoap((SoapObject) resp.getProperty("matCarryUnit"), RouteAssistantApp.getMobileDeviceData());
            }

        }
        return loadMatCarryUnitAsExtraUnitResponse;
    }

    public MatCarryUnitDTO getMatCarryUnitDTO() {
        return matCarryUnitDTO;
    }
}
