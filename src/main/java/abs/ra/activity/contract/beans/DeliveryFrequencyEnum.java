/*
 * Maps delivery frequency ids (-1 for once, 1 to 4 for weekly multiples) to localized descriptions
 * built when the enum loads, and maps those descriptions back to ids. getDescription(int) returns
 * "" for an unknown id. getFrequencyId(String) falls back to 1 (weekly) when no description
 * matches.
 */
package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum DeliveryFrequencyEnum {

    /**
     * The Delivery Frequency "Once"
     */
    ONCE(-1, RouteAssistantApp.getContext().getResources().getString(R.string.txtOnce)),

    /**
     * The Delivery Frequency "Weekly"
     */
    WEEKLY(1, RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly)),

    /**
     * The Delivery Frequency "2 Weekly"
     */
    WEEKLY2(2, "2 " + RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly)),

    /**
     * The Delivery Frequency "3 Weekly"
     */
    WEEKLY3(3, "3 " + RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly)),

    /**
     * The Delivery Frequency "4 Weekly"
     */
    WEEKLY4(4, "4 " + RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly));

    private String description;
    private int frequencyId;

    /**
     * WEEKLY2 to WEEKLY4 prefix their digit to the weekly text, for example "2 " plus the weekly
     * word, so each description differs from the others.
     */
    private DeliveryFrequencyEnum(int id, String description) {
        this.description = description;
        this.frequencyId = id;
    }

    /**
     * A null description throws NullPointerException. Unmatched text, including "", returns 1, so
     * getDescription(getFrequencyId(x)) turns any unknown text into the weekly description.
     */
    public static int getFrequencyId(String description) {
        if (description.equals(WEEKLY.getDescription())) {
            return 1;
        }
        if (description.equals(WEEKLY2.getDescription())) {
            return 2;
        }
        if (description.equals(WEEKLY3.getDescription())) {
            return 3;
        }
        if (description.equals(WEEKLY4.getDescription())) {
            return 4;
        }
        if (description.equals(ONCE.getDescription())) {
            return -1;
        }
        return 1;
    }

    /**
     * @return the frequencyId
     */
    public int getFrequencyId() {
        return this.frequencyId;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * Inverse of getFrequencyId(String) for -1 and 1 to 4; any other id gives "".
     */
    public static String getDescription(int frequencyId) {
        switch (frequencyId) {
            case 1:
                return WEEKLY.getDescription();
            case 2:
                return WEEKLY2.getDescription();
            case 3:
                return WEEKLY3.getDescription();
            case 4:
                return WEEKLY4.getDescription();
            case -1:
                return ONCE.getDescription();
            default:
                return "";
        }
    }

}
