/*
 * Loads the follow-up notes stored for a contact with a raw SQLite query, mapping each column into
 * ContactFollowUpNoteDTO through the DAO's raw row mapper.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactFollowUpNoteDBManager extends RaBaseDaoImpl<ContactFollowUpNoteDTO,Long> {

    public static final String TAG = ContactFollowUpNoteDBManager.class.getName();

    public ContactFollowUpNoteDBManager(Class<ContactFollowUpNoteDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactFollowUpNoteDBManager(ConnectionSource connectionSource,
            Class<ContactFollowUpNoteDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<ContactFollowUpNoteDTO> getFollowUpNotes(long contactid){
        List<ContactFollowUpNoteDTO> returnNotes=new ArrayList<>();
        try {
            // Notes come newest first by creation timestamp. getMessages passes the contact's
            // abssolute id as contactid.
            returnNotes=queryRaw(
            " select *\n" +
            "   from CONTACTFOLLOWUPNOTEDTO CF\n" +
            "  where CF.CONTACTID = ?\n" +
            "  order by CF.CREATIONTIMESTAMP desc"
                    ,getRawRowMapper(),String.valueOf(contactid)).getResults();

        } catch (SQLException e) {
            RaLog.e(TAG, "",e);
        }
        // On a query failure the empty list created above is returned, never null.
        return returnNotes;
    }
}
