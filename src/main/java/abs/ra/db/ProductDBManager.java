/*
 * Product lookups for picking and for wearer inventory, mostly through raw SQL whose string
 * columns are mapped by position into ProductDTO objects holding only id, code and description.
 * getProductsToPick first reads the server version from the mobile device data and shapes its
 * query from it. Failures are logged and turned into an empty or partly filled list, an empty
 * string or -1.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ProductDBManager extends RaBaseDaoImpl<ProductDTO, Long> {

	private static final String TAG = ProductDBManager.class.getName();

	public ProductDBManager(Class<ProductDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public ProductDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ProductDTO.class);
	}

	/**
	 * Lists merchandise type 2 products that the customer has active in CustomerProductDTO today,
	 * ordered by description. The version lookup runs outside the try, so its exceptions reach the
	 * caller.
	 */
	public List<ProductDTO> getProductsToPick(long customer, long productIdToExclude) {
		String aboServerVersion = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getAbssoluteVersion();
		boolean useProductDto_id = false;
		// Adds the productConvertedId = 0 filter when the normalised version is at least 90402 or
		// exactly 90400. For example, 90401 leaves it out, 90500 adds it, and a null version never
		// adds it.
		if (aboServerVersion != null && (Utils.getAbssoluteServerVersionNoReleaseOrPatch(aboServerVersion) >= 90402 || Utils.getAbssoluteServerVersionNoReleaseOrPatch(aboServerVersion) == 90400)) {
			useProductDto_id = true;
		}

		List<ProductDTO> result = null;
		try {
			String query = new StringBuilder("select p.id, p.productdescription, p.productcode").append("\n  from productdto p").append("\n where p.typeofmerchandise=2")
					.append("\n   and p.ID in (select plpc.productDto_id" + "\n \t               from CustomerProductDTO plpc").append("\n                 where plpc.customer_id = ?").append("\n                  \tand plpc.activeYn = 1 \n")
					.append(useProductDto_id ? "\t\t\t\t\tand plpc.productConvertedId = 0 \n" : "").append("\t\t\t\t\tand plpc.dateActive <= ?").append("\n\t\t\t\t\tand plpc.DateInactive >= ?)")
					.append("\n").toString();

			// -1 means exclude nothing; otherwise one more placeholder is appended, which is why
			// the call below passes four values instead of three.
			if (productIdToExclude != -1) {
				query = new StringBuilder(query).append(" and p.id != ? ").toString();
			}
			String orderBy = " order by p.productdescription\n";
			query = new StringBuilder(query).append(orderBy).toString();

			result = new ArrayList<ProductDTO>();
			// The same date fills both date placeholders, so a link counts only if dateActive <=
			// today <= DateInactive.
			long currentDate = ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate());
			GenericRawResults<String[]> queryResults = productIdToExclude != -1 ? queryRaw(query, customer + " ", currentDate + " ", currentDate + " ", productIdToExclude + " ") : queryRaw(query, customer
					+ " ", currentDate + " ", currentDate + " ");
			List<String[]> rawResults = queryResults.getResults();
			for (String[] colValues : rawResults) {
				ProductDTO productDTO = new ProductDTO();
				productDTO.setId(Long.parseLong(colValues[0]));
				productDTO.setProductDescription(colValues[1]);
				productDTO.setProductCode(colValues[2]);
				result.add(productDTO);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return result;
	}

	/**
	 * Lists distinct products in the wearer's inventory for one sort group, where a
	 * customer-product link exists for the inventory's customer; no order is set.
	 */
	public List<ProductDTO> getAllProductsForWearer(long wearerId, int productSortGroup, boolean excludingLossOrMBYO) {

		List<ProductDTO> result = new ArrayList<ProductDTO>();
		try {
			String baseQuery = new StringBuilder("select distinct (WI.PRODUCTDTOID), P.PRODUCTCODE, P.PRODUCTDESCRIPTION").append("\n  from WEARERINVENTORYDTO WI,").append("\n       PRODUCTDTO         P,")
					.append("\n       CUSTOMERPRODUCTDTO CP").append("\n where WI.WEARERDTO_ID = ?").append("\n   and WI.PRODUCTDTOID = P.ID").append("\n   and P.ID = CP.PRODUCTDTO_ID")
					.append("\n   and WI.CUSTOMERID = CP.CUSTOMER_ID").append("\n   and P.PRODUCTSORTGROUP = ?").append("\n   and WI.CIRCINV <> ?").append(SmartBarcodeHelper.getInstance().queryForExcludingLossOrMBYO(excludingLossOrMBYO))
					.toString();

			// The first three values fill the wearer id, the sort group and CIRCINV <>. The rest
			// go to the clause from SmartBarcodeHelper: one 0 when excluding, otherwise 301, 303,
			// 304, 305 and 306.
			String[] parameters = excludingLossOrMBYO ? new String[] { String.valueOf(wearerId), String.valueOf(productSortGroup), String.valueOf(0),
					String.valueOf(0) } : new String[] { String.valueOf(wearerId), String.valueOf(productSortGroup),
					String.valueOf(0), String.valueOf(301), String.valueOf(303),
					String.valueOf(304), String.valueOf(305),
					String.valueOf(306) };

			GenericRawResults<String[]> queryResults = queryRaw(baseQuery, parameters);
			List<String[]> rawResults = queryResults.getResults();
			// Here column 1 is the code and column 2 the description, the reverse of the picking
			// query.
			for (String[] colValues : rawResults) {
				ProductDTO productDTO = new ProductDTO();
				productDTO.setId(Long.parseLong(colValues[0]));
				productDTO.setProductCode(colValues[1]);
				productDTO.setProductDescription(colValues[2]);
				result.add(productDTO);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return result;
	}
	
	/**
	 * Returns an empty string both when no product matches and when the query fails.
	 */
	public String getProductDescriptionForProductID(long productDTOId) {
		try {
			String query = new StringBuilder()
								  .append("select p.productDescription")
						    	  .append("\n  from productDTO p")
						    	  .append("\n").append(" where p.id = ?\n")
						    	  .toString();
			GenericRawResults<String[]> queryResults = queryRaw(query, new String[] { String.valueOf(productDTOId) });
			List<String[]> rawResults = queryResults.getResults();
			if(rawResults != null && !rawResults.isEmpty()) {
				return rawResults.get(0)[0];
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return "";
	}

    /**
     * Returns the id of the first product with this code, or -1 when none matches or the lookup
     * fails.
     */
    public long getProductIdForCode(String productCode) {
        ProductDTO productDTO = null;
        try {
            QueryBuilder<ProductDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("productCode", productCode);
            productDTO = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return productDTO != null ? productDTO.getId() : -1;
    }
}
