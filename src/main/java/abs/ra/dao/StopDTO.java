/*
 * Holds one stop of a route as an ORMLite-mapped SQLite row that is also filled by Gson through
 * the @SerializedName keys, plus transient lists and flags that are never stored. Two import paths
 * build and persist stops: getDTOListFromSoap/getDTOFromSoap read each value from a SoapObject,
 * while saveStopList/getDtoFromRest take stops already deserialized into the route and normalize
 * their strings. Both paths derive noInvoices, syncStatus, chargeForLoss and the MAAT header the
 * same way. Both write the stop row first and then its stop data, transport items, invoices,
 * delivery notes and soil ticket lines, and create adjustment transactions for adjusted invoice
 * lines. getAccessMode, getStatusDescription and getStopStatusForGlad turn the stored status
 * values into UI modes and labels.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StopDBManager;
import abs.ra.util.ABSDateUtils;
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
 * This is a StopDTO table object class for representing the SQLite table content. It is mapped to the actual table with ormLite annotations.
 */
@DatabaseTable(daoClass = StopDBManager.class, tableName = "StopDTO")
public class StopDTO implements Serializable {

    /**
     * Has the same value as STOPSTATUS_VISITED; only getStopStatusForGlad compares against it, so
     * changing one without the other splits the two checks.
     */
    public static final int STATUS_VISITED = 1;

    /** Stop is ready to be visited */
    public static final int STOPSTATUS_TOBEVISITED = 0;
    /** Stop is visited */
    public static final int STOPSTATUS_VISITED = 1;
    /** Stop is a undeliverable stop */
    public static final int STOPSTATUS_UNDELIVERABLE = 2;
    /** Stop no invoices */
    public static final int STOPSTATUS_NO_INVOICES = 3;
    /** Stop is in progress */
    public static final int STOPSTATUS_IN_PROGRESS = 4;

    /** Stop is not exported */
    public static final int SYNCSTATUS_NOT_EXPORTED = 0;

    /** Stop is ready for exported */
    public static final int SYNCSTATUS_READY_FOR_EXPORT = 1;

    /** Stop is already exported  */
    public static final int SYNCSTATUS_EXPORTED = 2;

    /**
     * Route code check modes, numbered 0 to 2; nothing in this class reads them.
     */
    public static final int ROUTECODECHECK_FREE_TEXT = 0;
    public static final int ROUTECODECHECK_FREE_TEXT_COMPULSORY = 1;
    public static final int ROUTECODECHECK_DROP_DOWN_SELECTION = 2;

    /**
     * Represents a Stop that has only View functionality.
     */
    public static final int MODE_VIEW_ONLY_ACCESS = 2;

    /**
     * Represents a stop on which only call, navigate and view functionalities are allowed.
     */
    public static final int MODE_LIMITED_ACCESS = 1;

    /**
     * Represents a Stop that has all the functionalities of the Overview Page.
     */
    public static final int MODE_FULL_ACCESS = 0;
    /**
     * Represents a Stop that was completed on an End Route
     */
    public static final int MODE_END_ROUTE_VIEW_ONLY_ACCESS = 3;

    /**
     * Log tag for the start and end messages written by saveStopList.
     */
    private static final String TAG = StopDTO.class.getName();

    /**
     * These strings are the columnName values in the annotations below, so changing one renames
     * the SQLite column and breaks any query or existing schema that uses the old name.
     */
    public static final String COLUMN_NAME_ID = "id",
            COLUMN_NAME_CUSTOMER_ID = "customerID",
            COLUMN_NAME_ROUTE_ID = "routeDto_id",
            COLUMN_NAME_ORIGINAL_ID = "original_id",
            COLUMN_NAME_STOP_NUMBER = "stopNumber",
            COLUMN_NAME_ROUTE_STOP_CODE = "routeStopCode",
            COLUMN_NAME_DELIVERY_POINT_ID = "deliveryPointID",
            COLUMN_NAME_STATUS = "status",
            COLUMN_NAME_CHARGE_FOR_LOSS = "chargeForLoss",
            COLUMN_NAME_FULL_PAYMENT_ON_DELIVERY = "fullPaymentOnDelivery",
            COLUMN_NAME_CONFIRM_POD_MSG = "confirmPODMsg",
            COLUMN_NAME_NEXT_CREDIT_CARD_PAYMENT = "nextCreditCardPayment",
            COLUMN_NAME_GPS_COORDINATES_SKIPPED = "gpsCoordinatesSkipped",
            COLUMN_NAME_BLOCK_UNDELIVERABLE = "blockUndeliverable",
            COLUMN_NAME_SOIL_COUNT_BTN_VISITED = "soilCountBtnVisited",
            COLUMN_NAME_DAMAGE_CHARGE_TAX_TYPE = "damageChargeTaxType",
            COLUMN_NAME_LOSS_CHARGE_TAX_TYPE = "lossChargeTaxType",
            COLUMN_MAATHEADER_ID = "maaTemplateHeader_id",
            COLUMN_STOP_CUSTOMER_ADDRESS1 = "customerAddress1",
            COLUMN_DIVISION_DESC = "divisionDesc",
            COLUMN_GPS_WIDTH = "GPSWidth",
            COLUMN_GPS_LENGTH = "GPSLength",
            COLUMN_STOP_CUSTOMER_ADDRESS2 = "customerAddress2",
            COLUMN_STOP_CUSTOMER_ADDRESS3 = "customerAddress3";
    /**
     * Column name of returnItemsVisited, kept as a separate constant but used the same way as the
     * group above.
     */
    public static final String COLUMN_NAME_RETURN_ITEMS_VISITED = "returnItemsVisited";

    /**
     * The no-arg constructor sets this to -1; the import paths call create on a stop built with
     * that constructor.
     */
    @DatabaseField(canBeNull = false, generatedId = true, dataType = DataType.LONG)
    private long id;

    /**
     * The column definition declares the route reference with on delete cascade, so removing a
     * RouteDTO row also removes its stop rows at the SQL level; the field is required, so a stop
     * must have its route set before create.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "long references RouteDTO(id) on delete cascade", columnName = COLUMN_NAME_ROUTE_ID, foreign = true)
    private RouteDTO route;

    /**
     * Server-side stop id from key OSID; createAdjustTransForAdjustedInvoiceLines copies it into
     * each transaction's stop ID, whereas id is the local key.
     */
    @SerializedName("OSID")
    @DatabaseField(canBeNull = true, dataType = DataType.LONG, columnName = COLUMN_NAME_ORIGINAL_ID)
    private long originalID;

