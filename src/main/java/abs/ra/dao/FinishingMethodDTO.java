/*
 * Keeps the finishing methods of a mobile device data record as ORMLite rows, each linked to
 * MobileDeviceDataDTO by a cascading foreign key. The SOAP path parses and saves each entry one at
 * a time. The REST path takes a Gson-deserialized list, fills in missing descriptions, and writes
 * the list in one batch. Unlike the emblem template and delivery scheme imports, nothing is
 * inactivated before saving.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.FinishingMethodDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "FinishingMethodDTO", daoClass = FinishingMethodDBManager.class)
public class FinishingMethodDTO implements Serializable {

	public static final String COLUMN_FINISHING_METHOD_CODE = "finishingMethodCode";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

	/**
	 * The primary key is the server-assigned id, so createOrUpdate replaces a row that has the
	 * same id.
	 */
	@DatabaseField(id = true, generatedId = false, canBeNull = false, dataType = DataType.LONG)
	@SerializedName("ID")
	private long id;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 6)
	@SerializedName("FC")
	private String finishingMethodCode;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	@SerializedName("FD")
	private String finishingMethodDescription;

	/**
	 * The mobile device data this finishing method belongs to; deleted together with it.
	 */
	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",  foreignAutoRefresh = true)
	private MobileDeviceDataDTO mobileDeviceData;

	public FinishingMethodDTO() {
		// -1 marks an instance whose server id has not been set yet.
		this(-1);
	}

	public FinishingMethodDTO(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFinishingMethodCode() {
		return this.finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescription() {
		return this.finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return this.mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	/**
	 * Reads the "finishingMethodList" child and maps the ID, FC and FD attributes of each entry.
	 * Each method is linked to mdDto and saved immediately, so an exception partway through leaves
	 * the earlier entries saved.
	 */
	public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mdDto) {
		SoapObject soap1 = (SoapObject) soap.getProperty("finishingMethodList");
		FinishingMethodDTO finishingMethodDto;
		for (int i = 0; i < soap1.getPropertyCount(); i++) {
			SoapObject soap2 = (SoapObject) soap1.getProperty(i);
			finishingMethodDto = new FinishingMethodDTO();
			finishingMethodDto.setId(Utils.safelyParseLongAttr(soap2, "ID"));
			finishingMethodDto.setFinishingMethodCode(Utils.safelyParseStringAttr(soap2, "FC"));
			finishingMethodDto.setFinishingMethodDescription(Utils.safelyParseStringAttr(soap2, "FD"));
			finishingMethodDto.setMobileDeviceData(mdDto);
			DatabaseHelper.getInstance().getFinishingMethodDBMgr().createOrUpdate(finishingMethodDto);
		}
	}

	@Override
	public String toString() {
		// Returns the description as the display text. On the REST path it is at least "" after
		// saving, but on the SOAP path it may still be null.
		return getFinishingMethodDescription();
	}

	public static void saveFinishingMethodList(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		final List<FinishingMethodDTO> finishingMethodDTOList = mobileDeviceRestDataDTO.getFinishingMethodList();
		// A null or empty list skips both the logging and the database write.
		if ((finishingMethodDTOList != null) && !finishingMethodDTOList.isEmpty()) {

			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving finishing method list");
			for (final FinishingMethodDTO finishingMethodDTO : finishingMethodDTOList) {
				finishingMethodDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
				// The description column is declared non-null, so a missing value is replaced with
				// "" before the batch write; a null here would make the insert fail.
				if (finishingMethodDTO.getFinishingMethodDescription() == null) {
					finishingMethodDTO.setFinishingMethodDescription("");
				}
			}
			DatabaseHelper.getInstance().getFinishingMethodDBMgr().createOrUpdateListOfRecordsInBatch(finishingMethodDTOList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving finishing method list");
		}
	}
}
