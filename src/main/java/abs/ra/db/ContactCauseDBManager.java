/*
 * Reads and updates contact causes through ORMLite. It lists the active causes with default ones
 * first and can mark every stored cause inactive. Errors are logged under the StopDBManager class
 * name and not rethrown.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Data access object to manage ContactCauseDTO
 */
public class ContactCauseDBManager extends RaBaseDaoImpl<ContactCauseDTO, Long> {

    public ContactCauseDBManager(Class<ContactCauseDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactCauseDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ContactCauseDTO.class);
    }

    /**
     * This function fetches all active contactCauses with default at top
     * @return list of contactCauses.
     */

    public List<ContactCauseDTO> getAllContactCauses(){
        // Stays null if the query fails, so callers must handle a null list as well as an empty
        // one.
        List<ContactCauseDTO> contactCauses=null;
        try {
            QueryBuilder queryBuilder = this.queryBuilder();
            Where where = queryBuilder.where();
            where.eq ("activeYN", true);
            // Descending on bDefault lists causes flagged as default before the others. No further
            // ordering is set, so the remaining causes come in the database's order.
            queryBuilder.orderBy("bDefault", false);
            contactCauses = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during getAllContactCauses", e);
        }
        return contactCauses;
    }

    /**
     * This function sets all ContactCauses as inactive
     */
    public void inactivateAllRecords(){
        try {
            //get all records
            List<ContactCauseDTO> causes=this.queryBuilder().query();
            // Each row is updated on its own. A failure stops the loop and leaves the later causes
            // active.
            for (ContactCauseDTO obj:causes){
                obj.setActiveYN(false);
                this.update(obj);
            }
        } catch (SQLException e) {
            RaLog.e(StopDBManager.class.getName(), "exception during inactivateAllRecords ContactCauses", e);
        }
    }
}
