/*
 * Defines integer codes identifying transaction types, grouped by the section comments into
 * numeric bands: route 100s, stop 200s, inventory 300s, order 360s, delivery 400s, contract 500s,
 * unique item 600s, invoice 700s, accounts receivable 750s, and scan garment and service item
 * 800s. All values in the class are distinct, so a code alone identifies one type. They are static
 * final ints initialized with literals, which makes them compile-time constants that Java copies
 * into the code using them. A changed value therefore takes effect only where that code is
 * recompiled.
 */
package abs.ra.util;

public class RouteAssistantTransactionType {

    // Routes transactions:  100
    public static final int ROUTE_TRANSACTION_START_ROUTE = 100;
    /**
     * Route codes run without gaps from 100 to 103.
     */
    public static final int ROUTE_TRANSACTION_END_ROUTE = 101;
    public static final int ROUTE_TRANSACTION_SAFETY_CHECK = 102;
    public static final int ROUTE_TRANSACTION_REMARKS = 103;

    // Stops transactions:  200
    public static final int STOP_TRANSACTION_ARRIVE_AT_STOP = 200;
    public static final int STOP_TRANSACTION_DEPART_FROM_STOP = 201;
    public static final int STOP_TRANSACTION_UNDELIVERABLE_STOP = 202;
    /**
     * Stop codes run without gaps from 200 to 217; 218 and 219 are unused before the next group
     * starts at 220.
     */
    public static final int STOP_TRANSACTION_MOVE_STOP_PERMANENT = 203;

    public static final int STOP_TRANSACTION_ADD_NEW_CONTACT_MESSAGE = 204;
    public static final int STOP_TRANSACTION_UPDATE_EXISTING_CONTACT_MESSAGE = 205;
    public static final int STOP_TRANSACTION_POV_SCAN = 206;
    public static final int STOP_TRANSACTION_SIGNATURE_CAPTURE = 207;

    public static final int STOP_TRANSACTION_MOVE_STOP_TEMPORARILY = 208;
    public static final int STOP_TRANSACTION_CHANGE_GPS_COORDINATES = 209;
    public static final int STOP_TRANSACTION_ONSITE_SOIL_SCAN = 210;
    public static final int STOP_TRANSACTION_SOIL_COUNT = 211;

    public static final int STOP_TRANSACTION_UNLOAD_SCAN = 212;
    public static final int STOP_TRANSACTION_RETURN_CONTAINER_SCAN = 213;
    public static final int STOP_TRANSACTION_NEW_CONTACTPERSON = 214;
    public static final int STOP_TRANSACTION_UPDATE_CONTACTPERSON = 215;
    public static final int STOP_TRANSACTION_REPLACE_CONTACTPERSON = 216;

    public static final int STOP_TRANSACTION_MOVE_STOP_COMBINED = 217;

    /**
     * 220 to 223 continue the stop band after the unused pair.
     */
    public static final int STOP_TRANSACTION_CONSPOINT_POV_SCAN = 220;
    public static final int STOP_TRANSACTION_ADD_DELIVERY_POINT_IMAGE = 221;
    public static final int STOP_TRANSACTION_DELETE_DELIVERY_POINT_IMAGE = 222;
    public static final int STOP_TRANSACTION_UPDATE_ROUTE_LIST_INSTRUCTION = 223;

    // Inventory transactions:  300
    public static final int INVENTORY_TRANSACTION_ADD_WEARER = 300;
    public static final int INVENTORY_TRANSACTION_QUIT_WEARER = 301;
    public static final int INVENTORY_TRANSACTION_ADD_PRODUCT = 302;
    public static final int INVENTORY_TRANSACTION_QUIT_PRODUCT = 303;
    public static final int INVENTORY_TRANSACTION_STYLE_EXCHANGE = 304;
    public static final int INVENTORY_TRANSACTION_SIZE_EXCHANGE = 305;

