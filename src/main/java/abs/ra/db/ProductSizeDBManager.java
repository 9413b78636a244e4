/*
 * Gives access to the ProductSizeDTO table through RaBaseDaoImpl and adds one lookup that indexes
 * every product-size row by its product id and size id.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ProductSizeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductSizeDBManager extends RaBaseDaoImpl<ProductSizeDTO, Long> {

    private final static String TAG = ProductSizeDBManager.class.getName();

    public ProductSizeDBManager(Class<ProductSizeDTO> clazz) throws SQLException {
        super(clazz);
    }

    public ProductSizeDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ProductSizeDTO.class);
    }

    /**
     * Reads all rows with an unfiltered query and keys each one by product id, an underscore and
     * size id, so product 12 with size 3 becomes "12_3". A later row with the same pair replaces
     * the earlier one. Any exception is logged, and the map filled so far is returned, which may
     * be empty.
     */
    public HashMap<String, ProductSizeDTO> getProductSizeHashMap() {
        HashMap<String, ProductSizeDTO> productSizeDTOs = new HashMap<>();
        try {
            ArrayList<ProductSizeDTO> productSizeDTOList = (ArrayList<ProductSizeDTO>) queryBuilder().query();
            for (ProductSizeDTO psDTO : productSizeDTOList) {
                productSizeDTOs.put(psDTO.getProductDTO().getId() + "_" + psDTO.getSizeDTO().getId(), psDTO);
            }

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return productSizeDTOs;
    }

}
