/*
 * Holds next-delivery entries, one row per server id, each giving a customer, product, size,
 * delivery date and quantity. Rows arrive either from a SOAP response, parsed item by item and
 * written one at a time, or from the list inside a REST payload, written in a single batch. Unlike
 * the neighbouring tables there is no link to a device-data record, so neither loader sets a
 * parent and these rows are not reached by that record's cascade delete. Both loaders write
 * through the manager of the DatabaseHelper singleton.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.NextDeliveryInfoDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = NextDeliveryInfoDBManager.class, tableName = "NextDeliveryInfoDTO")
public class NextDeliveryInfoDTO implements Serializable {
	/**
	 * Fixed, so Java serialization does not derive the stream version from the class's shape.
	 */
	private static final long serialVersionUID = 1L;
	
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, id = true)
	@SerializedName("ID")
	private long id ;

	/**
	 * Indexed, so queries that filter on the customer column need not scan the whole table.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG,index=true)
	@SerializedName("CI")
	private long customerId ;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	@SerializedName("PI")
	private long productId ;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	@SerializedName("SI")
	private long sizeId ;

	/**
	 * Kept as the raw long sent under "DD"; no conversion happens in this class.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	@SerializedName("DD")
	private long deliveryDate ;

	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	@SerializedName("DQ")
	private int quantity ;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public long getSizeId() {
		return sizeId;
	}

	public void setSizeId(long sizeId) {
		this.sizeId = sizeId;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/**
	 * Expects a "nextDeliveryInfoList" child made of SoapObject items. Every attribute goes
	 * through the safely-named parsers. Each entry is written with createOrUpdate as soon as it is
	 * built, so a repeated id updates the existing row instead of adding one.
	 */
	public static void getDTOFromSoap(SoapObject response) {
		SoapObject soapList = (SoapObject) response.getProperty("nextDeliveryInfoList") ;
		for (int i = 0; i < soapList.getPropertyCount(); i++) {
			SoapObject soapItem = (SoapObject) soapList.getProperty(i) ;
			NextDeliveryInfoDTO nextdeliveryInfo = new NextDeliveryInfoDTO();
			
			nextdeliveryInfo.setId(Utils.safelyParseLongAttr(soapItem, "ID"));
			nextdeliveryInfo.setProductId(Utils.safelyParseLongAttr(soapItem, "PI"));
			nextdeliveryInfo.setSizeId(Utils.safelyParseLongAttr(soapItem, "SI"));
			nextdeliveryInfo.setCustomerId(Utils.safelyParseLongAttr(soapItem, "CI"));
			nextdeliveryInfo.setDeliveryDate(Utils.safelyParseLongAttr(soapItem, "DD"));
			nextdeliveryInfo.setQuantity(Utils.safelyParseIntAttr(soapItem, "DQ"));
			
			DatabaseHelper.getInstance().getNextDeliveryInfoDBManager().createOrUpdate(nextdeliveryInfo) ;
		}
	}
	
	public static void saveNextDeliveryInfoDTOList(MobileDeviceRestDataDTO modDataDTO){
		List<NextDeliveryInfoDTO> nextDeliveryInfoList = modDataDTO.getNextDeliveryInfoList();
		// A null or empty list is skipped without logging. Otherwise the list is handed over
		// exactly as decoded, since there is no parent link to fill in first.
		if (nextDeliveryInfoList != null && !nextDeliveryInfoList.isEmpty()){
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving next delivery data info list");
			DatabaseHelper.getInstance().getNextDeliveryInfoDBManager().createOrUpdateListOfRecordsInBatch(nextDeliveryInfoList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving next delivery data info list");
		}
	}
}