    /**
     * Inventory codes run without gaps from 300 to 314.
     */
    public static final int INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY = 306;
    public static final int INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY = 307;
    public static final int INVENTORY_TRANSACTION_DECREASE_INVENTORY = 308;
    public static final int INVENTORY_TRANSACTION_INCREASE_INVENTORY = 309;
    public static final int INVENTORY_TRANSACTION_ONE_TIME_ORDER = 310;
    public static final int INVENTORY_TRANSACTION_MODIFY_WEARER = 311;
    public static final int INVENTORY_TRANSACTION_REPLACE_WEARER_INVENTORY = 312;
    public static final int INVENTORY_TRANSACTION_LOSS_REPLACEMENT_WEARER_INVENTORY = 313;
    public static final int INVENTORY_TRANSACTION_MODIFY_WEARER_INVENTORY = 314;


    /**
     * Stands apart at 350, leaving 315 to 349 unused, and lies below the order codes that start at
     * 360. The hundreds digit alone therefore does not separate inventory codes from order codes.
     */
    public static final int INVENTORY_TRANSACTION_TRANSFER_WEARER = 350;

    // Order transactions:  360
    public static final int ORDER_TRANSACTION_ONE_OFF_ORDER = 360;
    public static final int ORDER_TRANSACTION_DELIVER_NOW = 361;
    public static final int ORDER_TRANSACTION_DELIVER_NOW_SIGNATURE = 362;

    // Delivery transactions:  400
    public static final int DELIVERY_TRANSACTION_CHANGE_DELIVERED_QTY = 400;
    /**
     * Delivery codes form two runs, 400 to 403 and 420 to 431, with 404 to 419 unused.
     */
    public static final int DELIVERY_TRANSACTION_PICK_UP_QTY_SER = 401;
    public static final int DELIVERY_TRANSACTION_SOIL_COUNT_PER_CONS_POINT = 402;
    public static final int DELIVERY_TRANSACTION_SOIL_COUNT_PER_SOIL_TICKET = 403;

    public static final int DELIVERY_TRANSACTION_CONFIRM_MAT_CARRY_UNIT_LOADED_ON_TRUCK = 420;
    public static final int DELIVERY_TRANSACTION_EXTRA_UNIT = 421;
    public static final int DELIVERY_TRANSACTION_UNLOAD_FROM_TRUCK = 422;
    public static final int DELIVERY_TRANSACTION_DELIVER_MAT_FROM_MAT_CARRY_UNIT = 423;
    public static final int DELIVERY_TRANSACTION_RECEIVE_SOIL_MAT_ON_MAT_CARRY_UNIT = 424;
    public static final int DELIVERY_TRANSACTION_MARK_MAT_CARRY_UNIT_AS_SOIL = 425;
    public static final int DELIVERY_TRANSACTION_MARK_MAT_CARRY_UNIT_AS_CLEAN = 426;
    public static final int DELIVERY_TRANSACTION_CHANGE_MAT_CARRY_UNIT_TO_REGULAR_CONTAINER = 427;
    public static final int DELIVERY_TRANSACTION_CHANGE_REGULAR_CONTAINER_TO_MAT_CARRY_UNIT = 428;
    public static final int DELIVERY_TRANSACTION_MISSING_MAT_CARRY_UNITS_ON_ROUTE_ASSISTANT = 429;
    public static final int DELIVERY_TRANSACTION_LOAD_CLEAN_RETURN_MAT = 430;
    public static final int DELIVERY_TRANSACTION_DISCONNECTED_MAT = 431;

