package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.CustomerDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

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
 * Entity DTO class for the table "CustomerDTO".
 *
 */
@DatabaseTable(tableName = "CustomerDTO", daoClass = CustomerDBManager.class)
public class CustomerDTO implements Serializable {

	public static final String COLUMN_CUSTOMER_ID = "id";
	public static final String COLUMN_CUSTOMER_NAME = "customerName";
	public static final String COLUMN_CUSTOMER_ADDRESS1 = "customerAddress1";
	public static final String COLUMN_CUSTOMER_ADDRESS2 = "customerAddress2";
	public static final String COLUMN_CUSTOMER_ADDRESS3 = "customerAddress3";
	public static final String COLUMN_CUSTOMER_CITY = "customerCity";
	public static final String COLUMN_CUSTOMER_STATE = "customerState";
	public static final String COLUMN_ROUTE_DAYS = "customerZipCode";
	public static final String COLUMN_CUSTOMER_ZIPCODE = "customerZipCode";
	public static final String COLUMN_AGING120P = "aging120P";
	public static final String COLUMN_ALLOW_NON_CONTRACT_PRODUCTS = "allowNonContractProducts";
	public static final String COLUMN_ALLOWBILLDAMAGENOW = "allowBillDamageNow";
	public static final String COLUMN_SIZE_BILLING_GROUP = "sizeBillingGroup";
	public static final String COLUMN_GARMENT_ROUTE_DAYS = "garmentRouteDays";
	public static final String COLUMN_TOO_MANY_WEARERS = "tooManyWearersYN";
	public static final String COLUMN_GARMENT_DFLT_RETURN_SCHEDULE = "garmentDfltReturnSchedule";
	public static final String COLUMN_MIN_DELIVERY_FREQUENCY = "minDeliveryFrequency";
	public static final String COLUMN_CUSTOMER_NUMBER = "customerNumber";
	public static final String COLUMN_INSURANCE_TYPE = "insuranceType";
	public static final String COLUMN_IMPORTED_TIMESTAMP = "importedTimestamp";
	public static final String COLUMN_SALES_NOTE_PO_MANDATORY = "salesNotePOMandatory";
	public static final String COLUMN_SALES_NOTE_PO = "salesNotPO";
	public static final String COLUMN_FIRSTDAY_GRADE_ID = "firstDayGrade_id";
	public static final String COLUMN_FIRSTISSUE_GRADE_ID = "firstIssueGrade_id";
	public static final String COLUMN_NEXTISSUE_GRADE_ID = "nextIssueGrade_id";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	public static final String COLUMN_DAYS_SPECIAL_GRADE = "daysSpecialGrade";
	public static final String COLUMN_DATE_ACTIVE = "dateActive";
	public static final String COLUMN_EMAIL = "email";
	public static final String COLUMN_LINEN_DFLT_RETURN_SCHEDULE = "linenDfltReturnSchedule";
	public static final String COLUMN_CONTRACT_QM_GROUP_ID = "contractQMGroupId";
	public static final String COLUMN_ON_SITE_DELIVERY_SCAN_ALLOWED = "onSiteDeliveryScanAllowed";
	public static final String COLUMN_MAATHEADER_ID = "maaTemplateHeader_id";
	public static final String COLUMN_USE_LOCKER_OBLIGATED = "useLockerObligated";

	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, id = true, 
			dataType = DataType.LONG)
	@SerializedName("ID")
	private long id;

	@DatabaseField(columnName = COLUMN_IMPORTED_TIMESTAMP, canBeNull = false, 
			dataType = DataType.LONG)
	private long importedTimestamp;

	@DatabaseField(columnName = COLUMN_CUSTOMER_NUMBER, dataType = DataType.LONG, 
			canBeNull = false, width = 12)
	@SerializedName("CNR")
	private long customerNumber;

	@DatabaseField(columnName = COLUMN_CUSTOMER_NAME, canBeNull = false, 
			dataType = DataType.STRING, width = 40)
	@SerializedName("CAN")
	private String customerName;

	@DatabaseField(columnName = COLUMN_CUSTOMER_ADDRESS1, canBeNull = false, 
			dataType = DataType.STRING, width = 40)
	@SerializedName("CA1")
	private String customerAddress1;

	@DatabaseField(columnName = COLUMN_CUSTOMER_ADDRESS2, dataType = DataType.STRING, 
			width = 40)
	@SerializedName("CA2")
	private String customerAddress2;

	@DatabaseField(columnName = COLUMN_CUSTOMER_ADDRESS3, dataType = DataType.STRING, 
			width = 40)
	@SerializedName("CA3")
	private String customerAddress3;

	@DatabaseField(columnName = COLUMN_CUSTOMER_CITY, canBeNull = false, 
			dataType = DataType.STRING, width = 30)
	@SerializedName("CIT")
	private String customerCity;

	@DatabaseField(columnName = COLUMN_CUSTOMER_STATE, canBeNull = false, 
			dataType = DataType.STRING, width = 20)
	@SerializedName("STA")
	private String customerState;

	@SerializedName("RD")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, 
			width = 7)
	private String routeDays;

	@DatabaseField(columnName = COLUMN_CUSTOMER_ZIPCODE, canBeNull = false, 
			dataType = DataType.STRING, width = 15)
	@SerializedName("ZIP")
	private String customerZipCode;

	@DatabaseField(columnName = COLUMN_ALLOW_NON_CONTRACT_PRODUCTS, 
			dataType = DataType.BOOLEAN)
	@SerializedName("RSC")
	private boolean allowNonContractProducts;

	@DatabaseField(columnName = COLUMN_GARMENT_DFLT_RETURN_SCHEDULE, canBeNull = false, 
			dataType = DataType.INTEGER)
	@SerializedName("GRS")
	private int garmentDfltReturnSchedule;

	@DatabaseField(columnName = COLUMN_LINEN_DFLT_RETURN_SCHEDULE, canBeNull = false, 
			dataType = DataType.INTEGER)
	@SerializedName("LRS")
	private int linenDfltReturnSchedule;

	@DatabaseField(columnName = COLUMN_AGING120P, canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("A120P")
	private double aging120P;

	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("A120")
	private double aging120;

	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("A30")
	private double aging30;

	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("A60")
	private double aging60;

	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("A90")
	private double aging90;

	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("AG")
	private double agingCurrent;

	@DatabaseField(columnName = COLUMN_ALLOWBILLDAMAGENOW, canBeNull = false, 
			dataType = DataType.BOOLEAN)
	@SerializedName("BDN")
	private boolean allowBillDamageNow;

	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	@SerializedName("PM")
	private int paymentMethod;

	@DatabaseField(dataType = DataType.LONG)
	@SerializedName("LD")
	private long lastPaymentDate;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	@SerializedName("LA")
	private String lastPaymentAmount;

	@DatabaseField(dataType = DataType.STRING, width = 16)
	@SerializedName("LN")
	private String lastPaymentNumber;

	@DatabaseField(columnName = COLUMN_GARMENT_ROUTE_DAYS, dataType = DataType.STRING, 
			width = 7)
	@SerializedName("GRD")
	private String garmentRouteDays;

	@DatabaseField(dataType = DataType.STRING, width = 30)
	@SerializedName("CRA")
	private String customerRanking;

	@DatabaseField(columnName = COLUMN_MIN_DELIVERY_FREQUENCY, canBeNull = false, 
			dataType = DataType.INTEGER)
	@SerializedName("DF")
	private int minDeliveryFrequency;

	@DatabaseField(columnName = COLUMN_SIZE_BILLING_GROUP, canBeNull = false, 
			dataType = DataType.BOOLEAN)
	@SerializedName("SBG")
	private boolean sizeBillingGroup;

	@DatabaseField(columnName = COLUMN_TOO_MANY_WEARERS, canBeNull = false, 
			dataType = DataType.BOOLEAN)
	@SerializedName("MW")
	private boolean tooManyWearersYN;

	@DatabaseField(columnName = COLUMN_INSURANCE_TYPE, dataType = DataType.INTEGER)
	@SerializedName("IT")
	private int insuranceType;

	@DatabaseField(columnName = COLUMN_SALES_NOTE_PO_MANDATORY, canBeNull = false, 
			dataType = DataType.BOOLEAN)
	@SerializedName("POM")
	private boolean salesNotePOMandatory;
	
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	@SerializedName("LM")
	private boolean lockerManagement;

	@DatabaseField(columnName = COLUMN_EMAIL, dataType = DataType.STRING)
	@SerializedName("EMAI")
	private String email;

	@SerializedName("MAAT")
	private long mobileAccessTemplateID;

	@DatabaseField(columnName = COLUMN_SALES_NOTE_PO, dataType = DataType.STRING, 
			width = 30)
	@SerializedName("SPO")
	private String salesNotPO;

	@DatabaseField(columnName = COLUMN_CONTRACT_QM_GROUP_ID, dataType = DataType.LONG)
	@SerializedName("QMG")
	private long contractQMGroupId;

	@DatabaseField(columnName = COLUMN_ON_SITE_DELIVERY_SCAN_ALLOWED, canBeNull = false, 
			dataType = DataType.BOOLEAN)
	@SerializedName("ODS")
	private boolean onSiteDeliveryScanAllowed;

	@DatabaseField(columnName = COLUMN_USE_LOCKER_OBLIGATED, canBeNull = false, 
			dataType = DataType.BOOLEAN)
	@SerializedName("ULO")
	private boolean useLockerObligated;

	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, 
			columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", canBeNull = false)
	private MobileDeviceDataDTO mobileDeviceData;

	@ForeignCollectionField(eager = false)
	private transient ForeignCollection<BusinessHoursDTO> businessHoursList;
	
	@SerializedName("BHL")
	private List<BusinessHoursDTO> businessHoursListTemp;
	
	@SerializedName("CML")
	private List<MatIDDTO> customerMatIDList;
		
	@DatabaseField(columnName = COLUMN_DATE_ACTIVE, canBeNull = false, 
			dataType = DataType.LONG)
	@SerializedName("DA")
	private long dateActive;	
	
	@DatabaseField(columnName = COLUMN_DAYS_SPECIAL_GRADE, canBeNull = false, 
			dataType = DataType.INTEGER)
	@SerializedName("DSG")
	private int daysSpecialGrade;
	
	@DatabaseField(columnName = COLUMN_FIRSTDAY_GRADE_ID, foreign = true, foreignAutoRefresh = true, 
			columnDefinition = "long references GradeDTO(id)")
	private GradeDTO firstDayGrade;
	
	@SerializedName("FDG")	
	private long firstDayGradeTemp;

	@DatabaseField(columnName = COLUMN_FIRSTISSUE_GRADE_ID, foreign = true, foreignAutoRefresh = true, 
			columnDefinition = "long references GradeDTO(id)")
	private GradeDTO firstIssueGrade;
	
	@SerializedName("FIG")	
	private long firstIssueGradeTemp;
	
	@DatabaseField(columnName = COLUMN_NEXTISSUE_GRADE_ID, foreign = true, foreignAutoRefresh = true, 
			columnDefinition = "long references GradeDTO(id)")
	private GradeDTO nextIssueGrade;
	
	@SerializedName("NIG")	
	private long nextIssueGradeTemp;

	@DatabaseField(columnName = COLUMN_MAATHEADER_ID, foreign = true, foreignAutoRefresh = true, 
			columnDefinition = "long references MAATHeaderDTO(id) on delete set NULL")
	private MAATHeaderDTO maaTemplateHeader;

	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	@SerializedName("OC")
	private double openCredit;

	public CustomerDTO() {
		this(-1);
	}

	public CustomerDTO(long id) {
		super();
		this.id = id;
	}

	/**
	 * Returns the id.
	 * @return the id
	 */
	public long getId() {
		return id;
	}


	/**
	 * Sets the id.
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}


	public long getImportedTimestamp() {
		return importedTimestamp;
	}


	public void setImportedTimestamp(long importedTimestamp) {
		this.importedTimestamp = importedTimestamp;
	}


	public long getCustomerNumber() {
		return customerNumber;
	}


	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}


	public String getCustomerName() {
		return customerName;
	}


	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}


	public String getCustomerAddress1() {
		return customerAddress1;
	}


	public void setCustomerAddress1(String customerAddress1) {
		this.customerAddress1 = customerAddress1;
	}

	public String getCustomerCity() {
		return customerCity;
	}


	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}


	public String getCustomerState() {
		return customerState;
	}


	public void setCustomerState(String customerState) {
		this.customerState = customerState;
	}


	/**
	 * Returns the routeDays.
	 * @return the routeDays
	 */
	public String getRouteDays() {
		return routeDays;
	}


	/**
	 * Sets the routeDays.
	 * @param routeDays the routeDays to set
	 */
	public void setRouteDays(String routeDays) {
		this.routeDays = routeDays;
	}
	
	public int getPaymentMethod() {
		return paymentMethod;
	}


	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}


	public String getCustomerZipCode() {
		return customerZipCode;
	}


	public void setCustomerZipCode(String customerZipCode) {
		this.customerZipCode = customerZipCode;
	}


	public String getCustomerAddress2() {
		return customerAddress2;
	}


	public void setCustomerAddress2(String customerAddress2) {
		this.customerAddress2 = customerAddress2;
	}


	public String getCustomerAddress3() {
		return customerAddress3;
	}


	public void setCustomerAddress3(String customerAddress3) {
		this.customerAddress3 = customerAddress3;
	}


	/**
	 * Returns the agingCurrent.
	 * @return the agingCurrent
	 */
	public double getAgingCurrent() {
		return agingCurrent;
	}


	/**
	 * Sets the agingCurrent.
	 * @param agingCurrent the agingCurrent to set
	 */
	public void setAgingCurrent(double agingCurrent) {
		this.agingCurrent = agingCurrent;
	}


	/**
	 * Returns the aging30.
	 * @return the aging30
	 */
	public double getAging30() {
		return aging30;
	}


	/**
	 * Sets the aging30.
	 * @param aging30 the aging30 to set
	 */
	public void setAging30(double aging30) {
		this.aging30 = aging30;
	}


	/**
	 * Returns the aging60.
	 * @return the aging60
	 */
	public double getAging60() {
		return aging60;
	}


	/**
	 * Sets the aging60.
	 * @param aging60 the aging60 to set
	 */
	public void setAging60(double aging60) {
		this.aging60 = aging60;
	}


	/**
	 * Returns the aging90.
	 * @return the aging90
	 */
	public double getAging90() {
		return aging90;
	}


	/**
	 * Sets the aging90.
	 * @param aging90 the aging90 to set
	 */
	public void setAging90(double aging90) {
		this.aging90 = aging90;
	}


	/**
	 * Returns the aging120.
	 * @return the aging120
	 */
	public double getAging120() {
		return aging120;
	}


	/**
	 * Sets the aging120.
	 * @param aging120 the aging120 to set
	 */
	public void setAging120(double aging120) {
		this.aging120 = aging120;
	}


	/**
	 * Returns the aging120P.
	 * @return the aging120P
	 */
	public double getAging120P() {
		return aging120P;
	}


	/**
	 * Sets the aging120P.
	 * @param aging120p the aging120P to set
	 */
	public void setAging120P(double aging120p) {
		this.aging120P = aging120p;
	}


	/**
	 * Returns the lastPaymentDate.
	 * @return the lastPaymentDate
	 */
	public long getLastPaymentDate() {
		return lastPaymentDate;
	}


	/**
	 * Sets the lastPaymentDate.
	 * @param lastPaymentDate the lastPaymentDate to set
	 */
	public void setLastPaymentDate(long lastPaymentDate) {
		this.lastPaymentDate = lastPaymentDate;
	}


	/**
	 * Returns the lastPaymentNumber.
	 * @return the lastPaymentNumber
	 */
	public String getLastPaymentNumber() {
		return lastPaymentNumber;
	}


	/**
	 * Sets the lastPaymentNumber.
	 * @param lastPaymentNumber the lastPaymentNumber to set
	 */
	public void setLastPaymentNumber(String lastPaymentNumber) {
		this.lastPaymentNumber = lastPaymentNumber;
	}


	/**
	 * Returns the lastPaymentAmount.
	 * @return the lastPaymentAmount
	 */
	public String getLastPaymentAmount() {
		return lastPaymentAmount;
	}


	/**
	 * Sets the lastPaymentAmount.
	 * @param lastPaymentAmount the lastPaymentAmount to set
	 */
	public void setLastPaymentAmount(String lastPaymentAmount) {
		this.lastPaymentAmount = lastPaymentAmount;
	}


	/**
	 * Returns the lockerManagement.
	 * @return the lockerManagement
	 */
	public boolean isLockerManagement() {
		return lockerManagement;
	}


	/**
	 * Sets the lockerManagement.
	 * @param lockerManagement the lockerManagement to set
	 */
	public void setLockerManagement(boolean lockerManagement) {
		this.lockerManagement = lockerManagement;
	}


	/**
	 * Returns the openCredit.
	 * @return the openCredit
	 */
	public double getOpenCredit() {
		return openCredit;
	}


	/**
	 * Sets the openCredit.
	 * @param openCredit the openCredit to set
	 */
	public void setOpenCredit(double openCredit) {
		this.openCredit = openCredit;
	}


	/**
	 * Returns the customerRanking.
	 * @return the customerRanking
	 */
	public String getCustomerRanking() {
		return customerRanking;
	}


	/**
	 * Sets the customerRanking.
	 * @param customerRanking the customerRanking to set
	 */
	public void setCustomerRanking(String customerRanking) {
		this.customerRanking = customerRanking;
	}


	/**
	 * Returns the minDeliveryFrequency.
	 * @return the minDeliveryFrequency
	 */
	public int getMinDeliveryFrequency() {
		return minDeliveryFrequency;
	}


	/**
	 * Sets the minDeliveryFrequency.
	 * @param minDeliveryFrequency the minDeliveryFrequency to set
	 */
	public void setMinDeliveryFrequency(int minDeliveryFrequency) {
		this.minDeliveryFrequency = minDeliveryFrequency;
	}


	/**
	 * Returns the sizeBillingGroup.
	 * @return the sizeBillingGroup
	 */
	public boolean isSizeBillingGroup() {
		return sizeBillingGroup;
	}


	/**
	 * Sets the sizeBillingGroup.
	 * @param sizeBillingGroup the sizeBillingGroup to set
	 */
	public void setSizeBillingGroup(boolean sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}


	/**
	 * Returns the garmentRouteDays.
	 * @return the garmentRouteDays
	 */
	public String getGarmentRouteDays() {
		return garmentRouteDays;
	}


	/**
	 * Sets the garmentRouteDays.
	 * @param garmentRouteDays the garmentRouteDays to set
	 */
	public void setGarmentRouteDays(String garmentRouteDays) {
		this.garmentRouteDays = garmentRouteDays;
	}


	/**
	 * Returns the insuranceType.
	 * @return the insuranceType
	 */
	public int getInsuranceType() {
		return insuranceType;
	}


	/**
	 * Sets the insuranceType.
	 * @param insuranceType the insuranceType to set
	 */
	public void setInsuranceType(int insuranceType) {
		this.insuranceType = insuranceType;
	}


	/**
	 * Returns the linenDfltReturnSchedule.
	 * @return the linenDfltReturnSchedule
	 */
	public int getLinenDfltReturnSchedule() {
		return linenDfltReturnSchedule;
	}


	/**
	 * Sets the linenDfltReturnSchedule.
	 * @param linenDfltReturnSchedule the linenDfltReturnSchedule to set
	 */
	public void setLinenDfltReturnSchedule(int linenDfltReturnSchedule) {
		this.linenDfltReturnSchedule = linenDfltReturnSchedule;
	}


	/**
	 * Returns the garmentDfltReturnSchedule.
	 * @return the garmentDfltReturnSchedule
	 */
	public int getGarmentDfltReturnSchedule() {
		return garmentDfltReturnSchedule;
	}


	/**
	 * Sets the garmentDfltReturnSchedule.
	 * @param garmentDfltReturnSchedule the garmentDfltReturnSchedule to set
	 */
	public void setGarmentDfltReturnSchedule(int garmentDfltReturnSchedule) {
		this.garmentDfltReturnSchedule = garmentDfltReturnSchedule;
	}


	/**
	 * Returns the allowNonContractProducts.
	 * @return the allowNonContractProducts
	 */
	public boolean isAllowNonContractProducts() {
		return allowNonContractProducts;
	}


	/**
	 * Sets the allowNonContractProducts.
	 * @param allowNonContractProducts the allowNonContractProducts to set
	 */
	public void setAllowNonContractProducts(boolean allowNonContractProducts) {
		this.allowNonContractProducts = allowNonContractProducts;
	}


	/**
	 * allowBillDamageNow
	 * @return the allowBillDamageNow
	 */
	public boolean isAllowBillDamageNow() {
		return allowBillDamageNow;
	}


	/**
	 * allowBillDamageNow
	 * @param allowBillDamageNow the allowBillDamageNow to set
	 */
	public void setAllowBillDamageNow(boolean allowBillDamageNow) {
		this.allowBillDamageNow = allowBillDamageNow;
	}


	/**
	 * Returns the mobileDeviceData.
	 * @return the mobileDeviceData
	 */
	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}


	/**
	 * Sets the mobileDeviceData.
	 * @param mobileDeviceData the mobileDeviceData to set
	 */
	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}


	/**
	 * Returns the businessHoursList.
	 * @return the businessHoursList
	 */
	public ForeignCollection<BusinessHoursDTO> getBusinessHoursList() {
		return businessHoursList;
	}


	/**
	 * Sets the businessHoursList.
	 * @param businessHoursList the businessHoursList to set
	 */
	public void setBusinessHoursList(ForeignCollection<BusinessHoursDTO> businessHoursList) {
		this.businessHoursList = businessHoursList;
	}


	/**
	 * Returns the tooManyWearersYN.
	 * @return the tooManyWearersYN
	 */
	public boolean isTooManyWearersYN() {
		return tooManyWearersYN;
	}


	/**
	 * Sets the tooManyWearersYN.
	 * @param tooManyWearersYN the tooManyWearersYN to set
	 */
	public void setTooManyWearersYN(boolean tooManyWearersYN) {
		this.tooManyWearersYN = tooManyWearersYN;
	}


	/**
	 * Returns the daysSpecialGrade.
	 * @return the daysSpecialGrade
	 */
	public int getDaysSpecialGrade() {
		return daysSpecialGrade;
	}


	/**
	 * Sets the daysSpecialGrade.
	 * @param daysSpecialGrade the daysSpecialGrade to set
	 */
	public void setDaysSpecialGrade(int daysSpecialGrade) {
		this.daysSpecialGrade = daysSpecialGrade;
	}


	/**
	 * Returns the firstDayGrade.
	 * @return the firstDayGrade
	 */
	public GradeDTO getFirstDayGrade() {
		return firstDayGrade;
	}


	/**
	 * Sets the firstDayGrade.
	 * @param firstDayGrade the firstDayGrade to set
	 */
	public void setFirstDayGrade(GradeDTO firstDayGrade) {
		this.firstDayGrade = firstDayGrade;
	}


	/**
	 * Returns the firstIssueGrade.
	 * @return the firstIssueGrade
	 */
	public GradeDTO getFirstIssueGrade() {
		return firstIssueGrade;
	}


	/**
	 * Sets the firstIssueGrade.
	 * @param firstIssueGrade the firstIssueGrade to set
	 */
	public void setFirstIssueGrade(GradeDTO firstIssueGrade) {
		this.firstIssueGrade = firstIssueGrade;
	}


	/**
	 * Returns the nextIssueGrade.
	 * @return the nextIssueGrade
	 */
	public GradeDTO getNextIssueGrade() {
		return nextIssueGrade;
	}


	/**
	 * Sets the nextIssueGrade.
	 * @param nextIssueGrade the nextIssueGrade to set
	 */
	public void setNextIssueGrade(GradeDTO nextIssueGrade) {
		this.nextIssueGrade = nextIssueGrade;
	}


	/**
	 * Returns the dateActive.
	 * @return the dateActive
	 */
	public long getDateActive() {
		return dateActive;
	}


	/**
	 * Sets the dateActive.
	 * @param dateActive the dateActive to set
	 */
	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}
	

	/**
	 * Returns the email.
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}


	/**
	 * Sets the email.
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}


	/**
	 * Returns the contractQMGroupId.
	 * @return the contractQMGroupId
	 */
	public long getContractQMGroupId() {
		return contractQMGroupId;
	}


	/**
	 * Sets the contractQMGroupId.
	 * @param contractQMGroupId the contractQMGroupId to set
	 */
	public void setContractQMGroupId(long contractQMGroupId) {
		this.contractQMGroupId = contractQMGroupId;
	}


	/**
	 * Returns the onSiteDeliveryScanAllowed.
	 * @return the onSiteDeliveryScanAllowed
	 */
	public boolean isOnSiteDeliveryScanAllowed() {
		return onSiteDeliveryScanAllowed;
	}


	/**
	 * Sets the onSiteDeliveryScanAllowed.
	 * @param onSiteDeliveryScanAllowed the onSiteDeliveryScanAllowed to set
	 */
	public void setOnSiteDeliveryScanAllowed(boolean onSiteDeliveryScanAllowed) {
		this.onSiteDeliveryScanAllowed = onSiteDeliveryScanAllowed;
	}


	/**
	 * Returns the useLockerObligated.
	 * @return the useLockerObligated
	 */
	public boolean isUseLockerObligated() {
		return useLockerObligated;
	}


	/**
	 * Sets the useLockerObligated.
	 * @param useLockerObligated the useLockerObligated to set
	 */
	public void setUseLockerObligated(boolean useLockerObligated) {
		this.useLockerObligated = useLockerObligated;
	}


	/**
	 * Returns the businessHoursListTemp.
	 * @return the businessHoursListTemp
	 */
	public List<BusinessHoursDTO> getBusinessHoursListTemp() {
		return businessHoursListTemp;
	}


	/**
	 * Sets the businessHoursListTemp.
	 * @param businessHoursListTemp the businessHoursListTemp to set
	 */
	public void setBusinessHoursListTemp(List<BusinessHoursDTO> businessHoursListTemp) {
		this.businessHoursListTemp = businessHoursListTemp;
	}


	/**
	 * @return the customerMatIDList
	 */
	public List<MatIDDTO> getCustomerMatIDList() {
		return customerMatIDList;
	}


	/**
	 * @param customerMatIDList the customerMatIDList to set
	 */
	public void setCustomerMatIDList(List<MatIDDTO> customerMatIDList) {
		this.customerMatIDList = customerMatIDList;
	}


	public long getFirstDayGradeTemp() {
		return firstDayGradeTemp;
	}


	public void setFirstDayGradeTemp(long firstDayGradeTemp) {
		this.firstDayGradeTemp = firstDayGradeTemp;
	}


	public long getFirstIssueGradeTemp() {
		return firstIssueGradeTemp;
	}


	public void setFirstIssueGradeTemp(long firstIssueGradeTemp) {
		this.firstIssueGradeTemp = firstIssueGradeTemp;
	}


	public long getNextIssueGradeTemp() {
		return nextIssueGradeTemp;
	}


	public void setNextIssueGradeTemp(long nextIssueGradeTemp) {
		this.nextIssueGradeTemp = nextIssueGradeTemp;
	}


	/**
	 * Returns the salesNotePOMandatory.
	 * @return the salesNotePOMandatory
	 */
	public boolean isSalesNotePOMandatory() {
		return salesNotePOMandatory;
	}


	/**
	 * Sets the salesNotePOMandatory.
	 * @param salesNotePOMandatory the salesNotePOMandatory to set
	 */
	public void setSalesNotePOMandatory(boolean salesNotePOMandatory) {
		this.salesNotePOMandatory = salesNotePOMandatory;
	}


	/**
	 * Returns the salesNotPO.
	 * @return the salesNotPO
	 */
	public String getSalesNotPO() {
		return salesNotPO;
	}


	/**
	 * Sets the salesNotPO.
	 * @param salesNotPO the salesNotPO to set
	 */
	public void setSalesNotPO(String salesNotPO) {
		this.salesNotPO = salesNotPO;
	}
	
	/**
	 * The MobileAccessTemplate to which the customer is currently assigned.
	 */
	public MAATHeaderDTO getMaaTemplateHeader() {
		return maaTemplateHeader;
	}
	
	public void setMaaTemplateHeader(MAATHeaderDTO maaTemplateHeader) {
		this.maaTemplateHeader = maaTemplateHeader;
	}
	
	public long getMobileAccessTemplateID() {
		return mobileAccessTemplateID;
	}


	/**
	 * getDTOFromSoap
	 * method() Parse the SoapObject object to retrieve and save the customers
	 * @param soapObject given to use for parsing
	 * @param mobileData contains mobile data to be linked with
	 * @return ids of the saved customers
	 * @throws Exception throws exception
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static List<Long> getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileData) throws Exception {
		List<Long> idList = new ArrayList<>();
		SoapObject soapList = (SoapObject) soapObject.getProperty("customersList");
		for (int index = 0; index < soapList.getPropertyCount(); index++) {
            SoapObject currentObject = (SoapObject) soapList.getProperty(index);
			CustomerDTO customerDTO = new CustomerDTO();
			customerDTO.setId(Utils.safelyParseLongAttr(currentObject, "ID"));
			customerDTO.setImportedTimestamp(ABSDateUtils.getLocalDateTimeLong());
			customerDTO.setCustomerNumber(Utils.safelyParseLongAttr(currentObject, "CNR"));
			customerDTO.setCustomerName(Utils.safelyParseStringAttr(currentObject, "CAN"));
			customerDTO.setCustomerAddress1(Utils.safelyParseStringAttr(currentObject, "CA1"));
			customerDTO.setCustomerAddress2(Utils.safelyParseStringAttr(currentObject, "CA2"));
			customerDTO.setCustomerAddress3(Utils.safelyParseStringAttr(currentObject, "CA3"));
			customerDTO.setCustomerCity(Utils.safelyParseStringAttr(currentObject, "CIT"));
			customerDTO.setCustomerState(Utils.safelyParseStringAttr(currentObject, "STA"));
			customerDTO.setCustomerZipCode(Utils.safelyParseStringAttr(currentObject, "ZIP"));
			customerDTO.setRouteDays(Utils.safelyParseStringAttr(currentObject, "RD"));
			customerDTO.setPaymentMethod(Utils.safelyParseIntAttr(currentObject, "PM"));
			customerDTO.setAgingCurrent(Utils.safelyParseDoubleAttr(currentObject, "AG"));
			customerDTO.setAging30(Utils.safelyParseDoubleAttr(currentObject, "A30"));
			customerDTO.setAging60(Utils.safelyParseDoubleAttr(currentObject, "A60"));
			customerDTO.setAging90(Utils.safelyParseDoubleAttr(currentObject, "A90"));
			customerDTO.setAging120(Utils.safelyParseDoubleAttr(currentObject, "A120"));
			customerDTO.setAging120P(Utils.safelyParseDoubleAttr(currentObject, "A120P"));
			customerDTO.setOpenCredit(Utils.safelyParseDoubleAttr(currentObject, "OC"));
			customerDTO.setLastPaymentDate(Utils.safelyParseLongAttr(currentObject, "LD"));
			customerDTO.setLastPaymentNumber(Utils.safelyParseStringAttr(currentObject, "LN"));
			customerDTO.setLastPaymentAmount(Utils.safelyParseStringAttr(currentObject, "LA"));
			customerDTO.setLockerManagement(Utils.safelyParseBooleanAttr(currentObject, "LM"));
			customerDTO.setCustomerRanking(Utils.safelyParseStringAttr(currentObject, "CRA"));			
			customerDTO.setTooManyWearersYN(Utils.safelyParseBooleanAttr(currentObject, "MW"));			
			customerDTO.setDaysSpecialGrade(Utils.parseIntAttr(currentObject, "DSG"));
			customerDTO.setSalesNotePOMandatory(Utils.parseBooleanAttr(currentObject, "POM"));
			customerDTO.setSalesNotPO(Utils.safelyParseStringWithNullAttr(currentObject, "SPO"));
			long firstDayGradeId = Utils.parseLongAttr(currentObject, "FDG");
			if(firstDayGradeId > 0) customerDTO.setFirstDayGrade(new GradeDTO(firstDayGradeId));
			long firstIssueGradeId = Utils.parseLongAttr(currentObject, "FIG");
			if(firstIssueGradeId > 0) customerDTO.setFirstIssueGrade(new GradeDTO(firstIssueGradeId));
			long nextIssueGradeId= Utils.parseLongAttr(currentObject, "NIG");
			if(nextIssueGradeId > 0) customerDTO.setNextIssueGrade(new GradeDTO(nextIssueGradeId));			
			customerDTO.setDateActive(Utils.parseLongAttr(currentObject, "DA"));
			customerDTO.setEmail(Utils.safelyParseStringAttr(currentObject, "EMAI"));
			customerDTO.setMinDeliveryFrequency(Utils.parseIntAttr(currentObject, "DF"));
			customerDTO.setSizeBillingGroup(Utils.parseBooleanAttr(currentObject, "SBG"));
			customerDTO.setGarmentRouteDays(Utils.safelyParseStringAttr(currentObject, "GRD"));
			customerDTO.setInsuranceType(Utils.safelyParseIntAttr(currentObject, "IT"));
			customerDTO.setLinenDfltReturnSchedule(Utils.parseIntAttr(currentObject, "LRS"));
			customerDTO.setGarmentDfltReturnSchedule(Utils.parseIntAttr(currentObject, "GRS"));
			customerDTO.setAllowNonContractProducts(Utils.parseBooleanAttr(currentObject, "RSC"));
			customerDTO.setAllowBillDamageNow(Utils.parseBooleanAttr(currentObject, "BDN"));
			customerDTO.setContractQMGroupId(Utils.safelyParseLongAttr(currentObject, "QMG"));
			customerDTO.setOnSiteDeliveryScanAllowed(Utils.parseBooleanAttr(currentObject, "ODS"));
			customerDTO.setUseLockerObligated(Utils.safelyParseBooleanAttr(currentObject, "ULO"));
			int maatID = Utils.safelyParseIntAttr(currentObject, "MAAT");
			customerDTO.setMaaTemplateHeader(maatID != 0 ? new MAATHeaderDTO(maatID):null);
			customerDTO.setMobileDeviceData(mobileData);

			// Save it now.
			DatabaseHelper.getInstance().getCustomerDBManager().createOrUpdate(customerDTO);
			idList.add(customerDTO.getId());

			// Now save the business hours for the customer.
			if(currentObject.hasProperty("businessHoursList")) {
				List<BusinessHoursDTO> businessHoursList = 
						BusinessHoursDTO.getDTOFromSoap(currentObject, customerDTO);
				DatabaseHelper.getInstance().getCustomerDBManager().assignEmptyForeignCollection(
						customerDTO, "businessHoursList");
				if(businessHoursList != null && !businessHoursList.isEmpty()) {
					customerDTO.getBusinessHoursList().addAll(businessHoursList);
				}
			}
		}
		return idList;
	}

	/**
	 * Saves the customers from the REST response and assigns their references.
	 * @param mobileDeviceRestData customers will be parsed from here
	 * @return ids of the saved customers
	 * @throws SQLException on database error
	 */
	public static List<Long> saveCustomerList(MobileDeviceRestDataDTO mobileDeviceRestData) throws SQLException {
		List<Long> idList = new ArrayList<>();
		List<CustomerDTO> customersList = mobileDeviceRestData.getCustomersList();
		if(customersList == null || customersList.isEmpty()) return idList;

		// For all customers received.
		for(CustomerDTO customerDTO : customersList) {

			// Initialize properties which are not part of the response.
			customerDTO.setImportedTimestamp(ABSDateUtils.getLocalDateTimeLong());
			if(customerDTO.getCustomerState() == null) customerDTO.setCustomerState("");
			
			// Map the received grade ids to their references.
			long firstDayGradeId = customerDTO.getFirstDayGradeTemp();
			if(firstDayGradeId > 0) customerDTO.setFirstDayGrade(new GradeDTO(firstDayGradeId));
			long firstIssueGradeId = customerDTO.getFirstIssueGradeTemp();
			if(firstIssueGradeId > 0) customerDTO.setFirstIssueGrade(new GradeDTO(firstIssueGradeId));
			long nextIssueGradeId = customerDTO.getNextIssueGradeTemp();
			if(nextIssueGradeId > 0) customerDTO.setNextIssueGrade(new GradeDTO(nextIssueGradeId));

			// Set rest strings correctly.
			customerDTO.setCustomerAddress2(Utils.safelyParseRestStringAttr(customerDTO.getCustomerAddress2()));
			customerDTO.setCustomerAddress3(Utils.safelyParseRestStringAttr(customerDTO.getCustomerAddress3()));
			customerDTO.setCustomerRanking(Utils.safelyParseRestStringAttr(customerDTO.getCustomerRanking()));
			customerDTO.setEmail(Utils.safelyParseRestStringAttr(customerDTO.getEmail()));
			customerDTO.setGarmentRouteDays(Utils.safelyParseRestStringAttr(customerDTO.getGarmentRouteDays()));
			customerDTO.setLastPaymentNumber(Utils.safelyParseRestStringAttr(customerDTO.getLastPaymentNumber()));

			// MAAT needs to be set "by hand".
			long maatID = customerDTO.getMobileAccessTemplateID();
			customerDTO.setMaaTemplateHeader(maatID != 0 ? new MAATHeaderDTO(maatID):null);
			
			// Save it now.
			customerDTO.setMobileDeviceData(mobileDeviceRestData);			
			DatabaseHelper.getInstance().getCustomerDBManager().createOrUpdate(customerDTO);
			idList.add(customerDTO.getId());

			// Now save the business hours for the customer.
			BusinessHoursDTO.assignBusinessHoursList(customerDTO);
		}	
		return idList;
	}

}
