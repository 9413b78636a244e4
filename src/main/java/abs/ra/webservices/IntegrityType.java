/*
 * Pairs each integrity failure code with a string resource. getString looks the text up through
 * the application context each time it is called.
 */
package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum IntegrityType {
    GARMENTS("ERR_INTEGRITY_GARMENTS", R.string.GARMENTS_INTEGRITY_FAIL),
    SOIL_TICKETS("ERR_INTEGRITY_SOIL_TICKETS", R.string.SOIL_TICKETS_INTEGRITY_FAIL),
    INVOICES("ERR_INTEGRITY_INVOICES", R.string.INVOICES_INTEGRITY_FAIL);

    private String code;
    private int resourceID;

    private IntegrityType(String code, int resourceID){
        this.code = code;
        this.resourceID = resourceID;
    }

    public String getCode() {
        return code;
    }

    public String getString() {
        return RouteAssistantApp.getContext().getResources().getString(resourceID);
    }

}
