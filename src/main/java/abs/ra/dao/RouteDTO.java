/*
 * Stores a delivery route as an ORMLite row whose fields also carry Gson keys, and builds routes
 * from either a SOAP response (getDTOFromSoap) or a REST download (saveRouteList). Both paths
 * follow the same steps: delete any stored route with the same original route id, mark the new
 * route as not exported, link it to the mobile device data, create the row, note it in the
 * latest-routes-downloaded list, give it an empty stops collection, then save its child stops,
 * safety and wearer records. saveRouteList can also reject routes through integrity checks. Those
 * checks depend on static configuration and failure strings that are reset at the start of each
 * call and read by the private helpers, so the helpers assume readConfigurationForIntegrityCheck
 * has already run.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RouteDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservices.IntegrityType;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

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
 * ORMLite ignores instance members without annotations, so they are not stored
 * and need not be marked <code> transient </code>.
 */
@DatabaseTable(daoClass = RouteDBManager.class, tableName = "RouteDTO")
public class RouteDTO implements Serializable {
	
	/**
	 * Each column name constant matches the column of a field below; routeStatus has no explicit
	 * columnName, so ORMLite's default of the field name gives the same "routeStatus".
	 */
	public static final String COLUMN_ROUTE_ID = "id";
	public static final String COLUMN_NAME_DRIVING_DATE = "drivingDate";
	public static final String COLUMN_NAME_PAYMENT_COLLECTION_CONF = "paymentCollectionConf";
	public static final String COLUMN_NAME_MOBILE_DEVICE_DATA_DTO_ID = "mobildeDeviceDataDTOID";
	public static final String COLUMN_NAME_ROUTE_STATUS = "routeStatus";
	public static final String COLUMN_NAME_RELIEF_DRIVER_ID = "reliefDriverID";	
	public static final String COLUMN_NAME_ORIGINAL_ROUTE_ID = "originalRouteID";
	public static final String COLUMN_NAME_ROUTE_CODE = "routeCode";
	public static final String COLUMN_NAME_ORIGINAL_DRIVING_DATE= "originalDrivingDate";
	public static final String COLUMN_LAST_UPLOAD_TIMESTAMP= "lastUploadTimeStamp";
	public static final String COLUMN_PARKING= "Parking";
	public static final String COLUMN_TOLLS= "Tolls";
	public static final String COLUMN_FUEL= "Fuel";
	public static final String COLUMN_REPAIR= "Repair";
	public static final String COLUMN_FOOD= "Food";
	public static final String COLUMN_LODGING= "Lodging";
	public static final int SINGLE_ENTRY = 0;
	public static final int CONFIRMATION_OF_ENTRY = 1;
	public static final int DOUBLE_ENTRY = 2;
	/**
	 * These codes match the switch cases in getRouteStatusDescription; any other stored value
	 * shows as an empty string there.
	 */
	public static final int ROUTE_STATUS_NOT_STARTED = 0;
	public static final int ROUTE_STATUS_IN_PROGRESS = 1;
	public static final int ROUTE_STATUS_COMPLETED = 2;
	
	/**
	 * Stored as strings in the syncStatus column; both import paths start every new route at
	 * SYNC_STATUS_NOT_EXPORTED.
	 */
	public static final String SYNC_STATUS_NOT_EXPORTED= "0";
	public static final String SYNC_STATUS_READY_FOR_EXPORT = "1";
	public static final String SYNC_STATUS_EXPORTED = "2";
	
	private static final String TAG = RouteDTO.class.getName();
	/**
	 * Set by readConfigurationForIntegrityCheck; integrity checks run only when it equals exactly
	 * 1.
	 */
	private static int ssRADATAINTEGRITYCHECKS;
	/**
	 * Updated only when the PDAGARMENTORDER configuration object exists, so without it the value
	 * from an earlier call (initially false) stays.
	 */
	private static boolean garmentOrdering;
	/**
	 * Both failure strings are built up through IntegrityDTO.handleRouteCheckFail with the
	 * descriptions of rejected routes and are cleared at the start of each saveRouteList run.
	 */
	private static String garmentIntegrityCheckFailedRoutes = "";
	private static String invoiceIntegrityCheckFailedRoutes = "";
	
