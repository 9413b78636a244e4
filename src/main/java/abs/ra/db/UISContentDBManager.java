package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link UISContentDBManager} extends the {@link RaBaseDaoImpl} class for more detail It is responsible for manipulating the
 * information required for the {@link UISContentDTO}.
 */
public class UISContentDBManager extends RaBaseDaoImpl<UISContentDTO, Long> {

    /**
     * The tag for logging
     */
    private static final String TAG = UISContentDBManager.class.getName();

    /**
     * Constructor for {@link UISContentDBManager}
     *
     * @param connectionSource
     *            for holding the connection to the database
     * @param clazz
     *            {@link UISContentDTO} class
     * @throws SQLException
     *             Any sql exception will be thrown
     */
    public UISContentDBManager(ConnectionSource connectionSource, Class<UISContentDTO> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Constructor for {@link UISContentDBManager}
     *
     * @param clazz
     *            {@link UISContentDTO} class
     * @throws SQLException
     *             Any sql exception will be thrown
     */
    public UISContentDBManager(Class<UISContentDTO> clazz) throws SQLException {
        super(clazz);
    }

    /**
     * This method will return the list of contents of the current unique item service.<br>
     * When <code>productType</code> is true the contents are joined with the delivery pick ups of the delivery note
     * that belongs to the id code of the current item, and each content gets its delivery pick up and note number.<br>
     * Otherwise the contents of the item's product are returned, ordered by packing sequence.
     *
     * @param productType whether the contents are looked up through the delivery notes
     * @return A list of contents, empty if none was found or an error occurred
     */
    public List<UISContentDTO> retrieveListOfUniqueItemContents(boolean productType) {
        UISItemDBManager uisItemDBManager = DatabaseHelper.getInstance().getUISItemDBManager();

        UISItemDTO uisItemDTO = uisItemDBManager.queryForId(RouteAssistantApp.getCurrentUISItemId());
		CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(uisItemDTO.getPlpcId());
        List<UISContentDTO> contentDTOs = new ArrayList<UISContentDTO>();
        QueryBuilder<UISContentDTO, Long> queryBuilder = queryBuilder();
        try {
        	if(productType) {//contents through the delivery notes
        		String sql;
                sql = "select UISCONTENT.ID,\n" +
                      "       DELIVERYPICKUP.ID,\n" +
                      "       DELIVERYNOTE.NOTENUMBER\n" +
                      "  from DELIVERYPICKUPDTO DELIVERYPICKUP,\n" +
                      "       DELIVERYNOTEDTO   DELIVERYNOTE,\n" +
                      "       UISCONTENTDTO     UISCONTENT\n" +
                      " where DELIVERYPICKUP.DELIVERYNOTE_ID = DELIVERYNOTE.ID\n" +
                      "   and DELIVERYPICKUP.PRODUCT_ID = UISCONTENT.CONTENTPRODUCTID\n" +
                      "   and DELIVERYNOTE.DELIVERYIDCODE = ?\n" +
                      "   and UISCONTENT.PRODUCTID = ?\n" +
                      " order by DELIVERYPICKUP.TODELIVERQTY desc, UISCONTENT.PACKINGSEQUENCE asc\n";
                GenericRawResults<String[]> queryRaw = queryRaw(sql, new String[] { String.valueOf(uisItemDTO.getIdCode()),
                                                                                    String.valueOf(customerProductDTO.getProductDTO().getId()) });
                try {
                    for (String[] entity : queryRaw) {
                        UISContentDTO uisContentDTO = queryForId(Long.valueOf(entity[0]));
                        uisContentDTO.setDeliveryPickUpDTO(DatabaseHelper.getInstance().getDeliveryPickUpDBManager().queryForId(Integer.valueOf(entity[1])));
                        uisContentDTO.setNoteNumber(Long.valueOf(entity[2]));
                        contentDTOs.add(uisContentDTO);
                    }
                } finally {
                    queryRaw.close();
                }
            } else {
            	long productId;
            	if(uisItemDTO.getPlpcId() != -1) { //product filter selection
            		productId = customerProductDTO.getProductDTO().getId();
            	} else { //product version selection
            		productId = uisItemDTO.getProductDTO().getId();
            	}
		        queryBuilder.where().eq("productId", productId);
		        queryBuilder.orderBy("packingSequence", true);
		        contentDTOs = queryBuilder.query();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return contentDTOs;
    }

    /**
     * This method is to retrieve {@link UISContentDTO} of the entered barcode
     *
     * @param barcode_
     *            barcode that scanned or entered manually
     * @return If the entered barcode is valid in the table and in the correct product this will return the correct
     *         {@link UISContentDTO} otherwise returns null
     */
    public UISContentDTO retrieveContent(String barcode_) {
        UISContentDTO contentDTO = null;
        String sql = "SELECT uisc.id\n" + "  FROM UISItemDTO uis,\n" + "       UISContentDTO uisc\n"
                + " WHERE uis.prodId = uisc.productId AND \n" + "       (uisc.productBarcode = ? OR \n"
                + "        uisc.secondaryProductBarcode = ?) AND \n" + "       uis.customerId = ?";
        try {
            GenericRawResults<String[]> queryRaw = queryRaw(sql,
                    new String[] { String.valueOf(barcode_), String.valueOf(barcode_),
                            String.valueOf(RouteAssistantApp.getCurrentCustomerID()) });
            for (String[] entity : queryRaw) {
                contentDTO = new UISContentDTO();
                contentDTO.setId(Long.parseLong(entity[0]));
                contentDTO = queryForId(contentDTO.getId());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return contentDTO;
    }
}
