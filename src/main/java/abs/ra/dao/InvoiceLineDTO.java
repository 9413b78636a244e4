/*
 * Holds one invoice line: a row of the ORMLite table InvoiceLineDTO with a cascading foreign key
 * to its InvoiceDTO, whose fields Gson can fill through the short @SerializedName keys.
 * getDTOFromSoap reads the same short keys from a ksoap2 SoapObject. getDTOListFromSoap walks a
 * SOAP line list, resets the invoice's "invoiceLines" foreign collection, builds each line with
 * getDTOFromSoap and appends it to the invoice. getInvoiceLineDTOList does the same for lines
 * already held in the invoice's temporary list, normalizing their special charge codes and loss
 * flag first. The two description methods turn the stored tax type and billing method ints into
 * localized strings through an Android Context.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.InvoiceLineDBManager;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = InvoiceLineDBManager.class, tableName = "InvoiceLineDTO")
public class InvoiceLineDTO implements Cloneable, Serializable {

    /**
     * Values for the lineType field, numbered 1 through 34 without gaps; lineType defaults to 0
     * when nothing sets it, and 0 matches none of these.
     */
    public static final int LINE_TYPE_RENT = 1;

    public static final int LINE_TYPE_WASH = 2;

    public static final int LINE_TYPE_SOIL_WEIGHT = 3;

    public static final int LINE_TYPE_CLEAN_WEIGHT = 4;

    public static final int LINE_TYPE_SALES = 5;

    public static final int LINE_TYPE_REPAIR = 6;

    public static final int LINE_TYPE_REPLACEMENT = 7;

    public static final int LINE_TYPE_AUTO_REPLACEMENT = 8;

    public static final int LINE_TYPE_LOSS_CHARGE = 9;

    public static final int LINE_TYPE_RESIDUAL_VALUE_CHARGE = 10;

    public static final int LINE_TYPE_OVERUSE = 11;

    public static final int LINE_TYPE_EMBLEM = 12;

    public static final int LINE_TYPE_FINANCE = 13;

    public static final int LINE_TYPE_CASH_DELAY = 14;

    public static final int LINE_TYPE_MISCELLANEOUS = 15;

    public static final int LINE_TYPE_SPECIAL = 16;

    public static final int LINE_TYPE_MINIMUM_INVOICE_AMOUNT = 17;

    public static final int LINE_TYPE_TAX = 18;

    public static final int LINE_TYPE_EMBLEMRENT = 19;

    public static final int LINE_TYPE_LOCKER_RENT = 20;

    public static final int LINE_TYPE_LOCKER_SERVICE = 21;

    public static final int LINE_TYPE_LEASE = 22;

    public static final int LINE_TYPE_STOCK_CHARGE = 23;

    public static final int LINE_TYPE_LOST_CUST_RESVAL_CHARGE = 24;

    public static final int LINE_TYPE_LOST_REVENUE_CHARGE = 25;

    public static final int LINE_TYPE_RESIDENTIAL_WASH = 26;

    public static final int LINE_TYPE_RESIDENTIAL_LABELS = 27;

    public static final int LINE_TYPE_SERVICE_COSTS = 28;

    public static final int LINE_TYPE_CAPPED_EXCESS_AMOUNTS = 29;

    public static final int LINE_TYPE_CLIENT_RENT = 30;

    public static final int LINE_TYPE_BUDGET = 31;

    public static final int LINE_TYPE_DOWN_PAYMENT = 32;

    public static final int LINE_TYPE_STATEMENT_FEE = 33;

    public static final int LINE_TYPE_CUSTOM_GARMENT_CHARGE = 34;

    public static final String INVOICE_LINE_CODE_STATE = "State";

    /**
     * Indexes accepted by getSpecialChargeCodeValueByIndex; each is the previous plus one, so
     * SPECIAL_CHARGE_1..5 are 1..5 and select specialChargeCode1..5 in order.
     */
    public final static int SPECIAL_CHARGE_1 = 1;

    public final static int SPECIAL_CHARGE_2 = SPECIAL_CHARGE_1 + 1;

    public final static int SPECIAL_CHARGE_3 = SPECIAL_CHARGE_2 + 1;

    public final static int SPECIAL_CHARGE_4 = SPECIAL_CHARGE_3 + 1;

    public final static int SPECIAL_CHARGE_5 = SPECIAL_CHARGE_4 + 1;

    /**
     * Chained the same way as the special charge indexes, giving SRCMETHOD_SOILCOUNT = 1,
     * INVENTORY = 2, FIXEDQTY = 3 and BILLEDQTY = 4.
     */
    public final static int SRCMETHOD_SOILCOUNT = 1;

    public final static int SRCMETHOD_INVENTORY = SRCMETHOD_SOILCOUNT + 1;

    public final static int SRCMETHOD_FIXEDQTY = SRCMETHOD_INVENTORY + 1;

    public final static int SRCMETHOD_BILLEDQTY = SRCMETHOD_FIXEDQTY + 1;

    public static final int LOSSCHARGEGARMENTS_REPLACEMENT_NORAG = 40;

    // flat rated rent
    public static final int BILL_FLAT_RATED_RENT = 1;

    // rent based on minimum
    public static final int BILL_RENT_BASED_MINIMUM = 2;

    // circulating inventory
    public static final int BILL_CIRCULATING_INVENTORY = 3;

    // piece rent no extend
    public static final int BILL_PIECE_RENT_ONLY = 4;

    // piece count lease
    public static final int BILL_LEASE = 5;

    /**
     * Values matched by getTaxTypeDescription, chained from 0, so NOT_APPLICABLE = 0, SALES = 1,
     * RENT = 2 and MISC = 3; because taxType is a primitive int, a line whose tax type was never
     * set reads as TAX_TYPE_NOT_APPLICABLE.
     */
    public final static int TAX_TYPE_NOT_APPLICABLE = 0;

    public final static int TAX_TYPE_SALES = TAX_TYPE_NOT_APPLICABLE + 1;

    public final static int TAX_TYPE_RENT = TAX_TYPE_SALES + 1;

    public final static int TAX_TYPE_MISC = TAX_TYPE_RENT + 1;

    public final static String COLUMN_ID = "id";

    public final static String COLUMN_NAME_INVOICEDTO_ID = "invoice_id";

    public final static String COLUMN_NAME_ORIGINAL_ID = "original_id";

    public final static String COLUMN_NAME_LINE_NUMBER = "lineNumber";

    public final static String COLUMN_NAME_SUPPRESS_STATE_TAX = "suppressStateTax";

    public final static String COLUMN_NAME_INVOICELINE_SUBTYPE = "invoiceLineSubtype";

    public final static String COLUMN_NAME_LINE_TYPE = "lineType";

    public final static String COLUMN_NAME_PREBILLED_AMOUNT = "prebilledAmt";

    public final static String COLUMN_NAME_WEARERINVENTORY_ID = "wearerInventoryID";

    public final static String COLUMN_NAME_EXT_WEARER_INVENTORY_ID = "extWearerInventoryID";

    public final static String COLUMN_NAME_EXTEND = "extend";

    public final static String COLUMN_NAME_LOSS_WEEKS_TOGO = "lossWeeksToGo";

    public final static String COLUMN_NAME_LOSSSPECIALCHARGE = "lossSpecialCharge";

    public final static String COLUMN_NAME_PRICE = "price";

    public final static String COLUMN_NAME_ADJREASON_ID = "adjReason_id";

    public final static String COLUMN_NAME_SIZE_CODE = "sizeCode";

    public final static String COLUMN_NAME_TAX_TYPE = "taxType";

    public final static String COLUMN_NAME_WEARER_NUMBER = "wearerNumber";

    /**
     * These two values equal the literal column names written directly in the annotations of
     * totalTax and taxPercentage, so renaming either constant alone leaves those columns as they
     * are.
     */
    public final static String COLUMN_NAME_TOTAL_TAX = "totalTax";

    public final static String COLUMN_NAME_TAX_PERCENTAGE = "taxPercentage";

    /**
     * ORMLite assigns this key when the row is created; until then it stays 0, which is also what
     * getDTOFromSoap leaves, since it never sets the id.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_ID, dataType = DataType.LONG, generatedId = true)
    private long id;

    /**
     * The invoice field behind these accessors is stored in column invoice_id and may not be null.
     * foreignAutoRefresh loads the full invoice whenever a line is read, and foreignAutoCreate
     * lets ORMLite create the invoice row if it has no id yet. The column definition deletes the
     * lines when their invoice row is deleted.
     */
    public InvoiceDTO getInvoice() {
        return invoice;
    }

    /**
     * Both list builders call this before they append a line to the invoice, so each line points
     * back to the invoice that holds it.
     */
    public void setInvoice(InvoiceDTO invoice) {
        this.invoice = invoice;
    }

    // FK
    @DatabaseField(canBeNull = false, foreign = true, columnName = COLUMN_NAME_INVOICEDTO_ID,
            foreignAutoCreate = true, foreignAutoRefresh = true,
            columnDefinition = "long references InvoiceDTO(id) on delete cascade")
    private InvoiceDTO invoice;

    /**
     * Declared nullable, but as a primitive long it always holds a number and is 0 when the source
     * omits "OILID".
     */
    @DatabaseField(canBeNull = true, dataType = DataType.LONG, columnName = COLUMN_NAME_ORIGINAL_ID)
    @SerializedName("OILID")
    private long originalID;

    /**
     * Comes from key "N" in both JSON and SOAP input; the SOAP reader keeps the order of the
     * source list and does not renumber lines.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, columnName = COLUMN_NAME_LINE_NUMBER)
    @SerializedName("N")
    private int lineNumber;

    /**
     * Holds one of the LINE_TYPE_* values, read from key "T".
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, columnName = COLUMN_NAME_LINE_TYPE)
    @SerializedName("T")
    private int lineType;

    /**
     * The column is declared not null, so a line whose "TD" value is null cannot be inserted.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    @SerializedName("TD")
    private String lineTypeDesc;

    /**
     * Invoice Line Code
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING,
            width = 12)
    @SerializedName("C")
    private String code;

    /**
     * Invoice Line Description
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING,
            width = 40)
    @SerializedName("DSC")
    private String description;

    /**
     * Number of items prebiled.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("PBQ")
    private int prebilledQty;

    /**
     * Unit price as a double, from key "PR"; it goes into a DOUBLE column whose name is the
     * COLUMN_NAME_PRICE constant.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_PRICE, dataType = DataType.DOUBLE)
    @SerializedName("PR")
    private double price;

    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    @SerializedName("PC")
    private double percentage;

    /**
     * Garment size
     */
    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_SIZE_CODE, dataType = DataType.STRING,
            width = 12)
    @SerializedName("SC")
    private String sizeCode;

    /**
     * Nullable text of at most 12 characters, read from key "FM".
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING,
            width = 12)
    @SerializedName("FM")
    private String finMethodCode;

    /**
     * Required LONG column named by COLUMN_NAME_WEARER_NUMBER, read from key "WN"; a primitive, so
     * it is 0 when the source has no value.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_WEARER_NUMBER, dataType = DataType.LONG)
    @SerializedName("WN")
    private long wearerNumber;

    /**
     * Wearer Name
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING,
            width = 40)
    @SerializedName("WM")
    private String wearerName;

    /**
     * Wearer Locker
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING,
            width = 12)
    @SerializedName("WL")
    private String wearerLocker;

    /**
     * Tax Type
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_TAX_TYPE, dataType = DataType.INTEGER)
    @SerializedName("TT")
    private int taxType;

    /**
     * One of the BILL_* constants.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("BM")
    private int billingMethod;

    /**
     * Code from invoice frequency table
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING,
            width = 12)
    @SerializedName("FC")
    private String frequencyCode;

    /**
     * Delivered quantity
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("DQ")
    private int delQty;

    /**
     * Invoice Quantity
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("IQ")
    private int invQty;

    /**
     * AdjQty
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("AQ")
    private int adjQty;

    /**
     * AdjDelQty
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("ADQ")
    private int adjDelQty;

    /**
     * Prebilled amount
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_PREBILLED_AMOUNT, dataType = DataType.DOUBLE)
    @SerializedName("PA")
    private double prebilledAmt;

    /**
     * AdjAmt
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    @SerializedName("AA")
    private double adjAmt;

    /**
     * Over Amt
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    @SerializedName("OV")
    private double overAmt;

    /**
     * Adjustment Reason ID
     */
    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_ADJREASON_ID,
            dataType = DataType.LONG)
    @SerializedName("ARID")
    private long adjReasonID;

    /**
     * Is the Line extended?
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_EXTEND, dataType = DataType.BOOLEAN)
    @SerializedName("E")
    private boolean extend;

    /**
     * Is the Line subject to the minimum charge?
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("SM")
    private boolean subjectToMin;

    /**
     * The five special charge codes S1 to S5 share one layout: nullable text of width 12.
     * getSpecialChargeCodeValueByIndex reads them by number, and getInvoiceLineDTOList passes each
     * one through Utils.safelyParseRestStringAttr.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
    @SerializedName("S1")
    private String specialChargeCode1;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
    @SerializedName("S2")
    private String specialChargeCode2;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
    @SerializedName("S3")
    private String specialChargeCode3;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
    @SerializedName("S4")
    private String specialChargeCode4;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12)
    @SerializedName("S5")
    private String specialChargeCode5;

    /**
     * Declared nullable, yet the field is a primitive int, so the column always gets a number and
     * reads back as 0 when unset; srcPercentage below behaves the same way.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
    @SerializedName("SRC")
    private int srcMethod;

    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("SRP")
    private double srcPercentage;

    /**
     * Minimum billed quantity
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("MQ")
    private double minQty;

    /**
     * Frequency of the minimum charge
     */
    @DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
    @SerializedName("MF")
    private int minFreq;

    /**
     * Percentage of the minimum charge
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("MP")
    private double minPerc;

    /**
     * Minimum and maximum amounts read from keys "MNA" and "MXA"; both are primitive doubles, so
     * 0.0 stands for a missing value.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("MNA")
    private double minAmount;

    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("MXA")
    private double maxAmount;

    /**
     * FASC
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("FASC")
    private boolean isFixedAmountSpecialCharge;

    /**
     * Read from key "MAD" by converting the string through Utils.getBooleanValue, whereas "SM" and
     * "SST" use Utils.safelyParseBooleanAttr directly.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
    @SerializedName("MAD")
    private boolean manualAdjusted;

    /**
     * SER
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    @SerializedName("SER")
    private int ser;

    /**
     * Previous Adjusted Amount
     */
    private int prevAdjAmount;

    /**
     * QTP
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    @SerializedName("QTP")
    private double qtyToPick;

    /**
     * PQ
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
    @SerializedName("PQ")
    private double pickUpQty;

    /**
     * ALADJ
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    @SerializedName("ALADJ")
    private boolean allowAdjust;

    /**
     * TRD
     */
    @SerializedName("TRD")
    private long transactionDate;

    /**
     * Required BOOLEAN column named by COLUMN_NAME_SUPPRESS_STATE_TAX, read from key "SST" in both
     * JSON and SOAP input.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN,
            columnName = COLUMN_NAME_SUPPRESS_STATE_TAX)
    @SerializedName("SST")
    private boolean suppressStateTax;

    /**
     * LWK
     */
    @DatabaseField(canBeNull = true, dataType = DataType.INTEGER,
            columnName = COLUMN_NAME_LOSS_WEEKS_TOGO)
    @SerializedName("LWK")
    private int lossWeeksToGo;

    /**
     * LSC
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING,
            columnName = COLUMN_NAME_LOSSSPECIALCHARGE)
    @SerializedName("LSC")
    private String lossSpecialCharge;

    /**
     * WID
     */
    @DatabaseField(canBeNull = true, dataType = DataType.LONG,
            columnName = COLUMN_NAME_EXT_WEARER_INVENTORY_ID)
    @SerializedName("WID")
    private long extWearerInventoryID;

    /**
     * Persisted under COLUMN_NAME_WEARERINVENTORY_ID but, unlike extWearerInventoryID, it has no
     * short serialized key, and getDTOFromSoap never sets it; it only changes through
     * setWearerInventoryID.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.LONG,
            columnName = COLUMN_NAME_WEARERINVENTORY_ID)
    private long wearerInventoryID;

    private boolean wearerSummarized;

    /**
     * In-memory only, like wearerSummarized: not a column, starts at 0.0 and is changed only
     * through its setter; clone copies it along with every other field.
     */
    private double wearerExtraAdjustment;

    /**
     * ILST
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG,
            columnName = COLUMN_NAME_INVOICELINE_SUBTYPE)
    @SerializedName("ILST")
    private long invoiceLineSubtype;

    /**
     * TOM
     */
    @SerializedName("TOM")
    private int typeOfMerchandise;

    /**
     * The column name here is the literal "taxPercentage" rather than the constant, and
     * getDTOFromSoap reads it from key "TTP".
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE,
            columnName = "taxPercentage")
    @SerializedName("TTP")
    private double taxPercentage;

    /**
     * Total tax value read from key "TTV"; the literal column name "totalTax" matches
     * COLUMN_NAME_TOTAL_TAX.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE,
            columnName = "totalTax")
    @SerializedName("TTV")
    private double totalTax;

    /**
     * Returns 0 until ORMLite has created the row, because the generated key is assigned on
     * insert.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public String getLineTypeDesc() {
        return lineTypeDesc;
    }

    public void setLineTypeDesc(String lineTypeDesc) {
        this.lineTypeDesc = lineTypeDesc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPrebilledQty() {
        return prebilledQty;
    }

    public void setPrebilledQty(int prebilledQty) {
        this.prebilledQty = prebilledQty;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getFinMethodCode() {
        return finMethodCode;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public String getWearerLocker() {
        return wearerLocker;
    }

    public void setWearerLocker(String wearerLocker) {
        this.wearerLocker = wearerLocker;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public String getFrequencyCode() {
        return frequencyCode;
    }

    public void setFrequencyCode(String frequencyCode) {
        this.frequencyCode = frequencyCode;
    }

    public int getDelQty() {
        return delQty;
    }

    public void setDelQty(int delQty) {
        this.delQty = delQty;
    }

    public int getInvQty() {
        return invQty;
    }

    public void setInvQty(int invQty) {
        this.invQty = invQty;
    }

    public int getAdjQty() {
        return adjQty;
    }

    public void setAdjQty(int adjQty) {
        this.adjQty = adjQty;
    }

    public int getAdjDelQty() {
        return adjDelQty;
    }

    public void setAdjDelQty(int adjDelQty) {
        this.adjDelQty = adjDelQty;
    }

    public double getPrebilledAmt() {
        return prebilledAmt;
    }

    public void setPrebilledAmt(double prebilledAmt) {
        this.prebilledAmt = prebilledAmt;
    }

    public double getAdjAmt() {
        return adjAmt;
    }

    public void setAdjAmt(double adjAmt) {
        this.adjAmt = adjAmt;
    }

    public double getOverAmt() {
        return overAmt;
    }

    public void setOverAmt(double overAmt) {
        this.overAmt = overAmt;
    }

    public long getAdjReasonID() {
        return adjReasonID;
    }

    public void setAdjReasonID(long adjReasonID) {
        this.adjReasonID = adjReasonID;
    }

    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean isSubjectToMin() {
        return subjectToMin;
    }

    public void setSubjectToMin(boolean subjectToMin) {
        this.subjectToMin = subjectToMin;
    }

    public String getSpecialChargeCode1() {
        return specialChargeCode1;
    }

    public void setSpecialChargeCode1(final String specialChargeCode1) {
        this.specialChargeCode1 = specialChargeCode1;
    }

    public String getSpecialChargeCode2() {
        return specialChargeCode2;
    }

    public void setSpecialChargeCode2(String specialChargeCode2) {
        this.specialChargeCode2 = specialChargeCode2;
    }

    public String getSpecialChargeCode3() {
        return specialChargeCode3;
    }

    public void setSpecialChargeCode3(String specialChargeCode3) {
        this.specialChargeCode3 = specialChargeCode3;
    }

    public String getSpecialChargeCode4() {
        return specialChargeCode4;
    }

    public void setSpecialChargeCode4(String specialChargeCode4) {
        this.specialChargeCode4 = specialChargeCode4;
    }

    public String getSpecialChargeCode5() {
        return specialChargeCode5;
    }

    public void setSpecialChargeCode5(String specialChargeCode5) {
        this.specialChargeCode5 = specialChargeCode5;
    }

    public double getMinQty() {
        return minQty;
    }

    public void setMinQty(double minQty) {
        this.minQty = minQty;
    }

    public int getMinFreq() {
        return minFreq;
    }

    public void setMinFreq(int minFreq) {
        this.minFreq = minFreq;
    }

    public double getMinPerc() {
        return minPerc;
    }

    public void setMinPerc(double minPerc) {
        this.minPerc = minPerc;
    }

    public int getSer() {
        return ser;
    }

    public void setSer(int ser) {
        this.ser = ser;
    }

    public double getQtyToPick() {
        return qtyToPick;
    }

    public void setQtyToPick(double qtyToPick) {
        this.qtyToPick = qtyToPick;
    }

    public double getPickUpQty() {
        return pickUpQty;
    }

    public void setPickUpQty(double pickUpQty) {
        this.pickUpQty = pickUpQty;
    }

    public boolean isManualAdjusted() {
        return manualAdjusted;
    }

    public void setManualAdjusted(final boolean manualAdjusted) {
        this.manualAdjusted = manualAdjusted;
    }

    public boolean isAllowAdjust() {
        return allowAdjust;
    }

    public void setAllowAdjust(boolean allowAdjust) {
        this.allowAdjust = allowAdjust;
    }

    public double getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(final double minAmount) {
        this.minAmount = minAmount;
    }

    public double getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(final double maxAmount) {
        this.maxAmount = maxAmount;
    }

    /**
     * The getter drops the "is" prefix of the field name while the setter keeps it as
     * setIsFixedAmountSpecialCharge; getDTOFromSoap calls the setter with the converted "FASC"
     * string.
     */
    public boolean isFixedAmountSpecialCharge() {
        return isFixedAmountSpecialCharge;
    }

    public void setIsFixedAmountSpecialCharge(final boolean isFixedAmountSpecialCharge) {
        this.isFixedAmountSpecialCharge = isFixedAmountSpecialCharge;
    }

    /**
     * prevAdjAmount is not a column and not read from SOAP, so it holds whatever was last set in
     * memory and starts at 0.
     */
    public int getPrevAdjAmount() {
        return prevAdjAmount;
    }

    public void setPrevAdjAmount(final int prevAdjAmount) {
        this.prevAdjAmount = prevAdjAmount;
    }

    /**
     * transactionDate is not persisted; it comes from "TRD" in SOAP input or from Gson and lives
     * only on the object.
     */
    public void setTransactionDate(final long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    public boolean isSuppressStateTax() {
        return suppressStateTax;
    }

    public void setSuppressStateTax(boolean suppressStateTax) {
        this.suppressStateTax = suppressStateTax;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public double getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(double taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    /**
     * Picks a localized label for taxType from the string resources. For example, taxType 2 equals
     * TAX_TYPE_RENT, so the method returns R.string.taxTypeRent. A value outside 0..3 matches no
     * case and returns the empty string, and in that case ctx is not touched.
     */
    public String getTaxTypeDescription(Context ctx) {
        String result = "";
        // Each case resolves its string through ctx.getResources(), so the resources of the given
        // Context decide the language of the label.
        switch (taxType) {
            case TAX_TYPE_NOT_APPLICABLE:
                result = ctx.getResources().getString(R.string.taxTypeNotApplicable);
                break;
            case TAX_TYPE_SALES:
                result = ctx.getResources().getString(R.string.taxTypeSales);
                break;
            case TAX_TYPE_RENT:
                result = ctx.getResources().getString(R.string.taxTypeRent);
                break;
            case TAX_TYPE_MISC:
                result = ctx.getResources().getString(R.string.taxTypeMisc);
                break;
        }
        return result;
    }

    /**
     * Same scheme for billingMethod and the five BILL_* values. A line whose method was never set
     * holds 0, which matches no case, so the result is the empty string; 3, for example, gives
     * R.string.billCircInventory.
     */
    public String getBillingMethodDescription(Context ctx) {
        String result = "";
        switch (billingMethod) {
            case BILL_FLAT_RATED_RENT:
                result = ctx.getResources().getString(R.string.billFlatRatedRent);
                break;
            case BILL_RENT_BASED_MINIMUM:
                result = ctx.getResources().getString(R.string.billRentBasedMin);
                break;
            case BILL_CIRCULATING_INVENTORY:
                result = ctx.getResources().getString(R.string.billCircInventory);
                break;
            case BILL_PIECE_RENT_ONLY:
                result = ctx.getResources().getString(R.string.billPieceRentOnly);
                break;
            case BILL_LEASE:
                result = ctx.getResources().getString(R.string.billLease);
                break;
        }
        return result;
    }

    /**
     * Maps an index from 1 to 5 onto specialChargeCode1..5. Any other index, such as 0 or 6, falls
     * to the default branch and also returns specialChargeCode1, so a caller cannot tell an
     * invalid index from a request for the first code. The result may be null when that code was
     * never set.
     */
    public String getSpecialChargeCodeValueByIndex(int specialChargeCodeIndex) {
        switch (specialChargeCodeIndex) {
            case SPECIAL_CHARGE_1:
                return specialChargeCode1;
            case SPECIAL_CHARGE_2:
                return specialChargeCode2;
            case SPECIAL_CHARGE_3:
                return specialChargeCode3;
            case SPECIAL_CHARGE_4:
                return specialChargeCode4;
            case SPECIAL_CHARGE_5:
                return specialChargeCode5;
            default:
                return specialChargeCode1;
        }
    }

    public int getSrcMethod() {
        return srcMethod;
    }

    public void setSrcMethod(final int srcMethod) {
        this.srcMethod = srcMethod;
    }

    public double getSrcPercentage() {
        return srcPercentage;
    }

    public void setSrcPercentage(final double srcPercentage) {
        this.srcPercentage = srcPercentage;
    }

    /**
     * Fills dto with lines parsed from its "invoiceLineList" SOAP property and returns null in
     * every case; callers get the lines through dto, not through the return value.
     */
    public static ArrayList<InvoiceLineDTO> getDTOListFromSoap(SoapObject soapObj, InvoiceDTO dto)
            throws Exception {

        // Without the list property nothing happens at all, and dto's existing collection is left
        // as it was.
        if (soapObj.hasProperty("invoiceLineList")) {
            SoapObject invoiceLines = (SoapObject) soapObj.getProperty("invoiceLineList");
            // Resets the "invoiceLines" foreign collection before any line is added. This runs
            // whenever the property exists, even if the list is empty, so an empty SOAP list
            // leaves dto with an empty collection.
            DatabaseHelper.getInstance().getInvoiceDbMgr().assignEmptyForeignCollection(dto,
                    "invoiceLines");
            // Loops by index over every child property, so lines are appended in the order the
            // SOAP list gives them.
            int invoiceLineCount = invoiceLines.getPropertyCount();
            for (int i = 0; i < invoiceLineCount; i++) {
                Object invoiceLineObj = invoiceLines.getProperty(i);
                // Children that are not SoapObjects, such as primitive values, are skipped without
                // an error and produce no line.
                if (invoiceLineObj instanceof SoapObject) {
                    SoapObject invoiceLine = (SoapObject) invoiceLineObj;
                    // Each line is built and linked back to dto by getDTOFromSoap before it is
                    // appended, so every added line already points at its invoice.
                    InvoiceLineDTO invoiceLineDTO = getDTOFromSoap(invoiceLine, dto);
                    dto.addInvoiceLineToArray(invoiceLineDTO);
                }
            }

        }

        // The null return is unconditional, also after lines were added.
        return null;

    }

    public static InvoiceLineDTO getDTOFromSoap(final SoapObject dtoSoap, InvoiceDTO dto) {
        InvoiceLineDTO dtoObj;

        dtoObj = new InvoiceLineDTO();

        // Links the line to its invoice first, because the invoice_id column may not be null when
        // the line is saved.
        dtoObj.setInvoice(dto);
        dtoObj.setAdjAmt(Utils.safelyParseDoubleAttr(dtoSoap, "AA"));
        dtoObj.setAdjDelQty(Utils.safelyParseIntAttr(dtoSoap, "ADQ"));
        dtoObj.setAdjQty(Utils.safelyParseIntAttr(dtoSoap, "AQ"));
        dtoObj.setAdjReasonID(Utils.safelyParseLongAttr(dtoSoap, "ARID"));
        // The flags "ALADJ", "E", "MAD" and "FASC" are read as strings and converted with
        // Utils.getBooleanValue, while "SM" and "SST" go through Utils.safelyParseBooleanAttr.
        dtoObj.setAllowAdjust(
                Utils.getBooleanValue(Utils.safelyParseStringAttr(dtoSoap, "ALADJ")));

        dtoObj.setBillingMethod(Utils.safelyParseIntAttr(dtoSoap, "BM"));
        dtoObj.setCode(Utils.safelyParseStringAttr(dtoSoap, "C"));
        dtoObj.setDelQty(Utils.safelyParseIntAttr(dtoSoap, "DQ"));
        dtoObj.setDescription(Utils.safelyParseStringAttr(dtoSoap, "DSC"));

        dtoObj.setExtend(Utils.getBooleanValue(Utils.safelyParseStringAttr(dtoSoap, "E")));
        dtoObj.setFinMethodCode(Utils.safelyParseStringAttr(dtoSoap, "FM"));

        dtoObj.setFrequencyCode(Utils.safelyParseStringAttr(dtoSoap, "FC"));
        dtoObj.setInvQty(Utils.safelyParseIntAttr(dtoSoap, "IQ"));
        // The line number is taken as sent; nothing here checks it against the list position or
        // other lines.
        dtoObj.setLineNumber(Utils.safelyParseIntAttr(dtoSoap, "N"));
        dtoObj.setLineType(Utils.safelyParseIntAttr(dtoSoap, "T"));
        dtoObj.setLineTypeDesc(Utils.safelyParseStringAttr(dtoSoap, "TD"));
        dtoObj.setManualAdjusted(
                Utils.getBooleanValue(Utils.safelyParseStringAttr(dtoSoap, "MAD")));

        dtoObj.setMaxAmount(Utils.safelyParseDoubleAttr(dtoSoap, "MXA"));
        dtoObj.setMinAmount(Utils.safelyParseDoubleAttr(dtoSoap, "MNA"));
        dtoObj.setMinFreq(Utils.safelyParseIntAttr(dtoSoap, "MF"));
        dtoObj.setMinPerc(Utils.safelyParseDoubleAttr(dtoSoap, "MP"));
        dtoObj.setMinQty(Utils.safelyParseDoubleAttr(dtoSoap, "MQ"));

        // "OILID" fills originalID, not id, so the local generated key stays separate from the
        // value read from the service.
        dtoObj.setOriginalID(Utils.safelyParseLongAttr(dtoSoap, "OILID"));
        dtoObj.setOverAmt(Utils.safelyParseDoubleAttr(dtoSoap, "OV"));
        dtoObj.setSubjectToMin(Utils.safelyParseBooleanAttr(dtoSoap, "SM"));
        dtoObj.setPercentage(Utils.safelyParseDoubleAttr(dtoSoap, "PC"));
        dtoObj.setPickUpQty(Utils.safelyParseDoubleAttr(dtoSoap, "PQ"));
        dtoObj.setPrebilledAmt(Utils.safelyParseDoubleAttr(dtoSoap, "PA"));
        dtoObj.setPrebilledQty(Utils.safelyParseIntAttr(dtoSoap, "PBQ"));
        dtoObj.setPrice(Utils.safelyParseDoubleAttr(dtoSoap, "PR"));
        dtoObj.setQtyToPick(Utils.safelyParseDoubleAttr(dtoSoap, "QTP"));
        dtoObj.setSer(Utils.safelyParseIntAttr(dtoSoap, "SER"));
        dtoObj.setSizeCode(Utils.safelyParseStringAttr(dtoSoap, "SC"));

        dtoObj.setSpecialChargeCode1(Utils.safelyParseStringAttr(dtoSoap, "S1"));
        dtoObj.setSpecialChargeCode2(Utils.safelyParseStringAttr(dtoSoap, "S2"));
        dtoObj.setSpecialChargeCode3(Utils.safelyParseStringAttr(dtoSoap, "S3"));
        dtoObj.setSpecialChargeCode4(Utils.safelyParseStringAttr(dtoSoap, "S4"));
        dtoObj.setSpecialChargeCode5(Utils.safelyParseStringAttr(dtoSoap, "S5"));

        dtoObj.setTaxType(Utils.safelyParseIntAttr(dtoSoap, "TT"));
        dtoObj.setWearerLocker(Utils.safelyParseStringAttr(dtoSoap, "WL"));
        dtoObj.setWearerName(Utils.safelyParseStringAttr(dtoSoap, "WM"));
        dtoObj.setWearerNumber(Utils.safelyParseLongAttr(dtoSoap, "WN"));
        dtoObj.setIsFixedAmountSpecialCharge(
                Utils.getBooleanValue(Utils.safelyParseStringAttr(dtoSoap, "FASC")));
        dtoObj.setTransactionDate(Utils.safelyParseLongAttr(dtoSoap, "TRD"));

        dtoObj.setSrcMethod(Utils.safelyParseIntAttr(dtoSoap, "SRC"));
        dtoObj.setSrcPercentage(Utils.safelyParseDoubleAttr(dtoSoap, "SRP"));

        /**
         * LOSSSPECIALCHARGE
         */
        dtoObj.setLossWeeksToGo(Utils.safelyParseIntAttr(dtoSoap, "LWK"));
        // Normalizes the loss flag to exactly "Y" or "N": only the string "Y" stays "Y", and
        // anything else, including null, lower-case "y" or an empty value, becomes "N".
        // getInvoiceLineDTOList applies the same rule to lines that did not come from SOAP.
        dtoObj.setLossSpecialCharge("Y".equals(Utils.safelyParseStringAttr(dtoSoap, "LSC")) ?
                "Y" :
                "N");

        // "WID" fills extWearerInventoryID; the separate wearerInventoryID column is not set here.
        dtoObj.setExtWearerInventoryID(Utils.safelyParseLongAttr(dtoSoap, "WID"));
        dtoObj.setSuppressStateTax(Utils.safelyParseBooleanAttr(dtoSoap, "SST"));

        // The subtype is parsed as a long to match its required LONG column.
        dtoObj.setInvoiceLineSubtype(Utils.safelyParseLongAttr(dtoSoap, "ILST"));
        dtoObj.setTotalTax(Utils.safelyParseDoubleAttr(dtoSoap, "TTV"));
        dtoObj.setTaxPercentage(Utils.safelyParseDoubleAttr(dtoSoap, "TTP"));

        // typeOfMerchandise has no @DatabaseField, so this value is kept only on the object and is
        // gone once the line is reloaded from the database.
        dtoObj.setTypeOfMerchandise(Utils.safelyParseIntAttr(dtoSoap, "TOM"));


        // The returned line has not been saved; its id stays 0 until ORMLite inserts it.
        return dtoObj;

    }


    public int getLossWeeksToGo() {
        return lossWeeksToGo;
    }

    public void setLossWeeksToGo(int lossWeeksToGo) {
        this.lossWeeksToGo = lossWeeksToGo;
    }

    public String getLossSpecialCharge() {
        return lossSpecialCharge;
    }

    public void setLossSpecialCharge(String lossSpecialCharge) {
        this.lossSpecialCharge = lossSpecialCharge;
    }

    public long getExtWearerInventoryID() {
        return extWearerInventoryID;
    }

    public void setExtWearerInventoryID(long extWearerInventoryID) {
        this.extWearerInventoryID = extWearerInventoryID;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public boolean isWearerSummarized() {
        return wearerSummarized;
    }

    public void setWearerSummarized(boolean wearerSummarized) {
        this.wearerSummarized = wearerSummarized;
    }

    public double getWearerExtraAdjustment() {
        return wearerExtraAdjustment;
    }

    public void setWearerExtraAdjustment(double wearerExtraAdjustment) {
        this.wearerExtraAdjustment = wearerExtraAdjustment;
    }

    public long getInvoiceLineSubtype() {
        return invoiceLineSubtype;
    }

    public void setInvoiceLineSubtype(final long invoiceLineSubtype) {
        this.invoiceLineSubtype = invoiceLineSubtype;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    /**
     * Returns a shallow field-by-field copy from Object.clone. The copy keeps the same id and
     * refers to the same InvoiceDTO, so saving it can write to the original's row rather than a
     * new one. Because the class implements Cloneable, super.clone does not throw here; the catch
     * branch would otherwise return a blank line.
     */
    @Override
    public Object clone() {
        InvoiceLineDTO obj = null;
        try {
            obj = (InvoiceLineDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            obj = new InvoiceLineDTO();
        }

        return obj;
    }


    /**
     * Attaches lines that are already parsed and held in invoiceDTO's temporary list to its
     * "invoiceLines" collection, cleaning a few fields on the way. It returns nothing; the invoice
     * is updated in place. A null or empty temporary list leaves the invoice and its collection
     * untouched.
     */
    public static void getInvoiceLineDTOList(InvoiceDTO invoiceDTO) throws SQLException {
        List<InvoiceLineDTO> invoiceLineList = invoiceDTO.getInvoiceLinesTemp();

        // Unlike the SOAP path, the foreign collection is reset only when there is at least one
        // line to add, so an empty list keeps whatever collection the invoice had.
        if (invoiceLineList != null && !invoiceLineList.isEmpty()) {
            DatabaseHelper.getInstance().getInvoiceDbMgr().
                    assignEmptyForeignCollection(invoiceDTO, "invoiceLines");
            // The same line objects are appended, not copies, so the changes below also show in
            // the temporary list.
            for (InvoiceLineDTO invoiceLineObj : invoiceLineList) {
                // Each of the five special charge codes is passed through
                // Utils.safelyParseRestStringAttr and written back into the same slot.
                invoiceLineObj.setSpecialChargeCode1(
                        Utils.safelyParseRestStringAttr(invoiceLineObj.getSpecialChargeCode1()));
                invoiceLineObj.setSpecialChargeCode2(
                        Utils.safelyParseRestStringAttr(invoiceLineObj.getSpecialChargeCode2()));
                invoiceLineObj.setSpecialChargeCode3(
                        Utils.safelyParseRestStringAttr(invoiceLineObj.getSpecialChargeCode3()));
                invoiceLineObj.setSpecialChargeCode4(
                        Utils.safelyParseRestStringAttr(invoiceLineObj.getSpecialChargeCode4()));
                invoiceLineObj.setSpecialChargeCode5(
                        Utils.safelyParseRestStringAttr(invoiceLineObj.getSpecialChargeCode5()));
                // Sets the back-reference before the line is appended, so the invoice_id column is
                // filled when the line is saved.
                invoiceLineObj.setInvoice(invoiceDTO);
                // Applies the same "Y"/"N" rule as getDTOFromSoap: only exactly "Y" is kept, and
                // null or any other value becomes "N".
                invoiceLineObj.setLossSpecialCharge(
                        "Y".equals(invoiceLineObj.getLossSpecialCharge()) ? "Y" : "N");

                // Appends in the order of the temporary list; nothing here checks for duplicate
                // lines or line numbers.
                invoiceDTO.addInvoiceLineToArray(invoiceLineObj);
            }
        }
    }
}
