package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.CustomerSBCHistoryDBManager;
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
import java.util.stream.Collectors;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = CustomerSBCHistoryDBManager.class, tableName = "CustomerSBCHistoryDTO")
public class CustomerSBCHistoryDTO implements Serializable {

    /**
     * Generated on insert and named by COLUMN_ID. Duplicates are detected by customer ID and
     * prefix, not by this id.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, columnName = COLUMN_ID, canBeNull = false)
    private long id;

    @SerializedName("CU")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long customerID;

    /**
     * Not null in the table. The duplicate check compares this value ignoring case.
     */
    @SerializedName("FF")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING)
    private String firstFiveCharOfSmartBarcode;

    /**
     * These column-name constants match the names ORMLite uses for the annotated fields.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_FIRST_FIVE_CHAR_OF_SMARTBARCODE = "firstFiveCharOfSmartBarcode";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getFirstFiveCharOfSmartBarcode() {
        return firstFiveCharOfSmartBarcode;
    }

    public void setFirstFiveCharOfSmartBarcode(String firstFiveCharOfSmartBarcode) {
        this.firstFiveCharOfSmartBarcode = firstFiveCharOfSmartBarcode;
    }

    /**
     * Parse soap response and save the new entries
     */
    public static void getDTOFromSoap(SoapObject soapObject) {
        List<CustomerSBCHistoryDTO> list = new ArrayList<>();
        // One history entry is built per child of "custSBCHistList"; nothing is returned, because
        // saving happens right here.
        SoapObject customerSBCHistorySO = (SoapObject) soapObject.getProperty("custSBCHistList");
        for (int i = 0; i < customerSBCHistorySO.getPropertyCount(); i++) {
            SoapObject csbchSO = (SoapObject) customerSBCHistorySO.getProperty(i);

            CustomerSBCHistoryDTO history = new CustomerSBCHistoryDTO();
            history.setCustomerID(Utils.safelyParseLongAttr(csbchSO, "CU"));
            history.setFirstFiveCharOfSmartBarcode(Utils.safelyParseStringAttr(csbchSO, "FF"));

            list.add(history);
        }

        // The database is only touched when at least one entry was parsed.
        if (!Utils.isEmptyList(list))
            createOrUpdateCustomerSBCHistory(list);
    }

    /**
     * Save all customer smart barcode history
     */
    public static void saveCustomerSBCHistoryList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<CustomerSBCHistoryDTO> list = mobileDeviceRestDataDTO.getCustomerSBCHistoryList();
        // A null or empty REST list leaves the table untouched.
        if (!Utils.isEmptyList(list)) {
            createOrUpdateCustomerSBCHistory(list);
        }
    }

    private static void createOrUpdateCustomerSBCHistory(List<CustomerSBCHistoryDTO> list) {
        // Reads every stored row once. Each incoming entry is then compared against all of them,
        // so the work grows as incoming count times stored count.
        List<CustomerSBCHistoryDTO> sbcHistoryList = DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager().queryForAll();
        // Skip entries that are already stored for the same customer and barcode prefix
        if (!Utils.isEmptyList(sbcHistoryList)) {
            // Worked example: the table holds (42, "ABCDE"). Incoming (42, "abcde") is dropped and
            // (43, "ABCDE") is kept. Entries inside the incoming list are not compared with each
            // other, so two equal new entries both survive.
            list = list.stream().filter(c ->
                    sbcHistoryList.stream().noneMatch(h ->
                            c.getCustomerID() == h.getCustomerID()
                                    && (c.getFirstFiveCharOfSmartBarcode().equalsIgnoreCase(h.getFirstFiveCharOfSmartBarcode())))).collect(Collectors.toList());
        }

        // Checked again because the filter can remove every entry.
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving customer smart barcode history list");
            DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving customer smart barcode history list");
        }
    }
}
