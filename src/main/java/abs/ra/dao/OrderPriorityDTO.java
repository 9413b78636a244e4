/*
 * Keeps the order priorities in a local table keyed by server id. Each priority has a code, an
 * optional description and a flag marking the standard one. A SOAP loader parses and saves each
 * item as it goes, and a REST loader saves a whole decoded list in one batch; neither ties rows to
 * a parent record. toString gives the text for a priority, preferring the description and falling
 * back to the code.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.OrderPriorityDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = OrderPriorityDBManager.class, tableName = "OrderPriorityDTO")
public class OrderPriorityDTO implements Serializable {

	/**
	 * Matches the columnName of standardPriority, so queries can name that column without a
	 * literal.
	 */
	public final static String COLUMN_STANDARD_PRIORITY = "standardPriority";

	@DatabaseField(canBeNull = false, dataType = DataType.LONG, id = true)
	@SerializedName("ID")
	private long id;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 12)
	@SerializedName("PRC")
	private String priorityCode;

	/**
	 * The only nullable column here, which is why the SOAP loader reads it with the parser whose
	 * name allows null.
	 */
	@DatabaseField(dataType = DataType.STRING, width = 30)
	@SerializedName("PRD")
	private String priorityDescription;

	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName =  COLUMN_STANDARD_PRIORITY)
	@SerializedName("SPR")
	private boolean standardPriority;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPriorityCode() {
		return priorityCode;
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}

	public String getPriorityDescription() {
		return priorityDescription;
	}

	public void setPriorityDescription(String priorityDescription) {
		this.priorityDescription = priorityDescription;
	}

	public boolean isStandardPriority() {
		return standardPriority;
	}

	public void setStandardPriority(boolean standardPriority) {
		this.standardPriority = standardPriority;
	}

	/**
	 * Expects an "orderPriorityList" child made of SoapObject items. Each item is saved with
	 * createOrUpdate straight away, so a repeated id updates its row.
	 */
	public static void getDTOFromSoap(SoapObject response) {
		SoapObject soapList = (SoapObject) response.getProperty("orderPriorityList");
		for (int i = 0; i < soapList.getPropertyCount(); i++) {
			SoapObject soapItem = (SoapObject) soapList.getProperty(i);
			OrderPriorityDTO orderPriority = new OrderPriorityDTO();
			orderPriority.setId(Utils.safelyParseLongAttr(soapItem, "ID"));
			orderPriority.setPriorityCode(Utils.safelyParseStringAttr(soapItem, "PRC"));
			orderPriority.setPriorityDescription(Utils.safelyParseStringWithNullAttr(soapItem, "PRD"));
			orderPriority.setStandardPriority(Utils.safelyParseBooleanAttr(soapItem, "SPR"));
			DatabaseHelper.getInstance().getOrderPriorityManager().createOrUpdate(orderPriority);
		}
	}

	public static void saveOrderPriorities(MobileDeviceRestDataDTO modDataDTO){
		List<OrderPriorityDTO> orderPriorities = modDataDTO.getOrderPriorityList();
		// A null or empty list skips both log lines and the batch write.
		if( orderPriorities != null && !orderPriorities.isEmpty()){
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving order priorities list");
			DatabaseHelper.getInstance().getOrderPriorityManager().createOrUpdateListOfRecordsInBatch(orderPriorities);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving order priorities list");
		}
	}
	
	/**
	 * Example: code "R1" with description "Rush" gives "Rush"; when Utils.isEmptyString rejects
	 * the description, "R1" is returned instead.
	 */
	@Override
	public String toString() {
		return !Utils.isEmptyString(priorityDescription) ? priorityDescription : priorityCode;
	}
}
