/*
 * Queries and bulk-updates inactive-wearer rows. One method checks whether a wearer number is
 * taken among the active rows of a customer, and the other clears the active flag on every row.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.InactiveWearerDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class InactiveWearerDBManager extends RaBaseDaoImpl<InactiveWearerDTO, Long> {
	private static final String TAG = InactiveWearerDBManager.class.getName();

	public InactiveWearerDBManager(Class<InactiveWearerDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public InactiveWearerDBManager(ConnectionSource connectionSource, Class<InactiveWearerDTO> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

    public boolean isWearerNumberAlreadyInUseForInactiveWearers(long customerId, long wearerNumber) {

        try {
            QueryBuilder<InactiveWearerDTO, Long> qb = this.queryBuilder();
            // All three conditions must hold and only rows with activeYN true count, so a wearer
            // number used only by inactivated rows reads as free.
            qb.where().eq("customerId", customerId).and().eq("wearerNumber", wearerNumber).and().eq("activeYN", true);

            List<InactiveWearerDTO> wearerNumbersForCustomer = qb.query();

            // Any match returns true; no match or a failed query returns false, so an error reads
            // as the number not being in use.
            if (wearerNumbersForCustomer !=null && !wearerNumbersForCustomer.isEmpty()) {
                return true;
            }

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return false;
    }

    public void inactivateAllRecords() {
        try {
            // Sets ActiveYN to 0 on every row with no filter; errors are only logged.
            this.updateRaw("update InactiveWearerDTO set ActiveYN = ?", "0");
        }catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }
}
