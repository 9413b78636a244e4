/*
 * Stores one day's business and break times for a customer as an ORMLite row. The Gson keys DNR,
 * DS, DE, BS and BE match the attribute names that getDTOFromSoap reads. getDTOFromSoap builds
 * unsaved rows from a SOAP response and links each one to the given customer.
 * assignBusinessHoursList takes a customer's temporary list, passes the break times through Utils,
 * links each item and adds the items to the customer's ORMLite foreign collection.
 */
package abs.ra.dao;

import abs.ra.db.BusinessHourDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "BusinessHoursDTO", daoClass = BusinessHourDBManager.class)
public class BusinessHoursDTO implements Serializable {

    public static final String COLUMN_NAME_CUSTOMER_ID = "customerDto_id";
    public static final String COLUMN_NAME_STOP_ID = "stopDto_id";

    /**
     * Required link to the owning customer; the column definition deletes these rows with their
     * customer. Because foreignAutoRefresh is not set, a loaded row holds a CustomerDTO with only
     * its id filled.
     */
    @DatabaseField(columnName = COLUMN_NAME_CUSTOMER_ID, foreign = true,
            columnDefinition = "long references CustomerDTO(id) on delete cascade",
            canBeNull = false)
    private CustomerDTO customerDTO;

    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    /**
     * Optional link that, unlike the customer link, declares no cascade; both of its accessors are
     * deprecated.
     */
    @DatabaseField(columnName = COLUMN_NAME_STOP_ID, foreign = true,
            columnDefinition = "long references StopDTO(id)",
            canBeNull = true)
    private StopDTO stopDTO;

    @SerializedName("BS")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    private String breakStart;

    @SerializedName("BE")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    private String breakEnd;

    /**
     * Stored as a long, but getDTOFromSoap fills it from an int parse, so values stay within int
     * range on that path.
     */
    @SerializedName("DNR")
    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    private long dayNumber;

    @SerializedName("DS")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    private String startTime;

    @SerializedName("DE")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    private String endTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Deprecated
    public StopDTO getStopDTO() {
        return stopDTO;
    }

    @Deprecated
    public void setStopDTO(StopDTO stopDTO) {
        this.stopDTO = stopDTO;
    }

    public String getBreakStart() {
        return breakStart;
    }

    public void setBreakStart(String breakStart) {
        this.breakStart = breakStart;
    }

    public String getBreakEnd() {
        return breakEnd;
    }

    public void setBreakEnd(String breakEnd) {
        this.breakEnd = breakEnd;
    }

    public long getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(long dayNumber) {
        this.dayNumber = dayNumber;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public CustomerDTO getCustomerDTO() {
        return customerDTO;
    }

    public void setCustomerDTO(CustomerDTO customerDTO) {
        this.customerDTO = customerDTO;
    }

    /**
     * Reads the children of the "businessHoursList" property in order, giving one unsaved row per
     * child, each linked to customerDTO. A list with no children yields an empty ArrayList.
     */
    public static ArrayList<BusinessHoursDTO> getDTOFromSoap(SoapObject obj, CustomerDTO customerDTO) {
        ArrayList<BusinessHoursDTO> businessHoursList = new ArrayList<>();

        SoapObject businessHoursProperty = (SoapObject) obj.getProperty("businessHoursList"); // property name needs to match with the wsdl file.
        int businessHoursCount = businessHoursProperty.getPropertyCount();
        for (int i = 0; i < businessHoursCount; i++) {
            // Each child is cast to SoapObject with no instanceof check, unlike the loop in
            // ConfigurationDTO.getDTOFromSoap.
            SoapObject breaksObject = (SoapObject) businessHoursProperty.getProperty(i);
            BusinessHoursDTO breakTime = new BusinessHoursDTO();
            breakTime.setDayNumber(Utils.safelyParseIntAttr(breaksObject, "DNR"));
            breakTime.setStartTime(Utils.safelyParseStringAttr(breaksObject, "DS"));
            breakTime.setEndTime(Utils.safelyParseStringAttr(breaksObject, "DE"));
            breakTime.setBreakStart(Utils.safelyParseStringAttr(breaksObject, "BS"));
            breakTime.setBreakEnd(Utils.safelyParseStringAttr(breaksObject, "BE"));
            breakTime.setCustomerDTO(customerDTO);
            businessHoursList.add(breakTime);
        }
        return businessHoursList;
    }

    /**
     * Does nothing when the customer's temporary list is null or empty, so any existing
     * businessHoursList is left as it was. Otherwise the temporary items are changed in place and
     * moved into the customer's foreign collection.
     */
    public static void assignBusinessHoursList(CustomerDTO customerDTO) throws SQLException {
        List<BusinessHoursDTO> businessHoursTempList = customerDTO.getBusinessHoursListTemp();
        if (businessHoursTempList == null || businessHoursTempList.isEmpty()) {
            return;
        }
        DatabaseHelper helper = DatabaseHelper.getInstance();
        // Must run before the addAll at the end: it gives the customer an empty businessHoursList
        // collection to add to.
        helper.getCustomerDBManager().assignEmptyForeignCollection(customerDTO, "businessHoursList");
        for (BusinessHoursDTO item : businessHoursTempList) {
            // Only the break times go through Utils.safelyParseRestStringAttr; the start and end
            // times are kept as delivered.
            String startDTime = Utils.safelyParseRestStringAttr(item.getBreakStart());
            item.setBreakStart(startDTime);

            String endDTime = Utils.safelyParseRestStringAttr(item.getBreakEnd());
            item.setBreakEnd(endDTime);
            item.setCustomerDTO(customerDTO);
        }
        // Adds the whole temporary list at once, after every item has been normalised and linked
        // to the customer.
        customerDTO.getBusinessHoursList().addAll(businessHoursTempList);
    }
}
