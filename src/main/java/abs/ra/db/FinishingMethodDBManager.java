package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FinishingMethodDBManager extends RaBaseDaoImpl<FinishingMethodDTO, Long> {
	private static final String TAG = FinishingMethodDTO.class.getName();

	public FinishingMethodDBManager(Class<FinishingMethodDTO> pDataClass) throws SQLException {
		super(pDataClass);
	}

	public FinishingMethodDBManager(ConnectionSource pConnectionSource) throws SQLException {
		super(pConnectionSource, FinishingMethodDTO.class);
	}

	/**
	 * retrieves the finishing methods for the customer's specified product
	 * with respect to the customer products the finishing methods can be selected only when the customer products status is active
	 * 
	 * @param pCustomerId ID of the customer
	 * @param pProductId ID of the product
	 * @return A list with matching FinishingMethodDTO's
	 */
	public List<FinishingMethodDTO> getFmForCustomerAndProduct(long pCustomerId, long pProductId) {
        List<FinishingMethodDTO> mResultList = null;
        try {
        	mResultList = new ArrayList<FinishingMethodDTO>();
			GenericRawResults<String[]> mRawResultList = queryRaw("select f.ID, f.finishingMethodDescription \n" +
																   " \t  from FinishingMethodDTO f\n" +
																   "\t where f.ID in (select plpc.finishingMethodDto_id\n" +
																   "                        from CustomerProductDTO plpc\n" +
																   "   \t                where plpc.customer_ID = ?\n" +
																   "      \t                  and plpc.productDto_id = ?\n" +
																   "\t\t\t     and plpc.ActiveYN= 1 \n" +
																   "\t\t\t     and plpc.DateInactive >= ?)\n" +
																   "\torder by f.finishingMethodCode\n " , 
															      new String[] {pCustomerId + " ", 
																		        pProductId + " ", 
																		        ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()) + " "});

			for (String[] mResultString : mRawResultList.getResults()) {
                FinishingMethodDTO mFinishingMethodDTO = new FinishingMethodDTO();
				mFinishingMethodDTO.setId(Long.parseLong(mResultString[0]));
					mFinishingMethodDTO.setFinishingMethodDescription(mResultString[1]);
				mResultList.add(mFinishingMethodDTO);
			}
         }catch(Exception e) {
        	 RaLog.e(TAG, e);
         }
        
         return mResultList;
	}
	
	/**
	 * retrieves the finishing method with the lowest ID for the customer's specified product
	 * with respect to the customer products the finishing methods can be selected only when the customer products status is active
	 * 
	 * @param pCustomerId ID of the customer
	 * @param pProductId ID of the product
	 * @return The matching FinishingMethodDTO, or null if there is none
	 */
	public FinishingMethodDTO getMinFmForCustomerAndProduct(long pCustomerId, long pProductId) {
        FinishingMethodDTO mResultList = null;
        try {
				GenericRawResults<String[]> mRawResultList = queryRaw("select min(f.ID) \n" +
																	   " \t  from FinishingMethodDTO f\n" +
																	   "\t where f.ID in (select plpc.finishingMethodDto_id\n" +
																	   "                        from CustomerProductDTO plpc\n" +
																	   "   \t                where plpc.customer_ID = ?\n" +
																	   "      \t                  and plpc.productDto_id = ?\n" +
																	   "\t\t\t     and plpc.ActiveYN= 1 \n" +
																	   "\t\t\t     and plpc.DateInactive >= ?)\n" +
																	   "\torder by f.finishingMethodCode\n " , 
																      new String[] {pCustomerId + " ", 
																			        pProductId + " ", 
																			        ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()) + " "});
	
				for (String[] mResultString : mRawResultList.getResults()) {
                     // min() yields a single NULL row when nothing matches
                     if (mResultString[0] == null) {
                         continue;
                     }
                     mResultList = new FinishingMethodDTO();
                     mResultList.setId(Long.parseLong(mResultString[0]));
                     mResultList = queryForId(mResultList.getID());
				}
         }catch(Exception e) {
        	 RaLog.e(TAG, e);
         }
        
         return mResultList;
	}
	
	/**
	 * Get FinishingMethodDTO ID from its code
	 * 
	 * @param pCode - FinishingMethodDTO Code
	 * @return FinishingMethodDTO ID
	 */
	public long getFinishingMethodIdForCode(String pCode) {
		FinishingMethodDTO mFinishingMethodDTO = null;
		
		try {
            QueryBuilder<FinishingMethodDTO, Long> mCPuilder = queryBuilder();
        	Where<FinishingMethodDTO, Long> mWhere = mCPuilder.where();
        		mWhere.eq("finishingMethodCode", pCode);
        	mFinishingMethodDTO = mCPuilder.queryForFirst(); 
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		} 
		
		return (mFinishingMethodDTO != null? mFinishingMethodDTO.getID() : -1);
	}
}
