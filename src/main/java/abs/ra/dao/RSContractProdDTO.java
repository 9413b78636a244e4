/*
 * Maps one contract product (a product, size and finishing method under a contract, with its
 * prices and inventory settings) between a SOAP response or a Gson-filled REST payload and the
 * local ORMLite table. On the SOAP path, getNewDTOFromSoap or getOldDTOFromSoap creates each
 * object and parseDTOFromSoap fills it from attributes, saves it, then passes the same SOAP
 * element to the four child types so they save their rows. On the REST path, Gson fills the
 * object, including the Temp id fields and the child lists, and saveContractProdList turns those
 * into foreign references before saving. Both paths write the parent row before its children,
 * because child rows reference this table's id.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractProdDBManager.class, tableName = "RSContractProdDTO")
public class RSContractProdDTO implements Serializable {
    private static final String TAG = RSContractProdDTO.class.getName();

    /**
     * Primary key comes from the feed's ID value rather than being generated locally, so
     * createOrUpdate overwrites a row with the same id instead of adding a second one.
     */
    @SerializedName("ID")
    @DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    public static final String COLUMN_CONTRACT_ID = "contract_id";
    /**
     * Only the contract's id is stored. foreignAutoRefresh makes ORMLite load the full contract
     * whenever this row is queried, and the column definition declares on delete cascade against
     * RSContractDTO.
     */
    @DatabaseField(columnName = COLUMN_CONTRACT_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references RSContractDTO(id) on delete cascade")
    private RSContractDTO contractDTO;

    /**
     * Not a column: Gson fills it from the JSON CI value, and saveContractProdList(list) turns it
     * into a contract stub; productIDTemp, sizeIDTemp and finishingMethodIDTemp follow the same
     * pattern for their foreign fields.
     */
    @SerializedName("CI")
    private long contractIDTemp;

    public static final String COLUMN_PRODUCT_ID = "product_id";
    @DatabaseField(columnName = COLUMN_PRODUCT_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references ProductDTO(id) on delete cascade")
    private ProductDTO productDTO;

    @SerializedName("PI")
    private long productIDTemp;

    public static final String COLUMN_SIZEDEFINITION_ID = "sizeDefinition_id";
    @DatabaseField(columnName = COLUMN_SIZEDEFINITION_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references SizeDTO(id) on delete cascade")
    private SizeDTO sizeDTO;

    @SerializedName("SI")
    private long sizeIDTemp;

    public static final String COLUMN_FINISHINGMETHOD_ID = "finishingMethod_id";
    @DatabaseField(columnName = COLUMN_FINISHINGMETHOD_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references FinishingMethodDTO(id) on delete cascade")
    private FinishingMethodDTO finishingMethodDTO;

    @SerializedName("FI")
    private long finishingMethodIDTemp;

    @SerializedName("BI")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long billingScreenId;

    @SerializedName("DI")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long deliveryScreenId;

    @SerializedName("PD")
    @DatabaseField(dataType = DataType.STRING, width = 30)
    private String productDescription;

    /**
     * Prices are Double objects so that a price missing from the feed stays null instead of
     * becoming 0.
     */
    @SerializedName("RP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    @SerializedName("WP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double washPrice;

    @SerializedName("SP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double salesPrice;

    @SerializedName("RE")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double replacementPrice;

    public static final String COLUMN_SRC = "SRC;";
    @SerializedName("SR")
    @DatabaseField(columnName = COLUMN_SRC , dataType = DataType.DOUBLE)
    private double src;

    @SerializedName("MT")
    @DatabaseField(dataType = DataType.INTEGER)
    private int minimumTurnAround;

    @SerializedName("SB")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean sizeBillingGroup;

    /**
     * Gson reads the MP flag as a boolean here. The REST save converts it into the stored int as
     * true to 1 and false to 0, while parseDTOFromSoap reads MP directly as an int.
     */
    @SerializedName("MP")
    private boolean mountedProductTemp;
    /**
     * Marked transient, so Gson neither fills nor writes it; it gets its value only from the
     * conversion above or from parseDTOFromSoap.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private transient int mountedProduct;

    @SerializedName("IT")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int inventoryBillingType;

    public static final String COLUMN_IS_UNIQUELY_CODED = "isUniquelyCoded";
    @SerializedName("UC")
    @DatabaseField(columnName = COLUMN_IS_UNIQUELY_CODED, canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean isUniquelyCoded;

    public static final String COLUMN_SEASON_TYPE_ID = "seasonTypeID";
    /**
     * Nullable: parseDTOFromSoap sets it to null when the STID attribute is absent, so null means
     * the feed gave no season type.
     */
    @SerializedName("STID")
    @DatabaseField(columnName = COLUMN_SEASON_TYPE_ID, dataType = DataType.LONG_OBJ)
    private Long seasonTypeID;

    public static final String COLUMN_CONTROL_MAX_INVENTORY = "controlMaxInventory";
    @SerializedName("CMI")
    @DatabaseField(columnName = COLUMN_CONTROL_MAX_INVENTORY, dataType = DataType.INTEGER)
    private int controlMaxInventory;

    public static final String COLUMN_CONTROL_CIRC_INVENTORY_PERC = "controlCircInventoryPerc";
    @SerializedName("CCIP")
    @DatabaseField(columnName = COLUMN_CONTROL_CIRC_INVENTORY_PERC, dataType = DataType.DOUBLE)
    private double controlCircInventoryPerc;

    /**
     * Child collections are filled only by Gson on the REST path and are not columns; the matching
     * child types read them in saveContractProdList(list) to save their own rows.
     */
    @SerializedName("rsContractProdChngList")
    private List<RSContractProdChngDTO> rsContractProdChngList;

    @SerializedName("rsContractProdDelFList")
    private List<RSContractProdDelFDTO> rsContractProdDelList;

    @SerializedName("rsContractProdInsPList")
    private List<RSContractProdInsPDTO> rsContractProdInsList;

    @SerializedName("rsContractProdComplDelFreqList")
    private List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList;

    /**
     * Creates an instance carrying only the id, which is enough to serve as a foreign-key
     * reference when a related row is saved.
     */
    public RSContractProdDTO(long id) {
        this.id = id;
    }

    /**
     * No-argument constructor used by ORMLite, Gson and the SOAP parsers below to create
     * instances.
     */
    public RSContractProdDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public RSContractDTO getContractDTO() {
        return contractDTO;
    }

    public void setContractDTO(RSContractDTO contractDTO) {
        this.contractDTO = contractDTO;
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

    public FinishingMethodDTO getFinishingMethodDTO() {
        return finishingMethodDTO;
    }

    public void setFinishingMethodDTO(FinishingMethodDTO finishingMethodDTO) {
        this.finishingMethodDTO = finishingMethodDTO;
    }

    public long getBillingScreenId() {
        return billingScreenId;
    }

    public void setBillingScreenId(long billingScreenId) {
        this.billingScreenId = billingScreenId;
    }

    public long getDeliveryScreenId() {
        return deliveryScreenId;
    }

    public void setDeliveryScreenId(long deliveryScreenId) {
        this.deliveryScreenId = deliveryScreenId;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public Double getWashPrice() {
        return washPrice;
    }

    public void setWashPrice(Double washPrice) {
        this.washPrice = washPrice;
    }

    public Double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(Double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public Double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(Double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public double getSrc() {
        return src;
    }

    public void setSrc(double src) {
        this.src = src;
    }

    public int getMinimumTurnAround() {
        return minimumTurnAround;
    }

    public void setMinimumTurnAround(int minimumTurnAround) {
        this.minimumTurnAround = minimumTurnAround;
    }

    public boolean isSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public void setSizeBillingGroup(boolean sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public int getMountedProduct() {
        return mountedProduct;
    }

    public void setMountedProduct(int mountedProduct) {
        this.mountedProduct = mountedProduct;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public boolean isUniquelyCoded() {
        return isUniquelyCoded;
    }

    public void setUniquelyCoded(boolean uniquelyCoded) {
        isUniquelyCoded = uniquelyCoded;
    }

    public Long getSeasonTypeID() {
        return seasonTypeID;
    }

    public void setSeasonTypeID(Long seasonTypeID) {
        this.seasonTypeID = seasonTypeID;
    }

    public int getControlMaxInventory() {
        return controlMaxInventory;
    }

    public void setControlMaxInventory(int controlMaxInventory) {
        this.controlMaxInventory = controlMaxInventory;
    }

    public double getControlCircInventoryPerc() {
        return controlCircInventoryPerc;
    }

    public void setControlCircInventoryPerc(double controlCircInventoryPerc) {
        this.controlCircInventoryPerc = controlCircInventoryPerc;
    }

    public List<RSContractProdChngDTO> getRsContractProdChngList() {
        return rsContractProdChngList;
    }

    public void setRsContractProdChngList(List<RSContractProdChngDTO> rsContractProdChngList) {
        this.rsContractProdChngList = rsContractProdChngList;
    }

    public List<RSContractProdDelFDTO> getRsContractProdDelList() {
        return rsContractProdDelList;
    }

    public void setRsContractProdDelList(List<RSContractProdDelFDTO> rsContractProdDelList) {
        this.rsContractProdDelList = rsContractProdDelList;
    }

    public List<RSContractProdInsPDTO> getRsContractProdInsList() {
        return rsContractProdInsList;
    }

    public void setRsContractProdInsList(List<RSContractProdInsPDTO> rsContractProdInsList) {
        this.rsContractProdInsList = rsContractProdInsList;
    }

    public List<RSContractProdComplDelFreqDTO> getRsContractProdComplDelFreqList() {
        return rsContractProdComplDelFreqList;
    }

    public void setRsContractProdComplDelFreqList(List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqList) {
        this.rsContractProdComplDelFreqList = rsContractProdComplDelFreqList;
    }

    /**
     * Builds a short label of product code, description and size description separated by spaces.
     * For example, code P1, description Sheet and size L give "P1 Sheet L"; when
     * isSizeStarOrNothing is true the size part is empty, giving "P1 Sheet " with a trailing
     * space. Product and size must be set or loaded, or this throws NullPointerException.
     */
    public String getContractProductMinInfo() {
        return getProductDTO().getProductCode() + " " + getProductDescription() + " " + (getSizeDTO().isSizeStarOrNothing() ? "" : getSizeDTO().getSizeDescription());
    }

    /**
     * Saves every element of rsContractProductList and takes each row's contract from its own CI
     * attribute. Unlike getOldDTOFromSoap it deletes nothing first, so rows with the same id are
     * overwritten and rows with other ids stay.
     */
    public static void getNewDTOFromSoap(SoapObject soapResult) {
        SoapObject rsContractProductList = (SoapObject) soapResult.getProperty("rsContractProductList");
        for (int ii = 0; ii < rsContractProductList.getPropertyCount(); ii++) {
            SoapObject obj = (SoapObject) rsContractProductList.getProperty(ii);
            RSContractProdDTO dto = new RSContractProdDTO();
            dto.setId(Utils.parseLongAttr(obj, "ID"));
            dto.setContractDTO(new RSContractDTO(Utils.parseLongAttr(obj, "CI")));

            parseDTOFromSoap(obj, dto);
        }
    }

    /**
     * Replaces the stored products of one known contract; each element is linked to the given
     * contractDTO rather than to a CI attribute.
     */
    public static void getOldDTOFromSoap(SoapObject soapResult, RSContractDTO contractDTO) {
        SoapObject rsContractProdList = (SoapObject) soapResult.getProperty("rsContractProdList");

        // Deletes only when the response holds at least one element, so an empty list leaves the
        // stored products as they were instead of clearing them.
        if (rsContractProdList.getPropertyCount() > 0) {
            DatabaseHelper.getInstance().getContractProdDBManager().deleteContractProducts(contractDTO);
        }

        for (int ii = 0; ii < rsContractProdList.getPropertyCount(); ii++) {
            SoapObject obj = (SoapObject) rsContractProdList.getProperty(ii);
            RSContractProdDTO dto = new RSContractProdDTO();
            dto.setId(Utils.parseLongAttr(obj, "ID"));
            dto.setContractDTO(contractDTO);

            parseDTOFromSoap(obj, dto);
        }
    }

    /**
     * Fills the remaining fields from the SOAP attributes, saves the row, then saves each child
     * list that is present on the same element. Product, size and finishing method are id-only
     * stubs, because ORMLite writes only the id for a foreign column.
     */
    private static void parseDTOFromSoap(SoapObject contractProdObj, RSContractProdDTO dto) {
        dto.setProductDTO(new ProductDTO(Utils.parseLongAttr(contractProdObj, "PI")));
        dto.setSizeDTO(new SizeDTO(Utils.parseLongAttr(contractProdObj, "SI")));
        dto.setFinishingMethodDTO(new FinishingMethodDTO(Utils.parseLongAttr(contractProdObj, "FI")));

        dto.setBillingScreenId(Utils.parseLongAttr(contractProdObj, "BI"));
        dto.setDeliveryScreenId(Utils.parseLongAttr(contractProdObj, "DI"));
        dto.setProductDescription(Utils.safelyParseStringAttr(contractProdObj, "PD"));
        dto.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(contractProdObj, "RP"));
        dto.setWashPrice(Utils.safelyParseDoubleObjWithNullAttr(contractProdObj, "WP"));
        dto.setSalesPrice(Utils.safelyParseDoubleObjWithNullAttr(contractProdObj, "SP"));
        dto.setReplacementPrice(Utils.safelyParseDoubleObjWithNullAttr(contractProdObj, "RE"));
        dto.setSrc(Utils.safelyParseDoubleAttr(contractProdObj, "SR"));
        dto.setMinimumTurnAround(Utils.safelyParseIntAttr(contractProdObj, "MT"));

        dto.setSizeBillingGroup(Utils.parseBooleanAttr(contractProdObj, "SB"));
        dto.setMountedProduct(Utils.parseIntAttr(contractProdObj, "MP"));
        dto.setInventoryBillingType(Utils.parseIntAttr(contractProdObj, "IT"));

        dto.setUniquelyCoded(Utils.parseBooleanAttr(contractProdObj, "UC"));

        // An absent STID yields null rather than a parsed default, so the column stays empty.
        if (contractProdObj.hasProperty("STID"))
            dto.setSeasonTypeID(Utils.safelyParseLongAttr(contractProdObj, "STID"));
        else
            dto.setSeasonTypeID(null);

        dto.setControlMaxInventory(Utils.safelyParseIntAttr(contractProdObj, "CMI"));
        dto.setControlCircInventoryPerc(Utils.safelyParseDoubleAttr(contractProdObj, "CCIP"));

        // The parent row must exist before the children below are saved, since their
        // contractProd_id column references this table's id.
        DatabaseHelper.getInstance().getContractProdDBManager().createOrUpdate(dto);

        // Each child list is optional in the response; when its property is missing, that child
        // type is not called at all.
        if (contractProdObj.hasProperty("rsContractProdChngList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
            RSContractProdChngDTO.getDTOFromSoap(contractProdObj, dto);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdChng data");
        }

        if (contractProdObj.hasProperty("rsContractProdDelFList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
            RSContractProdDelFDTO.getDTOFromSoap(contractProdObj, dto);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
        }

        if (contractProdObj.hasProperty("rsContractProdInsPList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdInsP data");
            RSContractProdInsPDTO.getDTOFromSoap(contractProdObj, dto);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdInsP data");
        }

        if (contractProdObj.hasProperty("rsContractProdComplDelFreqList")) {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
            RSContractProdComplDelFreqDTO.getDTOFromSoap(contractProdObj, dto);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdComplDelFreq data");
        }
    }

    /**
     * Two instances are equal exactly when their ids match, whatever their other fields hold, so
     * an id-only stub counts as the same product as the fully loaded row. hashCode uses only id as
     * well, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        if ((object != null) && (object instanceof RSContractProdDTO)) {
            if (getId() == ((RSContractProdDTO) object).getId()) {
                sameSame = true;
            }
        }
        return sameSame;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    /**
     * Saves the products attached to one contract object. When that list is non-empty, it first
     * deletes all stored products of the contract, so products missing from the new list are
     * removed; a null or empty list leaves storage unchanged.
     */
    public static void saveContractProdList(RSContractDTO dto) {
        List<RSContractProdDTO> list = dto.getRsContractProducList();
        if (!Utils.isEmptyList(list)) {
            DatabaseHelper.getInstance().getContractProdDBManager().deleteContractProducts(dto);
            saveContractProdList(list);
        }
    }

    /**
     * Saves the REST payload's products after passing the ids of every contract in the payload to
     * deleteContractProducts. Both lists must be non-empty; if either is null or empty, nothing is
     * deleted or saved.
     */
    public static void saveContractProdList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<RSContractProdDTO> list = mobileDeviceRestDataDTO.getRsContractProductList();
        List<RSContractDTO> rsContractDTOList = mobileDeviceRestDataDTO.getRsContractList();
        if (!Utils.isEmptyList(rsContractDTOList) && !Utils.isEmptyList(list)) {

            // Collects the ids in payload order; for example, contracts 7 and 9 give [7, 9].
            List<Long> contractIDList = rsContractDTOList.stream().map(x -> x.getId()).collect(Collectors.toList());

            DatabaseHelper.getInstance().getContractProdDBManager().deleteContractProducts(contractIDList);
            saveContractProdList(list);
        }
    }

    /**
     * Save loop shared by both public overloads. Gson leaves the foreign fields empty, so each is
     * rebuilt here as an id-only stub from its Temp id, and mountedProductTemp maps true to 1 and
     * false to 0. Each row is saved with createOrUpdate before its four child lists, because child
     * rows reference its id.
     */
    private static void saveContractProdList(List<RSContractProdDTO> list) {
        for (RSContractProdDTO contractProdDTO : list) {
            contractProdDTO.setContractDTO(new RSContractDTO(contractProdDTO.contractIDTemp));
            contractProdDTO.setProductDTO(new ProductDTO(contractProdDTO.productIDTemp));
            contractProdDTO.setSizeDTO(new SizeDTO(contractProdDTO.sizeIDTemp));
            contractProdDTO.setFinishingMethodDTO(new FinishingMethodDTO(contractProdDTO.finishingMethodIDTemp));
            contractProdDTO.setMountedProduct(contractProdDTO.mountedProductTemp ? 1 : 0);

            DatabaseHelper.getInstance().getContractProdDBManager().createOrUpdate(contractProdDTO);
            RSContractProdChngDTO.saveContractProdChngList(contractProdDTO);
            RSContractProdDelFDTO.saveRSContractProdDelFList(contractProdDTO);
            RSContractProdInsPDTO.saveRsContractProdInsList(contractProdDTO);
            RSContractProdComplDelFreqDTO.saveRSContractProdComplDelFreqList(contractProdDTO);
        }
    }
}
