/*
 * Maps delivery screen ids to localized descriptions read when the enum loads, and offers int
 * constants that repeat those ids. No screen uses id 6: BM6 uses 7, so getDescription(6) returns
 * "".
 */
package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum DeliveryScreenDefinitionEnum {

    // Delivery Screens
    SER(1, RouteAssistantApp.getContext().getResources().getString(R.string.txtSERDesc)),
    DEX(2, RouteAssistantApp.getContext().getResources().getString(R.string.txtDEXDesc)),
    STO(3, RouteAssistantApp.getContext().getResources().getString(R.string.txtSTODesc)),
    SAL(4, RouteAssistantApp.getContext().getResources().getString(R.string.txtSALDesc)),
    GARM(5, RouteAssistantApp.getContext().getResources().getString(R.string.txtGARMDesc)),
    BM6(7, RouteAssistantApp.getContext().getResources().getString(R.string.titleBillingMethod6));

    /**
     * Each constant equals the screenId of the enum value declared at the same position, from SER
     * through BM6.
     */
    public static final int STRAIGHT_EVEN_EXCHANGE = 1;
    public static final int DELAYED_EXCHANGE = 2;
    public static final int STANDARD_QUANTITIES = 3;
    public static final int SALES = 4;
    public static final int GARMENTS = 5;
    public static final int BILLING_METHOD_6 = 7;

    private String description;

    private long screenId;

    /**
     * Descriptions are fixed at class load, so the app context must already exist when the enum is
     * first touched.
     */
    private DeliveryScreenDefinitionEnum(long id, String description) {
        this.description = description;
        this.screenId = id;
    }

    /**
     * @return the screenId
     */
    public long getScreenId() {
        return this.screenId;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * The long is cast to int before matching, so an id beyond int range wraps; unmatched ids
     * return "".
     */
    public static String getDescription(long screenId) {
        switch ((int) screenId) {
            case 1:
                return SER.getDescription();
            case 2:
                return DEX.getDescription();
            case 3:
                return STO.getDescription();
            case 4:
                return SAL.getDescription();
            case 5:
                return GARM.getDescription();
            case 7:
                return BM6.getDescription();
            default:
                return "";
        }
    }

}