    /**
     * Both import paths overwrite this with the local time at the moment of import, so it records
     * when the row was loaded rather than a server value.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long importedTimeStamp;

    /**
     * Stop order within the route, from key STOPNR; the accessors are getStopmumber and
     * setStopnumber.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_STOP_NUMBER, dataType = DataType.INTEGER)
    @SerializedName("STOPNR")
    private int stopNumber;

    /**
     * Limited to 6 characters in the column definition; getDtoFromRest passes it through the REST
     * string normalizer.
     */
    @SerializedName("SC")
    @DatabaseField(canBeNull = true, columnName = COLUMN_NAME_ROUTE_STOP_CODE, dataType = DataType.STRING, width = 6)
    private String routeStopCode;

    /**
     * Both customerNumber and customerID are required columns, read from CNR and CUSTID
     * respectively.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    @SerializedName("CNR")
    private long customerNumber;

    @SerializedName("CUSTID")
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_CUSTOMER_ID, dataType = DataType.LONG)
    private long customerID;

    /**
     * Required, width 40; the address, city, state and zip fields below are sized the same way to
     * the server's field lengths.
     */
    @SerializedName("CAN")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
    private String customername;

    @SerializedName("CA1")
    @DatabaseField(canBeNull = false, columnName = COLUMN_STOP_CUSTOMER_ADDRESS1, dataType = DataType.STRING, width = 40)
    private String customerAddress1;

    /**
     * Optional second and third address lines; getDtoFromRest normalizes both, while
     * customerAddress1 is taken as received.
     */
    @SerializedName("CA2")
    @DatabaseField(columnName = COLUMN_STOP_CUSTOMER_ADDRESS2, dataType = DataType.STRING, width = 40)
    private String customerAddress2;

    @SerializedName("CA3")
    @DatabaseField(columnName = COLUMN_STOP_CUSTOMER_ADDRESS3, dataType = DataType.STRING, width = 40)
    private String customerAddress3;

    @SerializedName("CIT")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    private String customerCity;

