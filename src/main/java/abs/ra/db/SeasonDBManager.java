package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SeasonDTO;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will provide main database operation for season - starting with
 * season type (depends on service week).
 *
 */
public class SeasonDBManager extends RaBaseDaoImpl<SeasonDTO, Long> {

    private final static String TAG = SeasonDBManager.class.getName();

    public SeasonDBManager(Class<SeasonDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public SeasonDBManager(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, SeasonDTO.class);
    }

    /**
     * @param idSeasonType The season type id.
     * @return list of SeasonDTO for given service week, season type id
     */
    public List<SeasonDTO> getAllSeasonsForSeasonTypeAndWeekOfDrivingDate(
            long idSeasonType) {

        long drivingDate = RouteAssistantApp.getCurrentRoute().getDrivingDate();
        int weekNumber = ABSDateUtils.getWeekNumber(ABSDateUtils.fromLongToLocalDate(drivingDate));
        try {
            QueryBuilder<SeasonDTO, Long> queryBuilder = this.queryBuilder();
            return queryBuilder.where().eq("seasonTypeID", idSeasonType)
                    .and().eq("weekNumber", weekNumber).query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return new ArrayList<SeasonDTO>();
        }

    }

}
