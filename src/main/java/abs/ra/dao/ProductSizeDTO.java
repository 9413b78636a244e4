/*
 * Links a product to one of its sizes with a display sequence, stored in the ORMLite table
 * ProductSizeDTO under a locally generated id. Both loaders merge the server's links into the map
 * that the size manager returns, keyed by "productId_sizeId". They then clear the table and write
 * back every map value in one batch. An incoming link whose key matches an entry reuses that
 * entry's id, so existing rows keep their ids. Entries the feed does not mention stay in the map
 * and are written back.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ProductSizeDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ProductSizeDBManager.class, tableName = "ProductSizeDTO")
public class ProductSizeDTO implements Serializable {
	
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    
    public static final String COLUMN_SIZE_ID = "sizeDto_id";

    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    
	/**
	 * Starts at -1 from the default constructor; the loaders replace it with the id of a stored
	 * row that has the same product and size.
	 */
	@DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
	private long id;

	@DatabaseField(columnDefinition = "long references ProductDTO(id) on delete cascade", columnName = COLUMN_PRODUCT_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false, index = false)
	private ProductDTO productDTO;

	@DatabaseField(columnDefinition = "long references SizeDTO(id) on delete cascade", columnName = COLUMN_SIZE_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private SizeDTO sizeDTO;
	
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	@SerializedName(value = "SQ")
	private int sizeSequence;
	
	@DatabaseField(columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
	private MobileDeviceDataDTO mobileDeviceData;

	/**
	 * Filled only by Gson from the PI and SI keys. These are not database columns;
	 * saveProductSizeList turns them into the productDTO and sizeDTO references.
	 */
	@SerializedName(value = "PI")
	private long productIDTemp;
	
	@SerializedName(value = "SI")
	private long sizeIDTemp;
	
	public ProductSizeDTO() {
		this(-1);
	}
	
	public ProductSizeDTO(long id) {
		this.id = id;
	}
	

	public long getId() {
		return id;
	}


	public void setId(long id) {
		this.id = id;
	}

	public ProductDTO getProductDTO() {
		return productDTO;
	}

	public void setProductDTO(ProductDTO productDTO) {
		this.productDTO = productDTO;
	}
	
	public SizeDTO getSizeDTO() {
		return sizeDTO;
	}

	public void setSizeDTO(SizeDTO sizeDTO) {
		this.sizeDTO = sizeDTO;
	}

	public int getSizeSequence() {
		return sizeSequence;
	}

	public void setSizeSequence(int sizeSequence) {
		this.sizeSequence = sizeSequence;
	}
	
	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	/**
	 * Unlike saveProductSizeList there is no empty check: when productSizeList has no children,
	 * the table is still cleared and the map written back.
	 */
	public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceData) {
		Map<String, ProductSizeDTO> prodSizeHashMap = DatabaseHelper.getInstance().getProductSizeDBMgr().getProductSizeHashMap();
		SoapObject productSizeListObj = (SoapObject) soapObject.getProperty("productSizeList");
		for(int i = 0; i < productSizeListObj.getPropertyCount(); i++) {
			SoapObject productObj = (SoapObject) productSizeListObj.getProperty(i);
			
			ProductSizeDTO productSize = new ProductSizeDTO();
			// The reference objects carry only the ids; ORMLite stores just those ids in the
			// foreign columns.
			productSize.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(productObj, "PI")));
			productSize.setSizeDTO(new SizeDTO(Utils.safelyParseLongAttr(productObj, "SI")));
			productSize.setSizeSequence(Utils.safelyParseIntAttr(productObj, "SQ"));
			productSize.setMobileDeviceData(mobileDeviceData);
			
			
			// For example, product 15 with size 7 gives the key "15_7". A hit copies the stored
			// id, and the put below replaces the entry, so if the feed repeats a pair the last
			// occurrence wins.
			ProductSizeDTO product = prodSizeHashMap.get(productSize.getProductDTO().getId() + "_" + productSize.getSizeDTO().getId());
			if(product != null)
				productSize.setId(product.getId());
			
			prodSizeHashMap.put(productSize.getProductDTO().getId() + "_" + productSize.getSizeDTO().getId(), productSize);
		}
		
		List<ProductSizeDTO> updatedProductSizeList = new ArrayList<ProductSizeDTO>(prodSizeHashMap.values());
		// The table is emptied before the batch write, so the map must hold every row to keep;
		// anything not in it is gone after this step.
		DatabaseHelper.getInstance().getProductSizeDBMgr().deleteAllRecords();
		DatabaseHelper.getInstance().getProductSizeDBMgr().createOrUpdateListOfRecordsInBatch(updatedProductSizeList);
	}

	/**
	 * Same merge as getDTOFromSoap, applied to a Gson-filled REST list. It is skipped entirely
	 * when Utils.isEmptyList reports the list empty, and the table is then left untouched.
	 */
	public static void saveProductSizeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		List<ProductSizeDTO> productSizeList = mobileDeviceRestDataDTO.getProductSizeList();
		if (!Utils.isEmptyList(productSizeList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product size list");
			
			Map<String, ProductSizeDTO> prodSizeHashMap = DatabaseHelper.getInstance().getProductSizeDBMgr().getProductSizeHashMap();
			
			for(ProductSizeDTO productSize : productSizeList){
				productSize.setProductDTO(new ProductDTO(productSize.productIDTemp));
				productSize.setSizeDTO(new SizeDTO(productSize.sizeIDTemp));
				productSize.setMobileDeviceData(mobileDeviceRestDataDTO);
				
				ProductSizeDTO product = prodSizeHashMap.get(productSize.getProductDTO().getId() + "_" + productSize.getSizeDTO().getId());
				if(product != null)
					productSize.setId(product.getId());
				
				prodSizeHashMap.put(productSize.getProductDTO().getId() + "_" + productSize.getSizeDTO().getId(), productSize);
			}
			
			List<ProductSizeDTO> updatedProductSizeList = new ArrayList<ProductSizeDTO>(prodSizeHashMap.values());
			DatabaseHelper.getInstance().getProductSizeDBMgr().deleteAllRecords();
			DatabaseHelper.getInstance().getProductSizeDBMgr().createOrUpdateListOfRecordsInBatch(updatedProductSizeList);
			
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving product size list");
		}
	}
	
	

}
