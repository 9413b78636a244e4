/*
 * Stores the delivery frequencies of a contract product in the RSContractProdComplDelFreqDTO
 * table, read either from SOAP or from Gson-filled REST objects. Each row belongs to a parent
 * RSContractProdDTO that must already be saved, and the pair of frequency and parent id is
 * declared unique. SOAP entries are written one by one, while a REST list is linked to its parent
 * and written in one batch.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdComplDelFreqDBManager;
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
 * This class holds the delivery frequencies of the contract products.
 *
 */
@DatabaseTable(daoClass=RSContractProdComplDelFreqDBManager.class, tableName="RSContractProdComplDelFreqDTO")
public class RSContractProdComplDelFreqDTO implements Serializable {
		
	public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
	public static final String COLUMN_DELIVERY_FREQ = "deliveryFrequency";
	
	/**
	 * The id is generated by the database; transient keeps it out of Java serialization and out of
	 * Gson.
	 */
	@DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private transient long id;
	
	/**
	 * Data field to hold temporary contract product id received from the backend
	 */
	@SerializedName("ID")
	private long contractProdIDTemp;

	/**
	 * Holds the delivery frequency of the contract product
	 */
	@SerializedName("DF")
	@DatabaseField(columnName = COLUMN_DELIVERY_FREQ, dataType = DataType.INTEGER, uniqueCombo = true, canBeNull = false)
	private int deliveryFrequency;

	/**
	 * Combined with deliveryFrequency as a unique pair, so each product can hold a given frequency
	 * value only once. The column definition declares cascade delete from RSContractProdDTO.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_CONTRACTPROD_ID, canBeNull = false, uniqueCombo = true, columnDefinition = "long references RSContractProdDTO(id) on delete cascade")
	private RSContractProdDTO contractProdDTO;
	
	public RSContractProdDTO getContractProdDTO() {
		return contractProdDTO;
	}

	public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
		this.contractProdDTO = contractProdDTO;
	}

	public int getDeliveryFrequency() {
		return deliveryFrequency;
	}

	public void setDeliveryFrequency(int deliveryFrequency) {
		this.deliveryFrequency = deliveryFrequency;
	}
	
	/**
	 * Reads the rsContractProdComplDelFreqList property of parent and creates one row per entry,
	 * each linked to rsContractProdDTO. Only the DF attribute is read from an entry.
	 */
	public static void getDTOFromSoap(SoapObject parent, RSContractProdDTO rsContractProdDTO) {
		SoapObject soapDeliveryFreqList = (SoapObject) parent.getProperty("rsContractProdComplDelFreqList");

		for (int i = 0; i < soapDeliveryFreqList.getPropertyCount(); i++) {
			SoapObject contractProdChngSoap = (SoapObject) soapDeliveryFreqList.getProperty(i);
			
			RSContractProdComplDelFreqDTO rsContractProdComplDelFreqDTO = new RSContractProdComplDelFreqDTO();
			rsContractProdComplDelFreqDTO.setContractProdDTO(rsContractProdDTO);
			rsContractProdComplDelFreqDTO.setDeliveryFrequency(Utils.parseIntAttr(contractProdChngSoap, "DF"));
			
			// Each frequency is written separately, unlike the batch write in
			// saveRSContractProdComplDelFreqList.
			DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().createOrUpdate(rsContractProdComplDelFreqDTO);
		}
	}
	
	/**
	 * REST path: the list is already filled by Gson, so this only links each item to the product
	 * and saves them. An empty list, as judged by Utils.isEmptyList, writes nothing.
	 */
	public static void saveRSContractProdComplDelFreqList(RSContractProdDTO rsContractProdDTO) {
		List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList = rsContractProdDTO.getRsContractProdComplDelFreqList();
		if (!Utils.isEmptyList(rsContractProdComplDelFreqList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
			for (RSContractProdComplDelFreqDTO rsContractProdComplDelFreqDTO : rsContractProdComplDelFreqList) {
				rsContractProdComplDelFreqDTO.setContractProdDTO(rsContractProdDTO);
			}
			// One batch call is made for the whole list after every item has its parent set.
			DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().createOrUpdateListOfRecordsInBatch(rsContractProdComplDelFreqList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
		}
	}

}
