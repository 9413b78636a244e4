package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EmblemTemplateDBManager extends RaBaseDaoImpl<EmblemTemplateDTO, Long>{
	
	public static final String TAG = EmblemTemplateDBManager.class.getName();
	
    public EmblemTemplateDBManager(Class<EmblemTemplateDTO> pDataClass) throws SQLException {
        super(pDataClass);
    }

    public EmblemTemplateDBManager(ConnectionSource pConnectionSource) throws SQLException {
        super(pConnectionSource, EmblemTemplateDTO.class);
    }

	/**
     * Inactivate all relationships in the database with all current EmblemTemplateDTO
     * for a list of RouteDTOs. This method is invoked when starting a synchronization process.
     *
     * @param pRouteDTOIDs
     */
	public void inactivateAllRecords(List<Long> pRouteDTOIDs){
		try {
			updateRaw("update EmblemTemplateDTO " +
						"   set ACTIVEYN = ?\n" +
						" where CUSTOMERID in\n" +
						"       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(pRouteDTOIDs) + "))\n",
						Utils.getArgumentsWithList(pRouteDTOIDs, String.valueOf(0)));
		}catch (Exception e) {
			RaLog.e(CustomerProductDBManager.class.getName(), "", e);
		} 
	}
	
	/**
     * Method that will delete all emblem templates that do not have any relationship and their Active
     * Flag is already set to 0 (inactive)
     */
    public void cleanRelatedEmblemTemplatesForRouteDeleted() {
		try {
			updateRaw("delete from EmblemTemplateDTO where ActiveYN = ?", new String[] {String.valueOf(0)});
		}catch (Exception e) {
			RaLog.e(EmblemTemplateDBManager.class.getName(), "", e);
		} 
    }
    
  
	/**
	 * Obtains an array list of all active and not deleted Emblem Templates for a specific customer
	 * taking into account an extra emblem template that could exist.
	 * 
	 * This method is called when drawing the Modify Emblem dialog form
	 * 
	 * @param pCustomerID The customer Id to which the query is filtered
	 * @param pExtraEmblemId The extra emblem template associated to the transaction. -1 for none
	 * 
	 * @return A List<EmblemTemplateDTO> with all active and not deleted Emblem Templates for the
	 *		   specific customer.
	 */
	public List<EmblemTemplateDTO> getAllActiveEmblemTemplatesForCustomerAndExtraEmblem(long pCustomerID, long pExtraEmblemId) {
		List<EmblemTemplateDTO> mEmblemTemplateDTOList = new ArrayList<EmblemTemplateDTO>();
		
		try {
			QueryBuilder<EmblemTemplateDTO, Long> queryBuilder = queryBuilder();
			Where<EmblemTemplateDTO, Long> where = queryBuilder.where();
			
			where.eq("customerID", pCustomerID);
			
			if(pExtraEmblemId > 0) {
				where.eq("id", pExtraEmblemId).or().eq("activeYN", true);
			} else {
				where.eq("activeYN", true);
			}
			
			// Combines the customer clause with the active/extra emblem clause
			where.and(2);
			queryBuilder.orderBy("templateCode", true);
			mEmblemTemplateDTOList = queryBuilder.query();
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		
		return mEmblemTemplateDTOList;
	}

	/**
	 * When edit a transaction template, the customer emblem template
	 * is taken as a new emblem template. This function helps to get the
	 * original template in order to display the correct template item
	 * description in the list.
	 * 
	 * @param pCustomerID - Customer ID
	 * @param pDeliveryPointInventoryKey - Transaction delivery point inventory key
	 * @return Template with ID, Code and Description or null if not longer exists
	 */
	public EmblemTemplateDTO getEmblemTemplateForModifyWearerInventoryTransaction(
			long pCustomerID, long pDeliveryPointInventoryKey) {
		EmblemTemplateDTO mEmblemTemplateDTO = null;
		try{
			GenericRawResults<String[]> mResults = queryRaw("select ET.ID, ET.TEMPLATECODE, ET.TEMPLATEDESCRIPTION\n" +
					  "  from TRANSACTIONDTO T\n" +
					  "  join EMBLEMTEMPLATEDTO ET\n" +
					  "    on T.LONG1 = ET.ID\n" +
					  "   and T.WEARERINVDTO_ID = ?\n" +
					  "   and T.TYPE = ?\n" +
					  "   and ET.CUSTOMERID = ?",
					  new String[] {String.valueOf(pDeliveryPointInventoryKey), 
							        String.valueOf(314), 
							        String.valueOf(pCustomerID)});
			
			for (String[]  mRowValues : mResults.getResults()) {
				mEmblemTemplateDTO  = new EmblemTemplateDTO(Long.parseLong(mRowValues[0]));
				mEmblemTemplateDTO.setTemplateCode(mRowValues[1]);
				mEmblemTemplateDTO.setTemplateDescription(mRowValues[2]);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return mEmblemTemplateDTO;
	}

	/**
	 * Obtains an array list of all active and not deleted Emblem Templates for a specific customer
	 * 
	 * This method is called when drawing the Modify Emblem dialog form
	 * 
	 * @param pCustomerID The customer Id to which the query is filtered
	 * 
	 * @return A List<EmblemTemplateDTO> with all active and not deleted Emblem Templates for the specific customer.
	 */
	public List<EmblemTemplateDTO> getAllActiveEmblemTemplatesForCustomer(long pCustomerID) {
		List<EmblemTemplateDTO> mEmblemTemplateDTOList = new ArrayList<EmblemTemplateDTO>();
		
		try {
			QueryBuilder<EmblemTemplateDTO, Long> queryBuilder = queryBuilder();
			Where<EmblemTemplateDTO, Long> where = queryBuilder.where();
			
			where.eq("customerID", pCustomerID);
			where.and().eq("activeYN", true);
			
			queryBuilder.orderBy("templateCode", true);
			mEmblemTemplateDTOList = queryBuilder.query();
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		
		return mEmblemTemplateDTOList;
	}
}
