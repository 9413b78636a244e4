/*
 * Stores rent price changes of a contract product in the RSContractProdChngDTO table, read either
 * from SOAP or from Gson-filled REST objects. Each row is linked to a parent RSContractProdDTO
 * that must already be saved, and the pair of changes and parent id is declared unique. The SOAP
 * path writes one row per entry, while the REST path sets the parent on the whole list and writes
 * it in one batch.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdChngDBManager;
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
 * DTO for Contract Product Changes, such as a changed rent price of a
 * contract product.
 *
 */
@DatabaseTable(daoClass=RSContractProdChngDBManager.class, tableName="RSContractProdChngDTO")
public class RSContractProdChngDTO implements Serializable {
		
	public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
	public static final String COLUMN_CHANGES = "changes";
	
	/**
	 * The id is generated by the database. transient keeps it out of Java serialization, and Gson
	 * also skips transient fields by default, so JSON never supplies it.
	 */
	@DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private transient long id;
	
	/**
	 * Data field to hold temporary contract product id received from the backend
	 */
	@SerializedName("ID")
	private long contractProdIDTemp;
	
	/**
	 * Holds the changes of the rent price
	 */
	@SerializedName("CH")
	@DatabaseField(dataType = DataType.INTEGER, uniqueCombo = true, canBeNull = false)
	private int changes;
	
	/**
	 * DOUBLE_OBJ keeps the column nullable, so a change without a rent price is stored as null
	 * rather than 0.
	 */
	@SerializedName("RP")
	@DatabaseField(dataType = DataType.DOUBLE_OBJ)
	private Double rentPrice;
	
	/**
	 * newRentPrice has no DatabaseField, so it lives only in memory. With no SerializedName, Gson
	 * maps it by its field name.
	 */
	private Double newRentPrice;

	/**
	 * Together with changes, this forms a unique combination, so a product can have at most one
	 * row per changes value. The column definition declares cascade delete from RSContractProdDTO.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_CONTRACTPROD_ID, canBeNull = false, uniqueCombo = true, columnDefinition = "long references RSContractProdDTO(id) on delete cascade")
	private RSContractProdDTO contractProdDTO;
	
	/**
	 * @return the contractProdDTO
	 */
	public RSContractProdDTO getContractProdDTO() {
		return contractProdDTO;
	}

	/**
	 * @param contractProdDTO the contractProdDTO to set
	 */
	public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
		this.contractProdDTO = contractProdDTO;
	}

	/**
	 * @return the changes
	 */
	public int getChanges() {
		return changes;
	}

	/**
	 * @param changes the changes to set
	 */
	public void setChanges(int changes) {
		this.changes = changes;
	}

	/**
	 * @return the rentPrice
	 */
	public Double getRentPrice() {
		return rentPrice;
	}

	/**
	 * @param rentPrice the rentPrice to set
	 */
	public void setRentPrice(Double rentPrice) {
		this.rentPrice = rentPrice;
	}

	public Double getNewRentPrice() {
		return newRentPrice;
	}
	
	public void setNewRentPrice(Double newRentPrice) {
		this.newRentPrice = newRentPrice;
	}
	
	/**
	 * The second argument, whatever its name, is the parent product that each new row is linked
	 * to. Entries are read from the rsContractProdChngList property of parent.
	 */
	public static void getDTOFromSoap(SoapObject parent, RSContractProdDTO mobileDeviceRestData) {
		SoapObject soapRsContractProdChngList = (SoapObject) parent.getProperty("rsContractProdChngList");
		for (int i = 0; i < soapRsContractProdChngList.getPropertyCount(); i++) {
			SoapObject contractProdChngSoap = (SoapObject) soapRsContractProdChngList.getProperty(i);
			
			RSContractProdChngDTO contractProdChngDTO =new RSContractProdChngDTO();
			contractProdChngDTO.setContractProdDTO(mobileDeviceRestData);
			contractProdChngDTO.setChanges(Utils.parseIntAttr(contractProdChngSoap, "CH"));
			contractProdChngDTO.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(contractProdChngSoap, "RP"));
			
			
			// Each entry is written separately, unlike the batch write in
			// saveContractProdChngList.
			DatabaseHelper.getInstance().getContractProdChngDBManager().createOrUpdate(contractProdChngDTO);
		}
	}
	
	/**
	 * Links every change in the product's Gson-filled list to that product, then writes all of
	 * them in one batch. When Utils.isEmptyList reports the list empty, nothing happens.
	 */
	public static void saveContractProdChngList(RSContractProdDTO contractProdDTO) {
		List<RSContractProdChngDTO> rsContractProdChngList = contractProdDTO.getRsContractProdChngList();
		if (!Utils.isEmptyList(rsContractProdChngList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
			for (RSContractProdChngDTO rsContractProdChngDTO : rsContractProdChngList) {
				// The parent must be set on all items before the batch write, because the JSON
				// does not carry it.
				rsContractProdChngDTO.setContractProdDTO(contractProdDTO);
			}
			DatabaseHelper.getInstance().getContractProdChngDBManager().createOrUpdateListOfRecordsInBatch(rsContractProdChngList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
		}
	}

}
