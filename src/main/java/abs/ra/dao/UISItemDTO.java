/*
 * Maps unique-item service entries to ORMLite rows, each tied to a customer, a product and the
 * parent mobile-device record, and loads them from a SOAP node or from a REST payload decoded by
 * Gson. getDTOFromSoap writes one row per child of "uisItemList" and deletes nothing.
 * saveUISItemList first removes the stored items of the customers listed in the payload, then
 * writes the new ones. In both paths the customer and product references are objects that carry
 * only an id.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.UISItemDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "UISItemDTO", daoClass = UISItemDBManager.class)
public class UISItemDTO implements Serializable {

	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	public static final String COLUMN_PLPC_ID = "plpcId";
	public static final String COLUMN_IDCODE = "idCode";
	public static final String COLUMN_STATUS = "statusCode";
	public static final String COLUMN_SERVICE_STATUS = "serviceStatusCode";
	public static final String COLUMN_CUSTOMER_ID = "customerId";
	public static final String COLUMN_PROD_ID = "prodId";
	public static final String COLUMN_LOCATION = "location";

	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private transient long id;

	/**
	 * The column definition declares no on-delete clause, unlike the product and device columns,
	 * so it asks for no cascade when a customer row goes.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true,
			columnName = COLUMN_CUSTOMER_ID, canBeNull = false,
			columnDefinition = "long references CustomerDTO(id)")
	private CustomerDTO customerDTO;

	@DatabaseField(foreign = true, foreignAutoRefresh = true,
			columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false,
			columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceDataDTO;

	/**
	 * customerIDTemp and productIDTemp receive the JSON ids "CU" and "PR" only; they have no
	 * columns and become the customer and product references in saveUISItemList.
	 */
	@SerializedName("CU")
	private long customerIDTemp;

	@SerializedName("IC")
	@DatabaseField(dataType = DataType.STRING, width = 24)
	private String idCode;

	@SerializedName("LO")
	@DatabaseField(columnName = COLUMN_LOCATION, dataType = DataType.STRING, width = 30)
	private String location;

	@SerializedName("PR")
	private long productIDTemp;
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_PROD_ID,
			canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade")
	private ProductDTO productDTO;

	/**
	 * This column is not marked canBeNull=false, and the SOAP path reads it with
	 * safelyParseLongAttr, unlike the customer and product ids, which use parseLongAttr.
	 */
	@SerializedName("ID")
	@DatabaseField(dataType = DataType.LONG)
	private long plpcId;

	/**
	 * Both status columns hold at most two characters and are required; the SOAP path reads them
	 * with parseStringAttr.
	 */
	@SerializedName("ST")
	@DatabaseField(dataType = DataType.STRING, width = 2, canBeNull = false)
	private String statusCode;

	@SerializedName("SS")
	@DatabaseField(dataType = DataType.STRING, width = 2, canBeNull = false)
	private String serviceStatusCode;

	public UISItemDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public CustomerDTO getCustomerDTO() {
		return customerDTO;
	}

	public void setCustomerDTO(CustomerDTO customerDTO) {
		this.customerDTO = customerDTO;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public ProductDTO getProductDTO() {
		return productDTO;
	}

	public void setProductDTO(ProductDTO productDTO) {
		this.productDTO = productDTO;
	}

	public long getPlpcId() {
		return plpcId;
	}

	public void setPlpcId(long plpcId) {
		this.plpcId = plpcId;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getServiceStatusCode() {
		return serviceStatusCode;
	}

	public void setServiceStatusCode(String serviceStatusCode) {
		this.serviceStatusCode = serviceStatusCode;
	}

	public MobileDeviceDataDTO getMobileDeviceDataDTO() {
		return mobileDeviceDataDTO;
	}

	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}

	/**
	 * Each child of "uisItemList" must be a SoapObject, or the cast throws. Unlike
	 * saveUISItemList, this method deletes no earlier items before writing.
	 */
	public static void getDTOFromSoap(SoapObject soapObject,
			MobileDeviceDataDTO mobileDeviceDataDTO) {
		SoapObject uisItemListObject = (SoapObject) soapObject.getProperty("uisItemList");
		for (int i = 0; i < uisItemListObject.getPropertyCount(); i++) {
			SoapObject uisItemObject = (SoapObject) uisItemListObject.getProperty(i);

			UISItemDTO uisItemDTO = new UISItemDTO();
			uisItemDTO.setCustomerDTO(new CustomerDTO(Utils.parseLongAttr(uisItemObject, "CU")));
			uisItemDTO.setIdCode(Utils.safelyParseStringAttr(uisItemObject, "IC"));
			uisItemDTO.setLocation(Utils.safelyParseStringAttr(uisItemObject, "LO"));
			uisItemDTO.setProductDTO(new ProductDTO(Utils.parseLongAttr(uisItemObject, "PR")));
			uisItemDTO.setPlpcId(Utils.safelyParseLongAttr(uisItemObject, "ID"));
			uisItemDTO.setStatusCode(Utils.parseStringAttr(uisItemObject, "ST"));
			uisItemDTO.setServiceStatusCode(Utils.parseStringAttr(uisItemObject, "SS"));
			uisItemDTO.setMobileDeviceDataDTO(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(uisItemDTO);
		}
	}

	public static void saveUISItemList(MobileDeviceRestDataDTO mobileDeviceDto) {
		// Deletion covers only the customers in the payload. If customers 5 and 7 are listed,
		// items stored for customer 9 remain, and a listed customer with no new items ends up with
		// none. It runs even when the item list is empty.
		DatabaseHelper.getInstance().getUISItemDBManager().deleteUISItemsForCustomers(
				mobileDeviceDto.getCustomersList());
		List<UISItemDTO> uisItemList = mobileDeviceDto.getUniqueItemServiceList();
		if (!Utils.isEmptyList(uisItemList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisItemList data");
			for (UISItemDTO uisItem : uisItemList) {
				// Gson leaves the foreign fields unset, so both references are built from the
				// temporary ids before each row is written.
				uisItem.setCustomerDTO(new CustomerDTO(uisItem.customerIDTemp));
				uisItem.setProductDTO(new ProductDTO(uisItem.productIDTemp));
				uisItem.setMobileDeviceDataDTO(mobileDeviceDto);
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(uisItem);
			}
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving uisItemList data");
		}
	}
}
