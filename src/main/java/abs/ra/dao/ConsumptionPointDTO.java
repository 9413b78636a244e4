/*
 * Maps a consumption (distribution) point keyed by the server's id to an ORMLite table, filled
 * either from the SOAP "distributionPointList" or by Gson from REST JSON. In JSON the department
 * and delivery point arrive as bare ids in departmentIDTemp and deliveryPointIDTemp.
 * saveConsumptionPointList turns these into id-only DepartmentDTO and DeliveryPointDTO objects
 * before one batch write, while the SOAP path builds those objects directly and writes row by row.
 * status is in-memory progress state with no column and is shown through getStatusDescription.
 * equals and hashCode both rest on the pair id and consPointNumber.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ConsumptionPointDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ConsumptionPointDBManager.class, tableName = "ConsumptionPointDTO")
public class ConsumptionPointDTO implements Serializable {

    /**
     * The key is not generated: the server's ID is the primary key, so rows are identified by the
     * value the server sends.
     */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, generatedId = false, id = true, dataType = DataType.LONG, columnName = COLUMN_NAME_ID)
    private long id;

    @SerializedName("CU")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, index = false, columnName = COLUMN_NAME_CUSTOMER_ID)
    private long customerID;

    @SerializedName("NR")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_CONSPOINT_NUMBER)
    private long consPointNumber;

    @SerializedName("DE")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30, columnName = COLUMN_NAME_CONSPOINT_DESCRIPTION)
    private String consPointDescription;

    /*
        JSON
     */
    @SerializedName("DP")
    private long departmentIDTemp;
    @SerializedName("DT")
    private long deliveryPointIDTemp;

    /*
        DB
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DEPARTMENT_ID, foreign = true,
            foreignAutoRefresh = true,
            columnDefinition = "long references DepartmentDTO(id) on delete cascade")
    private transient DepartmentDTO department;

    /**
     * Without foreignAutoRefresh, a queried point gets a DeliveryPointDTO with only its id set.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DELIVERYPOINT_ID, foreign = true,
            columnDefinition = "long references DeliveryPointDTO(id) on delete cascade")
    private transient DeliveryPointDTO deliveryPoint;

    @SerializedName("PV")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 12, columnName =  COLUMN_NAME_POV_BARCODE)
    private String povBarcode;

    @SerializedName("DI")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 1000, columnName =  COLUMN_NAME_DRIVERINSTRUCTION)
    private String driverInstruction;

    /**
     * Stored as a non-null boolean from JSON "AC" or the SOAP "AC" attribute;
     * saveConsumptionPointList may inactivate stored rows before new ones arrive.
     */
    @SerializedName("AC")
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_NAME_ACTIVEYN)
    private boolean activeYn;

    /**
     * Owning device-data row; the foreign column keeps only its id, and deleting that row cascades
     * here.
     */
    @DatabaseField(canBeNull = false, foreign = true,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID)
    private MobileDeviceDataDTO mobileDeviceData;

    /* Status: 0 = To Do; 1 = In progress; 2 = Done */
    private int status = 0;

    public static final int STATUS_TODO = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_DONE = 2;

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_NAME_POV_BARCODE = "POVBarcode";
    public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
    public static final String COLUMN_NAME_DRIVERINSTRUCTION = "driverInstruction";
    public static final String COLUMN_NAME_CUSTOMER_ID = "customerID";
    public static final String COLUMN_NAME_CONSPOINT_NUMBER = "consPointNr";
    public static final String COLUMN_NAME_CONSPOINT_DESCRIPTION = "consPointDescription";
    public static final String COLUMN_NAME_DEPARTMENT_ID = "departmentID";
    public static final String COLUMN_NAME_DELIVERYPOINT_ID = "deliveryPointID";

    /**
     * -1 marks a point with no server id yet. Both load paths overwrite it, but Gson keeps -1 if
     * the JSON lacks "ID".
     */
    public ConsumptionPointDTO() {
        this(-1);
    }

    public ConsumptionPointDTO(long id) {
        this.id = id;
    }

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

    public long getConsPointNumber() {
        return consPointNumber;
    }

    public void setConsPointNumber(long consPointNumber) {
        this.consPointNumber = consPointNumber;
    }

    public String getConsPointDescription() {
        return consPointDescription;
    }

    public void setConsPointDescription(String consPointDescription) {
        this.consPointDescription = consPointDescription;
    }

    public DepartmentDTO getDepartment() {
        return department;
    }

    public void setDepartment(DepartmentDTO department) {
        this.department = department;
    }

    public DeliveryPointDTO getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPointDTO deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public String getPovBarcode() {
        return povBarcode;
    }

    public void setPovBarcode(String povBarcodeNr) {
        this.povBarcode = povBarcodeNr;
    }

    public String getDriverInstruction() {
        return driverInstruction;
    }

    public void setDriverInstruction(String driverInstruction) {
        this.driverInstruction = driverInstruction;
    }

    public boolean isActiveYn() {
        return activeYn;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public long getDepartmentIDTemp() {
        return departmentIDTemp;
    }

    public void setDepartmentIDTemp(long departmentIDTemp) {
        this.departmentIDTemp = departmentIDTemp;
    }

    public long getDeliveryPointIDTemp() {
        return deliveryPointIDTemp;
    }

    public void setDeliveryPointIDTemp(long deliveryPointIDTemp) {
        this.deliveryPointIDTemp = deliveryPointIDTemp;
    }

    /**
     * Each child of "distributionPointList" becomes one point, linked to mobileDeviceData and
     * written at once with createOrUpdate. Unlike saveConsumptionPointList, this path inactivates
     * nothing first and does no batching. A non-SoapObject property or child makes the cast throw.
     */
    public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO mobileDeviceData) {
        SoapObject distributionPointList =
                (SoapObject) response.getProperty("distributionPointList");

        for (int i = 0; i < distributionPointList.getPropertyCount(); i++) {
            SoapObject distributionPoint = (SoapObject) distributionPointList.getProperty(i);
            ConsumptionPointDTO distrPoint = new ConsumptionPointDTO();

            distrPoint.setId(Utils.safelyParseLongAttr(distributionPoint, "ID"));
            distrPoint.setCustomerID(Utils.safelyParseLongAttr(distributionPoint, "CU"));
            distrPoint.setConsPointNumber(Utils.safelyParseLongAttr(distributionPoint, "NR"));
            distrPoint.setConsPointDescription(Utils.safelyParseStringAttr(distributionPoint, "DE"));
            // The department and delivery point are id-only objects; only their id lands in the
            // foreign columns, so the referenced rows must exist under those ids.
            DepartmentDTO department = new DepartmentDTO(Utils.safelyParseLongAttr(distributionPoint, "DP"));
            distrPoint.setDepartment(department);
            DeliveryPointDTO deliveryPoint = new DeliveryPointDTO(Utils.safelyParseLongAttr(distributionPoint, "DT"));
            distrPoint.setDeliveryPoint(deliveryPoint);
            distrPoint.setPovBarcode(Utils.safelyParseStringAttr(distributionPoint, "PV"));
            distrPoint.setDriverInstruction(Utils.safelyParseStringAttr(distributionPoint, "DI"));
            distrPoint.setActiveYn(Utils.safelyParseBooleanAttr(distributionPoint, "AC"));
            distrPoint.setMobileDeviceData(mobileDeviceData);
            DatabaseHelper.getInstance().getConsumptionPointDBManager().createOrUpdate(distrPoint);

        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Converts status to a localized label through the context's resources. The case literals 0, 1
     * and 2 match STATUS_TODO, STATUS_IN_PROGRESS and STATUS_DONE; for example, status 2 gives
     * R.string.lblDone, and any other value, such as 5, gives "".
     */
    public String getStatusDescription(Context context) {
        switch (status) {
            case 0:
                return context.getResources().getString(R.string.todoUnload);
            case 1:
                return context.getResources().getString(R.string.stopStatusInProgress);
            case 2:
                return context.getResources().getString(R.string.lblDone);
            default:
                return "";
        }
    }

    /**
     * Lists and adapters that print the object show its description.
     */
    @Override
    public String toString() {
        return getConsPointDescription();
    }

    /**
     * Two points are equal when both id and consPointNumber match, whatever their other fields.
     * For example, id 5 with number 12 equals another id 5 with number 12 even if the descriptions
     * differ, while id 5 with number 13 does not.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof ConsumptionPointDTO) {
            ConsumptionPointDTO item = (ConsumptionPointDTO) o;
            return item.getId() == this.getId() && item.getConsPointNumber() == this.consPointNumber;
        }
        return false;
    }

    /**
     * Hashes the same two fields equals compares, so equal points land in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, consPointNumber);
    }

    /**
     * REST counterpart of getDTOFromSoap. First, any route ids reported as settled by the
     * transaction manager are passed to inactivateAllRecords. Then every incoming point is
     * completed and the whole list is written in one batch. Inactivation runs before the write, so
     * the batch is applied last.
     */
    public static void saveConsumptionPointList(MobileDeviceRestDataDTO mobileDeviceData) {
        List<Long> allSettledRoutesIDList = DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();
        if (!Utils.isEmptyList(allSettledRoutesIDList)) {
            DatabaseHelper.getInstance().getConsumptionPointDBManager().inactivateAllRecords(allSettledRoutesIDList);
        }

        List<ConsumptionPointDTO> consumptionPointList = mobileDeviceData.getDistributionPointList();
        if (!Utils.isEmptyList(consumptionPointList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving distribution point list");
            for (ConsumptionPointDTO consumpPoint : consumptionPointList) {
                // The two optional strings pass through Utils.safelyParseRestStringAttr before
                // storing.
                consumpPoint.setPovBarcode(Utils.safelyParseRestStringAttr(consumpPoint.getPovBarcode()));
                consumpPoint.setDriverInstruction(Utils.safelyParseRestStringAttr(consumpPoint.getDriverInstruction()));
                // Must happen before the batch write: department and deliveryPoint are non-null
                // foreign columns, and Gson leaves them empty because they are transient.
                consumpPoint.setDepartment(new DepartmentDTO(consumpPoint.getDepartmentIDTemp()));
                consumpPoint.setDeliveryPoint(new DeliveryPointDTO(consumpPoint.getDeliveryPointIDTemp()));
                // The REST data object is passed as the owner, so its id fills
                // mobileDeviceDataDto_id.
                consumpPoint.setMobileDeviceData(mobileDeviceData);
            }
            // A single batch call for the whole list, unlike the per-row writes of the SOAP path.
            DatabaseHelper.getInstance().getConsumptionPointDBManager().createOrUpdateListOfRecordsInBatch(consumptionPointList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() +  ": End saving distribution point list");
        }
    }
}
