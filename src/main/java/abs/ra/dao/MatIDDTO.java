package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MatIDDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = MatIDDBManager.class, tableName = "MatIDDTO")
public class MatIDDTO implements Serializable {
    public static final int STATUS_CLEAN_IN_TRANSPORT = 0;
    public static final int STATUS_AT_CUSTOMER = 1;
    public static final int STATUS_SOIL_IN_TRANSPORT = 2;
    private static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_UNIQUE_ITEM_ID = "uniqueItemID";
    public static final String COLUMN_NAME_PRODUCT_ID = "productID";
    public static final String COLUMN_NAME_SIZE_ID = "sizeID";
    public static final String COLUMN_NAME_RELATED_CUSTOMER_ID = "relatedCustomerID";
    public static final String COLUMN_NAME_ID_CODE = "idCode";
    public static final String COLUMN_NAME_SECONDARY_ID_CODE = "secondaryIdCode";
    public static final String COLUMN_NAME_STATUS = "status";
    public static final String COLUMN_NAME_WEIGHT = "weight";
    public static final String COLUMN_NAME_FINISHING_METHOD_ID = "finishingMethodID";

    @DatabaseField(columnName = COLUMN_NAME_ID, generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private transient long id;

    /**
     * "UI" is the name of the attribute in the XML / web service
     */
    @SerializedName("UI")
    @DatabaseField(columnName = COLUMN_NAME_UNIQUE_ITEM_ID, canBeNull = false, dataType = DataType.LONG)
    private long uniqueItemID;

    /**
     * "PR" is the name of the attribute in the XML / web service
     * <p/>
     * Not a table attribute but crucial for creating the entities in their different sequence
     */
    @SerializedName("PR")
    private long productIDTemp;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_PRODUCT_ID, canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade")
    private ProductDTO productDTO;

    /**
     * "SZ" is the name of the attribute in the XML / web service
     * <p/>
     * Not a table attribute but crucial for creating the entities in their different sequence
     */
    @SerializedName("SZ")
    private long sizeIDTemp;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_SIZE_ID, canBeNull = false, columnDefinition = "long references SizeDTO(id) on delete cascade")
    private SizeDTO sizeDTO;

