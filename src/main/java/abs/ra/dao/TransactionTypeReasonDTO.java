/*
 * Maps a mobile device data record, a reason code and a transaction type id, with a sequence
 * number, and stores each mapping as an ORMLite row. getDTOFromSoap builds the mappings from the
 * SOAP "transTypeReasonList" items and returns them unsaved. saveTransactionTypeReasonList takes
 * the Gson-parsed list from a MobileDeviceRestDataDTO and writes it in one batch. Both look up the
 * reason code by the RI id, log and skip items whose code is not stored, attach the device record,
 * and drop mappings that existsTransactionType reports as already present.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionTypeReasonDBManager;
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

/**
 * A mapping between MD, Reason Code and TransactionType;
 */
@DatabaseTable(daoClass = TransactionTypeReasonDBManager.class, tableName = "TransactionTypeReasonDTO")
public class TransactionTypeReasonDTO implements Serializable {

	private static final String	TAG							= TransactionTypeReasonDTO.class.getName();

	// Column names or properties of this class
	public static final String	COLUMN_NAME_SEQUENCE_NUMBER	= "sequenceNumber";
	public static final String	COLUMN_NAME_TRANSACTION_TYPE_ID			= "transactionType_ID";
	public static final String	COLUMN_NAME_REASONCODE_ID			= "reasonCode_id";
	public static final String	COLUMN_NAME_MOBILE_DEVICEDATADTO_ID			= "mobileDeviceDataDTO_ID";

	@DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private long				id;

	/**
	 * Deleted together with its device record. With foreignAutoRefresh off, a loaded row carries a
	 * MobileDeviceDataDTO that has only its id set.
	 */
	@DatabaseField(foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", foreignAutoRefresh = false, columnName = COLUMN_NAME_MOBILE_DEVICEDATADTO_ID, canBeNull = false)
	private MobileDeviceDataDTO	mobileDeviceData;

	/**
	 * Deleted together with its reason code; as above, only the id is filled when a row is read.
	 */
	@DatabaseField(foreign = true, columnDefinition = "long references ReasonCodeDTO(id) on delete cascade", foreignAutoRefresh = false, columnName = COLUMN_NAME_REASONCODE_ID, canBeNull = false)
	private ReasonCodeDTO		reasonCode;

	/**
	 * Transaction type id from key TI, stored as a plain value rather than a foreign key.
	 */
	@SerializedName("TI")
	@DatabaseField(dataType = DataType.LONG, index = false, columnName = COLUMN_NAME_TRANSACTION_TYPE_ID, canBeNull = false)
	private long				transactionTypeID;

	/**
	 * Sequence number from key SN.
	 */
	@SerializedName("SN")
	@DatabaseField(dataType = DataType.LONG, columnName = COLUMN_NAME_SEQUENCE_NUMBER, canBeNull = false)
	private long				sequenceNumber;

	// This variable is strictly used, and exists, for parsing the DTO from JSON
	@SerializedName("RI")
	private long				reasonCodeTemp;

	public TransactionTypeReasonDTO() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public long getTransactionTypeID() {
		return transactionTypeID;
	}

	public void setTransactionTypeID(long transactionTypeID) {
		this.transactionTypeID = transactionTypeID;
	}

	public ReasonCodeDTO getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCodeDTO reasonCode) {
		this.reasonCode = reasonCode;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getReasonCodeTemp() {
		return reasonCodeTemp;
	}

	public void setReasonCodeTemp(long reasonCodeTemp) {
		this.reasonCodeTemp = reasonCodeTemp;
	}

	/**
	 * Returns null rather than an empty list when every item is skipped or already stored, so
	 * callers must check for null. Nothing is saved here.
	 */
	public static ArrayList<TransactionTypeReasonDTO> getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mdDTO) {
		ArrayList<TransactionTypeReasonDTO> resultList = new ArrayList<TransactionTypeReasonDTO>();
		String tagName = "transTypeReasonList";
		SoapObject codesToMapSoap = null;
		SoapObject itemSoap = null;
		ReasonCodeDTO rcDTO;

		codesToMapSoap = (SoapObject) soapObject.getProperty(tagName);
		for (int i = 0; i < codesToMapSoap.getPropertyCount(); ++i) {
			itemSoap = (SoapObject) codesToMapSoap.getProperty(i);
			TransactionTypeReasonDTO dto = new TransactionTypeReasonDTO();

			dto.setTransactionTypeID(Utils.safelyParseLongAttr(itemSoap, "TI"));
			dto.setSequenceNumber(Utils.safelyParseLongAttr(itemSoap, "SN"));

			// Uses the RI value as the primary key of the stored reason codes. A miss is logged
			// and the item dropped, not thrown.
			rcDTO = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(Utils.safelyParseLongAttr(itemSoap, "RI"));
			if (rcDTO == null) {
				Exception ex = new Exception("Reason Code ID " + Utils.safelyParseLongAttr(itemSoap, "RI") + " is not marked to be exported on PDA on Abssolute");
				RaLog.e(TAG, ex);
				continue;
			} else {
				dto.setReasonCode(rcDTO);
			}

			dto.setMobileDeviceData(mdDTO);

			// Duplicates are checked only against stored rows, not against items already in
			// resultList, so two equal items in one response are both kept.
			if (!DatabaseHelper.getInstance().getTransTypeReasonDBMgr().existsTransactionType(dto.getMobileDeviceData().getId(), dto.getReasonCode().getReasonCodeID(),
					dto.getTransactionTypeID())) {
				resultList.add(dto);
			}
		}

		return resultList.isEmpty() ? null : resultList;
	}

	/**
	 * Does nothing, not even logging, when Utils.isEmptyList reports the incoming list empty.
	 */
	public static void saveTransactionTypeReasonList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		List<TransactionTypeReasonDTO> ttrlt = mobileDeviceRestDataDTO.getTransTypeReasonList();
		List<TransactionTypeReasonDTO> ttrlt2Save = new ArrayList<TransactionTypeReasonDTO>();

		if (!Utils.isEmptyList(ttrlt)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving transaction type reason list");

			for (TransactionTypeReasonDTO ttrd : ttrlt) {
				// reasonCodeTemp holds the RI id from JSON and is used here to look up the stored
				// reason code.
				ReasonCodeDTO rcDTO = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(ttrd.getReasonCodeTemp());

				if (rcDTO == null) {
					Exception ex = new Exception("Reason Code ID " + ttrd.getReasonCodeTemp() + " is not marked to be exported on PDA on Abssolute");
					RaLog.e(TAG, ex);
					continue;
				} else {
					ttrd.setReasonCode(rcDTO);
				}

				// The REST object is itself the device record. Its id must already be set, because
				// the existence check and the foreign key both use getId().
				ttrd.setMobileDeviceData(mobileDeviceRestDataDTO);

				if (!DatabaseHelper.getInstance().getTransTypeReasonDBMgr().existsTransactionType(ttrd.getMobileDeviceData().getId(), ttrd.getReasonCode().getReasonCodeID(),
						ttrd.getTransactionTypeID())) {
					ttrlt2Save.add(ttrd);
				}
			}

			// The batch call is skipped when every item was dropped.
			if(!Utils.isEmptyList(ttrlt2Save)) {
				DatabaseHelper.getInstance().getTransTypeReasonDBMgr().createOrUpdateListOfRecordsInBatch(ttrlt2Save);
			}
			
			RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": End saving transaction type reason list");
		}
	}
}
