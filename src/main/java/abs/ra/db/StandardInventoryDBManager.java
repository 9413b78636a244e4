package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.StandardInventoryDTO;
import abs.ra.dao.WearerInventoryDTO;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class will handle data manipulation for the StandardInventoryDTO
 * objects.
 * 
 */
public class StandardInventoryDBManager extends
		RaBaseDaoImpl<StandardInventoryDTO, Long> {

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param clazz
	 *            Class object of this manager.
	 * @throws SQLException
	 */
	public StandardInventoryDBManager(Class<StandardInventoryDTO> clazz)
			throws SQLException {
		super(clazz);
	}

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param connectionSource
	 *            Connection source to be used.
	 * @throws SQLException
	 */
	public StandardInventoryDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, StandardInventoryDTO.class);
	}
 

	public boolean hasStandardInventoriesAssigned(long idWearerFunction) {
		boolean hasStandardInventories=false;
		try {
			QueryBuilder<StandardInventoryDTO, Long> query = this.queryBuilder();
			query.where().eq("wearerFunctionDto_id", idWearerFunction);
			List<StandardInventoryDTO> result=query.query();
			if(result != null && !result.isEmpty()) {
				hasStandardInventories=true;
			}
		} catch (Exception e) {
			RaLog.e(StandardInventoryDBManager.class.getName(), "", e);
		}
		return hasStandardInventories;
	}
	
	
	/**
	 * Getting active standard inventories for wearer
	 * 
	 * @param idWearerFunction
	 *            The wearer function id.
	 * @param idCustomer
	 *            The customer id.
	 * @return List<WearerInventoryDTO>
	 */
 	public List<WearerInventoryDTO> getActiveStandardInventoriesForCustomer(
			long idWearerFunction, long idCustomer) {
		List<WearerInventoryDTO> lstResult = null; 
		try {
			QueryBuilder<StandardInventoryDTO, Long> builder = this
					.queryBuilder();
			builder.where().eq("wearerFunctionDto_id", idWearerFunction);
			List<StandardInventoryDTO> lstStandardInventory = builder.query();
			Iterator<StandardInventoryDTO> standardInventoryIt = lstStandardInventory
					.iterator();
			lstResult = new ArrayList<WearerInventoryDTO>();
			while (standardInventoryIt.hasNext()) {
				// create dummy object to be used for rest of the process
				StandardInventoryDTO standardInventoryDTO = standardInventoryIt
						.next();
				WearerInventoryDTO wearerInventoryDTO = new WearerInventoryDTO();

				wearerInventoryDTO.setProductDTO(standardInventoryDTO
						.getProductDTO());
				wearerInventoryDTO.setEmblemTemplateDTO(standardInventoryDTO
						.getEmblemTemplateDTO());
				wearerInventoryDTO.setMaxInv(standardInventoryDTO
						.getPutInUse());
				wearerInventoryDTO.setChangesPerWeek(standardInventoryDTO
						.getChangesPerWeek());
				FinishingMethodDTO minFm = DatabaseHelper
						.getInstance()
						.getFinishingMethodDBMgr()
						.getMinFmForCustomerAndProduct(idCustomer,
								standardInventoryDTO.getProductDTO().getId());
				if (minFm != null) {
					wearerInventoryDTO.setFinishingMethodDTO(minFm);
					lstResult.add(wearerInventoryDTO);
				}
			}

		} catch (Exception e) {
			RaLog.e(StandardInventoryDBManager.class.getName(), "", e);
		}
		return lstResult;
	}

}
