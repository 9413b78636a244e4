/*
 * Maps one reason-code row in three directions. Gson fills it from a REST payload using the short
 * keys in @SerializedName, getDTOFromSoap fills it from a SOAP reply using the same keys, and
 * ORMLite stores it in the ReasonCodeDTO table through AdjustmentReasonDBManager. Each row belongs
 * to a MobileDeviceDataDTO through a foreign key whose column definition deletes the reason codes
 * along with their parent row. The SOAP path only builds objects, while saveReasonCodeList links
 * the REST objects to their parent and writes them in one batch. Identity in equals and hashCode
 * rests on the id alone.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.AdjustmentReasonDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = AdjustmentReasonDBManager.class, tableName = "ReasonCodeDTO")
public class ReasonCodeDTO implements Serializable {
    /**
     * Each public column-name constant equals the columnName of one annotated field below; the
     * code column uses a literal name and undeliverableOption has none.
     */
    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_NAME_DESCRIPTION = "description";
    public static final String COLUMN_NAME_UNDELIVERABLE_REASON = "undeliverableReason";
    public static final String COLUMN_NAME_INVENTORY_REASON = "inventoryAdjReason";
    public static final String COLUMN_NAME_LOSS_CHARGE_REASON = "lossChargeReason";
    public static final String COLUMN_NAME_BILLING_REASON = "billingAdjReason";
    public static final String COLUMN_NAME_FIRST_ISSUE_REASON = "firstIssueReason";
    public static final String COLUMN_NAME_REASONCODE_ID = "id";
    public static final String COLUMN_NAME_GAINLOSTREASON = "gainLostReason";
    public static final String COLUMN_NAME_ORDERING_REASON = "orderingReason";
    /**
     * G and L are one-character values; the gainLostReason column is one character wide and may be
     * null.
     */
    public static final String GAIN_REASON = "G";
    public static final String LOST_REASON = "L";
    public static final String COLUMN_NAME_BYPASSCUSTOMERINSURANCE = "bypasscustomerinsurance";
    public static final String COLUMN_NAME_NO_SCAN_DELIVERY = "noscandelivery";



    /**
     * The primary key comes from the server under "RI" and is never generated locally, so writing
     * the same id twice through createOrUpdate updates one row instead of adding a second.
     */
    @SerializedName("RI")
    @DatabaseField(columnName = COLUMN_NAME_REASONCODE_ID, dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    @DatabaseField(foreign = true, columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    @SerializedName("RC")
    @DatabaseField(columnName = "code", canBeNull = false, width = 6, dataType = DataType.STRING)
    private String code;

    @SerializedName("RD")
    @DatabaseField(columnName = COLUMN_NAME_DESCRIPTION, canBeNull = false, width = 30, dataType = DataType.STRING)
    private String description;

    @SerializedName("UR")
    @DatabaseField(columnName = COLUMN_NAME_UNDELIVERABLE_REASON, canBeNull = false, dataType = DataType.STRING)
    private String undeliverableReason;

    @SerializedName("IAR")
    @DatabaseField(columnName = COLUMN_NAME_INVENTORY_REASON, canBeNull = false, dataType = DataType.STRING)
    private String inventoryReason;

    @SerializedName("LCR")
    @DatabaseField(columnName = COLUMN_NAME_LOSS_CHARGE_REASON, canBeNull = false, dataType = DataType.STRING)
    private String lossChargeReason;

    @SerializedName("BAR")
    @DatabaseField(columnName = COLUMN_NAME_BILLING_REASON, canBeNull = false, dataType = DataType.STRING)
    private String billingReason;

    @SerializedName("OR")
    @DatabaseField(columnName = COLUMN_NAME_ORDERING_REASON, canBeNull = false, dataType = DataType.STRING)
    private String orderingReason;

    /**
     * With no columnName given, ORMLite names this column after the field, undeliverableOption.
     */
    @SerializedName("UO")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int undeliverableOption;

    @SerializedName("FIR")
    @DatabaseField(columnName = COLUMN_NAME_FIRST_ISSUE_REASON, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean firstIssueReason;

    @SerializedName("GLR")
    @DatabaseField(columnName = COLUMN_NAME_GAINLOSTREASON, canBeNull = true, width = 1, dataType = DataType.STRING)
    private String gainLostReason;

    @SerializedName("BPI")
    @DatabaseField(columnName = COLUMN_NAME_BYPASSCUSTOMERINSURANCE, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean byPassCustomerInsurance;

    @SerializedName("NSD")
    @DatabaseField(columnName = COLUMN_NAME_NO_SCAN_DELIVERY, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean noScanDelivery;

    public long getReasonCodeID() {
        return id;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.id = reasonCodeID;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * The id stays -1 until a loader or setter replaces it, so all instances still at -1 compare
     * equal.
     */
    public ReasonCodeDTO() {
        this(-1);
    }

    public ReasonCodeDTO(long id) {
        this.id = id;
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

    /**
     * Despite the is-prefix, this and the following reason getters return the stored String, not a
     * boolean.
     */
    public String isUndeliverableReason() {
        return undeliverableReason;
    }

    public void setUndeliverableReason(String undeliverableReason) {
        this.undeliverableReason = undeliverableReason;
    }

    public String isInventoryReason() {
        return inventoryReason;
    }

    public void setInventoryReason(String inventoryReason) {
        this.inventoryReason = inventoryReason;
    }
    
    public String isLossChargeReason() {
        return lossChargeReason;
    }

    public void setLossChargeReason(String lossChargeReason) {
        this.lossChargeReason = lossChargeReason;
    }

    public String isBillingReason() {
        return billingReason;
    }

    public void setBillingReason(String billingReason) {
        this.billingReason = billingReason;
    }

    public String isOrderingReason() {
        return orderingReason;
    }

    public void setOrderingReason(String orderingReason) {
        this.orderingReason = orderingReason;
    }

    public int getUndeliverableOption() {
        return undeliverableOption;
    }

    public void setUndeliverableOption(int undeliverableOption) {
        this.undeliverableOption = undeliverableOption;
    }

    public boolean isFirstIssueReason() {
        return firstIssueReason;
    }

    public void setFirstIssueReason(boolean firstIssueReason) {
        this.firstIssueReason = firstIssueReason;
    }
    
    public String getGainLostReason() {
        return gainLostReason;
    }

    public void setGainLostReason(String gainLostReason) {
        this.gainLostReason = gainLostReason;
    } 

    public boolean isByPassCustomerInsurance() {
        return byPassCustomerInsurance;
    }

    public void setByPassCustomerInsurance(boolean byPassCustomerInsurance) {
        this.byPassCustomerInsurance = byPassCustomerInsurance;
    }

    public boolean isNoScanDelivery() {
        return noScanDelivery;
    }

    public void setNoScanDelivery(boolean noScanDelivery) {
        this.noScanDelivery = noScanDelivery;
    }

    /**
     * Reads the "ReasonCodesList" child of root and builds one ReasonCodeDTO per property, casting
     * each property to SoapObject; a property that is not an object throws ClassCastException.
     * Every result points at the same mobileDeviceDataDTO, so a list with three children yields
     * three objects sharing that parent. Nothing is written to the database here.
     */
    public static ArrayList<ReasonCodeDTO> getDTOFromSoap(SoapObject root, MobileDeviceDataDTO mobileDeviceDataDTO) {
        ArrayList<ReasonCodeDTO> reasonCodeList = new ArrayList<>();
        ReasonCodeDTO reasonCodeDTO;
        SoapObject parentObj = (SoapObject) root.getProperty("ReasonCodesList");
        for (int i = 0; i < parentObj.getPropertyCount(); i++) {
            SoapObject obj = (SoapObject) parentObj.getProperty(i);
            reasonCodeDTO = new ReasonCodeDTO();
            reasonCodeDTO.setReasonCodeID(Utils.safelyParseLongAttr(obj, "RI"));
            reasonCodeDTO.setCode(Utils.safelyParseStringAttr(obj, "RC"));
            reasonCodeDTO.setDescription(Utils.safelyParseStringAttr(obj, "RD"));
            reasonCodeDTO.setUndeliverableReason(Utils.safelyParseStringAttr(obj, "UR"));
            reasonCodeDTO.setInventoryReason(Utils.safelyParseStringAttr(obj, "IAR"));
            reasonCodeDTO.setLossChargeReason(Utils.safelyParseStringAttr(obj, "LCR"));
            reasonCodeDTO.setBillingReason(Utils.safelyParseStringAttr(obj, "BAR"));
            reasonCodeDTO.setOrderingReason(Utils.safelyParseStringAttr(obj, "OR"));
            reasonCodeDTO.setUndeliverableOption(Utils.safelyParseIntAttr(obj, "UO"));
            reasonCodeDTO.setFirstIssueReason(Utils.parseBooleanAttr(obj, "FIR"));
            reasonCodeDTO.setGainLostReason(Utils.safelyParseStringAttr(obj, "GLR"));
            reasonCodeDTO.setByPassCustomerInsurance(Utils.safelyParseBooleanAttr(obj, "BPI"));
            reasonCodeDTO.setNoScanDelivery(Utils.safelyParseBooleanAttr(obj, "NSD"));
            reasonCodeDTO.setMobileDeviceData(mobileDeviceDataDTO);
            reasonCodeList.add(reasonCodeDTO);
        }
        // When the list has no children, the method returns null rather than an empty list, so
        // callers must check for null.
        return reasonCodeList.isEmpty() ? null : reasonCodeList;
    }

    @Override
    public String toString() {
        // Returns the description as it is, so the result is null until a description is set.
        return description;
    }   
    
    @Override
    public boolean equals(Object o) {
        // Equality ignores every field except the id. Two codes with the same id but different
        // descriptions are equal, which matches hashCode below.
        if (o instanceof ReasonCodeDTO) {
            ReasonCodeDTO reasonCode = (ReasonCodeDTO) o;
            return this.getReasonCodeID() == reasonCode.getReasonCodeID();
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * This is the REST counterpart of getDTOFromSoap. A null or empty list does nothing and logs
     * nothing. Existing rows are not cleared first, so any stored code missing from the new list
     * stays in the table.
     */
    public static void saveReasonCodeList(MobileDeviceRestDataDTO mobileDeviceDTO) {
        List<ReasonCodeDTO> reasonCodesList = mobileDeviceDTO.getReasonCodesList();
        if (reasonCodesList != null && !reasonCodesList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving reason code list");
            for (ReasonCodeDTO reasonCodeDTO: reasonCodesList) {
                // gainLostReason is passed through Utils.safelyParseRestStringAttr before saving.
                // Each code is then linked to the payload, which the setter accepts as a
                // MobileDeviceDataDTO.
                reasonCodeDTO.setGainLostReason(Utils.safelyParseRestStringAttr(reasonCodeDTO.getGainLostReason()));
                reasonCodeDTO.setMobileDeviceData(mobileDeviceDTO);
            }
            // The whole list is written in one batch, and rows whose id already exists are updated
            // rather than duplicated.
            DatabaseHelper.getInstance().getAdjustmentReasonDBManager().createOrUpdateListOfRecordsInBatch(reasonCodesList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving reason code list");
        }
    }
}
