/*
 * Moves one line of a work order, with its ordered, cancelled and filled quantities, between the
 * same two wire forms and its ORMLite table. getDTOFromSoap is called per order from the SOAP path
 * and writes each line as soon as it is read. saveWorkOrderLineList is called from the Gson path
 * and links every line before one batch write. In both, the product, size, finishing method and
 * reason code become objects built from a bare id. The owning order and its mobile device data
 * come from the WorkOrderDTO passed in.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WorkOrderLineDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "WorkOrderLineDTO", daoClass = WorkOrderLineDBManager.class)
public class WorkOrderLineDTO implements Serializable {

    public static final String COLUMN_FINISHINGMETHOD_ID = "finishingMethod_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_QTY_CANCELLED = "qtyCancelled";
    public static final String COLUMN_QTY_FILLED = "qtyFilled";
    public static final String COLUMN_QTY_ORDERED = "qtyOrdered";
    public static final String COLUMN_REASONCODE_ID = "reasoncode_id";
    public static final String COLUMN_SIZE_ID = "size_id";
    public static final String COLUMN_WORKORDER_ID = "workOrder_id";

    /**
     * The key is assigned by the server, not generated, so saving a line whose id is already
     * stored updates that row.
     */
    @SerializedName("ID")
    @DatabaseField(id = true, dataType = DataType.LONG, generatedId = false, canBeNull = false)
    private long id;

    /**
     * Raw ids filled by Gson; with no DatabaseField they are never stored, and they are read only
     * by saveWorkOrderLineList.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    @SerializedName("FI")
    private long finishingMethodIDTemp;

    @SerializedName("RC")
    private long reasonCodeIDTemp;

    /**
     * The Gson names do not follow the field names. The ordered quantity arrives as "MI",
     * cancelled as "CI" and filled as "WO", the same keys getDTOFromSoap reads.
     */
    @SerializedName("MI")
    @DatabaseField(columnName = COLUMN_QTY_ORDERED, canBeNull = false, dataType = DataType.LONG)
    private long qtyOrdered;

    @SerializedName("CI")
    @DatabaseField(columnName = COLUMN_QTY_CANCELLED, canBeNull = false, dataType = DataType.LONG)
    private long qtyCancelled;

    @SerializedName("WO")
    @DatabaseField(columnName = COLUMN_QTY_FILLED, canBeNull = false, dataType = DataType.LONG)
    private long qtyFilled;

    @SerializedName("WI")
    private long workOderIDTemp;



    @DatabaseField(columnName = COLUMN_PRODUCT_ID, canBeNull = false, columnDefinition="long references ProductDTO(id) on delete cascade",
                    foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private ProductDTO product;

    @DatabaseField(columnName = COLUMN_SIZE_ID, canBeNull = false, columnDefinition="long references SizeDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private SizeDTO size;

    @DatabaseField(columnName = COLUMN_FINISHINGMETHOD_ID, canBeNull = false, columnDefinition="long references FinishingMethodDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private FinishingMethodDTO finishingMethod;

    /**
     * Links the line to its order's id. The column definition declares on delete cascade from
     * WorkOrderDTO(id), so removing an order row also takes its lines wherever the database
     * enforces foreign keys.
     */
    @DatabaseField(columnName = COLUMN_WORKORDER_ID, canBeNull = false, columnDefinition="long references WorkOrderDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private WorkOrderDTO workOrder;

    @DatabaseField(columnName = COLUMN_REASONCODE_ID, canBeNull = false, columnDefinition="long references ReasonCodeDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private ReasonCodeDTO reasonCode;

    /**
     * Holds the same device data record as the owning order, copied from it in both save paths.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade",
            foreign = true, foreignAutoRefresh = true, foreignAutoCreate = true)
    private MobileDeviceDataDTO mobileDeviceDataID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public WorkOrderDTO getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrderDTO workOrder) {
        this.workOrder = workOrder;
    }

    public ProductDTO getProduct() {
        return product;
    }

    public void setProduct(ProductDTO product) {
        this.product = product;
    }

    public SizeDTO getSize() {
        return size;
    }

    public void setSize(SizeDTO size) {
        this.size = size;
    }

    public FinishingMethodDTO getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethodDTO finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public long getQtyOrdered() {
        return qtyOrdered;
    }

    public void setQtyOrdered(long qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public long getQtyCancelled() {
        return qtyCancelled;
    }

    public void setQtyCancelled(long qtyCancelled) {
        this.qtyCancelled = qtyCancelled;
    }

    public long getQtyFilled() {
        return qtyFilled;
    }

    public void setQtyFilled(long qtyFilled) {
        this.qtyFilled = qtyFilled;
    }

    public ReasonCodeDTO getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCodeDTO reasonCode) {
        this.reasonCode = reasonCode;
    }

    public MobileDeviceDataDTO getMobileDeviceDataID() {
        return mobileDeviceDataID;
    }

    public void setMobileDeviceDataID(MobileDeviceDataDTO mobileDeviceDataID) {
        this.mobileDeviceDataID = mobileDeviceDataID;
    }

    /**
     * Ordered minus filled, without taking off the cancelled quantity and with no lower bound.
     * Ordered 10 and filled 4 gives 6, while ordered 3 and filled 5 gives -2.
     */
    public long getQtyToDo() {
        return getQtyOrdered() - getQtyFilled();
    }



    /**
     * Reads every child of the "workOrderLineList" property under the given order item and saves
     * each line as soon as it is built, one createOrUpdate per line. The order must already be
     * stored and carry its device data; WorkOrderDTO.getDTOFromSoap sets up both before calling
     * here.
     */
    public static void getDTOFromSoap(SoapObject result, WorkOrderDTO workOrderDTO) {
        SoapObject responseBody = (SoapObject) result.getProperty("workOrderLineList");
        for (int i = 0; i < responseBody.getPropertyCount(); ++i) {
            SoapObject responseItem = (SoapObject) responseBody.getProperty(i);
            WorkOrderLineDTO workOrderLineDTO = new WorkOrderLineDTO();
            workOrderLineDTO.setId(Utils.safelyParseLongAttr(responseItem, "ID"));
            workOrderLineDTO.setWorkOrder(workOrderDTO);
            workOrderLineDTO.setProduct(new ProductDTO(Utils.safelyParseLongAttr(responseItem, "PI")));
            workOrderLineDTO.setSize(new SizeDTO(Utils.safelyParseLongAttr(responseItem, "SI")));
            workOrderLineDTO.setFinishingMethod(new FinishingMethodDTO(Utils.safelyParseLongAttr(responseItem, "FI")));
            workOrderLineDTO.setReasonCode(new ReasonCodeDTO(Utils.safelyParseLongAttr(responseItem, "RC")));
            // Quantities are parsed with the int helper and widened to long by the setters, unlike
            // the Gson path, which decodes straight into the long fields.
            workOrderLineDTO.setQtyOrdered(Utils.safelyParseIntAttr(responseItem, "MI"));
            workOrderLineDTO.setQtyCancelled(Utils.safelyParseIntAttr(responseItem, "CI"));
            workOrderLineDTO.setQtyFilled(Utils.safelyParseIntAttr(responseItem, "WO"));
            workOrderLineDTO.setMobileDeviceDataID(workOrderDTO.getMobileDeviceData());

            DatabaseHelper.getInstance().getWorkOrderLineDBManager().createOrUpdate(workOrderLineDTO);
        }
    }

    /**
     * Unlike the SOAP path, this first links every line in place to the order, to its device data
     * and to objects built from its Temp ids. Only then does it hand the whole list to
     * createOrUpdateListOfRecordsInBatch. Nothing is written when Utils.isEmptyList reports the
     * list empty.
     */
    public static void saveWorkOrderLineList(WorkOrderDTO workOrder) {
        List<WorkOrderLineDTO> workOrderLineList = workOrder.getWorkOrderLineList();
        if (!Utils.isEmptyList(workOrderLineList)) {
            for (WorkOrderLineDTO workOrderLine : workOrderLineList) {
                workOrderLine.setWorkOrder(workOrder);
                workOrderLine.setProduct(new ProductDTO(workOrderLine.productIDTemp));
                workOrderLine.setSize(new SizeDTO(workOrderLine.sizeIDTemp));
                workOrderLine.setFinishingMethod(new FinishingMethodDTO(workOrderLine.finishingMethodIDTemp));
                workOrderLine.setReasonCode(new ReasonCodeDTO(workOrderLine.reasonCodeIDTemp));
                workOrderLine.setMobileDeviceDataID(workOrder.getMobileDeviceData());

            }
            // The batch call sits after the loop so every line has all its references set when the
            // list is written; calling it inside the loop would write the list once per line.
            DatabaseHelper.getInstance().getWorkOrderLineDBManager().createOrUpdateListOfRecordsInBatch(workOrderLineList);
        }
    }


}
