package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ModificationDTO;
import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.dao.WearerInventoryModDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class provides a Database Manager for a specific table based on a given
 * Dto. It provides operations that are normally executed against to the
 * database. Also if the Dto is extended, we can override any method of Base Dao
 * Impl to do more specific operations.
 * 
 * In the constructor, it calls the super constructor which is in the Base Class
 * which is implemented in Base Dao Impl by passing corresponding Dto Class as a
 * parameter in order BaseDaoImpl to perform specified operations on your
 * Database using your DaoDto.
 */
public class WearerInventoryModDBManager
		extends RaBaseDaoImpl<WearerInventoryModDTO, Long> {
	private static final String TAG = WearerInventoryModDBManager.class
			.getCanonicalName();

	public WearerInventoryModDBManager(Class<WearerInventoryModDTO> daoClass)
			throws SQLException {
		super(daoClass);
	}

	public WearerInventoryModDBManager(ConnectionSource connectionSource,
			Class<WearerInventoryModDTO> dto) throws SQLException {
		super(connectionSource, dto);
	}

	/**
	 * Returns the modifications, with their groups, of the given wearer
	 * inventory.
	 */
	public List<WearerInventoryModDTO> getAllModificationsForWearerInventory(
			long wearerInventoryID) {
		List<WearerInventoryModDTO> getAllModifications = new ArrayList<WearerInventoryModDTO>();

		try {
			GenericRawResults<String[]> rawResults = queryRaw(
					"select WIM.ID,        WIM.WEARERINVENTORYID,        MG.ID,        MG.MODGROUPDESC,        M.ID,        M.MODIFICATIONDESC   from WEARERINVENTORYMODDTO WIM,        MODIFICATIONGROUPDTO  MG,        MODIFICATIONDTO       M,        WEARERINVENTORYDTO    WI  where WIM.MODIFICATIONGROUPID = MG.ID    and WIM.MODIFICATIONID = M.ID    and WIM.WEARERINVENTORYID = WI.ID    and WI.WEARERINVENTORYID = ? ",
					new String[] { String
							.valueOf(wearerInventoryID) });

			List<String[]> results = rawResults.getResults();

			for (String[] row : results) {
				WearerInventoryModDTO wearerInventoryModsDTO = new WearerInventoryModDTO();
				wearerInventoryModsDTO.setId(Long.parseLong(row[0]));

				wearerInventoryModsDTO.setWearerInventoryDTO(new WearerInventoryDTO());
				wearerInventoryModsDTO.getWearerInventoryDTO()
						.setWearerInventoryID(Long.parseLong(row[1]));

				wearerInventoryModsDTO
						.setModificationGroupDTO(new ModificationGroupDTO());
				wearerInventoryModsDTO.getModificationGroupDTO()
						.setId(Long.parseLong(row[2]));
				wearerInventoryModsDTO.getModificationGroupDTO()
						.setModGroupDesc(row[3]);

				wearerInventoryModsDTO.setModificationDTO(new ModificationDTO());
				wearerInventoryModsDTO.getModificationDTO()
						.setId(Long.parseLong(row[4]));
				wearerInventoryModsDTO.getModificationDTO()
						.setModificationDesc(row[5]);

				getAllModifications.add(wearerInventoryModsDTO);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return getAllModifications;
	}

	/**
	 * Returns true if the given wearer inventory has any modification.
	 */
	public boolean existsModificationsForWearerInventory(long wearerInventoryID) {
		try {
			GenericRawResults<String[]> rawResults = queryRaw(
					"select count(1)   from WEARERINVENTORYMODDTO WIM  where WIM.WEARERINVENTORYID = ? ",
					new String[] { String.valueOf(wearerInventoryID) });

			List<String[]> results = rawResults.getResults();

			if (!results.isEmpty()) {
				long count = Long.parseLong(results.get(0)[0]);
				if (count > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return false;
	}
}
