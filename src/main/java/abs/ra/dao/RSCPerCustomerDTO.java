/*
 * Links one RSContractDTO to one CustomerDTO as a row of the ORMLite table RSCPerCustomerDTO, with
 * cascade delete declared on both foreign keys. getDTOFromSoap builds a row for each child of the
 * rscPerCustomerList SOAP property and saves each with createOrUpdate. saveRscPerCustomerList
 * takes the contract's Gson-filled list and saves it in one batch. Both set the contract passed in
 * as the parent.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSCPerCustomerDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSCPerCustomerDBManager.class, tableName = "RSCPerCustomerDTO")
public class RSCPerCustomerDTO implements Serializable {

	public static final String COLUMN_CONTRACT_ID = "contract_id";
	
	public static final String COLUMN_CUSTOMER_ID = "customer_id";
	
	/**
	 * transient keeps Gson from reading or writing the locally generated id.
	 */
	@DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private transient long id;
	
	
	@DatabaseField(columnDefinition = "long references RSContractDTO(id) on delete cascade", columnName = COLUMN_CONTRACT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private RSContractDTO contractDTO;
	
	@DatabaseField(columnDefinition = "long references CustomerDTO(id) on delete cascade", columnName = COLUMN_CUSTOMER_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private CustomerDTO customerDTO;
	
	@SerializedName(value="ID")
	private long contractIDTemp;
	
	/**
	 * The customer number from the CN key; the REST loader turns it into a CustomerDTO reference
	 * that holds only that id.
	 */
	@SerializedName(value="CN")
	private long customerIDTemp;

	public RSContractDTO getContractDTO() {
		return contractDTO;
	}

	public void setContractDTO(RSContractDTO contractDTO) {
		this.contractDTO = contractDTO;
	}

	public CustomerDTO getCustomerDTO() {
		return customerDTO;
	}

	public void setCustomerDTO(CustomerDTO customerDTO) {
		this.customerDTO = customerDTO;
	}
	
	public static void getDTOFromSoap(SoapObject soapObject, RSContractDTO contract) {
		SoapObject rscPerCustomerListObj = (SoapObject) soapObject.getProperty("rscPerCustomerList");
		for(int i = 0; i < rscPerCustomerListObj.getPropertyCount(); i++) {
			SoapObject rscCustomerObj = (SoapObject) rscPerCustomerListObj.getProperty(i);
			
			RSCPerCustomerDTO rscPerCustomer = new RSCPerCustomerDTO();
			rscPerCustomer.setContractDTO(contract);
			// CN is read with parseLongAttr, not the safelyParse variant used by the other SOAP
			// loaders here.
			rscPerCustomer.setCustomerDTO(new CustomerDTO(Utils.parseLongAttr(rscCustomerObj, "CN")));
			
			DatabaseHelper.getInstance().getRSCPerCustomerDBManager().createOrUpdate(rscPerCustomer);
		}
	}

	/**
	 * Does nothing when the contract's list is empty. Unlike ProductSizeDTO, existing rows are not
	 * cleared first, so each record is only added or updated.
	 */
	public static void saveRscPerCustomerList(
			RSContractDTO rscContract) {
		List<RSCPerCustomerDTO> rscPerCustomerList = rscContract.getRscPerCustomerList();
		if (!Utils.isEmptyList(rscPerCustomerList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rscPerCustomer data");
			
			for(RSCPerCustomerDTO rscPerCustomer : rscPerCustomerList){
				rscPerCustomer.setContractDTO(rscContract);
				rscPerCustomer.setCustomerDTO(new CustomerDTO(rscPerCustomer.customerIDTemp));
			}
			DatabaseHelper.getInstance().getRSCPerCustomerDBManager()
					.createOrUpdateListOfRecordsInBatch(rscPerCustomerList);
			
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving rscPerCustomer data");
		}
	}
}
