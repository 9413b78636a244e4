/*
 * Represents an open item on a customer's account (description, transaction date, debit/credit
 * flag, open amount and several flags), stored in a table linked to both a customer and the
 * device-data record it came with. The SOAP loader builds each entry from attributes and saves it
 * immediately. The REST loader takes entries Gson already filled, turns the customer id held in
 * customerIDTemp into the customer link, sets the parent and saves each one. Two fields, checked
 * and appliedAmount, have no database annotation, so they exist only on the in-memory object and
 * are lost when a row is read back.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.OpenInvoiceDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = OpenInvoiceDBManager.class, tableName = "OpenInvoiceDTO")
public class OpenInvoiceDTO implements Serializable {
	
	/**
	 * These names match the columnName values below (for id, the default name taken from the
	 * field), so queries built elsewhere can refer to the columns without literals.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CUSTOMER_ID = "customer_id";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_TRANSACTION_DATE = "transactionDate";
	public static final String COLUMN_DEBIT_CREDIT = "debitCredit";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	public static final String COLUMN_INVOICE_YN = "invoiceYN";
	public static final String COLUMN_OVER_PAYMENT = "overPayment";
	public static final String COLUMN_MISCELLANEOUS_TRANSACTION = "miscellaneousTransaction";
	public static final String COLUMN_DEL_TO_CUSTOMER_ID = "deltocustomer_id";

	@DatabaseField(canBeNull = false, dataType = DataType.LONG, id = true)
	@SerializedName("ID")
	private long id;

	/**
	 * Only the customer's id is stored, and the SQL definition deletes the invoice when that
	 * customer row is deleted. JSON never fills this field directly: the REST path builds it from
	 * customerIDTemp and the SOAP path from the "CU" attribute.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = COLUMN_CUSTOMER_ID, columnDefinition = "long references CustomerDTO(id) on delete cascade")
	private CustomerDTO customerDTO;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 16, columnName = COLUMN_DESCRIPTION)
	@SerializedName("DE")
	private String description;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_TRANSACTION_DATE)
	@SerializedName("TD")
	private long transactionDate;

	/**
	 * A one-character column; the value is copied verbatim from "DC", and its content is not
	 * checked here.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 1, columnName = COLUMN_DEBIT_CREDIT)
	@SerializedName("DC")
	private String debitCredit;

	/**
	 * No columnName is given, so the column takes the field name, and no constant exists for it.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("AM")
	private double openAmount;

	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_INVOICE_YN)
	@SerializedName("INV")
	private boolean invoiceYN ;

	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_OVER_PAYMENT)
	@SerializedName("OP")
	private boolean overPayment ;

	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_MISCELLANEOUS_TRANSACTION)
	@SerializedName("MT")
	private boolean miscellaneousTransaction ;

	/**
	 * A plain number rather than a foreign key, so no customer row has to exist for it and no
	 * cascade applies. The SOAP loader reads it with the safely-named parser, unlike most fields
	 * here.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_DEL_TO_CUSTOMER_ID)
	@SerializedName("DT")
	private long delToCustomerID ;

	/**
	 * Links the invoice to its device-data record; deleting that record deletes the invoice
	 * through the SQL cascade.
	 */
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceDataDTO;

	/**
	 * Receives "CU" from JSON only. It has no column, and saveOpenInvoiceList copies it into
	 * customerDTO before saving.
	 */
	@SerializedName("CU")
	private long customerIDTemp ;
	
	/**
	 * Has no column, so it starts false on every object and is never saved. With no
	 * SerializedName, Gson maps it under its own field name.
	 */
	private boolean checked;
	
	/**
	 * Also not persisted. It starts at 0.0 and is independent of openAmount, which this class
	 * never changes.
	 */
	private double appliedAmount;
	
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(long transactionDate) {
		this.transactionDate = transactionDate;
	}

	public String getDebitCredit() {
		return debitCredit;
	}

	public void setDebitCredit(String debitCredit) {
		this.debitCredit = debitCredit;
	}

	public double getOpenAmount() {
		return openAmount;
	}

	public void setOpenAmount(double openAmount) {
		this.openAmount = openAmount;
	}

	public MobileDeviceDataDTO getMobileDeviceDataDTO() {
		return mobileDeviceDataDTO;
	}

	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}
	
    public boolean isOverPayment() {
		return overPayment;
	}

	public void setOverPayment(boolean overPayment) {
		this.overPayment = overPayment;
	}

	public boolean isInvoiceYN() {
		return invoiceYN;
	}

	public void setInvoiceYN(boolean invoiceYN) {
		this.invoiceYN = invoiceYN;
	}

    public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public double getAppliedAmount() {
		return appliedAmount;
	}

	public void setAppliedAmount(double appliedAmount) {
		this.appliedAmount = appliedAmount;
	}

	
	public boolean isMiscellaneousTransaction() {
		return miscellaneousTransaction;
	}

	public void setMiscellaneousTransaction(boolean miscellaneousTransaction) {
		this.miscellaneousTransaction = miscellaneousTransaction;
	}
  
    public long getDelToCustomerID() {
		return delToCustomerID;
	}

	public void setDelToCustomerID(long delToCustomerID) {
		this.delToCustomerID = delToCustomerID;
	}

	/**
	 * Expects an "openInvoiceList" child made of SoapObject items. The customer link is a
	 * CustomerDTO built from the "CU" id alone, which is all the foreign column stores. Each entry
	 * is saved as soon as it is built, so a repeated id updates its row.
	 */
	public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO mobileDeviceDataDTO) {
		SoapObject soapList = (SoapObject) response.getProperty("openInvoiceList");
		for (int i = 0; i < soapList.getPropertyCount(); i++) {
			SoapObject soapItem = (SoapObject) soapList.getProperty(i);
			OpenInvoiceDTO openInvoice = new OpenInvoiceDTO();
			openInvoice.setId(Utils.parseLongAttr(soapItem, "ID"));
			openInvoice.setCustomerDTO(new CustomerDTO(Utils.parseLongAttr(soapItem, "CU").longValue()));
			openInvoice.setDescription(Utils.parseStringAttr(soapItem, "DE"));
			openInvoice.setTransactionDate(Utils.parseLongAttr(soapItem, "TD"));
			openInvoice.setDebitCredit(Utils.parseStringAttr(soapItem, "DC"));
			openInvoice.setOpenAmount(Utils.parseDoubleAttr(soapItem, "AM"));
			openInvoice.setInvoiceYN(Utils.parseBooleanAttr(soapItem, "INV"));
			openInvoice.setMobileDeviceDataDTO(mobileDeviceDataDTO);
			openInvoice.setOverPayment(Utils.parseBooleanAttr(soapItem, "OP"));
			openInvoice.setMiscellaneousTransaction(Utils.parseBooleanAttr(soapItem, "MT"));
			openInvoice.setDelToCustomerID(Utils.safelyParseLongAttr(soapItem, "DT"));
			DatabaseHelper.getInstance().getOpenInvoiceDBManager().createOrUpdate(openInvoice);
		}
	}

	public static void saveOpenInvoiceList(MobileDeviceRestDataDTO modRestDataDTO){
		List<OpenInvoiceDTO> list = modRestDataDTO.getOpenInvoiceList();
		
		// A list that Utils.isEmptyList rejects skips the logging and every write.
		if(!Utils.isEmptyList(list)){
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving openInvoice data");
			// Both foreign links must be filled before saving because both columns are declared
			// non-null. The REST payload is passed as the parent, which works because it is a
			// MobileDeviceDataDTO subtype.
			for(OpenInvoiceDTO dto : list){
				dto.setCustomerDTO(new CustomerDTO(dto.customerIDTemp));
				dto.setMobileDeviceDataDTO(modRestDataDTO);
				// Each entry is written on its own with createOrUpdate, not through a batch call.
				DatabaseHelper.getInstance().getOpenInvoiceDBManager().createOrUpdate(dto);
			}
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving openInvoice data");
		}
	}

}
