/*
 * Looks up a customer's business hours in the local ORMLite table, keyed by the customerDto_id
 * foreign-key column. Weekday rows are matched against today's ISO day number, and a row with day
 * number 0 supplies the break period. Query failures are logged and turned into null, false or an
 * empty string, depending on the method.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.List;

public class BusinessHourDBManager extends RaBaseDaoImpl<BusinessHoursDTO, Long> {

    public BusinessHourDBManager(Class<BusinessHoursDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public BusinessHourDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, BusinessHoursDTO.class);
    }

    /**
     * used to get the list of entries of type <code>BusinessHoursDTO</code> stored
     * in the database for the current customer
     *
     * @return {@link List<BusinessHoursDTO>} the list of business hours other wise <code>null</code>
     */
    public List<BusinessHoursDTO> getBusinessHours() {
        // The result is null when the query fails and an empty list when the customer has no rows.
        List<BusinessHoursDTO> businessHoursList = null;
        try {

            Where<BusinessHoursDTO, Long> where = queryBuilder().where();
            // The customer comes from the app's current selection rather than from a parameter,
            // unlike the other methods here.
            businessHoursList = where.eq("customerDto_id", RouteAssistantApp.getCurrentCustomerID()).query();

        } catch (SQLException sqlExp) {
            RaLog.e(BusinessHourDBManager.class.getName(), "exception during businessHoursList", sqlExp);
        }

        return businessHoursList;
    }

    /**
     * used to check whether the customer has business hours defined
     *
     * @return true if customer contains business hour.
     */
    public boolean hasBusinessHoursDefined(long customerId) {
        boolean hasBusinessHours = false;
        try {

            QueryBuilder<BusinessHoursDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("customerDto_id", customerId);
            // countOf runs a COUNT over the filtered rows, and any SQL failure leaves the answer
            // false.
            hasBusinessHours = queryBuilder.countOf() > 0;
        } catch (SQLException sqlExp) {
            RaLog.e(BusinessHourDBManager.class.getName(), "exception during businessHoursList", sqlExp);
        }
        return hasBusinessHours;
    }

    /**
     * used to get todays business hours for customer
     *
     * @param customerId
     * @return customer business hours for today, otherwise null
     */
    public BusinessHoursDTO getTodayBusinessHours(long customerId){

        List<BusinessHoursDTO> businessHoursDTOs = null;
        try {
            Where<BusinessHoursDTO, Long> where = queryBuilder().where();
            businessHoursDTOs = where.eq("customerDto_id", customerId).query();
        } catch (SQLException e) {
            RaLog.e(BusinessHourDBManager.class.getName(), "exception during getTodayBusinessHours", e);
        }

        // A failed query leaves the list null, and the method then returns null.
        if (businessHoursDTOs != null && !businessHoursDTOs.isEmpty()){

            for (BusinessHoursDTO businessHoursDTO : businessHoursDTOs) {
                LocalDate now = LocalDate.now();
                DayOfWeek dayOfWeek = now.getDayOfWeek();
                // ISO day numbers run from 1 for Monday to 7 for Sunday, so on a Wednesday only a
                // row with dayNumber 3 matches, and the first such row is returned. The date
                // follows the device's default time zone.
                int day = dayOfWeek.getValue();
                if(businessHoursDTO.getDayNumber() == day){
                    return businessHoursDTO;
                }
            }
        }
        return null;
    }

    /**
     * used to get breaking hour
     * @return Breaking hours
     */
    public String getBreakingHours(long customerId){

        List<BusinessHoursDTO> businessHoursDTOs = null;
        try {
            Where<BusinessHoursDTO, Long> where = queryBuilder().where();
            businessHoursDTOs = where.eq("customerDto_id", customerId).query();
        } catch (SQLException e) {
            RaLog.e(BusinessHourDBManager.class.getName(), "exception during getBreakingHours", e);
        }

        if (businessHoursDTOs != null && !businessHoursDTOs.isEmpty()){
            for (BusinessHoursDTO businessHoursDTO : businessHoursDTOs) {
                // A row with dayNumber 0, which is never an ISO weekday, holds the break, and the
                // first such row is used. With a break start of 12:00 and an end of 13:00, the
                // result is "12:00 - 13:00".
                if( businessHoursDTO.getDayNumber() == 0){
                    return businessHoursDTO.getBreakStart() +" - "+ businessHoursDTO.getBreakEnd();
                }
            }
        }
        // This is returned when the query fails or when no day-0 row exists.
        return "";
    }

}
