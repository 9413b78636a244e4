/*
 * Describes one product as a row of the ORMLite table ProductDTO and as a Gson object whose fields
 * use short keys such as PC or TM. Its two static loaders feed that table from the server.
 * getDTOFromSoap walks the children of a SOAP productList property, copies each attribute into a
 * new instance and saves it one call at a time. saveProductList takes a list Gson has already
 * filled from a REST payload and saves it in one batch call. Both loaders attach every product to
 * the device-data record passed in before saving, because that foreign column may not be null.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ProductDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ProductDBManager.class, tableName = "ProductDTO")
public class ProductDTO implements Serializable {

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    /**
     * This constant is used in no annotation. It equals the productCode column name only because
     * ORMLite names that column after the field, so renaming the field breaks any query that uses
     * this constant.
     */
    public static final String COLUMN_PRODUCT_CODE = "productCode";

    public static final String COLUMN_TYPEOFMERCHANDISE = "typeOfMerchandise";

    public static final String COLUMN_ALLOW_ORDERING_RA = "allowOneOffOrderingOnRA";

    public static final String COLUMN_PRODUCT_SORT_GROUP = "productSortGroup";

    /**
     * These are values for typeOfMerchandise, but the field is a plain int, so nothing here stops
     * other numbers being stored.
     */
    public final static int TOM_LINEN = 1;

    public final static int TOM_GARMENTS = 2;

    public final static int TOM_SALES_ONLY = 3;

    public final static int TOM_EMBLEMS = 4;

    public final static int TOM_RESIDENTIAL = 5;

    public static final String PRODUCT_SORT_GROUP_PANTS = "3";

    /**
     * The key is the server's product id (generatedId is false), so createOrUpdate with an id that
     * is already stored rewrites that row.
     */
    @DatabaseField(generatedId = false, id = true, dataType = DataType.LONG, canBeNull = false)
    @SerializedName(value = "ID")
    private long id;

    @DatabaseField(dataType = DataType.STRING, width = 12, canBeNull = false)
    @SerializedName(value = "PC")
    private String productCode;

    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    @SerializedName(value = "PD")
    private String productDescription;

    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    @SerializedName(value = "GI")
    private long productGroupID;

    @DatabaseField(dataType = DataType.INTEGER, columnName = COLUMN_TYPEOFMERCHANDISE, canBeNull = false)
    @SerializedName(value = "TM")
    private int typeOfMerchandise;

    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    @SerializedName(value = "AC")
    private boolean activeYN;

    /**
     * There is no Gson key for this field, so both loaders set this parent by hand;
     * foreignAutoRefresh loads the parent object whenever a product is read.
     */
    @DatabaseField(columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private MobileDeviceDataDTO mobileDeviceData;

    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_PRODUCT_SORT_GROUP, canBeNull = true, width = 1)
    @SerializedName(value = "SG")
    private String productSortGroup;

    @DatabaseField(dataType = DataType.BOOLEAN, columnName = COLUMN_ALLOW_ORDERING_RA, canBeNull = false)
    @SerializedName(value = "OOO")
    private boolean allowOneOffOrderingOnRA;

    /**
     * The -1 id is a placeholder that getDTOFromSoap overwrites with the parsed ID.
     */
    public ProductDTO() {
        this(-1);
    }

    /**
     * Also builds id-only references, as ProductSizeDTO does for its foreign key; every other
     * field keeps its default.
     */
    public ProductDTO(long id) {
        super();
        this.id = id;
    }

    public long getId() {
        return id;
    }


    public void setId(long id) {
        this.id = id;
    }


    public String getProductCode() {
        return productCode;
    }


    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }


    public String getProductDescription() {
        return productDescription;
    }


    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }


    public long getProductGroupID() {
        return productGroupID;
    }


    public void setProductGroupID(long productGroupID) {
        this.productGroupID = productGroupID;
    }


    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }


    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }


    public boolean isActiveYN() {
        return activeYN;
    }


    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }
    
    public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	public String getProductSortGroup() {
		return productSortGroup;
	}

	public void setProductSortGroup(String productSortGroup) {
		this.productSortGroup = productSortGroup;
	}
	
	public boolean isAllowOneOffOrderingOnRA() {
		return allowOneOffOrderingOnRA;
	}

	public void setAllowOneOffOrderingOnRA(boolean allowOneOffOrderingOnRA) {
		this.allowOneOffOrderingOnRA = allowOneOffOrderingOnRA;
	}

	
	/**
	 * productList must be a SoapObject whose children are all SoapObjects, or the casts fail. Each
	 * child is saved with its own createOrUpdate call, so a product whose id is already stored
	 * replaces that row and the others are added.
	 */
	public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceData) {
		SoapObject productListObj = (SoapObject) soapObject.getProperty("productList");
		for(int i = 0; i < productListObj.getPropertyCount(); i++) {
			SoapObject productObj = (SoapObject) productListObj.getProperty(i);
			
			ProductDTO product = new ProductDTO();
			product.setId(Utils.safelyParseLongAttr(productObj, "ID"));
			product.setProductCode(Utils.safelyParseStringAttr(productObj, "PC"));
			product.setProductDescription(Utils.safelyParseStringAttr(productObj, "PD"));
			product.setProductGroupID(Utils.safelyParseLongAttr(productObj, "GI"));
			product.setTypeOfMerchandise(Utils.safelyParseIntAttr(productObj, "TM"));
			product.setActiveYN(Utils.safelyParseBooleanAttr(productObj, "AC"));
			product.setProductSortGroup(Utils.safelyParseStringAttr(productObj, "SG"));
			product.setAllowOneOffOrderingOnRA(Utils.safelyParseBooleanAttr(productObj, "OOO"));
			product.setMobileDeviceData(mobileDeviceData);
			
			DatabaseHelper.getInstance().getProductDbMgr().createOrUpdate(product);
		}
	}

	/**
	 * Does nothing when the payload has no products. Otherwise the REST data object, itself a
	 * MobileDeviceDataDTO, becomes every product's parent, and the list goes to a single batch
	 * call instead of one save per row.
	 */
	public static void saveProductList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		List<ProductDTO> productList = mobileDeviceRestDataDTO.getProductList();
		if(productList != null && !productList.isEmpty()){
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving product list");
			for(ProductDTO product : productList){
				product.setMobileDeviceData(mobileDeviceRestDataDTO);
			}
			DatabaseHelper.getInstance().getProductDbMgr().createOrUpdateListOfRecordsInBatch(productList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving product list");
		}
		
	}

}
