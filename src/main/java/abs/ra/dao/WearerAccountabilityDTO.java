/*
 * Records, for each wearer and delivery date, how many garments were taken in and out, with each
 * row linked to a route. getDTOFromSoap reads the delivery date once from a SOAP node and inserts
 * a row for each nested wearer object. saveWearerAccountability walks a route's Gson-decoded list
 * of delivery dates and copies each date onto its wearer entries before inserting them. Neither
 * path deletes rows stored earlier.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerAccountabilityDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A single wearer entry contains the following information:
 * • Wearer inventory ID
 * • Delivery date
 * • Quantity of garments taken
 * • Quantity of soiled garments returned
 */

@DatabaseTable(tableName = "WearerAccountabilityDTO", daoClass = WearerAccountabilityDBManager.class)
public class WearerAccountabilityDTO implements Serializable {

	public static final String COLUMN_NAME_ROUTE_ID = "routeDto_id";
	public static final String COLUMN_DELIVERY_DATE = "deliveryDate";
	public static final String COLUMN_WEARER_INVENTORY_ID = "wearerInventoryID";
	public static final String COLUMN_QTY_IN = "qtyIn";
	public static final String COLUMN_QTY_OUT = "qtyOut";

	/**
	 * Unlike the other DTOs, this key is not transient, so Gson reads and writes it under "id" and
	 * Java serialization keeps it.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	@SerializedName("W")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_WEARER_INVENTORY_ID)
	private long wearerInventoryID;

	/**
	 * Has no SerializedName: the value comes from the enclosing record, either the "D" attribute
	 * in SOAP or the DeliveryDateDTO entry in the REST list.
	 */
	@DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = COLUMN_DELIVERY_DATE)
	private long deliveryDate;

	@SerializedName("I")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false, columnName = COLUMN_QTY_IN)
	private int qtyIn;

	@SerializedName("O")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false, columnName = COLUMN_QTY_OUT)
	private int qtyOut;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_ROUTE_ID,
			canBeNull = false, columnDefinition = "long references RouteDTO(id) on delete cascade")
	private RouteDTO routeDto;

	public WearerAccountabilityDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	/**
	 * Widens the stored int to long; both setters still take an int.
	 */
	public long getQtyIn() {
		return qtyIn;
	}

	public void setQtyIn(int qtyIn) {
		this.qtyIn = qtyIn;
	}

	public long getQtyOut() {
		return qtyOut;
	}

	public void setQtyOut(int qtyOut) {
		this.qtyOut = qtyOut;
	}

	public RouteDTO getRouteDto() {
		return routeDto;
	}

	public void setRouteDto(RouteDTO routeDto) {
		this.routeDto = routeDto;
	}

	/**
	 * The same node carries the "D" date attribute and the wearer children. Properties that are
	 * not SoapObjects are skipped, so a node with no child objects stores nothing, and every child
	 * gets the same date.
	 */
	public static void getDTOFromSoap(SoapObject soapObject, RouteDTO routeDto) {
		long delDate = Utils.parseLongAttr(soapObject, "D");
		for (int j = 0; j < soapObject.getPropertyCount(); j++) {
			Object wearerAccobject = soapObject.getProperty(j);
			if (wearerAccobject instanceof SoapObject) {
				SoapObject wearerSoapObject = (SoapObject) wearerAccobject;
				WearerAccountabilityDTO wearerAccountability = new WearerAccountabilityDTO();
				wearerAccountability.setWearerInventoryID(Utils.parseLongAttr(wearerSoapObject, "W"));
				wearerAccountability.setDeliveryDate(delDate);
				wearerAccountability.setQtyIn(Utils.parseIntAttr(wearerSoapObject, "I"));
				wearerAccountability.setQtyOut(Utils.parseIntAttr(wearerSoapObject, "O"));
				wearerAccountability.setRouteDto(routeDto);
				// create always inserts, so loading the same node twice stores each wearer twice.
				DatabaseHelper.getInstance().getWearerAccountabilityDBManager().create(wearerAccountability);
			}
		}
	}

	public static void saveWearerAccountability(RouteDTO routeDto) {
		List<DeliveryDateDTO> wearerAccountabilityList = routeDto.getWearerAccountabilityList();
		// A null or empty list at either level is skipped. For example, entries with deliveryDate
		// 100 holding 3 wearers and 200 holding 2 wearers give 5 inserted rows, the first 3 dated
		// 100.
		if (wearerAccountabilityList != null && !wearerAccountabilityList.isEmpty()) {
			for (DeliveryDateDTO deliveryDateDTO : wearerAccountabilityList) {
				long delDate = deliveryDateDTO.getDeliveryDate();
				List<WearerAccountabilityDTO> wearerAccList = deliveryDateDTO.getWearerAccountabilityList();
				if (wearerAccList != null && !wearerAccList.isEmpty()) {
					RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving wearerAccountability list");
					for (WearerAccountabilityDTO wearerAccountability : wearerAccList){
						// The wearer entries carry no date of their own in JSON, so each one takes
						// the date of the entry that encloses it.
						wearerAccountability.setDeliveryDate(delDate);
						wearerAccountability.setRouteDto(routeDto);
						DatabaseHelper.getInstance().getWearerAccountabilityDBManager().create(wearerAccountability);
					}
					RaLog.d(MobileDeviceDataDTO.TAG, "   "+ABSDateUtils.getLocalDateTime() + ": End saving wearerAccountability list");
				}
			}
		}
	}
}
