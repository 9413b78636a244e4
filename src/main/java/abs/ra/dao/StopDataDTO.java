/*
 * Holds one stop's extra data as an ORMLite row tied to that stop: the pay-this amount, cash
 * collected, emergency, survey, signature, soil scan and delivery note flags, and the stop type.
 * It is filled in one of two ways. getDTOFromSoap reads attributes of the "stopdata" child of a
 * SOAP object. Gson fills it from JSON using the short keys in @SerializedName, and saveStopData
 * then converts the JSON-only survey flag into the stored integer, links the stop and inserts the
 * row. The survey value therefore lives in two fields: satisfactionSurveryTemp for JSON input and
 * satisfactionSurvey for the database.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.StopDataDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Additional data of a stop (payment, survey, signature and stop type flags).
 */
@DatabaseTable(daoClass = StopDataDBManager.class, tableName = "StopDataDTO")
public class StopDataDTO implements Serializable {

	/**
	 * Column name of the foreign key to the owning stop; the stop field below uses it as its
	 * columnName.
	 */
	public static final String	COLUMN_NAME_STOP_ID					= "stopDto_id";
	/**
	 * Column name used by the paymentMethod field below.
	 */
	public static final String	COLUMN_NAME_PAYMENT_METOD			= "paymentMethod";

	// Stop type codes
	public static final int		STOP_TYPE_BRING						= 1;
	/**
	 * Candidate values for stopType; the code here stores whatever ST holds without checking it
	 * against these.
	 */
	public static final int		STOP_TYPE_GET						= 2;
	public static final int		STOP_TYPE_INCIDENTAL				= 4;

	// Payment method codes
	public static final int		PAYMENT_TYPE_COD					= 1;
	/**
	 * Candidate values for paymentMethod, which is only filled from JSON; getDTOFromSoap leaves it
	 * at 0.
	 */
	public static final int		PAYMENT_TYPE_CHARGE					= 2;

	/**
	 * allowGeneratedIdInsert lets an object that already carries a non-zero id keep it on insert;
	 * otherwise ORMLite generates one.
	 */
	@DatabaseField(allowGeneratedIdInsert = true, generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private long				id;

	/**
	 * A primitive double, so a missing PT key or attribute leaves 0.0, which satisfies the
	 * not-null column.
	 */
	@SerializedName("PT")
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = false)
	private double				payThisAmount;

	/**
	 * Account aging amount current
	 */
	@SerializedName("AG")
	@Deprecated
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				agingCurent;

	/**
	 * Aging amount 30 days
	 */
	@SerializedName("A30")
	@Deprecated
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				aging30;

	/**
	 * Aging amount 60 days
	 */
	@SerializedName("A60")
	@Deprecated
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				aging60;

	/**
	 * Aging amount 90 days
	 */
	@SerializedName("A90")
	@Deprecated
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				aging90;

	/**
	 * Aging amount 120 days
	 */
	@SerializedName("A120")
	@Deprecated
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				aging120;

	/**
	 * Total open credit
	 */
	@SerializedName("OC")
	@Deprecated
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				openCredit;

	/**
	 * Date of last payment date
	 */
	@SerializedName("LD")
	@Deprecated
	@DatabaseField(dataType = DataType.LONG, canBeNull = true)
	private long				lastPaymentDate;

	/**
	 * Last payment number
	 */
	@SerializedName("LN")
	@Deprecated
	@DatabaseField(dataType = DataType.STRING, width = 16, canBeNull = true)
	private String				lastPaymentNumber;

	/**
	 * Last Payment Amount
	 */
	@SerializedName("LA")
	@Deprecated
	@DatabaseField(dataType = DataType.STRING, canBeNull = true)
	private String				lastPaymentAmount;

