/*
 * Holds one invoice for a delivery stop: it is stored by ORMLite in the InvoiceDTO table, read
 * from JSON by Gson through short serialized keys, and built from SOAP responses. Each invoice
 * points to its StopDTO through a cascading foreign key. Its lines come from one of three places:
 * a lazy foreign collection when loaded from the database, invoiceLinesTemp when parsed from JSON,
 * or an in-memory array. The SOAP and REST builders first call assignEmptyForeignCollection on the
 * stop's "invoices" field and then add each finished invoice to stopDTO.getInvoices(). Description
 * getters turn the numeric status, payment and type codes into string resources.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.InvoiceDBManager;
import abs.ra.util.Utils;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * ORMLite uses InvoiceDBManager as the DAO class for this table.
 */
@DatabaseTable(tableName = "InvoiceDTO", daoClass = InvoiceDBManager.class)
public class InvoiceDTO implements Serializable {

	/**
	 * The database fills this in on insert. Until then it holds whatever the constructor set,
	 * which is -1 for the no-arg constructor.
	 */
	@DatabaseField(canBeNull = false, generatedId = true, dataType = DataType.LONG)
	private long id; // readonly, managed by database

	@SerializedName("INR")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long invoiceNumber;

	/**
	 * The wire key "ID" carries the invoice date, not the row id. The row id has no serialized
	 * name.
	 */
	@SerializedName("ID")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long invoiceDate;

	/**
	 * Because the field is transient, Java serialization and Gson skip the stop, so the builders
	 * below must set it by hand. Deleting the StopDTO row removes its invoices through the
	 * cascade.
	 */
	@DatabaseField(columnName = COLUMN_NAME_STOP_ID, canBeNull = false, foreign = true, columnDefinition = "long references StopDTO(id) on delete cascade")
	private transient StopDTO stop;

	/**
	 * The column may be null, but the field is a primitive int, so an unset value reads as 0,
	 * which is INVOICESTATUS_NOTSETTLED.
	 */
	@SerializedName("STA")
	@DatabaseField(columnName = COLUMN_NAME_STATUS, canBeNull = true, dataType = DataType.INTEGER)
	private int status;

	@SerializedName("OIID")
	@DatabaseField(columnName = COLUMN_NAME_ORIGINAL_ID, dataType = DataType.LONG)
	private long originalID;

	@SerializedName("PT")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int paymentType;

	@SerializedName("IT")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int invoiceType;

	@SerializedName("PAM")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double prebilledAmount;

	@SerializedName("TPL")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double totalPlusAdjustment;

	@SerializedName("TMA")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double totalMinusAdjustment;

	@SerializedName("COL")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double cashCollected;

	@SerializedName("CHK")
	@DatabaseField(canBeNull = true, dataType = DataType.STRING)
	private String checkNumber;

	@SerializedName("MIN")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double minInvoiceAmount;

	@SerializedName("PAY")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double payThisAmount;

	@SerializedName("LTP")
	@DatabaseField(columnName = COLUMN_LOSS_TAX_PERCENTAGE, canBeNull = false, dataType = DataType.DOUBLE)
	private double lossTaxPercentage;

	@SerializedName("DTP")
	@DatabaseField(columnName = COLUMN_DAMAGE_TAX_PERCENTAGE, canBeNull = false, dataType = DataType.DOUBLE)
	private double damageTaxPercentage;

