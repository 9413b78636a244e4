/*
 * Maps billing screen ids 1 to 12 to a billing method number and a localized description, read
 * from app resources when the enum is first loaded. getDescription(screenId, second argument) is
 * the display lookup. For screens 5 and 6 it appends the text from getInventoryBillingType for
 * that second argument. Unknown screen ids give an empty string.
 */
package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum BillingScreenDefinitionEnum {

    /**
     * Billing Screen BM1F
     */
    BM1F(1, 1, RouteAssistantApp.getContext().getResources().getString(R.string.txtBMFDesc)),

    /**
     * Billing Screen BM1M
     */
    BM1M(2, 1, RouteAssistantApp.getContext().getResources().getString(R.string.txtBMMDesc)),

    /**
     * Billing Screen BM1G
     */
    BM1G(3, 1, RouteAssistantApp.getContext().getResources().getString(R.string.txtBMGDesc)),

    /**
     * Billing Screen BM2R
     */
    BM2R(4, 2, RouteAssistantApp.getContext().getResources().getString(R.string.txtBM2RDesc)),

    /**
     * Billing Screen BM3R
     */
    BM3R(5, 3, RouteAssistantApp.getContext().getResources().getString(R.string.txtBM3RDesc)),

    /**
     * Billing Screen BM3RW
     */
    BM3RW(6, 3, RouteAssistantApp.getContext().getResources().getString(R.string.txtBM3RWDesc)),

    /**
     * Billing Screen BM3W
     */
    BM3W(7, 3, RouteAssistantApp.getContext().getResources().getString(R.string.txtWash)),

    /**
     * Billing Screen SAL
     */
    SAL(8, 4, RouteAssistantApp.getContext().getResources().getString(R.string.txtSALDesc)),

    /**
     * Billing Screen BM4W
     */
    BM4W(9, 4, RouteAssistantApp.getContext().getResources().getString(R.string.txtWash)),

    /**
     * Billing Screen BM1D
     */
    BM1D(10, 1, RouteAssistantApp.getContext().getResources().getString(R.string.txtBMDDesc)),

    /**
     * Enum for Billing Screen BM1S
     */
    BM1S(11, 1, RouteAssistantApp.getContext().getResources().getString(R.string.titleUniqueItemService)),

    /**
     * Billing Screen BM6
     */
    BM6(12, 6, RouteAssistantApp.getContext().getResources().getString(R.string.titleBillingMethod6));


    /**
     * Matches the case numbers in the static getDescription.
     */
    private long screenId;
    private String description;
    /**
     * Groups screens (1 for the BM1 screens, 3 for the BM3 screens and so on); the static
     * getDescription does not read it.
     */
    private int billingMethod;

    /**
     * Descriptions are resolved once at class load, so the app context must exist before first
     * use, and a later language change is not picked up.
     */
    private BillingScreenDefinitionEnum(long id, int bilingMethod, String description) {
        this.description = description;
        this.screenId = id;
        this.billingMethod = bilingMethod;
    }

    /**
     * @return the screenId
     */
    public long getScreenId() {
        return this.screenId;
    }

    public int getBillingMethod() {
        return this.billingMethod;
    }

    /**
     * @return the description
     */
    private String getDescription() {
        return this.description;
    }

    /**
     * The second argument is read only for screens 5 and 6, where it goes to
     * getInventoryBillingType.
     */
    public static String getDescription(long screenID, int billingMethod6) {
        // The long is cast to int before the switch, so an id beyond int range wraps before
        // matching.
        switch (((int) screenID)) {
            case 1:
                return BM1F.getDescription();
            case 2:
                return BM1M.getDescription();
            case 3:
                return BM1G.getDescription();
            case 4:
                return BM2R.getDescription();
            case 5:
                // Example: (5, 2) gives the BM3R text, a space and the max-inventory text.
                return (BM3R.getDescription() + " " + getInventoryBillingType(billingMethod6));
            case 6:
                return (BM3RW.getDescription() + " " + getInventoryBillingType(billingMethod6));
            case 7:
                return BM3W.getDescription();
            case 8:
                return SAL.getDescription();
            case 9:
                return BM4W.getDescription();
            case 10:
                return BM1D.getDescription();
            case 11:
                return BM1S.getDescription();
            case 12:
                return BM6.getDescription();
            default:
                return "";
        }
    }

    /**
     * Types 0 to 4 map to resource strings. Any other type gives "", so screen 5 or 6 then ends
     * with a trailing space.
     */
    public static String getInventoryBillingType(int bilingType) {
        switch (bilingType) {
            case 0:
                return RouteAssistantApp.getContext().getResources().getString(R.string.wearerProdCircInv);
            case 1:
                return RouteAssistantApp.getContext().getResources().getString(R.string.txtRealQty);
            case 2:
                return RouteAssistantApp.getContext().getResources().getString(R.string.messageMaxInv);
            case 3:
                return RouteAssistantApp.getContext().getResources().getString(R.string.txtOnSite);
            case 4:
                return RouteAssistantApp.getContext().getResources().getString(R.string.txtNotReturnedItems);
            default:
                return "";
        }
    }
}
