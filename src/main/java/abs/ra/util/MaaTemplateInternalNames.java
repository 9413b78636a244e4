/*
 * String keys that name template entries for actions, an editable amount and delivery-day layouts.
 * Other code uses them to look up access rules.
 */
package abs.ra.util;

public final class MaaTemplateInternalNames {

    private MaaTemplateInternalNames() {
    }

    public static final String ACTION_ADD_WEARER = "action_add_wearer";
    public static final String ACTION_QUIT_WEARER = "action_quit_wearer";
    /**
     * The stored key differs from the constant's name; matching is done on the string value.
     */
    public static final String ACTION_DUPLICATE_WEARER = "action_make_a_like";
    public static final String ACTION_UPDATE_INSTRUCTION = "action_update_instruction";
    public static final String ACTION_UNDELIVERABLE = "action_undeliverable";
    /**
     * The key is the generic "action_delete", not one specific to first aid cabinets.
     */
    public static final String ACTION_DELETE_FIRST_AID_CABINET = "action_delete";
    public static final String ACTION_DELETE_PRODUCT = "action_deleteProduct";
    public static final String ACTION_DELETE_PRODUCT_CONS_POINT = "action_deleteProduct_consPoint";

    public static final String EDIT_RENTAL_AMOUNT_CHANGES = "editRentalAmount";

    public static final String LAYOUT_DELIVERY_DAYS_QTY = "layoutDeliveryDays";
    public static final String LAYOUT_PRODUCT_DELIVERY_DAYS = "layoutDeliveryDays_product";
}
