/*
 * Maps one detail line of an access template to the ORMLite table "MAATDetailDTO": an invoice line
 * type, hide and disable flags, a decrease-adjust percentage and an internal name. Each row
 * belongs to one device-data row and to one template header, and both foreign keys delete it by
 * cascade. Two static loaders fill it. getDTOFromSoap reads a SOAP list and saves each row as soon
 * as it is built. saveMaatDetailList takes rows that Gson has already built from a REST payload
 * and saves them in one batch. The same short keys (THID, LT, HI, DI, DAP, INM) serve as SOAP
 * attribute names and as JSON field names.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MAATDetailDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = MAATDetailDBManager.class, tableName = "MAATDetailDTO")
public class MAATDetailDTO implements Serializable {

    public static final String COLUMN_INVOICE_LINE_TYPE = "invoicelinetype";
    public static final String COLUMN_HIDE = "hide";
    public static final String COLUMN_DISABLE = "disable";
    public static final String COLUMN_DECREASE_ADJUST_PERCENT = "decreaseadjustpercent";
    public static final String COLUMN_INTERNAL_NAME = "internalName";
    public static final String COLUMN_MOBILE_DEVICE_DATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_MAAT_HEADER_ID = "maaTemplateHeader_id";

    @DatabaseField(canBeNull = false, generatedId = true, dataType = DataType.LONG)
    private long id;

    @SerializedName("THID")
    private long maatHeaderID;

    @SerializedName("LT")
    @DatabaseField(columnName = COLUMN_INVOICE_LINE_TYPE, dataType = DataType.INTEGER)
    private int invoiceLineType;

    /**
     * Both flags are declared not null, so they are always written as a definite true or false. An
     * absent flag ends up false by the primitive default.
     */
    @SerializedName("HI")
    @DatabaseField(columnName = COLUMN_HIDE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean hide;

    @SerializedName("DI")
    @DatabaseField(columnName = COLUMN_DISABLE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean disable;

    @SerializedName("DAP")
    @DatabaseField(columnName = COLUMN_DECREASE_ADJUST_PERCENT, dataType = DataType.DOUBLE)
    private double decreaseAdjustPercent;

    @SerializedName("INM")
    @DatabaseField(columnName = COLUMN_INTERNAL_NAME, dataType = DataType.STRING, width = 50)
    private String internalName;

    /**
     * Required. Because of the cascade clause, deleting the device-data row also deletes its
     * detail rows. Both loaders set this reference before saving.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_MOBILE_DEVICE_DATA_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    /**
     * Required. Deleting a header deletes its details. With foreignAutoRefresh, reading a detail
     * also loads its header row.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_MAAT_HEADER_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references MAATHeaderDTO(id) on delete cascade")
    private MAATHeaderDTO maatHeaderDTO;

    public MAATDetailDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMaatHeaderID() {
        return maatHeaderID;
    }

    public void setMaatHeaderID(long maatHeaderID) {
        this.maatHeaderID = maatHeaderID;
    }

    public int getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(int invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public double getDecreaseAdjustPercent() {
        return decreaseAdjustPercent;
    }

    public void setDecreaseAdjustPercent(double decreaseAdjustPercent) {
        this.decreaseAdjustPercent = decreaseAdjustPercent;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public MobileDeviceDataDTO getMobileDeviceDataDTO() {
        return mobileDeviceDataDTO;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
        this.mobileDeviceDataDTO = mobileDeviceDataDTO;
    }

    public MAATHeaderDTO getMaatHeaderDTO() {
        return maatHeaderDTO;
    }

    public void setMAATHeaderDTO(MAATHeaderDTO maAtHeaderDTO) {
        this.maatHeaderDTO = maAtHeaderDTO;
    }

    /**
     * Expects a child property "maaTDetailList" whose children are all SoapObjects, since each one
     * is cast. Each child becomes one row, and that row is saved through createOrUpdate before the
     * next child is read. If the loop fails partway, the rows before the failure stay saved. The
     * method returns nothing; the database is the only output.
     */
    public static void getDTOFromSoap(SoapObject result, MobileDeviceDataDTO mobileDeviceDataDTO) {
        SoapObject maATDetailDTOListSO = (SoapObject) result.getProperty("maaTDetailList");
        MAATDetailDTO maatDetailDTO;
        SoapObject maatDetailDTOSO;
        long maatHeaderId;

        for (int i = 0; i < maATDetailDTOListSO.getPropertyCount(); i++) {
            maatDetailDTOSO = (SoapObject) maATDetailDTOListSO.getProperty(i);
            maatDetailDTO = new MAATDetailDTO();
            // The header ID is used twice. For example, THID 7 is stored in the transient field
            // and also becomes a header object that holds only id 7, which is all the foreign
            // column needs.
            maatHeaderId = Utils.safelyParseLongAttr(maatDetailDTOSO, "THID");
            maatDetailDTO.setMaatHeaderID(maatHeaderId);
            maatDetailDTO.setInvoiceLineType(Utils.safelyParseIntAttr(maatDetailDTOSO, "LT"));
            // DI and HI arrive as strings and go through Utils.getBooleanValue, while the other
            // values use the typed parse helpers.
            maatDetailDTO.setDisable(Utils.getBooleanValue(Utils.safelyParseStringAttr(maatDetailDTOSO, "DI")));
            maatDetailDTO.setHide(Utils.getBooleanValue(Utils.safelyParseStringAttr(maatDetailDTOSO, "HI")));
            maatDetailDTO.setDecreaseAdjustPercent(Utils.safelyParseDoubleAttr(maatDetailDTOSO, "DAP"));
            maatDetailDTO.setInternalName(Utils.safelyParseStringAttr(maatDetailDTOSO, "INM"));
            maatDetailDTO.setMAATHeaderDTO(new MAATHeaderDTO(maatHeaderId));
            maatDetailDTO.setMobileDeviceDataDTO(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getMAATDetailDBManager().createOrUpdate(maatDetailDTO);
        }

    }

    @SuppressWarnings("unchecked")
    public static void saveMaatDetailList(MobileDeviceRestDataDTO dto) {
        List<MAATDetailDTO> maatDetailDTOList = dto.getMaaTDetailList();
        if (maatDetailDTOList != null && !maatDetailDTOList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving Mobile Application Access Template Details List");
            for (MAATDetailDTO item : maatDetailDTOList) {
                item.setMobileDeviceDataDTO(dto);
                // This has to happen before the batch save, because the header column is not null
                // and Gson leaves this reference empty.
                item.setMAATHeaderDTO(new MAATHeaderDTO(item.getMaatHeaderID()));
            }
            DatabaseHelper.getInstance().getMAATDetailDBManager().createOrUpdateListOfRecordsInBatch(maatDetailDTOList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving Mobile Application Access Template Details List");
        }
    }

}
