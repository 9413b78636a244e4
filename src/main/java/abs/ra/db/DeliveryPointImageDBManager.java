package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeliveryPointImageDBManager extends RaBaseDaoImpl<DeliveryPointImageDTO, Long>{
	
	public static final String TAG = DeliveryPointImageDBManager.class.getName();
	
	public DeliveryPointImageDBManager(Class<DeliveryPointImageDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public DeliveryPointImageDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DeliveryPointImageDTO.class);
	}
	
	public List<DeliveryPointImageDTO> getDeliveryPointImageList(long pDeliveryPointId) {
		List<DeliveryPointImageDTO> mDeliveryPointImageList = new ArrayList<DeliveryPointImageDTO>();
		try {
			QueryBuilder<DeliveryPointImageDTO, Long> queryBuilder = queryBuilder();
			Where<DeliveryPointImageDTO, Long> where = queryBuilder.where();
			where.eq("deliveryPoint_id", pDeliveryPointId);
			queryBuilder.orderByRaw("case when DELIVERYPOINTIMAGE_ID = -1 then 999999\n" +
            		"                            else\n" +
            		"                             DELIVERYPOINTIMAGE_ID\n" +
            		"                          end asc,\n" +
            		"                          DELIVERYPOINT_ID asc");
			mDeliveryPointImageList = queryBuilder.query();
		} catch(Exception e) {
			RaLog.e(TAG, e);
		}
		return mDeliveryPointImageList;
	}
	
	
	    /**
     * Verifies if there is an {@link DeliveryPointImageDTO} with the same
     * file name as provide in the parameters
     * 
     * @param name
     *            The name of the file with extension
     * 
     * @return true if there is an {@link DeliveryPointImageDTO} with the same
     *         file name as provide in the parameters, otherwise false
     */
    public boolean existsAnImageWithSameName(String name) {
        try {
            String imageNameWithOutExtension = name.split("\\.")[0];
            QueryBuilder<DeliveryPointImageDTO, Long> queryBuilder = queryBuilder();
            Where<DeliveryPointImageDTO, Long> where = queryBuilder.where();
            where.eq("deliveryPointImageName", imageNameWithOutExtension).or().like("deliveryPointImageName", imageNameWithOutExtension + ".%");
            List<DeliveryPointImageDTO> imageWithSameName = queryBuilder.query();
            
            if (!imageWithSameName.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return false;
        }
        return false;
    }
	
	
    /**
     * This Method returns all DeliveryPointImages (ID only) that are used for Sync
     *            
     * @param pRouteDTOId - route id to synchronize, -1 to get all
     * 
     * @return All Current DeliveryPointImage IDs
     */
	public List<Long> getCurrentDeliveryPointImageIDsForSync(long pRouteDTOId) {
		List<Long> mDeliveryPointImageIDs = new ArrayList<Long>();
		
		try{
			GenericRawResults<String[]> mResults = 
								(pRouteDTOId > 0) ? 
									queryRaw("SELECT dpi.deliveryPointImage_id\n" +
						    		    		  "  FROM DeliveryPointImageDTO dpi,\n" +
						    		    		  "       DeliveryPointDTO dp,\n" +
						    		    		  "       CustomerDTO c,\n" +
						    		    		  "       StopDTO s,\n" +
						    		    		  "       RouteDTO r\n" +
						    		    		  " WHERE dpi.deliveryPoint_id = dp.id AND \n" +
						    		    		  "       dp.customer_id = c.id AND \n" +
						    		    		  "       c.id = s.customerID AND \n" +
						    		    		  "       s.routeDto_id = r.id AND \n" +
						    		    		  "       r.originalRouteID = ? AND \n" +
						    		    		  "       dpi.deliveryPointImage_id <> -1\n", 
						    		    		  new String[] {String.valueOf(pRouteDTOId)}) :

						    		 	   queryRaw("SELECT deliveryPointImage_id\n" +
						    		 			     "  FROM DeliveryPointImageDTO\n" +
						    		 			     " WHERE deliveryPointImage_id <> -1;", 
						    		       		     new String[] {});
						    		 						     
			for (String[] mResultArray : mResults.getResults())
				mDeliveryPointImageIDs.add(Long.parseLong(mResultArray[0]));
				
		}catch(Exception e) {
			RaLog.e(TAG, "", e);
		}
		
		return mDeliveryPointImageIDs;
	}

	/**
     * Stores the synced Delivery Point Images; for older server versions it also
     * deletes those not in the server anymore
	 *
	 * @param pDeliveryPointImageDTOs
     *            The list of delivery point images coming from the server
	 * @param pRouteDTOId - Route id that is going to Sync
	 */
	@SuppressWarnings("deprecation")
	public void processSyncedImages(final List<DeliveryPointImageDTO> pDeliveryPointImageDTOs, long pRouteDTOId) {
        MobileDeviceDataDTO mCurrentMobileDeviceDataDTO = RouteAssistantApp.getMobileDeviceData();
		
		try {
			// Older server versions without the matching patch level still use the old image sync
			String mAbsoluteVersion = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getAbssoluteVersion();
			if (Utils.getAbssoluteServerVersionNoReleaseOrPatch(mAbsoluteVersion) < 90903 &&
			    (Utils.getAbssoluteServerVersionWithPatch(mAbsoluteVersion) < 9080029 ||
			     Utils.getAbssoluteServerVersionNoReleaseOrPatch(mAbsoluteVersion) >= 90801) &&
			    (Utils.getAbssoluteServerVersionWithPatch(mAbsoluteVersion) < 9090009 ||
			     Utils.getAbssoluteServerVersionNoReleaseOrPatch(mAbsoluteVersion) >= 90901))
				processSynchedImagesOld(pDeliveryPointImageDTOs, pRouteDTOId, mCurrentMobileDeviceDataDTO);
			else {
				for(DeliveryPointImageDTO mDeliveryPointImageDTO : pDeliveryPointImageDTOs) {
					if (mDeliveryPointImageDTO.getImage() != null && mDeliveryPointImageDTO.getImage().length > 0) {
						mDeliveryPointImageDTO.setMobileDeviceData(mCurrentMobileDeviceDataDTO);
						createOrUpdate(mDeliveryPointImageDTO);
					}
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
		}
	}

	/**
	 * Add new Delivery Point Images and also need to delete those not in the server anymore
	 * 
	 * @param pDeliveryPointImageDTOs The list with all new deliveryPointImages set by server
	 * @param pRouteDTOId - Route id that is going to Sync
	 * @param pCurrentMobileDeviceDataDTO - The current MobileDeviceDataDTO
	 *            
	 * @throws SQLException Whenever there is an issue to create a SQL statement
	 */
	private void processSynchedImagesOld(final List<DeliveryPointImageDTO> pDeliveryPointImageDTOs,
			                             long pRouteDTOId, MobileDeviceDataDTO pCurrentMobileDeviceDataDTO)
			           throws SQLException {
		for(DeliveryPointImageDTO mDeliveryPointImageDTO : pDeliveryPointImageDTOs) {
			if (mDeliveryPointImageDTO.getImage() != null && mDeliveryPointImageDTO.getImage().length > 0) {
				mDeliveryPointImageDTO.setMobileDeviceData(pCurrentMobileDeviceDataDTO);
				create(mDeliveryPointImageDTO);
				
			} else {
				// Looking if 'new' images exists and need to update it with deliveryPointImageID
				if (mDeliveryPointImageDTO.getDeliveryPoint().getDeliveryPointID() > 0) {
					DeliveryPointImageDTO mNewDPI = 
							queryBuilder().where().
								eq("deliveryPoint_id", mDeliveryPointImageDTO.getDeliveryPoint().getDeliveryPointID()).and().
							    eq("deliveryPointImageName", mDeliveryPointImageDTO.getImageName()).queryForFirst();
					if (mNewDPI != null) {
						mNewDPI.setDeliveryPointImageId(mDeliveryPointImageDTO.getDeliveryPointImageId());
						update(mNewDPI);
					}
				} else {
					DeliveryPointImageDTO mNewDPI = 
							queryBuilder().where().
								 eq("deliveryPointImage_id", mDeliveryPointImageDTO.getDeliveryPointImageId()).queryForFirst();
					if (mNewDPI != null && 
							(mNewDPI.getDescription() == null ||
							 !mNewDPI.getDescription().equals(mDeliveryPointImageDTO.getDescription()))) {
						mNewDPI.setDescription(mDeliveryPointImageDTO.getDescription());
						update(mNewDPI);
					}
					
				}
			
			}
		}
		
        // We need to delete all old DeliveryPointImages associated to this route that 
		// are not set by server in the list
		List<Long> mCurrentDeliveryPointImageIDList = getCurrentDeliveryPointImageIDsForSync(pRouteDTOId);
		boolean deleteDeliveryPointImage = true;
		for (long deliveryPointImageID : mCurrentDeliveryPointImageIDList) {
			deleteDeliveryPointImage = true;
			for (DeliveryPointImageDTO mDeliveryPointImageDTO : pDeliveryPointImageDTOs) {
				if (deliveryPointImageID == mDeliveryPointImageDTO.getDeliveryPointImageId()) {
					deleteDeliveryPointImage = false;
					break;
				}
			}
			if (deleteDeliveryPointImage) {
				DeleteBuilder<DeliveryPointImageDTO, Long> deliPointInsDeleteBuilder = deleteBuilder();
				deliPointInsDeleteBuilder.where().eq("deliveryPointImage_id", deliveryPointImageID);
				deliPointInsDeleteBuilder.delete();
			}
		}
	}
	
	/**
	 * Deletes all 'new' {@link DeliveryPointImageDTO} objects by 
	 * specific {@link DeliveryPointDTO}.
	 *  
	 * @Note: A new image is identified by its deliveryPointImageId -1
	 * 
	 * @param pDeliveryPointId - Delivery Point id whose new images are deleted
	 */
	public void deleteAllNewDeliveryPointImageByDeliveryPointID(long pDeliveryPointId){
		DeleteBuilder<DeliveryPointImageDTO, Long> mDelBuilder = deleteBuilder();
		try {
			mDelBuilder.where().eq("deliveryPoint_id", pDeliveryPointId).and().eq("deliveryPointImage_id", -1);
			mDelBuilder.delete();
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}	
	}
}
