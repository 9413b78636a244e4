package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class FirstDeliverySchemeDBManager extends RaBaseDaoImpl<FirstDeliverySchemeDTO, Long> {
	
	private static final String TAG = FirstDeliverySchemeDBManager.class.getName();
	
	public FirstDeliverySchemeDBManager(Class<FirstDeliverySchemeDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public FirstDeliverySchemeDBManager(ConnectionSource connectionSource, Class<FirstDeliverySchemeDTO> dataClass) throws SQLException {
	      super(connectionSource, dataClass);
	}
	
	/**
	 * Inactivates all active flags from the current first 
	 * delivery schemes
	 */
	public void inactivateAllRecords(){
		try {
			updateRaw("update FirstDeliverySchemeDTO set Active = ?", new String[] {String.valueOf(0)});
		} catch (Exception e) {
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		} 
	}
	
	/**
	 * Method that allows to retrieve all active first delivery schemes
	 * sorted by the first delivery scheme code in ascending order
	 * 
	 * @return A list with all the active first delivery schemes
	 */
	public List<FirstDeliverySchemeDTO> getAllActiveFirstDeliverySchemes() {
		List<FirstDeliverySchemeDTO> mFirstDeliverySchemeDTOList = null;
		try {
            QueryBuilder<FirstDeliverySchemeDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("active", true);
            queryBuilder.orderBy("code", true);
            mFirstDeliverySchemeDTOList = queryBuilder.query();
        } catch(Exception e) {
            RaLog.e(TAG, e);
        }
        
        return mFirstDeliverySchemeDTOList;
    }
}
