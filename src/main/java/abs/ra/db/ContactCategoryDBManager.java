/*
 * Reads and updates contact categories through ORMLite. One method lists the active categories for
 * display, one marks every stored category inactive, and one joins categories, contacts, customers
 * and stops in raw SQL to build the category text shown for a stop. Each method catches
 * SQLException, logs it and returns a fallback value instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access object to manage ContactCategoryDTO
 */
public class ContactCategoryDBManager extends RaBaseDaoImpl<ContactCategoryDTO, Long> {

    private static final String TAG = ContactCategoryDBManager.class.getName();

    public ContactCategoryDBManager(Class<ContactCategoryDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactCategoryDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ContactCategoryDTO.class);
    }

    /**
     * This function fetches all active contactCategories sorted by
     * whether they are default and their code.
     * @return list of contactCategories.
     */
    public List<ContactCategoryDTO> getAllContactCategories(){
        // Starts as an empty list so that a failed query yields an empty result rather than null.
        List<ContactCategoryDTO> contactCategories = new ArrayList<>();
        try {
            QueryBuilder queryBuilder = this.queryBuilder();
            Where where = queryBuilder.where();
            where.eq ("activeYN", true);

            // Descending on bDefault puts categories flagged as default first, and ties are then
            // ordered by code ascending. For codes B and A where only B is default, the order is
            // B, A.
            queryBuilder.orderBy("bDefault", false).orderBy("code", true);
            contactCategories = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG, "", e);
        }
        return contactCategories;
    }

    /**
     * This function sets all ContactCategories as inactive
     */
    public void inactivateAllRecords(){
        try {
            //get all records
            List<ContactCategoryDTO> list= this.queryBuilder().query();
            if (list!=null){
                // Every row is loaded, active or not, and updated one at a time. An exception
                // partway leaves the rows already updated inactive and the rest unchanged.
                for (ContactCategoryDTO obj:list){
                    obj.setActiveYN(false);
                    this.update(obj);
                }
            }
        } catch (SQLException e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * This function gets comma separated concatenated string of all contact messages
     * texts to show against this stop.
     *
     * @param stopId stop id
     * @return comma separated string of categories text.
     */
    public String getTextToShowForStop(Long stopId) {
        try {
            // Collects the distinct non-empty category texts of contacts with status below 4 whose
            // customer owns the given stop, and joins them with ", ". Texts "Call" and "Cash"
            // would give "Call, Cash".
            String query =
                        "SELECT group_concat(tts, ', ') \n"
                    +   "             FROM (\n"
                    +   "                      SELECT DISTINCT CC.TEXTTOSHOW AS tts\n"
                    +   "                        FROM CONTACTCATEGORYDTO CC\n"
                    +   "                             JOIN\n"
                    +   "                             CONTACTDTO CT ON CC.ID = CT.CONTACTCATEGORY_ID\n"
                    +   "                             JOIN\n"
                    +   "                             CUSTOMERDTO C ON CT.CUSTOMER_ID = C.ID\n"
                    +   "                             JOIN\n"
                    +   "                             STOPDTO SS ON SS.CUSTOMERID = CT.CUSTOMER_ID\n"
                    +   "                       WHERE ss.id = ? AND CC.TEXTTOSHOW IS NOT NULL AND \n"
                    +   "                             CC.TEXTTOSHOW != '' AND CT.STATUS < 4                  )";

            GenericRawResults<String[]> resultsTemp = queryRaw(query,String.valueOf(stopId));
            List<String[]> results = resultsTemp.getResults();
            if(results!=null && !results.isEmpty()){
                String[] arr = results.get(0);
                // With no matching contacts, group_concat still returns one row holding SQL NULL,
                // which is turned into an empty string here.
                return arr[0] != null ? arr[0] : "";
            }
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        // Also reached when the query fails, so callers always get a string and never null.
        return "";
    }
}
