package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SizeDTO;
import abs.ra.helpers.SmartBarcodeHelper;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will handle all the data manipulation for SizeDTO objects.
 *
 */
public class SizeDBManager extends RaBaseDaoImpl<SizeDTO, Long> {

    public static final String TAG = SizeDBManager.class.getName();

    /**
     * Creates a new instance of this class.
     *
     * @param clazz Class object of this manager.
     * @throws SQLException
     */
    public SizeDBManager(Class<SizeDTO> clazz) throws SQLException {
        super(clazz);
    }

    /**
     * Creates a new instance of this class.
     *
     * @param connectionSource Connection source to be used.
     * @throws SQLException
     */
    public SizeDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SizeDTO.class);
    }

    /**
     * This method will return a list of possible sizes for a product, based on
     * the size to be excluded. If the size id of the size to be excluded is
     * -1, it will not be added in the "exclude" part of the SQL query.
     *
     * @param productID       The product id.
     * @param sizeToExcludeID The size id to be excluded. If it's -1, it will not be added
     *                        in the "exclude" part of the SQL query.
     * @return The list of all the possible sizes.
     */
    public List<SizeDTO> getSizesToPick(long productID, long sizeToExcludeID) {

        List<SizeDTO> lstResult = null;
        try {
            long sizeIDStar = RouteAssistantApp.getSizeStarID();

            String columnSelect = "select s.ID, s.sizedescription\n";

            String SQL_PICK_SIZE =
                    "from productsizeDTO ps, sizeDTO s\n"
                            + "where ps.productDto_id = ?\n" + "  and s.ID = ps.sizeDto_id\n";

            String SQL_EXCLUDE_SIZE_UPDATE = "  and s.ID != ?\n"
                    + "  and s.id != ? ";

            String SQL_EXCLUDE_SIZE_INSERT = "  and s.ID != ?\n ";

            String SQL_SEQUENCING = " order by ps.SizeSequence \n";

            String myQuery = "";
            if (sizeToExcludeID != -1) {
                // update case
                myQuery = columnSelect + SQL_PICK_SIZE + SQL_EXCLUDE_SIZE_UPDATE
                        + SQL_SEQUENCING;
            } else {
                // insert case
                myQuery = columnSelect + SQL_PICK_SIZE + SQL_EXCLUDE_SIZE_INSERT
                        + SQL_SEQUENCING;
            }

            GenericRawResults<String[]> rawResult;
            if (sizeToExcludeID != -1)
                rawResult = queryRaw(myQuery, new String[]{productID + " ",
                        sizeIDStar + " ", sizeToExcludeID + " "});

            else
                rawResult = queryRaw(myQuery, new String[]{productID + " ",
                        sizeIDStar + " "});

            lstResult = new ArrayList<SizeDTO>();
            for (String[] resultArray : rawResult.getResults()) {
                SizeDTO size = new SizeDTO();
                size.setId(Long.parseLong(resultArray[0]));
                size.setSizeDescription(resultArray[1]);
                lstResult.add(size);
            }

        } catch (Exception e) {
            RaLog.e(SizeDBManager.class.getName(), "", e);
        }
        return lstResult;
    }

    /**
     * Returns the size with the given id if it is assigned to the given product.
     *
     * @param productId The product id.
     * @param sizeId    The size id.
     * @return The matching size, or null if there is none.
     */
    public SizeDTO getSelectedProdSizeSameAsReplaced(long productId, long sizeId) {
        SizeDTO sizeDTO = null;
        try {
            String rawQuery = "select s.id, s.sizeDescription from ProductSizeDTO ps, SizeDTO s where s.id = ps.sizeDto_id  and  ps.productDto_id =?  and  ps.sizeDto_id = ? ";
            GenericRawResults<String[]> rawResults = queryRaw(rawQuery,
                    new String[]{productId + " ", sizeId + " "});
            for (String[] result : rawResults.getResults()) {
                sizeDTO = new SizeDTO();
                sizeDTO.setId(Long.parseLong(result[0]));
                sizeDTO.setSizeDescription(result[1]);
            }
        } catch (Exception e) {
            RaLog.e(SizeDBManager.class.getName(), "", e);
        }
        return sizeDTO;
    }

    /**
     * @param wearerID                The wearer id.
     * @param productId               The product id.
     * @param forReplacementOrRemoval Whether the sizes are needed for a replacement or removal.
     * @return all sizes for which wearer has inventories
     */
    public List<SizeDTO> getAllSizesForWearerInventory(long wearerID,
                                                       long productId, boolean forReplacementOrRemoval) {
        List<SizeDTO> lstResult = new ArrayList<SizeDTO>();
        try {

            String columnSelect = "select distinct WI.SIZEDTOID, S.SIZEDESCRIPTION\n";

            String SQL_INVENTORY_SIZES_INVOLVING_WEARER = "  from WEARERINVENTORYDTO WI,\n"
                    + "       PRODUCTDTO         P,\n"
                    + "       CUSTOMERPRODUCTDTO CP,\n"
                    + "       SIZEDTO            S\n"
                    + " where WI.WEARERDTO_ID = ?\n"
                    + "   and WI.PRODUCTDTOID = P.ID\n"
                    + "   and P.ID = CP.PRODUCTDTO_ID\n"
                    + "   and WI.CUSTOMERID = CP.CUSTOMER_ID\n"
                    + "   and WI.SIZEDTOID = S.ID\n"
                    + "   and WI.PRODUCTDTOID = ?\n"
                    + "   and WI.CIRCINV <> ?";

            String myQuery = "";

            myQuery = columnSelect + SQL_INVENTORY_SIZES_INVOLVING_WEARER
                    + SmartBarcodeHelper.getInstance().queryForExcludingLossOrMBYO(
                    forReplacementOrRemoval);

            GenericRawResults<String[]> rawResults;
            if (forReplacementOrRemoval) {
                rawResults = queryRaw(myQuery, new String[]{
                        String.valueOf(wearerID), String.valueOf(productId),
                        String.valueOf(0), String.valueOf(0)});
            } else {
                rawResults = queryRaw(myQuery, new String[]{
                        String.valueOf(wearerID), String.valueOf(productId),
                        String.valueOf(0),
                        String.valueOf(301),
                        String.valueOf(303),
                        String.valueOf(304),
                        String.valueOf(305),
                        String.valueOf(306)});
            }
            for (String[] resultArray : rawResults.getResults()) {

                SizeDTO sizeDTO = new SizeDTO();
                sizeDTO.setId(Long.parseLong(resultArray[0]));
                sizeDTO.setSizeDescription(resultArray[1]);
                lstResult.add(sizeDTO);
            }

        } catch (Exception e) {
            RaLog.e(TransportItemsDBManager.class.getName(), "", e);
        }

        return lstResult;
    }

    public long getSizeIdForCode(String sizeCode) {
        SizeDTO sizeDTO = null;
        try {
            QueryBuilder<SizeDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("sizeDescription", sizeCode);
            sizeDTO = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return sizeDTO != null ? sizeDTO.getId() : -1;
    }

}
