/*
 * Holds the delivery points of the device's data in an ORMLite table keyed by the server's
 * delivery point id, and loads them from a SOAP response or a REST payload. The SOAP loader writes
 * each parsed point with its own createOrUpdate call. The REST loader first asks the DB manager to
 * inactivate records for settled routes and then batch-upserts the incoming list. Because the key
 * is the server id, a point that arrives again replaces its stored row instead of adding a new
 * one. A status held only at runtime picks the text shown for the point.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPointDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "DeliveryPointDTO",daoClass=DeliveryPointDBManager.class)
public class DeliveryPointDTO implements Serializable {

    public static final String COLUMN_DELIVERYPOINT_ACTIVEYN = "activeYn";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_DELIVERYPOINT_CODE = "deliveryPointCode";
    public static final String COLUMN_DELIVERYPOINT_DESCRIPTION = "deliveryPointDescription";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_DELIVERYPOINT_ID = "id";

    /**
     * Server id used as the primary key (not generated), so createOrUpdate matches existing rows
     * by it.
     */
    @DatabaseField(dataType = DataType.LONG,canBeNull = false,id = true,generatedId = false,columnName = COLUMN_DELIVERYPOINT_ID)
    @SerializedName("ID")
    private long deliveryPointID;

    /**
     * Customer id kept as a plain column, with no index and no foreign-key constraint.
     */
    @DatabaseField(dataType = DataType.LONG,canBeNull = false,columnName = COLUMN_CUSTOMER_ID,index = false)
    @SerializedName("CU")
    private long customerID;

    @DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 12, columnName = COLUMN_DELIVERYPOINT_CODE)
    @SerializedName("CO")
    private String deliveryPointCode;

    @DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 30,columnName = COLUMN_DELIVERYPOINT_DESCRIPTION)
    @SerializedName("DE")
    private String deliveryPointDescription;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false, columnName = COLUMN_DELIVERYPOINT_ACTIVEYN)
    @SerializedName("AC")
    private boolean activeYN;

    /**
     * Owning device data record; rows are removed along with it through the cascade clause.
     */
    @DatabaseField(foreign=true, canBeNull=false, columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade", foreignAutoRefresh=true, columnName = COLUMN_MOBILEDEVICEDATA_ID)
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Not a database column, so it is 0 (STATUS_TODO) whenever a point is loaded from the table or
     * built fresh.
     */
    private int status;
    public static final int STATUS_TODO = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_DONE = 2;

    /**
     * Defaults the id to -1 until a real server id is set.
     */
    public DeliveryPointDTO() {
        this(-1);
    }

    public DeliveryPointDTO(long deliveryPointID) {
        super();
        this.deliveryPointID = deliveryPointID;
    }
    public long getDeliveryPointID() {
        return deliveryPointID;
    }
    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }
    public long getCustomerID() {
        return customerID;
    }
    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }
    public String getDeliveryPointCode() {
        return deliveryPointCode;
    }
    public void setDeliveryPointCode(String deliveryPointCode) {
        this.deliveryPointCode = deliveryPointCode;
    }
    public String getDeliveryPointDescription() {
        return deliveryPointDescription;
    }
    public void setDeliveryPointDescription(String deliveryPointDescription) {
        this.deliveryPointDescription = deliveryPointDescription;
    }
    public boolean isActiveYN() {
        return activeYN;
    }
    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }
    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }
    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

	/**
	 * Parses each child of deliveryPointList and upserts it at once, so a failure part-way leaves
	 * the earlier points saved; stored points absent from the response are left untouched.
	 */
	public static void getDTOFromSoap(SoapObject wsResponse, MobileDeviceDataDTO mobileDeviceDataDTO) {
		final SoapObject deliveryPointList = (SoapObject) wsResponse.getProperty("deliveryPointList");
		for(int i = 0 ; i < deliveryPointList.getPropertyCount() ; i++) {
			final SoapObject so = (SoapObject) deliveryPointList.getProperty(i);

			final DeliveryPointDTO dto = new DeliveryPointDTO();
			dto.setDeliveryPointID(Utils.safelyParseLongAttr(so, "ID"));
			dto.setCustomerID(Utils.safelyParseLongAttr(so, "CU"));
			dto.setDeliveryPointCode(Utils.safelyParseStringAttr(so, "CO"));
			dto.setDeliveryPointDescription(Utils.safelyParseStringAttr(so, "DE"));
			dto.setActiveYN(Utils.safelyParseBooleanAttr(so, "AC"));
			dto.setMobileDeviceData(mobileDeviceDataDTO);

            DatabaseHelper.getInstance().getDeliveryPointDBManager().createOrUpdate(dto);
        }
	}

    /**
     * Shows the description wherever the object is rendered as text; the result is null when none
     * was set.
     */
    @Override
    public String toString() {
        return getDeliveryPointDescription();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Maps status to a string resource; any value outside the three STATUS_* codes gives an empty
     * string.
     */
    public String getStatusDescription(Context context) {

        switch (status) {
            case STATUS_DONE:
                return context.getResources().getString(R.string.lblDone);
            case STATUS_IN_PROGRESS:
                return context.getResources().getString(R.string.stopStatusInProgress);
            case STATUS_TODO:
                return context.getResources().getString(R.string.todoUnload);
            default:
                return "";
        }
    }

    /**
     * REST path: unlike the SOAP path, it handles settled routes first and writes the list in one
     * batch.
     */
    public static void saveDeliveryPointList(MobileDeviceRestDataDTO restDataDTO){
        // inactivateAllRecords is called only when settled route ids exist; a null or empty list
        // skips the step.
        List<Long> settledRoutesIDs = DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();
        if (!Utils.isEmptyList(settledRoutesIDs))
            DatabaseHelper.getInstance().getDeliveryPointDBManager().inactivateAllRecords(settledRoutesIDs);

        List<DeliveryPointDTO> deliveryPointDTOList = restDataDTO.getDeliveryPointList();
        if (!Utils.isEmptyList(deliveryPointDTOList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "Start saving delivery point list");
            // Each point is given the payload object as its owner before saving.
            for (DeliveryPointDTO deliveryPointDTO : deliveryPointDTOList)
                deliveryPointDTO.setMobileDeviceData(restDataDTO);
            // Batch upsert by server id; with a null or empty list nothing is logged or written.
            DatabaseHelper.getInstance().getDeliveryPointDBManager().createOrUpdateListOfRecordsInBatch(deliveryPointDTOList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "End saving delivery point list");
        }
    }
}