	/**
	 * Locker management switch
	 */
	@SerializedName("LM")
	@Deprecated
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = true)
	private boolean				lockerManagement;

	/**
	 * Emergency status switch
	 */
	@SerializedName("EM")
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean				emergency;

	/**
	 * Cash collected at the stop, key TCC; both the JSON and SOAP paths fill it.
	 */
	@SerializedName("TCC")
	@DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
	private double				totalCashCollected;

	@SerializedName("CRA")
	@Deprecated
	@DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = true)
	private String				customerRanking;

	/**
	 * Stop type code from key ST, compared with the STOP_TYPE_ constants.
	 */
	@SerializedName("ST")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int					stopType;

	// Delivery Note
	@SerializedName("DN")
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean				deliveryNote;

	// Read from JSON only; stored as satisfactionSurvey
	@SerializedName("SS")
	private boolean				satisfactionSurveryTemp;

	// Stored as 1 (true) or 0 (false)
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private transient int		satisfactionSurvey;

	/**
	 * Set from SR in both the JSON and SOAP paths.
	 */
	@SerializedName("SR")
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean				signatureRequired;

	/**
	 * Set from OSS in both the JSON and SOAP paths.
	 */
	@SerializedName("OSS")
	@DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean				onSiteSoilScanAllowed;

	@DatabaseField(dataType = DataType.INTEGER, canBeNull = true, columnName = COLUMN_NAME_PAYMENT_METOD)
	@SerializedName("PM")
	@Deprecated
	private int					paymentMethod;

	/**
	 * Foreign key to StopDTO; rows are deleted with their stop, and foreignAutoRefresh loads the
	 * full stop whenever this row is read. It cannot be null, so setStop must be called before any
	 * insert.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_STOP_ID, columnDefinition = "long references StopDTO(id) on delete cascade", canBeNull = false)
	private StopDTO				stop;

	/**
	 * ORMLite creates instances through this no-argument constructor when reading rows.
	 */
	public StopDataDTO() {
	}

	public StopDTO getStop() {
		return stop;
	}

	public void setStop(StopDTO stop) {
		this.stop = stop;
	}

	@Deprecated
	public int getPaymentMethod() {
		return paymentMethod;
	}

	@Deprecated
	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getTotalCashCollected() {
		return totalCashCollected;
	}

	public void setTotalCashCollected(double totalCashCollected) {
		this.totalCashCollected = totalCashCollected;
	}

	/**
	 * Returns 1 when a survey is wanted and 0 otherwise; both loaders write only these two values.
	 */
	public int getSatisfactionSurvey() {
		return satisfactionSurvey;
	}

	public void setSatisfactionSurvey(int satisfactionSurvey) {
		this.satisfactionSurvey = satisfactionSurvey;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public boolean isOnSiteSoilScanAllowed() {
		return onSiteSoilScanAllowed;
	}

	public void setOnSiteSoilScanAllowed(boolean onSiteSoilScanAllowed) {
		this.onSiteSoilScanAllowed = onSiteSoilScanAllowed;
	}

	@Deprecated
	public double getAgingCurent() {
		return agingCurent;
	}

	@Deprecated
	public void setAgingCurent(double agingCurent) {
		this.agingCurent = agingCurent;
	}

	@Deprecated
	public double getAging30() {
		return aging30;
	}

	@Deprecated
	public void setAging30(double aging30) {
		this.aging30 = aging30;
	}

	@Deprecated
	public double getAging60() {
		return aging60;
	}

	@Deprecated
	public void setAging60(double aging60) {
		this.aging60 = aging60;
	}

	@Deprecated
	public double getAging90() {
		return aging90;
	}

	@Deprecated
	public void setAging90(double aging90) {
		this.aging90 = aging90;
	}

	@Deprecated
	public double getAging120() {
		return aging120;
	}

	@Deprecated
	public void setAging120(double aging120) {
		this.aging120 = aging120;
	}

	@Deprecated
	public double getOpenCredit() {
		return openCredit;
	}

	@Deprecated
	public void setOpenCredit(double openCredit) {
		this.openCredit = openCredit;
	}

	@Deprecated
	public long getLastPaymentDate() {
		return lastPaymentDate;
	}

	@Deprecated
	public void setLastPaymentDate(long lastPaymentDate) {
		this.lastPaymentDate = lastPaymentDate;
	}

	@Deprecated
	public String getLastPaymentNumber() {
		return lastPaymentNumber;
	}

	@Deprecated
	public void setLastPaymentNumber(String lastPaymentNumber) {
		this.lastPaymentNumber = lastPaymentNumber;
	}

	@Deprecated
	public String getLastPaymentAmount() {
		return lastPaymentAmount;
	}

	@Deprecated
	public void setLastPaymentAmount(String lastPaymentAmount) {
		this.lastPaymentAmount = lastPaymentAmount;
	}

	@Deprecated
	public boolean isLockerManagement() {
		return lockerManagement;
	}

	@Deprecated
	public void setLockerManagement(boolean lockerManagement) {
		this.lockerManagement = lockerManagement;
	}

	public boolean isEmergency() {
		return emergency;
	}

	public void setEmergency(boolean emergency) {
		this.emergency = emergency;
	}

	@Deprecated
	public String getCustomerRanking() {
		return customerRanking;
	}

	@Deprecated
	public void setCustomerRanking(String customerRanking) {
		this.customerRanking = customerRanking;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public boolean isDeliveryNote() {
		return deliveryNote;
	}

	public void setDeliveryNote(boolean deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

	/**
	 * Reads the child property "stopdata" and returns a new, unsaved object. A child that is not a
	 * SoapObject fails the cast. The stop, payment method and deprecated fields are left unset, so
	 * the caller must attach a stop before persisting.
	 */
	public static StopDataDTO getDTOFromSoap(SoapObject soapObject) {
		SoapObject stopDataSA = (SoapObject) soapObject.getProperty("stopdata");
		StopDataDTO dto = new StopDataDTO();
		dto.setPayThisAmount(Utils.safelyParseDoubleAttr(stopDataSA, "PT"));
		dto.setTotalCashCollected(Utils.safelyParseDoubleAttr(stopDataSA, "TCC"));

		// The boolean attribute is mapped onto the integer column, so an SS of true is stored as 1
		// and false as 0.
		if (Utils.safelyParseBooleanAttr(stopDataSA, "SS")) {
			dto.setSatisfactionSurvey(1);
		} else {
			dto.setSatisfactionSurvey(0);
		}

		dto.setSignatureRequired(Utils.safelyParseBooleanAttr(stopDataSA, "SR"));
		dto.setOnSiteSoilScanAllowed(Utils.safelyParseBooleanAttr(stopDataSA, "OSS"));
		dto.setEmergency(Utils.safelyParseBooleanAttr(stopDataSA, "EM"));
		dto.setStopType(Utils.safelyParseIntAttr(stopDataSA, "ST"));
		dto.setDeliveryNote(Utils.safelyParseBooleanAttr(stopDataSA, "DN"));

		return dto;
	}

	/**
	 * Takes the stop's data object, which Gson has already filled, via stopDTO.getStopData(); a
	 * stop without one fails here. Each call inserts a new row rather than updating an existing
	 * one.
	 */
	public static void saveStopData(StopDTO stopDTO) {
		StopDataDTO dto = stopDTO.getStopData();

		// The JSON value can only be in satisfactionSurveryTemp, because satisfactionSurvey is
		// transient and Gson skips transient fields.
		if (dto.satisfactionSurveryTemp) {
			dto.setSatisfactionSurvey(1);
		} else {
			dto.setSatisfactionSurvey(0);
		}

		// The back-reference must be set before create, because the stop column is not nullable.
		dto.setStop(stopDTO);

		DatabaseHelper.getInstance().getStopDataDbMgr().create(dto);
	}
}