	/**
	 * The field is named ...OnRA, but the column name constant ends in RAB.
	 */
	@SerializedName("LRA")
	@DatabaseField(columnName = COLUMN_LOCK_AND_AUTOSETTLE_ON_RA, canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean lockAndAutoSettleOnRA; // Lock And Auto Settle On RAB

	/**
	 * Codes for paymentType, matched in getPaymentTypeDescription. Any other value gives an empty
	 * description.
	 */
	public static final int PAYMENTTYPE_COD = 1;
	public static final int PAYMENTTYPE_CHARGE = 2;

	/**
	 * The collection is lazy (eager = false), so ORMLite reads the lines from the database when it
	 * is iterated. It is transient, so it is not serialized.
	 */
	@ForeignCollectionField(eager = false)
	private transient ForeignCollection<InvoiceLineDTO> invoiceLines;

	/**
	 * Receives the JSON "ILL" array. It has no DatabaseField, so it is never stored as a column.
	 */
	@SerializedName("ILL")
	private List<InvoiceLineDTO> invoiceLinesTemp;

	/**
	 * This list is in memory only: it is not persisted, has no serialized name, and stays null
	 * until the first addInvoiceLineToArray call.
	 */
	private ArrayList<InvoiceLineDTO> invoiceLinesArray;

	public static final int INVOICESTATUS_NOTSETTLED = 0;
	public static final int INVOICESTATUS_SETTLED = 1;

	/**
	 * Invoice type codes. Only INVTYPE_MANUAL gets a description text.
	 */
	public static final int INVTYPE_GENERATED = 1;
	// manual invoice which created by user With "Manual" Type.
	public static final int INVTYPE_MANUAL = 2;

	/**
	 * paymentType, invoiceType and several other fields have no columnName, so ORMLite names their
	 * columns after the fields. Those names match these constants, so renaming such a field would
	 * break lookups that use the constant.
	 */
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_STOP_ID = "stopDto_id";
	public static final String COLUMN_NAME_ORIGINAL_ID = "original_id";
	public static final String COLUMN_PAYMENT_TYPE = "paymentType";
	public static final String COLUMN_INVOICE_TYPE = "invoiceType";
	public static final String COLUMN_LOSS_TAX_PERCENTAGE = "lossTaxPercentage";
	public static final String COLUMN_DAMAGE_TAX_PERCENTAGE = "damageTaxPercentage";
	public static final String COLUMN_LOCK_AND_AUTOSETTLE_ON_RA = "lockAndAutoSettleOnRAB";
	public static final String COLUMN_PAY_THIS_AMOUNT = "payThisAmount";
	public static final String COLUMN_PREBILLED_AMOUNT = "prebilledAmount";
	public static final String COLUMN_INVOICE_NUMBER = "invoiceNumber";
	public static final String COLUMN_INVOICE_DATE = "invoiceDate";

	/**
	 * The no-arg constructor, which ORMLite needs, starts with id -1 until the database assigns a
	 * real id.
	 */
	public InvoiceDTO() {
		this(-1);
	}

	public InvoiceDTO(final long id) {
		super();
		this.id = id;
	}

	public StopDTO getStop() {
		return stop;
	}

	public void setStop(final StopDTO stop) {
		this.stop = stop;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getOriginalID() {
		return originalID;
	}

	public void setOriginalID(final long originalID) {
		this.originalID = originalID;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(final long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setInvoiceDate(final long invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public long getInvoiceDate() {
		return invoiceDate;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setPaymentType(final int paymentTYPE) {
		this.paymentType = paymentTYPE;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setInvoiceType(final int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	/**
	 * Returns the manual label only for INVTYPE_MANUAL. Generated and unknown types give "".
	 */
	public String getInvoiceTypeDescription(Context context) {
		if (this.invoiceType == INVTYPE_MANUAL) {
			return context.getResources().getString(R.string.manual);
		} else {
			return "";
		}
	}
	
	public void setPayThisAmount(double amount) {
		this.payThisAmount = amount;
	}

	public double getPayThisAmount() {
		return this.payThisAmount;
	}

	/**
	 * Unknown status codes fall through the switch and return "".
	 */
	public String getStatusDescription(Context context) {
		String desc = "";

		switch (status) {
		case INVOICESTATUS_NOTSETTLED:
			desc = context.getResources().getString(R.string.invoiceStatusNotSettled);
			break;

		case INVOICESTATUS_SETTLED:
			desc = context.getResources().getString(R.string.invoiceStatusSettled);
			break;
		}

		return desc;
	}

	/**
	 * This reads the application-wide Context from RouteAssistantApp instead of taking one as a
	 * parameter, so that Context must be available when it is called.
	 */
	public String getPaymentTypeDescription() {
		String desc = "";
		Context context = RouteAssistantApp.getContext();

		switch (paymentType) {
		case PAYMENTTYPE_COD:
			desc = context.getResources().getString(R.string.paymentTypeCOD);
			break;

		case PAYMENTTYPE_CHARGE:
			desc = context.getResources().getString(R.string.paymentTypeCharge);
			break;
		}

		return desc;
	}

	public double getPrebilledAmount() {
		return prebilledAmount;
	}

	public void setPrebilledAmount(final double prebilledAmount) {
		this.prebilledAmount = prebilledAmount;
	}

	public double getTotalPlusAdjustment() {
		return totalPlusAdjustment;
	}

	public void setTotalPlusAdjustment(final double totalPlusAdjustment) {
		this.totalPlusAdjustment = totalPlusAdjustment;
	}

	public double getTotalMinusAdjustment() {
		return totalMinusAdjustment;
	}

	public void setTotalMinusAdjustment(final double totalMinusAdjustment) {
		this.totalMinusAdjustment = totalMinusAdjustment;
	}

	/**
	 * The adjustment is not stored. Each call runs a query against the transaction manager keyed
	 * on this row's id, so the result only matches persisted data once the invoice has its real
	 * id, not -1.
	 */
	public double getTotalAdjustment() {
		return DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentAmountPerInvoice(id);
	}

	public double getCashCollected() {
		return cashCollected;
	}

	public void setCashCollected(final double cashCollected) {
		this.cashCollected = cashCollected;
	}

	public String getCheckNumber() {
		return checkNumber;
	}

	public void setCheckNumber(final String checkNumber) {
		this.checkNumber = checkNumber;
	}

	public double getMinInvoiceAmount() {
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(final double minInvoiceAmount) {
		this.minInvoiceAmount = minInvoiceAmount;
	}

	public double getLossTaxPercentage() {
		return lossTaxPercentage;
	}

	public void setLossTaxPercentage(double lossTaxPercentage) {
		this.lossTaxPercentage = lossTaxPercentage;
	}

	public double getDamageTaxPercentage() {
		return damageTaxPercentage;
	}

	public void setDamageTaxPercentage(double damageTaxPercentage) {
		this.damageTaxPercentage = damageTaxPercentage;
	}

	public boolean isLockAndAutoSettleOnRA() {
		return this.lockAndAutoSettleOnRA;
	}

	public void setLockAndAutoSettleOnRA(boolean lockAndAutoOption) {
		this.lockAndAutoSettleOnRA = lockAndAutoOption;
	}

	public ForeignCollection<InvoiceLineDTO> getInvoiceLines() {
		return invoiceLines;
	}

	public void setInvoiceLines(final ForeignCollection<InvoiceLineDTO> invoiceLines) {
		this.invoiceLines = invoiceLines;
	}

	/**
	 * Creates the array on first use, so a null array means no line has been added yet.
	 */
	public void addInvoiceLineToArray(InvoiceLineDTO invoiceLineDto) {
		if (invoiceLinesArray == null) {
			invoiceLinesArray = new ArrayList<>();
		}

		invoiceLinesArray.add(invoiceLineDto);
	}

	public ArrayList<InvoiceLineDTO> getInvoiceLinesArray() {
		return invoiceLinesArray;
	}

	public List<InvoiceLineDTO> getInvoiceLinesTemp() {
		return invoiceLinesTemp;
	}

	public void setInvoiceLinesTemp(List<InvoiceLineDTO> invoiceLinesTemp) {
		this.invoiceLinesTemp = invoiceLinesTemp;
	}

	/**
	 * Returns an empty list when there is no "invoiceList" property, and then leaves the stop's
	 * collection untouched. Otherwise it resets the stop's collection once and adds each child
	 * that is a SoapObject; other children are skipped. For example, with three children of which
	 * one is a primitive, two invoices are returned and two are added to the stop.
	 */
	public static List<InvoiceDTO> getDTOListFromSoap(final SoapObject input, final StopDTO stopDTO) throws Exception {
		final List<InvoiceDTO> invoiceList = new ArrayList<InvoiceDTO>();
		if (input.hasProperty("invoiceList")) {
			SoapObject invoiceSchema = (SoapObject) input.getProperty("invoiceList");
			int count = invoiceSchema.getPropertyCount();
			DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "invoices");
			for (int i = 0; i < count; ++i) {
				Object obj = invoiceSchema.getProperty(i);
				if (obj instanceof SoapObject) {
					// The invoice is fully built, including its lines, before it is added to the
					// stop.
					InvoiceDTO invoiceDTO = getDTOFromSoap((SoapObject) obj, stopDTO);
					stopDTO.getInvoices().add(invoiceDTO);
					invoiceList.add(invoiceDTO);
				}
			}
		}
		return invoiceList;
	}

	/**
	 * Status is not read from SOAP, so it stays 0 (not settled), and id stays -1. Each attribute
	 * goes through the Utils.safelyParse*Attr helpers keyed by the same short names used for JSON.
	 */
	public static InvoiceDTO getDTOFromSoap(final SoapObject input, final StopDTO stopDTO) throws Exception {
		InvoiceDTO invoiceDTO = new InvoiceDTO();
		invoiceDTO.setStop(stopDTO);
		invoiceDTO.setCashCollected(Utils.safelyParseDoubleAttr(input, "COL"));
		invoiceDTO.setCheckNumber(Utils.safelyParseStringAttr(input, "CHK"));
		invoiceDTO.setInvoiceDate(Utils.safelyParseLongAttr(input, "ID"));
		invoiceDTO.setInvoiceNumber(Utils.safelyParseLongAttr(input, "INR"));
		invoiceDTO.setMinInvoiceAmount(Utils.safelyParseDoubleAttr(input, "MIN"));
		invoiceDTO.setOriginalID(Utils.safelyParseLongAttr(input, "OIID"));
		invoiceDTO.setPaymentType(Utils.safelyParseIntAttr(input, "PT"));
		invoiceDTO.setPayThisAmount(Utils.safelyParseDoubleAttr(input, "PAY"));
		invoiceDTO.setPrebilledAmount(Utils.safelyParseDoubleAttr(input, "PAM"));
		invoiceDTO.setTotalMinusAdjustment(Utils.safelyParseDoubleAttr(input, "TMA"));
		invoiceDTO.setTotalPlusAdjustment(Utils.safelyParseDoubleAttr(input, "TPL"));
		invoiceDTO.setInvoiceType(Utils.safelyParseIntAttr(input, "IT"));
		invoiceDTO.setLossTaxPercentage(Utils.safelyParseDoubleAttr(input, "LTP"));
		invoiceDTO.setDamageTaxPercentage(Utils.safelyParseDoubleAttr(input, "DTP"));
		invoiceDTO.setLockAndAutoSettleOnRA(Utils.safelyParseBooleanAttr(input, "LRA")); 
		// Line parsing gets the whole invoice node plus the new invoice, and runs only when
		// "invoiceLineList" is present.
		if (input.hasProperty("invoiceLineList")) {
			InvoiceLineDTO.getDTOListFromSoap(input, invoiceDTO);
		}
		return invoiceDTO;
	}

	/**
	 * Works on the list Gson put in the stop's invoicesTemp. The stop's collection is reset even
	 * when that list is null or empty, and the same list, possibly null, is returned.
	 */
	public static List<InvoiceDTO> getInvoiceListFromRest(final StopDTO stopDTO) throws SQLException {
		List<InvoiceDTO> invoiceDtoList = stopDTO.getInvoicesTemp();
		DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "invoices");
		if (invoiceDtoList != null && !invoiceDtoList.isEmpty()) {
			for (InvoiceDTO invoiceDto : invoiceDtoList) {
				// Check numbers from JSON go through safelyParseRestStringAttr before use.
				invoiceDto.setCheckNumber(Utils.safelyParseRestStringAttr(invoiceDto.getCheckNumber()));
				// The stop is transient and absent from JSON, so it has to be linked here.
				invoiceDto.setStop(stopDTO);
				InvoiceLineDTO.getInvoiceLineDTOList(invoiceDto);
				stopDTO.getInvoices().add(invoiceDto);
			}
		}

		return invoiceDtoList;
	}
}