    @SerializedName("STA")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 20)
    private String customerState;

    @SerializedName("ZIP")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 15)
    private String customerZipcode;

    @SerializedName("CPN")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 40)
    private String contactPersonName;

    @SerializedName("CPP")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 15)
    private String contactPersonPhone;

    @SerializedName("CPM")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 15)
    private String contactPersonMobile;

    /**
     * Holds one of the STOPSTATUS_* values; on import it decides noInvoices and syncStatus, and
     * later getAccessMode and the two label methods read it.
     */
    @SerializedName("STATUS")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int status;

    /**
     * Marked deprecated and not read by either import path in this class.
     */
    @Deprecated
    @SerializedName("RD")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 7)
    private String routeDays;

    /**
     * GPS coordinates are kept as strings of at most 12 characters and never parsed here.
     */
    @SerializedName("GW")
    @DatabaseField(columnName = COLUMN_GPS_WIDTH, dataType = DataType.STRING, width = 12)
    private String gpsWidth;

    @SerializedName("GL")
    @DatabaseField(columnName = COLUMN_GPS_LENGTH, dataType = DataType.STRING, width = 12)
    private String gpsLength;

    /** Comment/remark for driver associated to this stop. */
    @SerializedName("DRI")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 300)
    private String drivingInstructions;

    /**
     * Driver-facing delivery text, up to 300 characters; both import paths fill it.
     */
    @SerializedName("DEI")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 300)
    private String deliveryInstructions;

    /**
     * The four break and day time fields have no serialized key and neither import path sets them,
     * so a freshly imported row holds null in each.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
    private String breakStart;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
    private String breakEnd;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
    private String dayStart;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 5)
    private String dayEnd;

    /**
     * Navigation address, house number and country code, read from CNA, HNR and CC.
     */
    @SerializedName("CNA")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
    private String customerNavigationAddress;

    @SerializedName("HNR")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 11)
    private String navigationHouseNr;

    @SerializedName("CC")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6)
    private String navigationCountryCode;

    /**
     * Lazily loaded child invoices; transient, so Java serialization of the stop leaves it out,
     * and it holds rows only after ORMLite has loaded or assigned the collection.
     */
    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<InvoiceDTO> invoices;

    /** indicates if the stop has any invoices (is true in case status = STOPSTATUS_NO_INVOICES). */
    @DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
    private boolean noInvoices;

    /**
     * Holds one of the SYNCSTATUS_* values; import sets it to EXPORTED only for visited stops and
     * to NOT_EXPORTED otherwise.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
    private int syncStatus;

    /**
     * Lazily loaded transport items; getDTOFromSoap assigns an empty collection before adding to
     * it.
     */
    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<TransportItemDTO> transportItemsList; /* Load item. */

    @SerializedName("DPI")
    @DatabaseField(columnName = COLUMN_NAME_DELIVERY_POINT_ID, dataType = DataType.LONG)
    private long deliveryPointID;

    @SerializedName("DPD")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 30)
    private String deliveryPointDesc;

    private int nrOfDeliveryPoints; //Not saved in locale db.

    /**
     * indicates if the stop is passed after selecting "unload from truck".
     */
    @DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN)
    private boolean unloadBtnVisited;

    /**
     * Required column; both import paths reset it to false.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_RETURN_ITEMS_VISITED, dataType = DataType.BOOLEAN)
    private boolean returnItemsVisited;

    /**
     * Required column that neither import path sets, so a new row keeps the Java default false.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN, columnName = COLUMN_NAME_SOIL_COUNT_BTN_VISITED)
    private boolean soilCountBtnVisited;

    /**
     * POV bar code, up to 24 characters.
     */
    @SerializedName("POV")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 24)
    private String povBarCode;

    /**
     * Lazily loaded delivery notes, filled in getDTOFromSoap through an assigned empty collection.
     */
    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<DeliveryNoteDTO> deliveryNoteList;

    /**
     * Loss charge tax type from LCTT; it has no canBeNull setting, unlike the damage charge tax
     * type below.
     */
    @SerializedName("LCTT")
    @DatabaseField(columnName = COLUMN_NAME_LOSS_CHARGE_TAX_TYPE, dataType = DataType.INTEGER)
    private int lossChargeTaxType;

    /**
     * Required flag from POD, read with the boolean SOAP helper.
     */
    @SerializedName("POD")
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_FULL_PAYMENT_ON_DELIVERY, dataType = DataType.BOOLEAN)
    private boolean fullPaymentOnDelivery;

    /**
     * Has no serialized key and no import path sets it; it changes only through its setter.
     */
    @DatabaseField(columnName = COLUMN_NAME_CONFIRM_POD_MSG, dataType = DataType.BOOLEAN)
    private boolean confirmPODMsg;

    /**
     * Stored as a long from CCP; nothing here interprets its meaning.
     */
    @SerializedName("CCP")
    @DatabaseField(columnName = COLUMN_NAME_NEXT_CREDIT_CARD_PAYMENT, dataType = DataType.LONG)
    private long nextCreditCardPayment;

    /**
     * Required flag from BU.
     */
    @SerializedName("BU")
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_BLOCK_UNDELIVERABLE, dataType = DataType.BOOLEAN)
    private boolean blockUndeliverable;

    /**
     * Required flag with no serialized key; import leaves it at false.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_GPS_COORDINATES_SKIPPED, dataType = DataType.BOOLEAN)
    private boolean gpsCoordinatesSkipped;

    /**
     * Required damage charge tax type from DCTT.
     */
    @SerializedName("DCTT")
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DAMAGE_CHARGE_TAX_TYPE, dataType = DataType.INTEGER)
    private int damageChargeTaxType;

    /**
     * Soil ticket lines as Gson delivers them under STLL; not a column, the stored lines live in
     * soilTicketLineList.
     */
    @SerializedName("STLL")
    private List<SoilTicketLineDTO> soilTicketLineListTemp;

    /**
     * Persisted soil ticket lines, lazily loaded and transient.
     */
    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<SoilTicketLineDTO> soilTicketLineList;

    /**
     * Division description, width 30; getDtoFromRest normalizes it.
     */
    @SerializedName("DIVD")
    @DatabaseField(columnName = COLUMN_DIVISION_DESC, dataType = DataType.STRING, width = 30)
    private String divisionDesc;

    /**
     * References the template header with on delete set NULL, so deleting the header keeps the
     * stop with a null link; foreignAutoRefresh makes ORMLite load the header when the stop is
     * read.
     */
    @DatabaseField(columnDefinition = "long references MAATHeaderDTO(id) on delete set NULL", columnName = COLUMN_MAATHEADER_ID, foreign = true, foreignAutoRefresh = true)
    private MAATHeaderDTO maaTemplateHeader;

    /**
     * Template id as received under MAAT; not a column, getDtoFromRest converts it into
     * maaTemplateHeader.
     */
    @SerializedName("MAAT")
    private long mobileAccessTemplateID;

    /**
     * Business hours as received under BHL; not stored by this class.
     */
    @SerializedName("BHL")
    private List<BusinessHoursDTO> businessHoursList;

    /**
     * Delivery notes, transport items, invoices and stop data as received from JSON; these
     * in-memory fields are what the REST path's helper methods work from.
     */
    @SerializedName("DNL")
    private List<DeliveryNoteDTO> deliveryNoteListTemp;

    @SerializedName("SD")
    private StopDataDTO stopData;

    @SerializedName("TIL")
    private List<TransportItemDTO> transportItemsListTemp;

    @SerializedName("ILL")
    private List<InvoiceDTO> invoicesTemp;

    /**
     * Stored as a string; both import paths replace an empty value with "N".
     */
    @DatabaseField(columnName = COLUMN_NAME_CHARGE_FOR_LOSS, dataType = DataType.STRING)
    @SerializedName("CL")
    private String chargeForLoss;

    /**
     * Not a column; in-memory flag only.
     */
    private boolean changedStopNr;

    /**
     * Not a column; in-memory flag only.
     */
    private boolean zeroStop;

    /**
     * Delegates to the id constructor with -1, giving ORMLite and Gson a no-arg constructor.
     */
    public StopDTO() {
        this(-1);
    }

    public StopDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOriginalID() {
        return this.originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    /**
     * Requires route to be set, since it is read first. A route whose status equals 2 wins over
     * everything. Otherwise a visited or undeliverable stop is view-only once exported and limited
     * before that, and every other status gets full access. Example: status 2 with syncStatus 1
     * gives MODE_LIMITED_ACCESS; status 1 with syncStatus 2 gives MODE_VIEW_ONLY_ACCESS; status 4
     * gives MODE_FULL_ACCESS.
     */
    public int getAccessMode() {
        if (route.getRouteStatus() == 2) {
            return StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS;
        }
        // This starting value is replaced in each branch below; the else branch sets the same
        // value again.
        int accessMode = StopDTO.MODE_FULL_ACCESS;
        if ((status == StopDTO.STOPSTATUS_VISITED || status == StopDTO.STOPSTATUS_UNDELIVERABLE) && syncStatus == StopDTO.SYNCSTATUS_EXPORTED) {
            accessMode = StopDTO.MODE_VIEW_ONLY_ACCESS;
        } else if ((status == StopDTO.STOPSTATUS_VISITED || status == StopDTO.STOPSTATUS_UNDELIVERABLE)
                && syncStatus != StopDTO.SYNCSTATUS_EXPORTED) {
            accessMode = StopDTO.MODE_LIMITED_ACCESS;
        } else {
            accessMode = StopDTO.MODE_FULL_ACCESS;
        }
        return accessMode;
    }

    public RouteDTO getRoute() {
        return route;
    }

    public void setRoute(RouteDTO route) {
        this.route = route;
    }

    public long getImportedTimeStamp() {
        return this.importedTimeStamp;
    }

    public void setImportedTimeStamp(long importedTimeStamp) {
        this.importedTimeStamp = importedTimeStamp;
    }

    public int getStopmumber() {
        return this.stopNumber;
    }

    public void setStopnumber(int stopNumber) {
        this.stopNumber = stopNumber;
    }

    public String getRouteStopCode() {
        return this.routeStopCode;
    }

    public void setRouteStopCode(String routeStopCode) {
        this.routeStopCode = routeStopCode;
    }

    public long getCustomerNumber() {
        return this.customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getCustomerID() {
        return this.customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomername() {
        return this.customername;
    }

    public void setCustomername(String customername) {
        this.customername = customername;
    }

    public String getAddress1() {
        return this.customerAddress1;
    }

    public void setAddress1(String customerAddress1) {
        this.customerAddress1 = customerAddress1;
    }
    
    public String getAddress2() {
        return this.customerAddress2;
    }

    public void setAddress2(String customerAddress2) {
        this.customerAddress2 = customerAddress2;
    }
    
    public String getAddress3() {
        return this.customerAddress3;
    }

    public void setAddress3(String customerAddress3) {
        this.customerAddress3 = customerAddress3;
    }
    
    public String getCustomerCity() {
        return this.customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public String getCustomerState() {
        return this.customerState;
    }

    public void setCustomerState(String customerState) {
        this.customerState = customerState;
    }

    public String getCustomerZipcode() {
        return this.customerZipcode;
    }

    public void setCustomerZipcode(String customerZipcode) {
        this.customerZipcode = customerZipcode;
    }

    public String getContactPersonName() {
        return this.contactPersonName;
    }

    public void setContactPersonName(String contactPersonName) {
        this.contactPersonName = contactPersonName;
    }

    public String getContactPersonPhone() {
        return this.contactPersonPhone;
    }

    public void setContactPersonPhone(String contactPersonPhone) {
        this.contactPersonPhone = contactPersonPhone;
    }

    public String getContactPersonMobile() {
        return this.contactPersonMobile;
    }

    public void setContactPersonMobile(String contactPersonMobile) {
        this.contactPersonMobile = contactPersonMobile;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Deprecated
    public String getRouteDays() {
        return this.routeDays;
    }

    @Deprecated
    public void setRouteDays(String routeDays) {
        this.routeDays = routeDays;
    }

    public String getGpsWidth() {
        return this.gpsWidth;
    }

    public void setGpsWidth(String gpsWidth) {
        this.gpsWidth = gpsWidth;
    }

    public String getGpsLength() {
        return this.gpsLength;
    }

    public void setGpsLength(String gpsLength) {
        this.gpsLength = gpsLength;
    }

    /**
     * Looks up a localized label for status through the context's resources; a status outside 0 to
     * 4 matches no case and returns the empty string.
     */
    public String getStatusDescription(Context context) {

        String result = "";

        switch (this.status) {
            case StopDTO.STOPSTATUS_TOBEVISITED:
                result = context.getResources().getString(R.string.stopStatusToBeVisited);
                break;
            case StopDTO.STOPSTATUS_VISITED:
                result = context.getResources().getString(R.string.stopStatusVisited);
                break;
            case StopDTO.STOPSTATUS_UNDELIVERABLE:
                result = context.getResources().getString(R.string.stopStatusUndeliverable);
                break;
            // A stop without invoices shows the same label as one still to be visited.
            case StopDTO.STOPSTATUS_NO_INVOICES:
                result = context.getResources().getString(R.string.stopStatusToBeVisited);
                break;
            case StopDTO.STOPSTATUS_IN_PROGRESS:
                result = context.getResources().getString(R.string.stopStatusInProgress);
                break;
        }

        return result;
    }

    public void setDrivingInstructions(String drivingInstructions) {
        this.drivingInstructions = drivingInstructions;
    }

    public String getDrivingInstructions() {
        return drivingInstructions;
    }

    public void setDeliveryInstructions(String deliveryInstructions) {
        this.deliveryInstructions = deliveryInstructions;
    }

    public String getDeliveryInstructions() {
        return deliveryInstructions;
    }

    public void setBreakStart(String breakStart) {
        this.breakStart = breakStart;
    }

    public String getBreakStart() {
        return breakStart;
    }

    public void setBreakEnd(String breakEnd) {
        this.breakEnd = breakEnd;
    }

    public String getBreakEnd() {
        return breakEnd;
    }

    public void setDayStart(String dayStart) {
        this.dayStart = dayStart;
    }

    public String getDayStart() {
        return dayStart;
    }

    public void setDayEnd(String dayEnd) {
        this.dayEnd = dayEnd;
    }

    public String getDayEnd() {
        return dayEnd;
    }

    public void setCustomerNavigationAddress(String customerNavigationAddress) {
        this.customerNavigationAddress = customerNavigationAddress;
    }

    public String getCustomerNavigationAddress() {
        return customerNavigationAddress;
    }

    public void setNavigationHouseNr(String navigationHouseNr) {
        this.navigationHouseNr = navigationHouseNr;
    }

    public String getNavigationHouseNr() {
        return navigationHouseNr;
    }

    public void setNavigationCountryCode(String navigationCountryCode) {
        this.navigationCountryCode = navigationCountryCode;
    }

    public String getNavigationCountryCode() {
        return navigationCountryCode;
    }

    public ForeignCollection<InvoiceDTO> getInvoices() {
        return invoices;
    }

    public void setInvoices(ForeignCollection<InvoiceDTO> invoices) {
        this.invoices = invoices;
    }

    /**
     * Set on import to status == STOPSTATUS_NO_INVOICES, so it stays false for every other status
     * unless changed later through the setter.
     */
    public boolean hasNoInvoices() {
        return noInvoices;
    }

    public void setNoInvoices(boolean noInvoices) {
        this.noInvoices = noInvoices;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public ForeignCollection<TransportItemDTO> getTransportItemsList() {
        return transportItemsList;
    }

    public void setTransportItemsList(ForeignCollection<TransportItemDTO> transportItemsList) {
        this.transportItemsList = transportItemsList;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public String getDeliveryPointDesc() {
        return deliveryPointDesc;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    /**
     * Only meaningful after a caller sets it, since it is never loaded from SQLite.
     */
    public int getNrOfDeliveryPoints() {
        return nrOfDeliveryPoints;
    }

    public void setNrOfDeliveryPoints(int nrOfDeliveryPoints) {
        this.nrOfDeliveryPoints = nrOfDeliveryPoints;
    }

    public String getPovBarCode() {
        return povBarCode;
    }

    public void setPovBarCode(String povBarCode) {
        this.povBarCode = povBarCode;
    }

    public boolean isUnloadBtnVisited() {
        return unloadBtnVisited;
    }

    public void setUnloadBtnVisited(boolean unloadBtnVisited) {
        this.unloadBtnVisited = unloadBtnVisited;
    }

    public boolean isReturnItemsVisited() {
        return returnItemsVisited;
    }

    public void setReturnItemsVisited(boolean returnItemsVisited) {
        this.returnItemsVisited = returnItemsVisited;
    }

    public boolean isSoilCountBtnVisited() {
        return soilCountBtnVisited;
    }

    public void setSoilCountBtnVisited(boolean soilCountBtnVisited) {
        this.soilCountBtnVisited = soilCountBtnVisited;
    }

    public ForeignCollection<DeliveryNoteDTO> getDeliveryNoteList() {
        return deliveryNoteList;
    }

    public void setDeliveryNoteList(ForeignCollection<DeliveryNoteDTO> deliveryNoteList) {
        this.deliveryNoteList = deliveryNoteList;
    }

    public ForeignCollection<SoilTicketLineDTO> getSoilTicketLineList() {
        return soilTicketLineList;
    }

    public void setSoilTicketLineList(ForeignCollection<SoilTicketLineDTO> soilTicketLineList) {
        this.soilTicketLineList = soilTicketLineList;
    }

    public int getDamageChargeTaxType() {
        return damageChargeTaxType;
    }

    public void setDamageChargeTaxType(int damageChargeTaxType) {
        this.damageChargeTaxType = damageChargeTaxType;
    }

    public MAATHeaderDTO getMaaTemplateHeader() {
        return maaTemplateHeader;
    }

    public void setMaaTemplateHeader(MAATHeaderDTO maaTemplateHeader) {
        this.maaTemplateHeader = maaTemplateHeader;
    }

    public List<BusinessHoursDTO> getBusinessHoursList() {
        return businessHoursList;
    }

    public void setBusinessHoursList(List<BusinessHoursDTO> businessHoursList) {
        this.businessHoursList = businessHoursList;
    }

    public List<DeliveryNoteDTO> getDeliveryNoteListTemp() {
        return deliveryNoteListTemp;
    }

    public void setDeliveryNoteListTemp(List<DeliveryNoteDTO> deliveryNoteListTemp) {
        this.deliveryNoteListTemp = deliveryNoteListTemp;
    }

    public long getMobileAccessTemplateID() {
        return mobileAccessTemplateID;
    }

    public void setMobileAccessTemplateID(long mobileAccessTemplateID) {
        this.mobileAccessTemplateID = mobileAccessTemplateID;
    }

    public StopDataDTO getStopData() {
        return stopData;
    }

    public void setStopData(StopDataDTO stopData) {
        this.stopData = stopData;
    }

    public List<TransportItemDTO> getTransportItemsListTemp() {
        return transportItemsListTemp;
    }

    public void setTransportItemsListTemp(List<TransportItemDTO> transportItemsListTemp) {
        this.transportItemsListTemp = transportItemsListTemp;
    }

    public List<InvoiceDTO> getInvoicesTemp() {
        return invoicesTemp;
    }

    public void setInvoicesTemp(List<InvoiceDTO> invoicesTemp) {
        this.invoicesTemp = invoicesTemp;
    }

    public String getDivisionDesc() {
        return divisionDesc;
    }

    public void setDivisionDesc(String divisionDesc) {
        this.divisionDesc = divisionDesc;
    }

    /**
     * Convenience method to get a list of DTOs from a soap object.
     * It is also adding the elements to the routeDto and the RouteDTOs to the stop dto.
     *
     * @param rSoapObject soap object to parse
     * @param routeDto    routeDto
     * @return list of parsed stopDTOs
     * @throws Exception if there is a problem during the parsing
     */
    public static ArrayList<StopDTO> getDTOListFromSoap(SoapObject rSoapObject, RouteDTO routeDto) throws Exception {

        // Stays null when the SoapObject has no stopList property, so callers get null rather than
        // an empty list in that case.
        ArrayList<StopDTO> stopList = null;

        if (rSoapObject.hasProperty("stopList")) {
            SoapObject soapArray = (SoapObject) rSoapObject.getProperty("stopList");
            int len = soapArray.getPropertyCount();
            stopList = new ArrayList<StopDTO>();

            for (int i = 0; i < len; i++) {
                Object obj = soapArray.getProperty(i);
                // Only nested SoapObject children are parsed; any other property type in the array
                // is skipped without error.
                if (obj instanceof SoapObject) {
                    StopDTO stopDto = getDTOFromSoap((SoapObject) obj, routeDto);
                    // getDTOFromSoap has already set this route before creating the row; here it
                    // is set again, and the stop is added to the route's in-memory stops, which
                    // must be non-null.
                    stopDto.setRoute(routeDto);
                    routeDto.getStops().add(stopDto);
                    stopList.add(stopDto);
                }
            }
        }

        return stopList;
    }

    /**
     * Parses a stop from the supplied SoapObject and persists it together with its child records.
     *
     * @param rSoapObject SoapObject
     * @return StopDTO object
     * @throws Exception if the soap object cannot be parsed
     */
    public static StopDTO getDTOFromSoap(SoapObject rSoapObject, RouteDTO routeDto) throws Exception {

        // The helpers below read each attribute by its key, the same keys as the @SerializedName
        // values, so SOAP and JSON share one naming.
        StopDTO stopDTO = new StopDTO();

        stopDTO.setOriginalID(Utils.safelyParseLongAttr(rSoapObject, "OSID"));
        stopDTO.setCustomerNumber(Utils.safelyParseLongAttr(rSoapObject, "CNR"));
        stopDTO.setCustomerID(Utils.safelyParseLongAttr(rSoapObject, "CUSTID"));
        stopDTO.setStopnumber(Utils.safelyParseIntAttr(rSoapObject, "STOPNR"));
        stopDTO.setRouteStopCode(Utils.safelyParseStringAttr(rSoapObject, "SC"));
        stopDTO.setCustomername(Utils.safelyParseStringAttr(rSoapObject, "CAN"));
        // Import time in local time, not a value from the server.
        stopDTO.setImportedTimeStamp(ABSDateUtils.getLocalDateTimeLong());
        stopDTO.setAddress1(Utils.safelyParseStringAttr(rSoapObject, "CA1"));
        stopDTO.setAddress2(Utils.safelyParseStringAttr(rSoapObject, "CA2"));
        stopDTO.setAddress3(Utils.safelyParseStringAttr(rSoapObject, "CA3"));        
        stopDTO.setCustomerCity(Utils.safelyParseStringAttr(rSoapObject, "CIT"));
        stopDTO.setCustomerState(Utils.safelyParseStringAttr(rSoapObject, "STA"));
        stopDTO.setCustomerZipcode(Utils.safelyParseStringAttr(rSoapObject, "ZIP"));
        stopDTO.setContactPersonName(Utils.safelyParseStringAttr(rSoapObject, "CPN"));
        stopDTO.setContactPersonPhone(Utils.safelyParseStringAttr(rSoapObject, "CPP"));
        stopDTO.setContactPersonMobile(Utils.safelyParseStringAttr(rSoapObject, "CPM"));
        stopDTO.setStatus(Utils.safelyParseIntAttr(rSoapObject, "STATUS"));
        // Derived rather than read: a status of 3 (STOPSTATUS_NO_INVOICES) sets noInvoices true,
        // any other status false.
        stopDTO.setNoInvoices(stopDTO.getStatus() == STOPSTATUS_NO_INVOICES);

        stopDTO.setGpsWidth(Utils.safelyParseStringAttr(rSoapObject, "GW"));
        stopDTO.setGpsLength(Utils.safelyParseStringAttr(rSoapObject, "GL"));

        stopDTO.setDeliveryInstructions(Utils.safelyParseStringAttr(rSoapObject,"DEI"));
        stopDTO.setDrivingInstructions(Utils.safelyParseStringAttr(rSoapObject,"DRI"));

        stopDTO.setCustomerNavigationAddress(Utils.safelyParseStringAttr(rSoapObject, "CNA"));
        stopDTO.setNavigationHouseNr(Utils.safelyParseStringAttr(rSoapObject, "HNR"));
        stopDTO.setNavigationCountryCode(Utils.safelyParseStringAttr(rSoapObject, "CC"));
        stopDTO.setDeliveryPointID(Utils.safelyParseLongAttr(rSoapObject, "DPI"));
        stopDTO.setDeliveryPointDesc(Utils.safelyParseStringAttr(rSoapObject, "DPD"));
        stopDTO.setPovBarCode(Utils.safelyParseStringAttr(rSoapObject, "POV"));
        stopDTO.setLossChargeTaxType(Utils.safelyParseIntAttr(rSoapObject, "LCTT"));
        // Read here but stored only after the empty check below, so an empty CL becomes "N" and a
        // value such as "Y" is kept unchanged.
        String chargeForLoss = Utils.safelyParseStringAttr(rSoapObject, "CL");
        stopDTO.setDamageChargeTaxType(Utils.safelyParseIntAttr(rSoapObject, "DCTT"));
        if ("".equals(chargeForLoss)) {
            stopDTO.setChargeForLoss("N");
        } else {
            stopDTO.setChargeForLoss(chargeForLoss);
        }
        stopDTO.setFullPaymentOnDelivery(Utils.safelyParseBooleanAttr(rSoapObject, "POD"));
        stopDTO.setNextCreditCardPayment(Utils.safelyParseLongAttr(rSoapObject, "CCP"));
        stopDTO.setBlockUndeliverable(Utils.safelyParseBooleanAttr(rSoapObject, "BU"));

        stopDTO.setDivisionDesc(Utils.safelyParseStringAttr(rSoapObject, "DIVD"));

        // A stop that arrives visited is treated as already exported, so getAccessMode later makes
        // it view-only; an undeliverable stop arrives as not exported and so gets limited access.
        if (stopDTO.getStatus() == STOPSTATUS_VISITED) {
            stopDTO.setSyncStatus(SYNCSTATUS_EXPORTED);
        } else {
            stopDTO.setSyncStatus(SYNCSTATUS_NOT_EXPORTED);
        }
        // The unload and return-items progress flags always start cleared for an imported stop.
        stopDTO.setUnloadBtnVisited(false);
        stopDTO.setReturnItemsVisited(false);

        long mobileAccessTemplateID = Utils.safelyParseLongAttr(rSoapObject, "MAAT");
        // A template id of 0 means no header; for a non-zero id such as 17 a header object
        // carrying only that id is linked, and the header row itself is not created here.
        stopDTO.setMaaTemplateHeader(mobileAccessTemplateID != 0 ? new MAATHeaderDTO(mobileAccessTemplateID) : null);

        //persist the stop
        stopDTO.setRoute(routeDto);
        // The stop row is written before any children so that ORMLite has assigned its generated
        // id when the child rows that point at it are stored.
        DatabaseHelper.getInstance().getStopDbMgr().create(stopDTO);

        // Stop data is parsed from the same stop SoapObject, linked to the stored stop and created
        // only when a stopdata property is present.
        if (rSoapObject.hasProperty("stopdata")) {
            StopDataDTO stopDataDTO = StopDataDTO.getDTOFromSoap(rSoapObject);
            stopDataDTO.setStop(stopDTO);
            DatabaseHelper.getInstance().getStopDataDbMgr().create(stopDataDTO);
        }

        //TransportItem
        if (rSoapObject.hasProperty("transportItemsList")) {

            ArrayList<TransportItemDTO> transportItemDTOList = TransportItemDTO.getDTOFromSoap(rSoapObject, stopDTO);
            // The foreign collection field is null on a stop that was just created rather than
            // queried, so an empty collection is assigned first; adding to it then inserts the
            // transport items as rows.
            DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "transportItemsList");
            if (transportItemDTOList != null && !transportItemDTOList.isEmpty()) {
                stopDTO.getTransportItemsList().addAll(transportItemDTOList);
            }
        }

        //Invoices
        if (rSoapObject.hasProperty("invoiceList")) {
            // Invoices are written in one batch and only then used for adjustment transactions, so
            // the transactions refer to invoices already stored; an empty list skips both steps.
            List<InvoiceDTO> invoiceList = InvoiceDTO.getDTOListFromSoap(rSoapObject, stopDTO);
            if (!invoiceList.isEmpty()) {
                DatabaseHelper.getInstance().getInvoiceDbMgr().createOrUpdateListOfRecordsInBatch(invoiceList);
                createAdjustTransForAdjustedInvoiceLines(routeDto, stopDTO, invoiceList);
            }
        }

        //deliveryNotes
        if (rSoapObject.hasProperty("deliveryNoteList")) {
            List<DeliveryNoteDTO> deliveryNoteList = DeliveryNoteDTO.getDTOFromSoap(rSoapObject, stopDTO);
            // Same pattern as the transport items: assign the empty collection, then addAll
            // inserts each delivery note.
            DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "deliveryNoteList");
            if (!deliveryNoteList.isEmpty()) {
                stopDTO.getDeliveryNoteList().addAll(deliveryNoteList);
            }
        }

        if (rSoapObject.hasProperty("soilTicketLineList")) {
            List<SoilTicketLineDTO> soilTicketLineList = SoilTicketLineDTO.getDTOFromSoap(rSoapObject, stopDTO);
            // Same pattern for soil ticket lines; an empty parsed list leaves the assigned
            // collection empty.
            DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "soilTicketLineList");

            if (!soilTicketLineList.isEmpty()) {
                stopDTO.getSoilTicketLineList().addAll(soilTicketLineList);
            }
        }

        return stopDTO;
    }

    /**
     * Persists each stop that Gson placed in the route's stop list; a null or empty list writes
     * nothing and logs nothing. Any SQLException from one stop stops the loop and leaves the stops
     * already written in place.
     */
    public static void saveStopList(RouteDTO routeDto) throws SQLException {
        List<StopDTO> stopList = routeDto.getStopList();
        if (stopList != null && !stopList.isEmpty()) {
            RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving stop list");
            for (StopDTO stopDto : stopList) {
                getDtoFromRest(stopDto, routeDto);
            }
            RaLog.d(TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving stop list");
        }
    }

    /**
     * REST counterpart of getDTOFromSoap. The values are already in the object, so it normalizes
     * the string fields, derives the same import-time fields, creates the stop and then hands the
     * child lists to each child type's save or assign helper.
     */
    public static void getDtoFromRest(final StopDTO dto, final RouteDTO routeDto) throws SQLException {
        dto.setImportedTimeStamp(ABSDateUtils.getLocalDateTimeLong());
        dto.setNoInvoices(dto.getStatus() == StopDTO.STOPSTATUS_NO_INVOICES);

        // The charge is normalized twice through the REST string helper before the empty check
        // that follows.
        dto.setChargeForLoss(Utils.safelyParseRestStringAttr(Utils.safelyParseRestStringAttr(dto.getChargeForLoss())));
        // Keeps the normalized value so the else branch can store it back unchanged; only an empty
        // result is replaced by "N".
        String chargeForLoss = dto.getChargeForLoss();
        // Each optional string field below is passed through the same REST normalizer; required
        // fields such as the customer name, first address line, city and zip are stored as
        // received.
        dto.setCustomerState(Utils.safelyParseRestStringAttr(dto.getCustomerState()));
        if ("".equals(dto.getChargeForLoss())) {
            dto.setChargeForLoss("N");
        } else {
            dto.setChargeForLoss(chargeForLoss);
        }
        dto.setContactPersonMobile(Utils.safelyParseRestStringAttr(dto.getContactPersonMobile()));
        dto.setContactPersonName(Utils.safelyParseRestStringAttr(dto.getContactPersonName()));
        dto.setContactPersonPhone(Utils.safelyParseRestStringAttr(dto.getContactPersonPhone()));
        dto.setAddress2(Utils.safelyParseRestStringAttr(dto.getAddress2()));
        dto.setAddress3(Utils.safelyParseRestStringAttr(dto.getAddress3()));
        dto.setCustomerNavigationAddress(Utils.safelyParseRestStringAttr(dto.getCustomerNavigationAddress()));
        dto.setDeliveryInstructions(Utils.safelyParseRestStringAttr(dto.getDeliveryInstructions()));
        dto.setNavigationHouseNr(Utils.safelyParseRestStringAttr(dto.getNavigationHouseNr()));
        dto.setPovBarCode(Utils.safelyParseRestStringAttr(dto.getPovBarCode()));
        dto.setRouteStopCode(Utils.safelyParseRestStringAttr(dto.getRouteStopCode()));
        dto.setDrivingInstructions(Utils.safelyParseRestStringAttr(dto.getDrivingInstructions()));

        dto.setDivisionDesc(Utils.safelyParseRestStringAttr(dto.getDivisionDesc()));


        // Same rule as the SOAP path: only a visited stop counts as already exported.
        if (dto.getStatus() == StopDTO.STOPSTATUS_VISITED) {
            dto.setSyncStatus(StopDTO.SYNCSTATUS_EXPORTED);
        } else {
            dto.setSyncStatus(StopDTO.SYNCSTATUS_NOT_EXPORTED);
        }
        dto.setUnloadBtnVisited(false);
        dto.setReturnItemsVisited(false);

        // Uses the template id Gson placed in mobileAccessTemplateID; 0 leaves the header null.
        long mobileAccessTemplateID = dto.getMobileAccessTemplateID();
        dto.setMaaTemplateHeader(mobileAccessTemplateID != 0 ? new MAATHeaderDTO(mobileAccessTemplateID) : null);

        //persist the stop
        dto.setRoute(routeDto);
        // As in the SOAP path, the stop row must exist before the child helpers below write rows
        // that refer to it.
        DatabaseHelper.getInstance().getStopDbMgr().create(dto);

        // The child helpers take only the stop, so each one works from the temporary lists Gson
        // filled on it.
        StopDataDTO.saveStopData(dto);

        TransportItemDTO.assignTransportItemList(dto); //transport items

        //Invoices
        List<InvoiceDTO> invoiceList = InvoiceDTO.getInvoiceListFromRest(dto);
        // Null is tolerated here, unlike the SOAP path; invoices are batch-written before their
        // adjustment transactions are created.
        if (invoiceList != null && !invoiceList.isEmpty()) {
            DatabaseHelper.getInstance().getInvoiceDbMgr().createOrUpdateListOfRecordsInBatch(invoiceList);
            createAdjustTransForAdjustedInvoiceLines(routeDto, dto, invoiceList);
        }

        DeliveryNoteDTO.assignDeliveryNoteList(dto);

        SoilTicketLineDTO.saveSoilTicketLineList(dto);
    }

    /**
     * Creates an adjustment transaction for every invoice line that carries an adjusted amount or quantity.
     */
    private static void createAdjustTransForAdjustedInvoiceLines(RouteDTO routeDto, StopDTO stopDto,
                                                                 List<InvoiceDTO> invoiceList) {
        // A null or empty invoice list creates no transactions.
        if (invoiceList != null && !invoiceList.isEmpty()) {
            for (InvoiceDTO invoiceDTO : invoiceList) {
                for (InvoiceLineDTO invoiceLineDTO : invoiceDTO.getInvoiceLinesArray()) {
                    // A line qualifies when any of the three adjusted values is non-zero; for
                    // example adjAmt 0, adjDelQty 0 and adjQty 2 still produce a transaction.
                    if (invoiceLineDTO.getAdjAmt() != 0 || invoiceLineDTO.getAdjDelQty() != 0 || invoiceLineDTO.getAdjQty() != 0) {
                        TransactionDTO t = new TransactionDTO();
                        // Adjusted quantities go into the long slots and the adjusted and over
                        // amounts into the double slots, by fixed slot number.
                        t.setLong1((long) invoiceLineDTO.getAdjQty()); //adjQty
                        t.setLong2((long) invoiceLineDTO.getAdjDelQty()); //adjDeliveredQty
                        t.setDouble1(invoiceLineDTO.getAdjAmt());
                        t.setDouble2(invoiceLineDTO.getOverAmt());
                        // Only when the VERTEXTAX module is active is the tax on adjusted plus
                        // prebilled amount computed. Example: adjAmt 10, prebilledAmt 5 and
                        // taxPercentage 0.08 give 15 × 0.08 = 1.2, rounded to the app's amount
                        // decimals; the line's total tax is stored next to it.
                        if (RouteAssistantApp.hasModule("VERTEXTAX")) {
                            // Tax on the adjusted plus prebilled amount
                            double extraAmount = Utils.round((invoiceLineDTO.getAdjAmt() + invoiceLineDTO
                                            .getPrebilledAmt()) * invoiceLineDTO.getTaxPercentage(),
                                    RouteAssistantApp.getNoOfAmountDecimals());
                            t.setDouble6(extraAmount);
                            t.setDouble7(invoiceLineDTO.getTotalTax());
                        }
                        t.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
                        // The reason is looked up by the line's adjustment reason id; ORMLite's
                        // queryForId returns null when no row matches, which leaves the reason
                        // unset.
                        t.setReasonCodeDTO(DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                                .queryForId(invoiceLineDTO.getAdjReasonID()));

                        t.setInvoiceLineDTO(invoiceLineDTO);
                        // Each link stores both the local object and the server-side original id
                        // of the invoice line, invoice, stop and route.
                        t.setInvoiceLineID(invoiceLineDTO.getOriginalID());

                        t.setInvoiceDTO(invoiceDTO);
                        t.setInvoiceID(invoiceDTO.getOriginalID());

                        t.setStopDto(stopDto);
                        t.setStopID(stopDto.getOriginalID());

                        t.setRouteDto(routeDto);
                        t.setRouteID(routeDto.getOriginalRouteID());

                        t.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

                        // The device data is loaded from the database by the current mobile device
                        // id.
                        t.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager()
                                .queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));

                        t.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
                        // The type depends only on the sign of the adjusted amount: for example
                        // 12.5 gives 702, while -3.5 or 0 (a quantity-only adjustment) gives 701.
                        t.setType(t.getDouble1().doubleValue() > 0.0 ? 702 : 701);
                        t.setStatus(-1);

                        // createOrUpdate writes the transaction row, stored with the status -1 set
                        // just above.
                        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(t);
                    }
                }
            }
        }
    }

    /**
     * @return the chargeForLoss
     */
    public String getChargeForLoss() {
        return chargeForLoss;
    }

    /**
     * @param chargeForLoss the chargeForLoss to set
     */
    public void setChargeForLoss(final String chargeForLoss) {
        this.chargeForLoss = chargeForLoss;
    }

    /**
     * gets the tax type for losses.
     */
    public int getLossChargeTaxType() {
        return lossChargeTaxType;
    }

    public void setLossChargeTaxType(final int lossChargeTaxType) {
        this.lossChargeTaxType = lossChargeTaxType;
    }

    /**
     * @return the fullPaymentOnDelivery
     */
    public boolean isFullPaymentOnDelivery() {
        return fullPaymentOnDelivery;
    }

    /**
     * @param fullPaymentOnDelivery the fullPaymentOnDelivery to set
     */
    public void setFullPaymentOnDelivery(final boolean fullPaymentOnDelivery) {
        this.fullPaymentOnDelivery = fullPaymentOnDelivery;
    }

    /**
     * @return the confirmPODMsg
     */
    public boolean isConfirmPODMsg() {
        return confirmPODMsg;
    }

    /**
     * @param confirmPODMsg the confirmPODMsg to set
     */
    public void setConfirmPODMsg(final boolean confirmPODMsg) {
        this.confirmPODMsg = confirmPODMsg;
    }

    /**
     * Not a column; in-memory flag only.
     */
    public boolean isChangedStopNr() {
        return changedStopNr;
    }

    public void setChangedStopNr(boolean changedStopNr) {
        this.changedStopNr = changedStopNr;
    }

    /**
     * Not a column; in-memory flag only.
     */
    public boolean isZeroStop() {
        return zeroStop;
    }

    public void setZeroStop(boolean zeroStop) {
        this.zeroStop = zeroStop;
    }

    public long getNextCreditCardPayment() {
        return nextCreditCardPayment;
    }

    public void setNextCreditCardPayment(long nextCreditCardPayment) {
        this.nextCreditCardPayment = nextCreditCardPayment;
    }

    public boolean isBlockUndeliverable() {
        return blockUndeliverable;
    }

    public void setBlockUndeliverable(boolean blockUndeliverable) {
        this.blockUndeliverable = blockUndeliverable;
    }

    public List<SoilTicketLineDTO> getSoilTicketLineListTemp() {
        return soilTicketLineListTemp;
    }

    public void setSoilTicketLineListTemp(List<SoilTicketLineDTO> soilTicketLineListTemp) {
        this.soilTicketLineListTemp = soilTicketLineListTemp;
    }

    public boolean isGpsCoordinatesSkipped() {
        return gpsCoordinatesSkipped;
    }

    public void setGpsCoordinatesSkipped(boolean gpsCoordinatesSkipped) {
        this.gpsCoordinatesSkipped = gpsCoordinatesSkipped;
    }

    /**
     * Maps status to a fixed label: 1 gives VISITED, 4 gives IN_PROGRESS and 2 gives
     * UNDELIVERABLE. Status 0, status 3 and any unknown value all return NOT_STARTED.
     */
    public String getStopStatusForGlad() {
        if (getStatus() == STATUS_VISITED) {
            return "VISITED";
        } else if (getStatus() == STOPSTATUS_IN_PROGRESS) {
            return "IN_PROGRESS";
        } else if (getStatus() == STOPSTATUS_UNDELIVERABLE) {
            return "UNDELIVERABLE";
        } else {
            return "NOT_STARTED";
        }
    }
}
