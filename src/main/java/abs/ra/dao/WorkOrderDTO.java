/*
 * Moves a work order between two wire forms and the local ORMLite table. One form is a SOAP
 * response, read field by field in getDTOFromSoap; the other is a Gson-decoded list on a wearer,
 * completed in saveWorkOrderList. Both paths turn raw foreign ids into related objects built from
 * a bare id and attach the given wearer and its mobile device data. Each then writes the order
 * with createOrUpdate, and only after that passes the order to WorkOrderLineDTO, whose rows
 * reference the order's id.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WorkOrderDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "WorkOrderDTO", daoClass = WorkOrderDBManager.class)
public class WorkOrderDTO implements Serializable {

    /**
     * The field annotations below use these names as their columns, so renaming one changes the
     * stored column name.
     */
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_REASON_CODE_ID = "reasonCode_id";
    public static final String COLUMN_STATUS_ID = "statusDto_id";
    public static final String COLUMN_WEARER_ID = "wearer_id";
    public static final String COLUMN_WORKORDER_NUMBER = "workOrderNumber";

    /**
     * The primary key comes from the server's "ID" and is not generated, so createOrUpdate
     * replaces the stored row for a repeated id instead of adding a second one.
     */
    @SerializedName("ID")
    @DatabaseField(id = true, dataType = DataType.LONG, generatedId = false, canBeNull = false)
    private long id;

    @SerializedName("WO")
    @DatabaseField(dataType = DataType.LONG, columnName = COLUMN_WORKORDER_NUMBER, canBeNull = false)
    private long workOrderNumber;

    @SerializedName("CU")
    @DatabaseField(dataType = DataType.LONG, columnName = COLUMN_CUSTOMER_ID, canBeNull = false)
    private long customerID;

    /**
     * The Temp fields have no DatabaseField, so they are never stored; they only carry the raw ids
     * Gson reads until saveWorkOrderList turns them into related objects.
     */
    @SerializedName("RC")
    private long reasonCodeIDTemp;

    /**
     * This is not a column either: lines decoded with the order are written to their own table by
     * WorkOrderLineDTO.saveWorkOrderLineList.
     */
    @SerializedName("WOL")
    private List<WorkOrderLineDTO> workOrderLineList;

    @SerializedName("WI")
    private long wearerIDTemp;

    @SerializedName("ST")
    private long statusIDTemp;


    /**
     * Each foreign reference stores only the related id in the named column, and
     * foreignAutoRefresh makes a query load the related row too. Reads therefore return full
     * objects, while the save paths here write objects built from a bare id.
     */
    @DatabaseField(columnName = COLUMN_STATUS_ID, canBeNull = false, columnDefinition="long references StatusDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private StatusDTO status;

    @DatabaseField(columnName = COLUMN_WEARER_ID, canBeNull = false, columnDefinition="long references WearerDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private WearerDTO wearer;

    @DatabaseField(columnName = COLUMN_REASON_CODE_ID, canBeNull = false, columnDefinition="long references ReasonCodeDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private ReasonCodeDTO reasonCode;

    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private MobileDeviceDataDTO mobileDeviceData;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }


    public StatusDTO getStatus() {
        return status;
    }

    public void setStatus(StatusDTO status) {
        this.status = status;
    }

    public WearerDTO getWearer() {
        return wearer;
    }

    public void setWearer(WearerDTO wearer) {
        this.wearer = wearer;
    }

    public ReasonCodeDTO getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCodeDTO reasonCode) {
        this.reasonCode = reasonCode;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public List<WorkOrderLineDTO> getWorkOrderLineList() {
        return workOrderLineList;
    }

    public void setWorkOrderLineList(List<WorkOrderLineDTO> workOrderLineList) {
        this.workOrderLineList = workOrderLineList;
    }

    /**
     * Reads every child of the "workOrderList" property as one order, copies ID, WO, CU, ST and
     * RC, and writes it at once, one database call per order. The same wearerDTO and its mobile
     * device data go on every order, so that data should be set, since the column cannot be null.
     */
    public static void getDTOFromSoap(SoapObject result, WearerDTO wearerDTO) {
        SoapObject responseBody = (SoapObject) result.getProperty("workOrderList");
        for (int i = 0; i < responseBody.getPropertyCount(); ++i) {
            SoapObject responseItem = (SoapObject) responseBody.getProperty(i);
            WorkOrderDTO workOrderDTO = new WorkOrderDTO();
            workOrderDTO.setId(Utils.safelyParseLongAttr(responseItem, "ID"));

            workOrderDTO.setWorkOrderNumber(Utils.safelyParseLongAttr(responseItem, "WO"));
            workOrderDTO.setCustomerID(Utils.safelyParseLongAttr(responseItem, "CU"));
            workOrderDTO.setStatus(new StatusDTO(Utils.safelyParseLongAttr(responseItem, "ST")));
            workOrderDTO.setWearer(wearerDTO);
            workOrderDTO.setReasonCode(new ReasonCodeDTO(Utils.safelyParseLongAttr(responseItem, "RC")));
            workOrderDTO.setMobileDeviceData(wearerDTO.getMobileDeviceData());
            // Saving the order first gives its lines a row to reference; parsing lines before this
            // would link them to an order id not yet stored.
            DatabaseHelper.getInstance().getWorkOrderDBManager().createOrUpdate(workOrderDTO);

            /*
                WorkOrderLineList
             */
            if (responseItem.hasProperty("workOrderLineList")) {
                WorkOrderLineDTO.getDTOFromSoap(responseItem, workOrderDTO);
            }
        }



    }

    /**
     * Completes orders that Gson decoded onto the wearer. Each order gets its status and reason
     * code from the Temp ids, plus the wearer and the wearer's device data. It is written by
     * createOrUpdate, and then its lines are saved. Nothing happens when Utils.isEmptyList reports
     * the list empty.
     */
    public static void saveWorkOrderList(WearerDTO wearer) {
        List<WorkOrderDTO> workOrderList = wearer.getWorkOrderList();
        if (!Utils.isEmptyList(workOrderList)) {

            for (WorkOrderDTO workOrder : workOrderList) {
                workOrder.setStatus(new StatusDTO(workOrder.statusIDTemp));
                workOrder.setWearer(wearer);
                workOrder.setReasonCode(new ReasonCodeDTO(workOrder.reasonCodeIDTemp));
                workOrder.setMobileDeviceData(wearer.getMobileDeviceData());

                DatabaseHelper.getInstance().getWorkOrderDBManager().createOrUpdate(workOrder);

                WorkOrderLineDTO.saveWorkOrderLineList(workOrder);
            }

        }
    }


}
