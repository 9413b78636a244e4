/*
 * Integer codes for invoice line categories, with one fixed description string for cash delay
 * charges. The class only holds constants and cannot be instantiated.
 */
package abs.ra.util;

public class InvoiceLineType {

    private InvoiceLineType() {
    }

    /**
     * Codes are plain ints compared by value, so a new category needs a number that no other
     * constant here already uses.
     */
    public static final int RENT = 1;
    public static final int WASH = 2;
    public static final int SOIL_WEIGHT = 3;
    public static final int CLEAN_WEIGHT = 4;
    public static final int SALES = 5;
    public static final int REPAIR = 6;
    public static final int REPLACEMENT = 7;
    public static final int AUTO_REPLACEMENT = 8;
    public static final int LOSS = 9;
    public static final int REMAINING_VALUE = 10;
    public static final int OVERUSE = 11;
    public static final int EMBLEM = 12;
    public static final int FINANCE = 13;
    public static final int CASH_DELAY = 14;
    public static final int MISCELLANEOUS = 15;

    /**
     * This block continues the same sequence from 16 through 33 without gaps.
     */
    public static final int SPECIAL = 16;
    public static final int MIN_INVOICE_AMOUNT = 17;
    public static final int TAX = 18;
    public static final int EMBLEMRENT = 19;
    public static final int LOCKER_RENT = 20;
    public static final int LOCKER_SERVICE = 21;
    public static final int LEASE = 22;
    public static final int STOCK_CHARGE = 23;
    public static final int LOST_CUST_RESVAL_CHARGE = 24;
    public static final int LOST_REVENUE_CHARGE = 25;
    public static final int RESIDENTIAL_WASH = 26;
    public static final int RESIDENTIAL_LABELS = 27;
    public static final int SERVICE_COSTS = 28;
    public static final int CAPPED_EXCESS_AMOUNTS = 29;
    public static final int CLIENT_RENT = 30;
    public static final int BUDGET = 31;
    public static final int DOWN_PAYMENT = 32;
    public static final int STATEMENT_FEE = 33;

    /**
     * Kept as its own literal, separate from the codes above.
     */
    public static final int NO_OF_TYPES = 31;

    /**
     * The only String constant here; it is stored as display text rather than as a code.
     */
    public static final String CASH_DELAY_CHARGE_DESC = "Cash Delay Charge";

}
