/*
 * Maps one log entry to the ORMLite table "logdb": a device ID, a user ID, a tag, a message, a
 * timestamp and optional free-text details. The database assigns the key on insert. The caller
 * supplies the timestamp; it is not read from the clock. Two constructors fill the fields, one
 * with details and one without, and the empty constructor lets ORMLite build objects when it reads
 * rows.
 */
package abs.ra.dao;

import abs.ra.db.LogDbManager;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(daoClass = LogDbManager.class, tableName = "logdb")
public class LogDb {

    /**
     * The key is generated by the database, so a newly built entry holds 0 until it has been
     * inserted.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = true)
    long id;

    /**
     * The three long fields are primitives, so a value that was never set is stored as 0, not
     * NULL, even though the columns allow NULL.
     */
    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    long mobileDeviceID;

    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    long systemUserID;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    String tag;

    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    String message;

    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    long timestamp;
    // details could be stack trace or any details
    @DatabaseField(canBeNull = true, dataType = DataType.STRING)
    String details;

    public LogDb() {

    }

    /**
     * Leaves details null and the id at 0.
     */
    public LogDb(long mobileDeviceID, long systemUserID, String tag, String message, long timestamp) {
        this.mobileDeviceID = mobileDeviceID;
        this.systemUserID = systemUserID;
        this.tag = tag;
        this.message = message;
        this.timestamp = timestamp;
    }

    public LogDb(long mobileDeviceID, long systemUserID, String tag, String message, String details, long timestamp) {
        this.mobileDeviceID = mobileDeviceID;
        this.systemUserID = systemUserID;
        this.tag = tag;
        this.message = message;
        this.details = details;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