	/**
	 * The generated id.
	 */
	@DatabaseField(canBeNull = false, columnName = COLUMN_ROUTE_ID, dataType = DataType.LONG, generatedId = true)
	private long id;
	
	@SerializedName("RN")
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int routeNumber;
	
	@SerializedName("RC")
	@DatabaseField(canBeNull = true, columnName = COLUMN_NAME_ROUTE_CODE, dataType = DataType.STRING, width = 2)
	private String routeCode;
	
	@SerializedName("RD")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	private String routeDescription;
	
	/**
	 * Used to find and delete an earlier copy of the same route before a new one is stored; as a
	 * primitive long it is never null despite canBeNull.
	 */
	@SerializedName("ORID")
	@DatabaseField(canBeNull = true, columnName = COLUMN_NAME_ORIGINAL_ROUTE_ID,dataType = DataType.LONG)
	private long originalRouteID;
	
	@SerializedName("DD")
	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DRIVING_DATE, dataType = DataType.LONG)
	private long drivingDate;
	
	@SerializedName("RDD")
	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_ORIGINAL_DRIVING_DATE, dataType = DataType.LONG)
	private long originalDrivingDate;
	
	@SerializedName("RMNO")
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int routeManNumber;

	@SerializedName("RMN")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING)
	private String routeManName;
	
	@SerializedName("TC")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 12)
	private String truckCode;
	
	@SerializedName("TD")
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	private String truckDescription;
	
	@SerializedName("PA")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double preBillAmount;
	
	@SerializedName("TA")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double totalAdjustments;
	
	@SerializedName("TU")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double totalUndelivered;
	
	@SerializedName("PAM")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double payThisAmount;
	
	@SerializedName("TCA")
	@DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
	private double totalCollections;
	
	@SerializedName("VA")
	@DatabaseField(canBeNull = true, dataType = DataType.DOUBLE)
	private double voucherAmount;
	
	/**
	 * startMileage has a Gson key and a SOAP attribute, but endMileage below has neither and no
	 * accessor in this class, so neither import path sets it.
	 */
	@SerializedName("SM")
	@DatabaseField(dataType = DataType.DOUBLE)
	private double startMileage = 0;
	
	@DatabaseField(dataType = DataType.DOUBLE)
	private double endMileage = 0;
	
	@SerializedName("TS")
	@DatabaseField(dataType = DataType.INTEGER)
	private int totalStops = 0;
	
	@SerializedName("SS")
	@DatabaseField(dataType = DataType.INTEGER)
	private int settledStops = 0;
	
	@SerializedName("US")
	@DatabaseField(dataType = DataType.INTEGER)
	private int undeliverableStops = 0;	
	
	/**
	 * Lazy collection of the route's stop rows; the import paths assign an empty collection after
	 * create so that child stops can be attached to the stored route.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<StopDTO> stops;
	
	/**
	 * Starts at -1 and has no Gson key, so a downloaded route begins with -1 here.
	 */
	@DatabaseField(dataType = DataType.LONG,columnName= COLUMN_LAST_UPLOAD_TIMESTAMP,canBeNull = true)
	private long lastUploadTimeStamp=-1;
	
	/**
	 * Status can take any of the following values:
	 * <ul>
	 * <li><code>0 - Not started </code></li>
	 * <li><code>1 - in Progress </code></li>
	 * <li><code>2 - Completed   </code></li>
	 * </ul>
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
	private int routeStatus;
	
	/**
	 * Status can take any of the following values:
	 * <ul> 
     * <li><code> 0 - Not Exported. </code></li>
     * <li><code> 1 - Ready for export. </code></li>
     * <li><code> 2 - Exported. </code></li>
     *</ul>
     */
	@DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
	private String syncStatus;
	
	@SerializedName("STL")
	private List<StopDTO> stopList;
	
	@SerializedName("SFL")
	private List<SafetyDTO> safetyList;
	
	@SerializedName("WAL")
	private List<DeliveryDateDTO> wearerAccountabilityList;
	
	/**
	 * Expense totals default to 0 so the non-null columns have a value when the payload omits
	 * them.
	 */
	@SerializedName("PR")
	@DatabaseField(canBeNull = false, columnName=COLUMN_PARKING, dataType = DataType.DOUBLE)
	private double parking=0;
	
	@SerializedName("TO")
	@DatabaseField(canBeNull = false, columnName=COLUMN_TOLLS, dataType = DataType.DOUBLE)
	private double tolls=0;
	
	@SerializedName("FU")
	@DatabaseField(canBeNull = false, columnName=COLUMN_FUEL, dataType = DataType.DOUBLE)
	private double fuel=0;
	
	@SerializedName("RE")
	@DatabaseField(canBeNull = false, columnName=COLUMN_REPAIR, dataType = DataType.DOUBLE)
	private double repair=0;
	
	@SerializedName("FO")
	@DatabaseField(canBeNull = false, columnName=COLUMN_FOOD, dataType = DataType.DOUBLE)
	private double food=0;
	
	@SerializedName("LO")
	@DatabaseField(canBeNull = false, columnName=COLUMN_LODGING, dataType = DataType.DOUBLE)
	private double lodging=0;
	
	/**
	 * This field will be used to reference to relief driver it will be null, if there is no relief driver
	 * associated with route.
	 */
	@DatabaseField(canBeNull = true, columnName = COLUMN_NAME_RELIEF_DRIVER_ID, foreign = true,
			columnDefinition="long references ReliefDriverDTO(originalID)")
	private ReliefDriverDTO reliefDriver;

	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_PAYMENT_COLLECTION_CONF, dataType = DataType.INTEGER)
	@SerializedName("PCC")
	private int paymentCollectionConf;
	
	/**
	 * Required on create; both import paths set it before storing. The column definition declares
	 * on delete cascade toward the MobileDeviceDataDTO row.
	 */
	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_MOBILE_DEVICE_DATA_DTO_ID, foreign = true,
			columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;
	
	public RouteDTO(long id){
		this.id=id;
	}
	
	/**
	 * -1 marks a route that is not stored yet; create replaces it with the generated key.
	 */
	public RouteDTO() {
		this(-1);
	}

	/**
	 * 
	 * This method is used to return the generated id, used as foreign key.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPaymentCollectionConf() {
		return paymentCollectionConf;
	}

	public void setPaymentCollectionConf(int paymentCollectionConf) {
		this.paymentCollectionConf = paymentCollectionConf;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}	
	
	public long getOriginalRouteID() {
		return originalRouteID;
	}

	public void setOriginalRouteID(long originalRouteID) {
		this.originalRouteID = originalRouteID;
	}
	
	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public int getRouteStatus() {
		return routeStatus;
	}

	public void setRouteStatus(int routeStatus) {
		this.routeStatus = routeStatus;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}

	public long getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(long drivingDate) {
		this.drivingDate = drivingDate;
	}

	public int getRouteManNumber() {
		return routeManNumber;
	}

	public void setRouteManNumber(int routeManNumber) {
		this.routeManNumber = routeManNumber;
	}

	public String getRouteManName() {
		return routeManName;
	}

	public void setRouteManName(String routeManName) {
		this.routeManName = routeManName;
	}

	public String getTruckCode() {
		return truckCode;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public String getTruckDescription() {
		return truckDescription;
	}

	public void setTruckDescription(String truckDescription) {
		this.truckDescription = truckDescription;
	}

	public double getPreBillAmount() {
		return preBillAmount;
	}

	public void setPreBillAmount(double preBillAmount) {
		this.preBillAmount = preBillAmount;
	}

	public double getTotalAdjustments() {
		return totalAdjustments;
	}

	public void setTotalAdjustments(double totalAdjustments) {
		this.totalAdjustments = totalAdjustments;
	}

	public double getTotalUndelivered() {
		return totalUndelivered;
	}

	public void setTotalUndelivered(double totalUndelivered) {
		this.totalUndelivered = totalUndelivered;
	}

	public double getPayThisAmount() {
		return payThisAmount;
	}

	public void setPayThisAmount(double payThisAmount) {
		this.payThisAmount = payThisAmount;
	}

	public double getTotalCollections() {
		return totalCollections;
	}

	public void setTotalCollections(double totalCollections) {
		this.totalCollections = totalCollections;
	}

	public double getVoucherAmount() {
		return voucherAmount;
	}

	public void setVoucherAmount(double voucherAmount) {
		this.voucherAmount = voucherAmount;
	}

	public double getStartMileage() {
		return startMileage;
	}

	public void setStartMileage(double startMileage) {
		this.startMileage = startMileage;
	}

	public int getTotalStops() {
		return totalStops;
	}

	public void setTotalStops(int totalStops) {
		this.totalStops = totalStops;
	}

	public int getSettledStops() {
		return settledStops;
	}

	public void setSettledStops(int settledStops) {
		this.settledStops = settledStops;
	}

	public int getUndeliverableStops() {
		return undeliverableStops;
	}

	public void setUndeliverableStops(int undeliverableStops) {
		this.undeliverableStops = undeliverableStops;
	}	

	public ForeignCollection<StopDTO> getStops() {
		return stops;
	}

	public void setStops(ForeignCollection<StopDTO> stops) {
		this.stops = stops;
	}

	public double getParking() {
		return parking;
	}

	public void setParking(double parking) {
		this.parking = parking;
	}

	public double getTolls() {
		return tolls;
	}

	public void setTolls(double tolls) {
		this.tolls = tolls;
	}

	public double getFuel() {
		return fuel;
	}

	public void setFuel(double fuel) {
		this.fuel = fuel;
	}

	public double getRepair() {
		return repair;
	}

	public void setRepair(double repair) {
		this.repair = repair;
	}

	public double getFood() {
		return food;
	}

	public void setFood(double food) {
		this.food = food;
	}

	public double getLodging() {
		return lodging;
	}

	public void setLodging(double lodging) {
		this.lodging = lodging;
	}

	public ReliefDriverDTO getReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(ReliefDriverDTO reliefDriver) {
		this.reliefDriver = reliefDriver;
	}

	
	/**
	 * Translates routeStatus into a localized label through the context's resources, for example
	 * status 1 gives R.string.routeStatusInProgress.
	 */
	public String getRouteStatusDescription(Context context) {
		String result;
		
		switch (routeStatus) {
		case 0:
			result = context.getResources().getString(R.string.routeStatusNotStarted);
			break;
		case 1:
			result = context.getResources().getString(R.string.routeStatusInProgress);
			break;
		case 2:
			result = context.getResources().getString(R.string.routeStatusCompleted);
			break;
		default:
			// Any status other than 0, 1 or 2 yields an empty label rather than an error.
			result = "";
			break;
		}
		
		return result;
	}
	
	public long getLastUploadTimeStamp() {
		return lastUploadTimeStamp;
	}

	public void setLastUploadTimeStamp(long lastUploadTimeStamp) {
		this.lastUploadTimeStamp = lastUploadTimeStamp;
	}

	public long getOriginalDrivingDate() {
		return originalDrivingDate;
	}

	public void setOriginalDrivingDate(long originalDrivingDate) {
		this.originalDrivingDate = originalDrivingDate;
	}

	public List<StopDTO> getStopList() {
		return stopList;
	}

	public void setStopList(List<StopDTO> stopList) {
		this.stopList = stopList;
	}

	public List<SafetyDTO> getSafetyList() {
		return safetyList;
	}

	public void setSafetyList(List<SafetyDTO> safetyList) {
		this.safetyList = safetyList;
	}

	public List<DeliveryDateDTO> getWearerAccountabilityList() {
		return wearerAccountabilityList;
	}

	public void setWearerAccountabilityList(List<DeliveryDateDTO> wearerAccountabilityList) {
		this.wearerAccountabilityList = wearerAccountabilityList;
	}

	//xml
	public static RouteDTO getDTOFromSoap(SoapObject soapObject,
			MobileDeviceDataDTO mobileDeviceDataDTO) throws Exception {
		// Builds, stores and returns a route from one SOAP route element, together with its stops,
		// safety records and wearer accountability records, and links it to the given device data.
		RouteDTO routeDTO = null;
		/*Route already stored with the same original route id; it is deleted
		 * before the route is downloaded again*/
		RouteDTO routeDTOWithslateOriginalRouteID = null;
		
		// ORID is read first because the stale-route lookup needs it before the new object exists.
		long originalRouteId  = Utils.safelyParseLongAttr(soapObject, "ORID");
		
		try {
			
			routeDTOWithslateOriginalRouteID = DatabaseHelper
					.getInstance().getRouteDbMgr().getRouteControlInDBWithOriginalID(originalRouteId);
			// A route downloaded earlier with the same original id is deleted, so each original
			// route id keeps a single stored copy.
			if(routeDTOWithslateOriginalRouteID != null){
				DatabaseHelper
					.getInstance().getRouteDbMgr().delete(routeDTOWithslateOriginalRouteID,true,true);
			}
			
			routeDTO = new RouteDTO();
			routeDTO.setRouteNumber(Utils.safelyParseIntAttr(soapObject, "RN"));
			routeDTO.setRouteCode(Utils.safelyParseStringAttr(soapObject, "RC"));
			routeDTO.setRouteDescription(Utils.safelyParseStringAttr(soapObject, "RD"));
			routeDTO.setOriginalRouteID(originalRouteId);
			routeDTO.setDrivingDate(Utils.safelyParseLongAttr(soapObject, "DD"));
			routeDTO.setRouteManNumber(Utils.safelyParseIntAttr(soapObject, "RMNO"));
			routeDTO.setRouteManName(Utils.safelyParseStringAttr(soapObject, "RMN"));
			routeDTO.setTruckCode(Utils.safelyParseStringAttr(soapObject, "TC"));
			routeDTO.setTruckDescription(Utils.safelyParseStringAttr(soapObject, "TD"));
			routeDTO.setPreBillAmount(Utils.safelyParseDoubleAttr(soapObject, "PA"));
			routeDTO.setTotalAdjustments(Utils.safelyParseDoubleAttr(soapObject, "TA"));
			routeDTO.setTotalUndelivered(Utils.safelyParseDoubleAttr(soapObject, "TU"));
			routeDTO.setPayThisAmount(Utils.safelyParseDoubleAttr(soapObject, "PAM"));
			routeDTO.setTotalCollections(Utils.safelyParseDoubleAttr(soapObject, "TCA"));
			routeDTO.setVoucherAmount(Utils.safelyParseDoubleAttr(soapObject, "VA"));
			routeDTO.setStartMileage(Utils.safelyParseDoubleAttr(soapObject, "SM"));
			routeDTO.setTotalStops(Utils.safelyParseIntAttr(soapObject, "TS"));
			routeDTO.setSettledStops(Utils.safelyParseIntAttr(soapObject, "SS"));
			routeDTO.setUndeliverableStops(Utils.safelyParseIntAttr(soapObject, "US"));

			routeDTO.setParking(Utils.safelyParseDoubleAttr(soapObject, "PR"));
			routeDTO.setTolls(Utils.safelyParseDoubleAttr(soapObject, "TO"));
			routeDTO.setFuel(Utils.safelyParseDoubleAttr(soapObject, "FU"));
			routeDTO.setRepair(Utils.safelyParseDoubleAttr(soapObject, "RE"));
			routeDTO.setFood(Utils.safelyParseDoubleAttr(soapObject, "FO"));
			routeDTO.setLodging(Utils.safelyParseDoubleAttr(soapObject, "LO"));
			
			routeDTO.setOriginalDrivingDate(Utils.safelyParseLongAttr(soapObject, "RDD"));
			routeDTO.setPaymentCollectionConf(Utils.safelyParseIntAttr(soapObject, "PCC"));
			
			// New routes always start as not exported, whatever the server sent.
			routeDTO.setSyncStatus(SYNC_STATUS_NOT_EXPORTED);
			routeDTO.setMobileDeviceData(mobileDeviceDataDTO);
			
			// The route row must exist before its children are saved, because the child save calls
			// receive this routeDTO with its generated id.
			DatabaseHelper.getInstance().getRouteDbMgr().create(routeDTO);
			// The downloaded-routes list is only appended to when one has been set, as
			// saveRouteList does at its start; otherwise the route is stored without being
			// recorded there.
			if (MobileDeviceDataDTO.getLatestRoutesDownloaded()!=null) {
				RouteDownloadedDTO routeDownloadedDTO = new RouteDownloadedDTO(routeDTO.getOriginalRouteID());
				MobileDeviceDataDTO.getLatestRoutesDownloaded().add(routeDownloadedDTO);
			}
			
			// An empty stops collection must be assigned after create, since a newly created
			// object has none and the stop saves depend on it.
			DatabaseHelper.getInstance().getRouteDbMgr().assignEmptyForeignCollection(routeDTO, "stops");

			if(soapObject.hasProperty("stopList")){
				RaLog.d(TAG,"   "+ABSDateUtils.getLocalDateTime() +": Start saving stop list");
				SoapObject soapStopList = (SoapObject) soapObject.getProperty("stopList");
				int stopCount = soapStopList.getPropertyCount();
				Object property;
				for (int i = 0; i < stopCount; i++) {
				    property = soapStopList.getProperty(i);
					// Only SoapObject entries become stops; any other kind of property in the list
					// is skipped.
					if (property instanceof SoapObject) {
						SoapObject soapStop = (SoapObject) property;
						StopDTO.getDTOFromSoap(soapStop, routeDTO);
					}
				}
				RaLog.d(TAG,"   "+ABSDateUtils.getLocalDateTime() +": End saving stop list");
			}
			
			// Safety data is optional like the other lists; its save has no start and end log
			// lines.
			if(soapObject.hasProperty("safetyData")){
				SoapObject soapSafetyList = (SoapObject) soapObject.getProperty("safetyData");
				int safetyCount = soapSafetyList.getPropertyCount();
				Object property;
				for (int i = 0; i < safetyCount; i++) {
				    property = soapSafetyList.getProperty(i);
					if (property instanceof SoapObject) {
						SoapObject soapSafety = (SoapObject) property;
						SafetyDTO.getDTOFromSoap(soapSafety, routeDTO);
					}
				}
			}
			
			// The ddList entries are saved through WearerAccountabilityDTO, one call per
			// SoapObject entry.
			if(soapObject.hasProperty("ddList")){
				RaLog.d(TAG,"   "+ABSDateUtils.getLocalDateTime() +": Start saving wearerAccountability list");
				SoapObject soapDeliveryDateList = (SoapObject) soapObject.getProperty("ddList");
				int deliveryDateCount = soapDeliveryDateList.getPropertyCount();
				Object property;
				for (int i = 0; i < deliveryDateCount; i++) {
				    property = soapDeliveryDateList.getProperty(i);
					if (property instanceof SoapObject) {
						SoapObject soapDeliveryDate = (SoapObject) property;
						WearerAccountabilityDTO.getDTOFromSoap(soapDeliveryDate, routeDTO);
					}
				}
				RaLog.d(TAG,"   "+ABSDateUtils.getLocalDateTime() +": End saving wearerAccountability list");
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
			throw e;
		}

		return routeDTO;
	}
	
	/**
	 * Save the route data from downloaded mobile device data to DB
	 * @param mobileDeviceRestDataDTO
	 * @param context 
	 * @throws SQLException For sqlLite problems
	 */
	public static void saveRouteList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO, Context context) throws SQLException {
		// Gson has already filled each RouteDTO with its stop, safety and wearer lists; this
		// method only checks and stores them.
		List<RouteDTO> routeList = mobileDeviceRestDataDTO.getRouteList();

		// A null or empty route list does nothing at all: no checks, no error code and no changes
		// to the downloaded-routes list.
		if(routeList!=null && !routeList.isEmpty()) {
			RaLog.d(TAG, ABSDateUtils.getLocalDateTime() +": Start saving route list");
			
			int failCheckCount = 0;
			
			// Configuration must be read and the failure strings reset before the loop, because
			// the check helpers read those static fields.
			readConfigurationForIntegrityCheck();
			garmentIntegrityCheckFailedRoutes = "";
			invoiceIntegrityCheckFailedRoutes = "";
			
			// A fresh list each run, so the downloaded-routes record only holds routes stored by
			// this call.
			MobileDeviceDataDTO.setLatestRoutesDownloaded(new ArrayList<>());
			
			// Gives the device data an empty routes collection before any route is created against
			// it.
			DatabaseHelper.getInstance().getMobileDeviceDataDbManager().assignEmptyForeignCollection(mobileDeviceRestDataDTO, "routes");
			
			for(RouteDTO routeDTO : routeList) {
				
				// A rejected route is counted and skipped, so its stale copy in the database is
				// not deleted either.
				if(isIntegrityCheckFailed(mobileDeviceRestDataDTO, routeDTO)){
					failCheckCount++;
					continue;					
				}else{
					try{
						// Same replace-by-original-id step as the SOAP path: delete the stored
						// copy, then create the new one.
						RouteDTO routeDTOWithslateOriginalRouteID = DatabaseHelper.getInstance().getRouteDbMgr()
															.getRouteControlInDBWithOriginalID(routeDTO.getOriginalRouteID());
						
						if(routeDTOWithslateOriginalRouteID != null){
							DatabaseHelper.getInstance().getRouteDbMgr().delete(routeDTOWithslateOriginalRouteID,true,true);
						}
						
						routeDTO.setSyncStatus(RouteDTO.SYNC_STATUS_NOT_EXPORTED);
						routeDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
						
						// Truck code, truck description and route code pass through
						// safelyParseRestStringAttr before storing; the other text fields are
						// stored as received.
						routeDTO.setTruckCode(Utils.safelyParseRestStringAttr(routeDTO.getTruckCode()));
						routeDTO.setTruckDescription(Utils.safelyParseRestStringAttr(routeDTO.getTruckDescription()));
						routeDTO.setRouteCode(Utils.safelyParseRestStringAttr(routeDTO.getRouteCode()));
						
						DatabaseHelper.getInstance().getRouteDbMgr().create(routeDTO);
												
						if (MobileDeviceDataDTO.getLatestRoutesDownloaded()!=null) {
							RouteDownloadedDTO routeDownloadedDTO = new RouteDownloadedDTO(routeDTO.getOriginalRouteID());
							MobileDeviceDataDTO.getLatestRoutesDownloaded().add(routeDownloadedDTO);
						}
						
						DatabaseHelper.getInstance().getRouteDbMgr().assignEmptyForeignCollection(routeDTO, "stops");
						
						/* Save stop list related to the route */ 
						StopDTO.saveStopList(routeDTO);
						
						/* Save safety list related to the route */
						SafetyDTO.saveSafetyList(routeDTO);
						
						/* Save WearerAccountability list related to the route */
						WearerAccountabilityDTO.saveWearerAccountability(routeDTO);
						
					}catch(Exception e) {
						RaLog.e(TAG, e.getMessage(), e);
						throw new SQLException(e.getMessage(), e);
					}
				}
			}	
			
			// Reports both failure strings after the loop; the context must be an
			// AppCompatActivity or the cast throws ClassCastException.
			IntegrityDTO.checkFails((AppCompatActivity) context,invoiceIntegrityCheckFailedRoutes,garmentIntegrityCheckFailedRoutes);
			
			// The error code is set only when every route failed, for example 3 of 3; with 2 of 3
			// failing the call ends normally with no error code.
			if(failCheckCount == routeList.size()){
				mobileDeviceRestDataDTO.setErrorCode(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode());
				return;
			}
						
			RaLog.d(TAG, ABSDateUtils.getLocalDateTime() +": End saving route list");
			
		}
	}	
	
	private static void readConfigurationForIntegrityCheck() {
		// A configured value of 1 turns the integrity checks on; any other value leaves every
		// route accepted.
		ssRADATAINTEGRITYCHECKS = RouteAssistantApp
				.getIntegerConfigurationValue("RADATAINTEGRITYCHECKS");
		
		ConfigurationDTO pdagGarmentOrdering = 
				RouteAssistantApp.getConfigurationObject("PDAGARMENTORDER");
		
		if(pdagGarmentOrdering != null){
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, or
			// null, gives false.
			garmentOrdering = Boolean.valueOf(pdagGarmentOrdering.getPropertyValue());
		}
	}
	
	private static boolean isIntegrityCheckFailed(MobileDeviceRestDataDTO mobileDeviceRestDataDTO, RouteDTO routeDTO) {
		// Short-circuit order matters: when the invoice check fails, the garment check is not
		// evaluated, so that route appears only in the invoice failure string.
		return hasIntegrityToBeChecked() &&
				(isInvoiceIntegrityCheckFailed(routeDTO) || 
				isGarmentIntegrityCheckFailed(mobileDeviceRestDataDTO, routeDTO));
	}

	private static boolean hasIntegrityToBeChecked() {
		return ssRADATAINTEGRITYCHECKS == 1;
	}
	
	/**
	 * Returns true on failure and, as a side effect, adds the route's description to the invoice
	 * failure string.
	 */
	private static boolean isInvoiceIntegrityCheckFailed(RouteDTO routeDTO) {
		boolean isInvoicesIntegritySuccess = isInvoiceIntegritySuccess(routeDTO);
		
		if(isInvoicesIntegritySuccess){
			return false;
		}else{
			invoiceIntegrityCheckFailedRoutes = IntegrityDTO.handleRouteCheckFail(invoiceIntegrityCheckFailedRoutes, 
																					routeDTO.getRouteDescription(),
																					IntegrityType.INVOICES);
			return true;
		}
	}

	/**
	 * An empty or null stop list passes. Otherwise the route fails only when some stop has a
	 * status other than 3 and some stop has temporary invoices.
	 */
	private static boolean isInvoiceIntegritySuccess(RouteDTO routeDTO) {
		boolean isStopListEmpty = Utils.isEmptyList(routeDTO.getStopList());
		
		if(isStopListEmpty){
			return true;
		}else{
			boolean hasNotDeliveredStops = routeDTO
					.getStopList()
					.stream()
					.anyMatch(s -> s.getStatus() != 3);
			
			// The two anyMatch tests are independent, so they need not concern the same stop: with
			// stop A at status 3 holding invoices and stop B at status 1 holding none, the route
			// still fails.
			boolean hasInvoicesRelatedWithStops = routeDTO.getStopList().stream()
						.anyMatch(s -> !Utils.isEmptyList(s.getInvoicesTemp()));
			
			if(hasNotDeliveredStops && hasInvoicesRelatedWithStops){
				return false;
			}else{
				return true;
			}
		}
		
	}

	/**
	 * Runs only when garment ordering is on, the route has stops, and the whole download lacks
	 * garment records. The first invoice line marked as a garment then fails the route and adds
	 * its description to the garment failure string.
	 */
	private static boolean isGarmentIntegrityCheckFailed(MobileDeviceRestDataDTO mobileDeviceRestDataDTO, RouteDTO routeDTO) {
		if (garmentOrdering && !Utils.isEmptyList(routeDTO.getStopList()) 
				&& !hasGarmentRelatedRecords(mobileDeviceRestDataDTO)) {
			
			List<StopDTO> stopList = routeDTO.getStopList();
			
			for(StopDTO stop : stopList){
				
				if(!Utils.isEmptyList(stop.getInvoicesTemp())){
					
					for (InvoiceDTO invoice : stop.getInvoicesTemp()) {
						
						if(!Utils.isEmptyList(invoice.getInvoiceLinesTemp())){
							
							for (InvoiceLineDTO invLine : invoice.getInvoiceLinesTemp()) {
								// merchandise line (1) holding a garment (2)
								if(invLine.getLineType() == 1
										&& invLine.getTypeOfMerchandise() == 2){
									
									garmentIntegrityCheckFailedRoutes = IntegrityDTO.handleRouteCheckFail(garmentIntegrityCheckFailedRoutes, 
																											routeDTO.getRouteDescription(),
																											IntegrityType.GARMENTS);
									return true;
								}
							}
							
						}
					} 
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns true only when both the wearers and lockers lists are non-empty and at least one
	 * wearer has inventories; for example two wearers where only the second has inventories give
	 * true.
	 */
	private static boolean hasGarmentRelatedRecords(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		boolean hasInventories = false;
		
		if(!Utils.isEmptyList(mobileDeviceRestDataDTO.getWearersList())){
			if(!Utils.isEmptyList(mobileDeviceRestDataDTO.getLockerList())){
				
				for (WearerDTO wearerDTO : mobileDeviceRestDataDTO.getWearersList()) {
					// The flag is overwritten for each wearer, so the break right after the first
					// wearer with inventories is what keeps the result true.
					hasInventories = !Utils.isEmptyList(wearerDTO.getWearerInventoriesList());
					
					if(hasInventories){
						break;
					}
				}
				
			}
		}
		return hasInventories;
	}
}