    /**
     * "RC" is the name of the attribute in the XML / web service
     * <p/>
     * Not a table attribute but crucial for creating the entities in their different sequence
     */
    @SerializedName("RC")
    private long relatedCustomerIDTemp;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_RELATED_CUSTOMER_ID, columnDefinition = "long references CustomerDTO(id) on delete cascade")
    private CustomerDTO relatedCustomerDTO;

    /**
     * "ID" is the name of the attribute in the XML / web service
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_NAME_ID_CODE, canBeNull = false, dataType = DataType.STRING)
    private String idCode;

    /**
     * "SID" is the name of the attribute in the XML / web service
     */
    @SerializedName("SID")
    @DatabaseField(columnName = COLUMN_NAME_SECONDARY_ID_CODE, canBeNull = false, dataType = DataType.STRING)
    private String secondaryIdCode;

    /**
     * Describes the container / mat status
     * "ST" is the name of the attribute in the XML / web service
     */
    @SerializedName("ST")
    @DatabaseField(columnName = COLUMN_NAME_STATUS, canBeNull = false, dataType = DataType.INTEGER)
    private int status;

    /**
     * "WG" is the name of the attribute in the XML / web service
     */
    @SerializedName("WG")
    @DatabaseField(columnName = COLUMN_NAME_WEIGHT, canBeNull = false, dataType = DataType.DOUBLE)
    private double weight;

    /**
     * "FI" is the name of the attribute in the XML / web service
     * <p/>
     * Not a table attribute but crucial for creating the entities in their different sequence
     */
    @SerializedName("FI")
    private long finishingMethodIDTemp;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_FINISHING_METHOD_ID, columnDefinition = "long references FinishingMethodDTO(id) on delete cascade")
    private FinishingMethodDTO finishingMethodDTO;

    /**
     * <p/>
     * Not an attribute from the XML / web service
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Not an attribute from the XML / web service
     * <p/>
     * Crucial for some operations
     */
    private TransactionDTO cleanReturnMatTransaction;

    /**
     * Dummy constructor for ORM
     */
    public MatIDDTO() {
        // Empty constructor
    }

    public MatIDDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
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

    public CustomerDTO getRelatedCustomerDTO() {
        return relatedCustomerDTO;
    }

    public void setRelatedCustomerDTO(CustomerDTO relatedCustomerDTO) {
        this.relatedCustomerDTO = relatedCustomerDTO;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getSecondaryIdCode() {
        return secondaryIdCode;
    }

    public void setSecondaryIdCode(String secondaryIdCode) {
        this.secondaryIdCode = secondaryIdCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Not an attribute from the XML / web service
     *
     * @return The cleanReturnMatTransaction. Transaction type of this mat is CLEAN_RETURN_MAT.
     */
    public TransactionDTO getCleanReturnMatTransaction() {
        return cleanReturnMatTransaction;
    }

    /**
     * Not an attribute from the XML / web service
     *
     * @param cleanReturnMatTransaction The cleanReturnMatTransaction.
     */
    public void setCleanReturnMatTransaction(TransactionDTO cleanReturnMatTransaction) {
        this.cleanReturnMatTransaction = cleanReturnMatTransaction;
    }

    public FinishingMethodDTO getFinishingMethodDTO() {
        return finishingMethodDTO;
    }

    public void setFinishingMethodDTO(FinishingMethodDTO finishingMethodDTO) {
        this.finishingMethodDTO = finishingMethodDTO;
    }

    public static MatIDDTO getSingleDTOFromSoap(SoapObject matIDSoap, MobileDeviceDataDTO mobileDeviceData) {
        MatIDDTO matIDDTO = new MatIDDTO();
        matIDDTO.setUniqueItemID(Utils.safelyParseLongAttr(matIDSoap, "UI"));
        matIDDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(matIDSoap, "PR")));
        matIDDTO.setSizeDTO(new SizeDTO(Utils.safelyParseLongAttr(matIDSoap, "SZ")));
        long relatedCustomerID = Utils.safelyParseLongAttr(matIDSoap, "RC");
        if (relatedCustomerID > 0 && DatabaseHelper.getInstance().getCustomerDBManager().queryForId(relatedCustomerID) != null) {
            matIDDTO.setRelatedCustomerDTO(new CustomerDTO(relatedCustomerID));
        }
        matIDDTO.setIdCode(Utils.safelyParseStringAttr(matIDSoap, "ID"));
        matIDDTO.setSecondaryIdCode(Utils.safelyParseStringAttr(matIDSoap, "SID"));
        matIDDTO.setStatus(Utils.safelyParseIntAttr(matIDSoap, "ST"));
        matIDDTO.setWeight(Utils.safelyParseDoubleAttr(matIDSoap, "WG"));
        if (Utils.safelyParseLongAttr(matIDSoap, "FI") > 0) {
            matIDDTO.setFinishingMethodDTO(new FinishingMethodDTO(Utils.safelyParseLongAttr(matIDSoap, "FI")));
        }
        matIDDTO.setMobileDeviceData(mobileDeviceData);
        DatabaseHelper.getInstance().getMatIDDBManager().createOrUpdate(matIDDTO);

        return matIDDTO;
    }

    public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceData) {
        List<MatIDDTO> matIDDTOs = parseObjectList(soapObject, mobileDeviceData);
        DatabaseHelper.getInstance().getMatIDDBManager().createOrUpdateListOfRecordsInBatch(matIDDTOs);
    }

    public static List<MatIDDTO> parseObjectList(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceData) {
        SoapObject matIDListSoap = (SoapObject) soapObject.getProperty("matIDList");
        List<MatIDDTO> matIDDTOs = new ArrayList<MatIDDTO>();
        for (int i = 0; i < matIDListSoap.getPropertyCount(); i++) {
            SoapObject matIDSoap = (SoapObject) matIDListSoap.getProperty(i);
            MatIDDTO matIDDTO = new MatIDDTO();
            matIDDTO.setUniqueItemID(Utils.safelyParseLongAttr(matIDSoap, "UI"));
            matIDDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(matIDSoap, "PR")));
            matIDDTO.setSizeDTO(new SizeDTO(Utils.safelyParseLongAttr(matIDSoap, "SZ")));
            long relatedCustomerID = Utils.safelyParseLongAttr(matIDSoap, "RC");
            if (relatedCustomerID > 0) {
                CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(relatedCustomerID);
                // XML files may have closed / deleted / non-valid relatedCustomerID reference, and we must skip those
                if (customerDTO != null) {
                    matIDDTO.setRelatedCustomerDTO(new CustomerDTO(relatedCustomerID));
                }
            }
            matIDDTO.setIdCode(Utils.safelyParseStringAttr(matIDSoap, "ID"));
            matIDDTO.setSecondaryIdCode(Utils.safelyParseStringAttr(matIDSoap, "SID"));
            matIDDTO.setStatus(Utils.safelyParseIntAttr(matIDSoap, "ST"));
            matIDDTO.setWeight(Utils.safelyParseDoubleAttr(matIDSoap, "WG"));
            if (Utils.safelyParseLongAttr(matIDSoap, "FI") > 0) {
                matIDDTO.setFinishingMethodDTO(new FinishingMethodDTO(Utils.safelyParseLongAttr(matIDSoap, "FI")));
            }
            matIDDTO.setMobileDeviceData(mobileDeviceData);
            matIDDTOs.add(matIDDTO);
        }

        return matIDDTOs;
    }

    public static void saveMatIDList(MobileDeviceRestDataDTO mobileDeviceRestData) {
        List<MatIDDTO> matIDDTOs = mobileDeviceRestData.getMatIDList();

        if (!Utils.isEmptyList(matIDDTOs)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving mat ID list");
            for (MatIDDTO matIDDTO : matIDDTOs) {
                saveMatID(matIDDTO, mobileDeviceRestData);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving mat ID list");
        }
    }

    public static void saveMatID(MatIDDTO matIDDTO, MobileDeviceRestDataDTO mobileDeviceRestData) {
        matIDDTO.setProductDTO(new ProductDTO(matIDDTO.productIDTemp));
        matIDDTO.setSizeDTO(new SizeDTO(matIDDTO.sizeIDTemp));
        if (matIDDTO.finishingMethodIDTemp > 0) {
            matIDDTO.setFinishingMethodDTO(new FinishingMethodDTO(matIDDTO.finishingMethodIDTemp));
        }
        long relatedCustomerIDTemp = matIDDTO.relatedCustomerIDTemp;
        if (relatedCustomerIDTemp > 0) {
            CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(relatedCustomerIDTemp);
            // XML files may have closed / deleted / non-valid relatedCustomerID reference, and we must skip those
            if (customerDTO != null) {
                matIDDTO.setRelatedCustomerDTO(new CustomerDTO(relatedCustomerIDTemp));
            }
        }
        matIDDTO.setSecondaryIdCode(Utils.safelyParseRestStringAttr(matIDDTO.getSecondaryIdCode()));
        matIDDTO.setMobileDeviceData(mobileDeviceRestData);
        DatabaseHelper.getInstance().getMatIDDBManager().createOrUpdate(matIDDTO);
    }
}
