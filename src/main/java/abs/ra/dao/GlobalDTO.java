/*
 * Maps a key-value table that holds one row per named property for app-wide and session state.
 * Every value is kept as a string. The PROPERTY_ constants are the names used as keys, and the two
 * COLUMN_ constants name the columns for queries.
 */
package abs.ra.dao;

import abs.ra.db.GlobalDBManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(daoClass = GlobalDBManager.class, tableName = "GlobalDTO")
public class GlobalDTO implements Serializable {

    /**
     * Each name must fit the 30-character width of the propertyName column. The longest here,
     * "selectedWearerInvoiceLineindex", is exactly 30 characters, so a longer new name would go
     * past the declared width.
     */
    public static final String PROPERTY_CURRENT_USERNAME = "currentUserName";
    public static final String PROPERTY_CURRENT_REASON_CODE = "currentReasonCodeID";
    public static final String PROPERTY_CURRENT_CONSUMPTION_POINT = "currentConsPointID";
    public static final String PROPERTY_CURRENT_DELIVERY_POINT = "currentDelivPointID";
    public static final String PROPERTY_CURRENT_CUSTOMER = "currentCustomerID";
    public static final String PROPERTY_CURRENT_CONTACT = "currentContactID";
    public static final String PROPERTY_CURRENT_CONTACTPERSON = "currentContactPersonID";
    public static final String PROPERTY_CURRENT_INVOICE = "currentInvoiceID";
    public static final String PROPERTY_CURRENT_INVOICELINE = "currentInvoiceLineID";
    public static final String PROPERTY_CURRENT_WEARER = "currentWearerID";
    public static final String PROPERTY_CURRENT_MOBILEDEVICE = "currentMobileDeviceID";
    public static final String PROPERTY_CURRENT_CONTRACT = "currentContract";
    public static final String PROPERTY_CURRENT_CUSTOMER_PRODUCT = "currentCustomerProduct";
    public static final String PROPERTY_CURRENT_CONTRACT_PRODUCT = "currentContractProduct";
    public static final String PROPERTY_CURRENT_CONSUMPTION_POINT_PRODUCT = "currentConsumpPointProduct";
    public static final String PROPERTY_CURRENT_CUSTOMER_PRODUCT_DELF = "currentCustomerProductDelF";
    public static final String PROPERTY_CURRENT_SOILCOUNT_PRODUCT = "currentSoilCountProdID";
    public static final String PROPERTY_EXCEED_DECREASE_ADJUSTMENT = "exceedDecreaseAdjustment";
    public static final String PROPERTY_GLAD_ACTIVITY_CLEARED = "gladActivityCleared";
    public static final String PROPERTY_SELECTED_WEARER_INDEX = "selectedWearerIndex";
    public static final String PROPERTY_SELECTED_INVOICELINE_INDEX = "selectedInvoiceLineIndex";
    public static final String PROPERTY_SELECTED_WEARER_INVOICELINE_INDEX = "selectedWearerInvoiceLineindex";
    public static final String PROPERTY_SELECTED_CONTRACT_PRODUCT_INDEX = "selectContractProductIndex";
    public static final String PROPERTY_SUM_OF_DELIVERY_QTY = "sumOfDeliveryQty";
    public static final String PROPERTY_PREVIOUS_STOP = "previousStopID";
    public static final String PROPERTY_PREVIEW_ROUTE_MODE = "previewRouteMode";
    public static final String PROPERTY_ADD_BYFUNCTIONMODE = "addByFunctionMode";
    public static final String PROPERTY_ADD_ALIKEMODE = "addALikeMode";
    public static final String PROPERTY_MODE_OFF_CYCLE = "offCycleMode";
    public static final String PROPERTY_OFF_CYCLE_CALLED_FROM_SCREEN = "offCycleCalledFromScreen";
    public static final String PROPERTY_CURRENT_DELIVERY_PRODUCT = "currentDelivProdID";
    public static final String PROPERTY_CURRENT_PASSWORD = "currentPassword";
    public static final String PROPERTY_CURRENT_TRANSACTION_TYPE = "currentTransactionType";
    public static final String PROPERTY_CURRENT_SYSTEMUSER = "currentSystemUserID";
    public static final String PROPERTY_CURRENT_WEARERINVENTORY = "currentWearerInventoryID";
    public static final String PROPERTY_CURRENT_SCANNED_ID_CODE = "currentScannedIDCode";
    public static final String PROPERTY_CURRENT_STOP = "currentStopID";
    public static final String PROPERTY_PRODUCT_FILTER = "ProductFilter";
    public static final String PROPERTY_ROUTE_STOP_FILTER = "RouteStopFilter";
    /**
     * Like every other value, this is stored in the string propertyValue column, whose declared
     * width is 10.
     */
    public static final String PROPERTY_FIREBASE_TOKEN = "firebaseToken";
    public static final String PROPERTY_SHOWREPLYMESSAGE_BDE = "showReplyMessageBDE";
    public static final String PROPERTY_CURRENT_UISITEM = "currentUISItem";
    public static final String PROPERTY_CURRENT_ROUTE = "currentRouteID";
    public static final String PROPERTY_CURRENT_SCAN_FLAG_ID = "currentScanFlagID";
    /**
     * Must match the columnName on propertyName, so queries by name hit the column that carries
     * the unique constraint.
     */
    public static final String COLUMN_PROPERTY_NAME = "propertyName";
    public static final String COLUMN_PROPERTY_VALUE = "propertyValue";

    /**
     * A locally generated surrogate key; lookups are expected to go by propertyName, not by this
     * id.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = true)
    private long id;

    /**
     * The unique constraint allows at most one row per name, so inserting a second row with an
     * existing name is rejected by the database; changing a value means updating the existing row.
     */
    @DatabaseField(columnName = COLUMN_PROPERTY_NAME, dataType = DataType.STRING, width = 30, unique = true, canBeNull = false)
    private String propertyName;

    /**
     * Nullable, so a property row can exist with no value. Numbers and flags have to be written in
     * text form, because the column is a string with a declared width of 10.
     */
    @DatabaseField(columnName = COLUMN_PROPERTY_VALUE, dataType = DataType.STRING, width = 10, canBeNull = true)
    private String propertyValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String propertyValue) {
        this.propertyValue = propertyValue;
    }
}
