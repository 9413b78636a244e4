/*
 * Holds integer option values for system settings, one group per setting named after its SS_
 * prefix, so a setting's value can be compared against a named constant rather than a bare
 * literal.
 */
package abs.ra.util;

public class SystemSettingsValues {

    public static final int SS_CONTACTCUSTOMERCOMS_NO = 0;
    public static final int SS_CONTACTCUSTOMERCOMS_YES = 1;

    public static final int SS_SOILDEVIATIONOPTIONS_WARNING = 0;
    public static final int SS_SOILDEVIATIONOPTIONS_STOP = 1;

    /**
     * Only the value 1 is defined for this setting, as for the zero-price ordering setting below.
     */
    public static final int SS_AUTOSOILCOUNTOPTIONS_STOP = 1;

    public static final int SS_RASHOWDELPOINTDESC_DO_NOT_SHOW = 0;
    public static final int SS_RASHOWDELPOINTDESC_DO_SHOW = 1;

    public static final int SS_CAPTUREGPSLOCATION_NO = 0;
    public static final int SS_CAPTUREGPSLOCATION_YES = 1;
    /**
     * This setting has three values, 0 to 2, unlike the two-value pairs around it.
     */
    public static final int SS_CAPTUREGPSLOCATION_YES_AUTOMATICALLY = 2;

    public static final int SS_RASHOWSELECTSTOPINFO_STOP_NO_AND_CUSTOMER_NAME = 0;
    public static final int SS_RASHOWSELECTSTOPINFO_CUSTOMER_NO_AND_CUSTOMER_NAME = 1;
    public static final int SS_RASHOWSELECTSTOPINFO_STOP_NO_AND_CUSTOMER_NO_AND_CUSTOMER_NAME = 2;

    public static final int SS_RAZEROPRICEORDERING_ONLY_NON_ZERO = 1;

    public static final int SS_RADATAINTEGRITYCHECKS_NO_CHECK = 0;
    public static final int SS_RADATAINTEGRITYCHECKS_CHECK_WITH_BLOCK = 1;

    public static final int SS_HIDEGENDERFIELD_VISIBLE = 0;
    public static final int SS_HIDEGENDERFIELD_HIDDEN = 1;

    public static final int SS_RASHOWGARMENT_INFO_PRODUCT_DESC_SIZE = 0;
    public static final int SS_RASHOWGARMENT_INFO_PRODUCT_DESC_SIZE_CODE = 1;

    /**
     * Private so the class only serves as a holder of constants.
     */
    private SystemSettingsValues() {
    }
}
