/*
 * Reads route service contracts from either a SOAP response (ksoap2) or objects that Gson has
 * already filled from REST JSON, and stores them through ORMLite in the RSContractDTO table. Each
 * contract is linked to its parent MobileDeviceDataDTO row before it is written. The contract row
 * is written first; only then are its product list and per-customer list handed to
 * RSContractProdDTO and RSCPerCustomerDTO, so those child rows reference a contract that already
 * exists. The SOAP path also returns the ids of the contracts it read.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractDBManager.class, tableName = "RSContractDTO")
public class RSContractDTO implements Serializable {

	/**
	 * Column names used by the field annotations below; the insuranceEditable field sets no
	 * columnName, so ORMLite names its column after the field, which gives the same text as
	 * COLUMN_INSURANCE_EDITABLE.
	 */
	public static final String COLUMN_BILLING_EDITABLE = "billingEditable";
	public static final String COLUMN_ROUTE_SERVICE_CONTRACT = "routeServiceContract";
	public static final String COLUMN_LOGISTICS_EDITABLE = "logisticsEditable";
	public static final String COLUMN_INSURANCE_EDITABLE = "insuranceEditable";
	/**
	 * Name of the foreign key column that points to the parent MobileDeviceDataDTO row.
	 */
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	public static final long DUMMY_ID = -999;
	
	/**
	 * The primary key comes from the backend rather than being generated, so createOrUpdate with
	 * an id already in the table updates that row instead of adding a second one. The Gson keys
	 * (ID, CC, CD, RC, BE, LE, IE) are the same attribute names that getDTOFromSoap reads.
	 */
	@DatabaseField(dataType = DataType.LONG, id = true, canBeNull = false)
	@SerializedName("ID")
	private long id;
	
	@DatabaseField(dataType = DataType.STRING, width = 15, canBeNull = false)
	@SerializedName("CC")
	private String code;
	
	@DatabaseField(dataType = DataType.STRING, width = 50, canBeNull = false)
	@SerializedName("CD")
	private String description;
	
	@DatabaseField(dataType = DataType.BOOLEAN, columnName = COLUMN_ROUTE_SERVICE_CONTRACT, canBeNull = false)
	@SerializedName("RC")
	private boolean routeServiceContract;
	
	@DatabaseField(dataType = DataType.BOOLEAN, columnName = COLUMN_BILLING_EDITABLE, canBeNull = false)
	@SerializedName("BE")
	private boolean billingEditable;
	
	@DatabaseField(dataType = DataType.BOOLEAN, columnName = COLUMN_LOGISTICS_EDITABLE, canBeNull = false)
	@SerializedName("LE")
	private boolean logisticsEditable;
	
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
	@SerializedName("IE")
	private boolean insuranceEditable;
	
	/**
	 * There is no SerializedName here, so Gson leaves this null; both save methods set it before
	 * writing. foreignAutoRefresh loads the parent whenever a contract is queried, and the column
	 * definition declares on delete cascade toward MobileDeviceDataDTO.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceDataDTO;
	
	/**
	 * Neither list has a DatabaseField, so ORMLite does not store them in this table; they only
	 * carry the children parsed from JSON until saveRsContractList passes this contract to the
	 * child save methods.
	 */
	@SerializedName("RCPL")
	private List<RSContractProdDTO> rsContractProducList;
	
	@SerializedName("RCL")
	private List<RSCPerCustomerDTO> rscPerCustomerList;

	private static final String TAG = RSContractDTO.class.getCanonicalName();

	/**
	 * ORMLite needs a no-argument constructor to build rows. It starts id at -1, which stays only
	 * if nothing sets it: the SOAP path calls setId, and Gson overwrites it when the JSON has an
	 * ID key.
	 */
	public RSContractDTO() {
		this(-1);
	}
	
	public RSContractDTO(long id) {
		this.id = id;
	}
	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the routeServiceContract
	 */
	public boolean isRouteServiceContract() {
		return routeServiceContract;
	}

	/**
	 * @param routeServiceContract
	 *            the routeServiceContract to set
	 */
	public void setRouteServiceContract(boolean routeServiceContract) {
		this.routeServiceContract = routeServiceContract;
	}

	/**
	 * @return the billingEditable
	 */
	public boolean isBillingEditable() {
		return billingEditable;
	}

	/**
	 * @param billingEditable
	 *            the billingEditable to set
	 */
	public void setBillingEditable(boolean billingEditable) {
		this.billingEditable = billingEditable;
	}

	/**
	 * @return the logisticsEditable
	 */
	public boolean isLogisticsEditable() {
		return logisticsEditable;
	}

	/**
	 * @param logisticsEditable
	 *            the logisticsEditable to set
	 */
	public void setLogisticsEditable(boolean logisticsEditable) {
		this.logisticsEditable = logisticsEditable;
	}

	/**
	 * @return the insuranceEditable
	 */
	public boolean isInsuranceEditable() {
		return insuranceEditable;
	}

	/**
	 * @param insuranceEditable
	 *            the insuranceEditable to set
	 */
	public void setInsuranceEditable(boolean insuranceEditable) {
		this.insuranceEditable = insuranceEditable;
	}

	/**
	 * @return the mobileDeviceDataDTO
	 */
	public MobileDeviceDataDTO getMobileDeviceDataDTO() {
		return mobileDeviceDataDTO;
	}

	/**
	 * @param mobileDeviceDataDTO
	 *            the mobileDeviceDataDTO to set
	 */
	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}

	public List<RSContractProdDTO> getRsContractProducList() {
		return rsContractProducList;
	}
	
	public void setRsContractProducList(List<RSContractProdDTO> rsContractProducList) {
		this.rsContractProducList = rsContractProducList;
	}
	
	public List<RSCPerCustomerDTO> getRscPerCustomerList() {
		return rscPerCustomerList;
	}
	
	public void setRscPerCustomerList(List<RSCPerCustomerDTO> rscPerCustomerList) {
		this.rscPerCustomerList = rscPerCustomerList;
	}
	
	/**
	 * For each entry under the parent's rsContractList property, this builds a contract from its
	 * attributes, links it to parentMobileDeviceData, writes it, then reads its child lists. Ids
	 * are returned in the same order as the SOAP entries, for example entries with ID 7 and 9 give
	 * [7, 9]. Every entry must be a SoapObject, or the cast throws ClassCastException.
	 */
	public static List<Long> getDTOFromSoap(SoapObject parent, MobileDeviceDataDTO parentMobileDeviceData) {
		List<Long> idList = new ArrayList<Long>();
		SoapObject soapRsContractList = (SoapObject) parent.getProperty("rsContractList");
		for (int i = 0; i < soapRsContractList.getPropertyCount(); i++) {
			SoapObject rsContractSoap = (SoapObject) soapRsContractList.getProperty(i);
			RSContractDTO rSContractDTO = new RSContractDTO();
			rSContractDTO.setId(Utils.parseLongAttr(rsContractSoap, "ID"));
			rSContractDTO.setCode(Utils.parseStringAttr(rsContractSoap, "CC"));
			rSContractDTO.setDescription(Utils.parseStringAttr(rsContractSoap, "CD"));
			rSContractDTO.setRouteServiceContract(Utils.parseBooleanAttr(rsContractSoap, "RC"));
			rSContractDTO.setBillingEditable(Utils.parseBooleanAttr(rsContractSoap, "BE"));
			rSContractDTO.setLogisticsEditable(Utils.parseBooleanAttr(rsContractSoap, "LE"));
			rSContractDTO.setInsuranceEditable(Utils.parseBooleanAttr(rsContractSoap, "IE"));
			// The id is recorded as soon as it is parsed, before the row and its children are
			// written.
			idList.add(rSContractDTO.getId());

			rSContractDTO.setMobileDeviceDataDTO(parentMobileDeviceData);

			// The contract is written before its children so that their foreign keys point to an
			// existing row.
			DatabaseHelper.getInstance().getContractDBManager().createOrUpdate(rSContractDTO);

			// save contract product list - OLD
			if (rsContractSoap.hasProperty("rsContractProdList") && ((SoapObject) rsContractSoap.getProperty("rsContractProdList")).getPropertyCount() > 0) {
				RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProd data");
				RSContractProdDTO.getOldDTOFromSoap(rsContractSoap, rSContractDTO);
				RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProd data");
			}

			// save customer per contract list
			if (rsContractSoap.hasProperty("rscPerCustomerList")) {
				RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rscPerCustomer data");
				RSCPerCustomerDTO.getDTOFromSoap(rsContractSoap, rSContractDTO);
				RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rscPerCustomer data");
			}
		}
		
		return idList;
	}

	/**
	 * REST counterpart of getDTOFromSoap: Gson has already filled the fields and child lists, so
	 * this only adds the parent link and saves. When Utils.isEmptyList reports no contracts,
	 * nothing is written and nothing is logged. For each contract the order is contract, then
	 * products, then per-customer rows.
	 */
	public static void saveRsContractList(MobileDeviceRestDataDTO mobileDeviceRestData) {
		List<RSContractDTO> rsContractList = mobileDeviceRestData.getRsContractList();
		if (!Utils.isEmptyList(rsContractList)) {
			RaLog.d(RSContractDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContract data");
			for (RSContractDTO rsContractDTO : rsContractList) {
				// The REST data object is accepted as the parent because it is a
				// MobileDeviceDataDTO. This must be set here because the JSON does not carry the
				// parent.
				rsContractDTO.setMobileDeviceDataDTO(mobileDeviceRestData);
				DatabaseHelper.getInstance().getContractDBManager().createOrUpdate(rsContractDTO);
				RSContractProdDTO.saveContractProdList(rsContractDTO);
				RSCPerCustomerDTO.saveRscPerCustomerList(rsContractDTO);
			}
			RaLog.d(RSContractDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rsContract data");
		}
	}
}
