/*
 * Stores the per-line-type flag that says whether a line type counts toward the invoice minimum.
 * There is one row per lineType, which is also the primary key, and each row is tied to the mobile
 * device data through a cascading foreign key. Rows are built either by parsing a SOAP
 * "InvoiceLineTypeList", which returns a list or null, or by taking the Gson-filled list from
 * MobileDeviceRestDataDTO, attaching the device data and saving it in one batch.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.InvoiceLineTypeDBManager;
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

@DatabaseTable(daoClass = InvoiceLineTypeDBManager.class, tableName = "InvoiceLineTypeDTO")
public class InvoiceLineTypeDTO implements Serializable {
	public static final String COLUMN_NAME_SUBJECT_TO_MIN = "subjectToMin";
	public static final String COLUMN_NAME_LINE_TYPE = "lineType";
	public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

	/**
	 * lineType is the primary key and is taken from the server, not generated, so each line type
	 * has at most one row.
	 */
	@DatabaseField(id = true, canBeNull = false, columnName = "lineType", dataType = DataType.INTEGER)
	@SerializedName("LT")
	private int lineType;

	@DatabaseField(canBeNull = false, columnName = "subjectToMin", dataType = DataType.BOOLEAN)
	@SerializedName("STM")
	private boolean subjectToMin;

	/**
	 * Unlike the invoice's stop, this reference is not transient. Deleting the MobileDeviceDataDTO
	 * row removes these rows.
	 */
	@DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;
	
	/**
	 * The empty constructor is the no-arg constructor that ORMLite requires.
	 */
	public InvoiceLineTypeDTO() {

	}

	public InvoiceLineTypeDTO(int lineType) {
		this.lineType = lineType;
	}

	public int getLineType() {
		return lineType;
	}

	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	public void setSubjectToMin(boolean subjectToMin) {
		this.subjectToMin = subjectToMin;
	}

	public boolean isSubjectToMin() {
		return subjectToMin;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return this.mobileDeviceData;
	}

	public void setMobileDeviceData(final MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	/**
	 * Reads "InvoiceLineTypeList" without checking that it exists, and casts every child to
	 * SoapObject. It returns null rather than an empty list when there are no children, so callers
	 * must handle null. Nothing is saved here.
	 */
	public static List<InvoiceLineTypeDTO> getDTOFromSoap(SoapObject responseSchema, MobileDeviceDataDTO mobileDeviceData) {

		InvoiceLineTypeDTO invoiceLineTypeDTO;
		List<InvoiceLineTypeDTO> invoiceLineTypeDTOList = new ArrayList<>();

		SoapObject invoiceLineTypes = (SoapObject) responseSchema.getProperty("InvoiceLineTypeList");

		for (int i = 0; i < invoiceLineTypes.getPropertyCount(); i++) {

			SoapObject obj = (SoapObject) invoiceLineTypes.getProperty(i);
			invoiceLineTypeDTO = new InvoiceLineTypeDTO();
			invoiceLineTypeDTO.setLineType(Utils.safelyParseIntAttr(obj, "LT"));
			invoiceLineTypeDTO.setSubjectToMin(Utils.safelyParseBooleanAttr(obj, "STM"));
			invoiceLineTypeDTO.setMobileDeviceData(mobileDeviceData);

			invoiceLineTypeDTOList.add(invoiceLineTypeDTO);
		}

		return (invoiceLineTypeDTOList.isEmpty()) ? null : invoiceLineTypeDTOList;
	}

	/**
	 * Does nothing when the REST list is null or empty. Otherwise it links every entry to the REST
	 * data object, which is passed where a MobileDeviceDataDTO is expected, and saves them all in
	 * one batch call, logging the start and end with a timestamp.
	 */
	public static void saveInvoiceLineTypeDTOList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		// invoiceLineType list
		List<InvoiceLineTypeDTO> invoiceLineTypeDtoList = mobileDeviceRestDataDTO.getInvoiceLineTypeList();
		if (invoiceLineTypeDtoList != null && !invoiceLineTypeDtoList.isEmpty()) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving invoice type list");
			for (InvoiceLineTypeDTO invoiceLineTypeDto : invoiceLineTypeDtoList) {
				invoiceLineTypeDto.setLineType(invoiceLineTypeDto.getLineType());
				invoiceLineTypeDto.setSubjectToMin(invoiceLineTypeDto.isSubjectToMin());
				invoiceLineTypeDto.setMobileDeviceData(mobileDeviceRestDataDTO);
			}
			DatabaseHelper.getInstance().getInvoiceLineTypeDBManager().createOrUpdateListOfRecordsInBatch(invoiceLineTypeDtoList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving invoice type list");
		}
	}
}