    // Contract transactions:  500
    public static final int CONTRACT_TRANSACTION_ADD_PRODUCT_BILLING = 500;
    public static final int CONTRACT_TRANSACTION_QUIT_PRODUCT_BILLING = 501;
    /**
     * 502 and 503 are not defined: billing codes jump from 501 to 504, and the delivery trio
     * follows at 505 to 507.
     */
    public static final int CONTRACT_TRANSACTION_MODIFY_PRODUCT_BILLING = 504;
    public static final int CONTRACT_TRANSACTION_ADD_PRODUCT_DELIVERY = 505;
    public static final int CONTRACT_TRANSACTION_QUIT_PRODUCT_DELIVERY = 506;
    public static final int CONTRACT_TRANSACTION_MODIFY_PRODUCT_DELIVERY = 507;

    // Unique item transactions:  600
    public static final int ONSITE_SOIL_SCAN_TRANSACTION = 600;

    /**
     * This band holds 600, 601 and 602. ONSITE_SOIL_SCAN_TRANSACTION at 600 is a separate code
     * from STOP_TRANSACTION_ONSITE_SOIL_SCAN at 210, although the names are alike.
     */
    public static final int FLAG_UNIQUE_ITEM_TRANSACTION = 601;

    public static final int MARK_FOR_REPLACEMENT_TRANSACTION = 602;


    // Invoice transactions:  700
    public static final int INVOICE_TRANSACTION_SETTLE = 700;

    /**
     * 701 to 706 carry the INVOICE_LINE prefix, while 700 and 707 around them carry
     * INVOICE_TRANSACTION.
     */
    public static final int INVOICE_LINE_TRANSACTION_MINUS_ADJUST = 701;
    public static final int INVOICE_LINE_TRANSACTION_PLUS_ADJUST = 702;
    public static final int INVOICE_LINE_TRANSACTION_LOSS_ADJUST = 703;
    public static final int INVOICE_LINE_TRANSACTION_RETURNED_ADJUST = 704;
    public static final int INVOICE_LINE_TRANSACTION_BILL_DAMAGE_ADJUST = 705;
    public static final int INVOICE_LINE_TRANSACTION_REPLACE_LOSS_ADJUST = 706;

    public static final int INVOICE_TRANSACTION_FULL_CREDIT = 707;

    // Scan garment transactions:  800
    public static final int SCAN_GARMENT_PLACE_FLAG = 800;
    public static final int SCAN_GARMENT_REPLACE = 801;
    public static final int SCAN_GARMENT_RAG = 802;
    public static final int SCAN_GARMENT_SOIL = 803;
    public static final int SCAN_GARMENT_RETURNED = 804;

    /**
     * 805 is not defined; the scan garment run goes from 800 to 804 and then from 806 to 808.
     */
    public static final int SCAN_GARMENT_ABUSE = 806;
    public static final int SCAN_GARMENT_ABUSE_CHANGE_GRADE = 807;
    public static final int SCAN_GARMENT_DELIVERY = 808;

    /**
     * Service item codes 850 to 856 share the 800 band under the scan garment heading.
     */
    public static final int SERVICEITEM_TOPUP_ORDER = 850;
    public static final int SERVICEITEM_INSTALL = 851;
    public static final int SERVICEITEM_MODIFY = 852;
    public static final int SERVICEITEM_DELETE = 853;
    public static final int SERVICEITEM_CONFIRM_REMOVAL = 854;
    public static final int SERVICEITEM_SERVICE_SCAN = 855;
    public static final int SERVICEITEM_SERVICE_DELIVERY = 856;

    // Accounts Receivable transactions:  750
    public static final int INVOICE_TRANSACTION_EMAIL_STATEMENT = 750;
    /**
     * Declared last but numerically between the invoice codes (700 to 707) and the scan garment
     * codes (800 onward). Despite the accounts receivable heading, these constants carry the
     * INVOICE_TRANSACTION prefix.
     */
    public static final int INVOICE_TRANSACTION_EMAIL_INVOICE = 751;
    public static final int INVOICE_TRANSACTION_APPLY_PAYMENT = 752;

    /**
     * Private so the class cannot be instantiated; it only holds constants.
     */
    private RouteAssistantTransactionType() {
    }
}
