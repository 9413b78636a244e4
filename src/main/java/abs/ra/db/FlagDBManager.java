package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class FlagDBManager extends RaBaseDaoImpl<FlagDTO, Long>{
	
	private static final String TAG = FlagDBManager.class.getName();
	
    public FlagDBManager(Class<FlagDTO> pDataClass) throws SQLException {
        super(pDataClass);
    }

    public FlagDBManager(ConnectionSource pConnectionSource) throws SQLException {
        super(pConnectionSource, FlagDTO.class);
    }

	/**
	 * Inactivates all active flags from the current flags
	 */
	public void inactivateAllRecords(){
		try{
			updateRaw("update FlagDTO set ActiveYN = ?", new String[] {String.valueOf(0)});
		}catch(Exception e){
			RaLog.e(TAG, e);
		} 
	}

	/**
	 * Method that allow us to retrieve all the set of flag for a 
	 * specific flag type (Customer Flag / Delivery Point Flag) 
	 * according its status (Active/Inactive)
	 * 
	 * @param pFlagType Type of Flag (Delivery Point Flag / Customer Flag)
	 * @param pActiveYN Status of the flag (Active/Inactive)
	 * 
	 * @return A list with all the flag that matches the specified qualifiers
	 */
	public List<FlagDTO> getFlagsForSpecificType(int pFlagType, boolean pActiveYN) {
		List<FlagDTO> mFlagDTOList = null;
		
		try{
            QueryBuilder<FlagDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("flagType", pFlagType).and().eq("activeYN", pActiveYN);
            mFlagDTOList = queryBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
		
        return mFlagDTOList;
	}
}
