/*
 * Stores departments in an ORMLite table keyed by the server's own id and loads them from SOAP or
 * REST replies. Both paths link each department to the given mobile device data before storing it.
 * When service days arrive empty, both also borrow the customer's route days and mark the
 * department inactive. The REST path first inactivates existing records for settled routes and
 * then batch-writes the new list. Equality uses id, number and description, while ordering uses
 * the number alone.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DepartmentDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

/**
 * The Class DepartmentDTO represents for department table.
 */
@DatabaseTable(daoClass = DepartmentDBManager.class, tableName = "DepartmentDTO")
public class DepartmentDTO implements Comparable<DepartmentDTO>, Serializable {

    /** The Constant COLUMN_MOBILEDEVICEDATA_ID is the mobile device data of column. */
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /** The Constant COLUMN_DEPARTMENT_DESCRIPTION is the department description of column. */
    public static final String COLUMN_DEPARTMENT_DESCRIPTION = "departmentDescription";

    /** The Constant COLUMN_DEPARTMENT_ACTIVEYN is the active of column. */
    public static final String COLUMN_DEPARTMENT_ACTIVEYN = "activeYn";

    /** The Constant COLUMN_SERVICE_DAYS is the service days of column. */
    public static final String COLUMN_SERVICE_DAYS = "serviceDays";

    /** The Constant COLUMN_CUSTOMER_ID is the customer id of column. */
    public static final String COLUMN_CUSTOMER_ID = "customer_id";

    /** The department ID. */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = false, id = true)
    private long id;

    /** The customer ID. */
    @SerializedName("CU")
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, dataType = DataType.LONG,  index = false)
    private long customerID;

    /** The department number. */
    @SerializedName("NR")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long departmentNumber;

    /** The department description. */
    @SerializedName("DE")
    @DatabaseField(columnName = COLUMN_DEPARTMENT_DESCRIPTION, canBeNull = false, dataType = DataType.STRING, width = 40)
    private String departmentDescription;

    /** The active. */
    @SerializedName("AC")
    @DatabaseField(columnName = COLUMN_DEPARTMENT_ACTIVEYN, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean activeYn;

    /** The service days. */
    @SerializedName("RD")
    @DatabaseField(columnName = COLUMN_SERVICE_DAYS, canBeNull = false, dataType = DataType.STRING, width = 7)
    private String serviceDays;

    /** The mobile device data. */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * An id of -1 marks a department whose server id has not been set yet; getDTOFromSoap
     * overwrites it.
     */
    public DepartmentDTO() {
        this(-1L);
    }

    public DepartmentDTO(long id) {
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

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    public String getDepartmentDescription() {
        return departmentDescription;
    }

    public void setDepartmentDescription(String departmentDescription) {
        this.departmentDescription = departmentDescription;
    }

    public boolean isActiveYn() {
        return activeYn;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

    public String getServiceDays() {
        return serviceDays;
    }

    public void setServiceDays(String serviceDays) {
        this.serviceDays = serviceDays;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Assumes a "departmentList" element is present, since there is no hasProperty check. Each
     * department is written on its own with createOrUpdate, so a row with the same id is replaced.
     */
    public static void getDTOFromSoap(SoapObject resultObj, MobileDeviceDataDTO mobileDeviceDataDTO) {
        SoapObject soapObject = (SoapObject) resultObj.getProperty("departmentList");

        for (int i = 0; i < soapObject.getPropertyCount(); i++) {
            SoapObject departmentObject = (SoapObject) soapObject.getProperty(i);
            DepartmentDTO dto = new DepartmentDTO();
            dto.setId(Utils.safelyParseLongAttr(departmentObject, "ID"));
            dto.setCustomerID(Utils.safelyParseLongAttr(departmentObject, "CU"));
            dto.setDepartmentNumber(Utils.safelyParseLongAttr(departmentObject, "NR"));
            dto.setDepartmentDescription(Utils.safelyParseStringAttr(departmentObject, "DE"));
            dto.setActiveYn(Utils.safelyParseBooleanAttr(departmentObject, "AC"));
            dto.setServiceDays(Utils.parseStringAttr(departmentObject, "RD"));
            // Example: a department of customer 42 with empty "RD" gets customer 42's route days
            // and is marked inactive, whatever "AC" said.
            if (Utils.isEmptyString(dto.getServiceDays())) {
                dto.setServiceDays(DatabaseHelper.getInstance().getCustomerDBManager().getCustomerRouteDays(dto.getCustomerID()));
                dto.setActiveYn(false);
            }
            dto.setMobileDeviceData(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getDepartmentDBMgr().createOrUpdate(dto);
        }
    }

    @Override
    public String toString() {
        // Returns the description as is, so a null description makes this return null.
        return getDepartmentDescription();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof DepartmentDTO) {
            DepartmentDTO dto = (DepartmentDTO) obj;
            // Calls equals on the other object's description, so that description must not be
            // null; stored records always have one, because the column is non-null.
            return (dto.getId() == id) && dto.getDepartmentNumber() == departmentNumber && dto.getDepartmentDescription().equals(getDepartmentDescription());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return Objects.hash(id, departmentNumber, departmentDescription);
    }

    @Override
    public int compareTo(DepartmentDTO departmentDTO) {
        // Orders by department number only, so numbers 3 and 7 give a negative result. Two
        // departments sharing a number compare as 0 even when equals returns false.
        return Long.valueOf(getDepartmentNumber()).compareTo(departmentDTO.getDepartmentNumber());
    }

    public static void saveDepartmentList(MobileDeviceRestDataDTO restDataDTO) {
        // Gets the ids of all settled routes from the transaction table.
        List<Long> settledRoutesList = DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();

        if (!Utils.isEmptyList(settledRoutesList)) {
            // This runs even when the incoming list is empty and before the new records are saved,
            // so a department in the reply can become active again.
            DatabaseHelper.getInstance().getDepartmentDBMgr().inactivateAllRecords(settledRoutesList);
        }

        List<DepartmentDTO> list = restDataDTO.getDepartmentList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "Start saving department list");
            for (DepartmentDTO dto : list) {
                // The rest data object itself acts as the mobile device data parent of each
                // department.
                dto.setMobileDeviceData(restDataDTO);
                if (Utils.isEmptyString(dto.getServiceDays())) {
                    dto.setServiceDays(DatabaseHelper.getInstance().getCustomerDBManager().getCustomerRouteDays(dto.getCustomerID()));
                    dto.setActiveYn(false);
                }
            }
            // Writes all departments in one batch after the loop has filled their service days and
            // device link.
            DatabaseHelper.getInstance().getDepartmentDBMgr().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "End saving department list");
        }
    }
}
