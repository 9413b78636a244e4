/*
 * Stores one customer-product row through ORMLite. The row links a customer to a product, size,
 * finishing method, optional emblem template and the mobile device data it arrived with, and it
 * carries prices, yes/no flags and billing settings. Two static loaders fill the table.
 * getDTOFromSoap reads a SOAP "custProdList" attribute by attribute, and saveCustomerProductList
 * takes objects already filled from JSON through the short SerializedName keys. Both snapshot the
 * current rows into a map keyed "customerID_plpcID" and delete old products for a list of route
 * IDs. They give each incoming row the database id of its match so that createOrUpdate updates it,
 * save child lists after the parent, and finally write back every map entry that no incoming row
 * matched.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.CustomerProductDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.ksoap2.serialization.SoapObject;

/**
 * The table is named CustomerProductDTO and its DAO class is CustomerProductDBManager. The foreign
 * fields below point to the ProductDTO, SizeDTO, EmblemTemplateDTO, FinishingMethodDTO and
 * MobileDeviceDataDTO tables.
 */
@DatabaseTable(tableName = "CustomerProductDTO", daoClass = CustomerProductDBManager.class)
public class CustomerProductDTO implements Serializable {

    /**
     * Column names, kept as constants so that queries elsewhere can name columns without repeating
     * the literals.
     */
    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_SIZE_ID = "sizeDto_id";
    public static final String COLUMN_FINISHING_METHOD_ID = "finishingMethodDto_id";
    public static final String COLUMN_CUSTOM_CODE = "customCode";
    public static final String COLUMN_CUSTOM_DESCRIPTION = "customDescription";
    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_EMBLEM_TEMPLATE_ID = "emblemTemplateDto_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_CONFIRM_ON_PDA_YN = "confirmOnPDAYN";
    public static final String COLUMN_STRAIGHT_EVEN_RETURN_YN = "straightEvenReturnYN";
    public static final String COLUMN_ENTER_PICK_UP_QTY_YN = "enterPickUpQtyYN";
    public static final String COLUMN_RENT_PRICE = "rentPrice";
    public static final String COLUMN_WASH_PRICE = "washPrice";
    public static final String COLUMN_SALES_PRICE = "salesPrice";
    public static final String COLUMN_REPLACEMENT_PRICE = "replacementPrice";
    public static final String COLUMN_PLPC_ID = "plpc_id";
    public static final String COLUMN_SYS_REPL_PERC = "sysReplPerc";
    public static final String COLUMN_MINIMUM_TURN_AROUND = "minimumTurnAround";
    public static final String COLUMN_SIZE_BILLING_GROUP = "sizeBillingGroup";
    public static final String COLUMN_BILLING_SCREEN_ID = "billingScreenId";
    public static final String COLUMN_DELIVERY_SCREEN_ID = "deliveryScreenId";
    public static final String COLUMN_MOUNTED_PRODUCT = "mountedProduct";
    public static final String COLUMN_DATE_ACTIVE = "dateActive";
    public static final String COLUMN_DATE_INACTIVE = "dateInactive";
    public static final String COLUMN_RETURN_SCHEDULE = "returnSchedule";
    public static final String COLUMN_MERCHANDISE_BUYOUT_CHARGE = "merchandiseBuyoutCharge";
    public static final String COLUMN_SHOULD_ENABLE_INCREASE_DECREASE = "shouldEnableIncreaseDecreaseBtn";
    public static final String COLUMN_DAMAGE_INSURANCE = "damageInsurance";
    public static final String COLUMN_CONTRACT_PRODUCT_ID = "contractProductId";
    public static final String COLUMN_DAMAGE_CHARGE_TAX = "damageChargeTax";
    public static final String COLUMN_LOSS_CHARGE_TAX = "lossChargeTax";
    public static final String COLUMN_LOSS_INSURANCE = "lossInsurance";
    public static final String COLUMN_PRODUCT_CONVERTED = "productConvertedId";
    public static final String COLUMN_ONEOFF_BM6_PRICE = "oneOffOrderingBM6Price";
    public static final String COLUMN_WEEKLY_USAGE = "weeklyUsage";
    public static final String COLUMN_SEASON_TYPE_ID = "seasonTypeID";
    public static final String COLUMN_CONTROL_MAX_INVENTORY = "controlMaxInventory";
    public static final String COLUMN_CONTROL_CIRC_INVENTORY_PERC = "controlCircInventoryPerc";
    public static final int MERCHANDISE_BUYOUT_CHARGE_AVAILABLE = 1;
    public static final int PRODUCT_NOT_CONVERTED = 0;

    /**
     * Generated by the database on insert. The loaders copy the id of an existing row in here so
     * that createOrUpdate updates that row instead of inserting a duplicate. It is transient, so
     * Java serialization skips it.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private transient long id;
    /**
     * Has no DatabaseField, so this quantity and oneOffQty are held in memory only and never reach
     * the table.
     */
    private int originalQty;
    private int oneOffQty;

    /**
     * Filled from the JSON key "PI" and not stored. saveCustomerProductList turns it into the
     * ProductDTO reference, and the next three Temp ids are turned into the size, emblem and
     * finishing method references in the same way.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    @SerializedName("EI")
    private long emblemTemplateIDTemp;

    @SerializedName("FI")
    private long finMethodIDTemp;

    /**
     * Together with customerID this forms the "customerID_plpcID" key that both loaders use to
     * match incoming rows against stored ones.
     */
    @SerializedName("ID")
    @DatabaseField(columnName = COLUMN_PLPC_ID, dataType = DataType.LONG)
    private long plpcID;

    /**
     * Column width 30; customCode below is limited to 12. getCustomerProductMinDesc uses this
     * value instead of the product description whenever it is non-null and non-empty.
     */
    @SerializedName("CD")
    @DatabaseField(columnName = COLUMN_CUSTOM_DESCRIPTION, width = 30, dataType = DataType.STRING)
    private String customDescription;

    @SerializedName("CC")
    @DatabaseField(columnName = COLUMN_CUSTOM_CODE, width = 12, dataType = DataType.STRING)
    private String customCode;

    @SerializedName("CP")
    @DatabaseField(columnName = COLUMN_CONFIRM_ON_PDA_YN, dataType = DataType.BOOLEAN)
    private boolean confirmOnPDAYN;

    @SerializedName("SR")
    @DatabaseField(columnName = COLUMN_STRAIGHT_EVEN_RETURN_YN, dataType = DataType.BOOLEAN)
    private boolean straightEvenReturnYN;

    @SerializedName("PQ")
    @DatabaseField(columnName = COLUMN_ENTER_PICK_UP_QTY_YN, dataType = DataType.BOOLEAN)
    private boolean enterPickUpQtyYN;

    /**
     * A boxed Double so that the column can hold null. The SOAP loader reads the four prices with
     * the null-keeping parse variant, so a missing price stays null rather than becoming a number.
     */
    @SerializedName("RP")
    @DatabaseField(columnName = COLUMN_RENT_PRICE, dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    @SerializedName("WP")
    @DatabaseField(columnName = COLUMN_WASH_PRICE, dataType = DataType.DOUBLE_OBJ)
    private Double washPrice;

    @SerializedName("SP")
    @DatabaseField(columnName = COLUMN_SALES_PRICE, dataType = DataType.DOUBLE_OBJ)
    private Double salesPrice;

    @SerializedName("EP")
    @DatabaseField(columnName = COLUMN_REPLACEMENT_PRICE, dataType = DataType.DOUBLE_OBJ)
    private Double replacementPrice;

    /**
     * Also boxed, but the SOAP loader fills it with safelyParseDoubleAttr, not the null-keeping
     * variant.
     */
    @SerializedName("SRC")
    @DatabaseField(columnName = COLUMN_SYS_REPL_PERC, dataType = DataType.DOUBLE_OBJ)
    private Double sysReplPerc;

    @SerializedName("MT")
    @DatabaseField(columnName = COLUMN_MINIMUM_TURN_AROUND, dataType = DataType.INTEGER)
    private int minimumTurnAround;

    @SerializedName("SB")
    @DatabaseField(columnName = COLUMN_SIZE_BILLING_GROUP, dataType = DataType.STRING)
    private String sizeBillingGroup;

    @SerializedName("BS")
    @DatabaseField(columnName = COLUMN_BILLING_SCREEN_ID, dataType = DataType.LONG)
    private long billingScreenId;

    @SerializedName("DS")
    @DatabaseField(columnName = COLUMN_DELIVERY_SCREEN_ID, dataType = DataType.LONG)
    private long deliveryScreenId;

    @SerializedName("MP")
    @DatabaseField(columnName = COLUMN_MOUNTED_PRODUCT, dataType = DataType.BOOLEAN)
    private boolean mountedProduct;

    /**
     * dateActive and dateInactive are declared NOT NULL; as primitive longs they default to 0 when
     * never set.
     */
    @SerializedName("DA")
    @DatabaseField(columnName = COLUMN_DATE_ACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateActive;

    @SerializedName("DI")
    @DatabaseField(columnName = COLUMN_DATE_INACTIVE, dataType = DataType.LONG, canBeNull = false)
    private long dateInactive;

    @SerializedName("RS")
    @DatabaseField(columnName = COLUMN_RETURN_SCHEDULE, dataType = DataType.INTEGER)
    private int returnSchedule;

    /**
     * No columnName is given, so ORMLite names the column after the field, inventoryBillingType.
     */
    @SerializedName("IT")
    @DatabaseField(dataType = DataType.INTEGER)
    private int inventoryBillingType;

    @SerializedName("MB")
    @DatabaseField(columnName = COLUMN_MERCHANDISE_BUYOUT_CHARGE, dataType = DataType.BOOLEAN)
    private boolean merchandiseBuyoutCharge;

    @SerializedName("SN")
    @DatabaseField(columnName = COLUMN_SHOULD_ENABLE_INCREASE_DECREASE, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean shouldEnableIncreaseDecreaseBtn;

    @SerializedName("DIS")
    @DatabaseField(columnName = COLUMN_DAMAGE_INSURANCE, dataType = DataType.INTEGER, canBeNull = false)
    private int damageInsurance;

    @SerializedName("CR")
    @DatabaseField(columnName = COLUMN_CONTRACT_PRODUCT_ID, dataType = DataType.LONG, canBeNull = true)
    private long contractProductId;

    @SerializedName("DCT")
    @DatabaseField(columnName = COLUMN_DAMAGE_CHARGE_TAX, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean damageChargeTax;

    @SerializedName("LCT")
    @DatabaseField(columnName = COLUMN_LOSS_CHARGE_TAX, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean lossChargeTax;

    @SerializedName("LIS")
    @DatabaseField(columnName = COLUMN_LOSS_INSURANCE, dataType = DataType.INTEGER, canBeNull = false)
    private int lossInsurance;

    @SerializedName("PC")
    @DatabaseField(columnName = COLUMN_PRODUCT_CONVERTED, dataType = DataType.LONG, canBeNull = false)
    private long productConvertedId;

    /**
     * Nullable in the table. saveCustomerProductList replaces a null value with 0 before saving,
     * while the SOAP loader sets it through safelyParseDoubleAttr.
     */
    @SerializedName("OOP")
    @DatabaseField(columnName = COLUMN_ONEOFF_BM6_PRICE, dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double oneOffOrderingBM6Price;

    /**
     * weeklyUsage and seasonTypeID are boxed so they can be null. The SOAP loader sets
     * seasonTypeID to null when the STID attribute is absent.
     */
    @SerializedName("WU")
    @DatabaseField(columnName = COLUMN_WEEKLY_USAGE, dataType = DataType.INTEGER_OBJ)
    private Integer weeklyUsage;

    @SerializedName("STID")
    @DatabaseField(columnName = COLUMN_SEASON_TYPE_ID, dataType = DataType.LONG_OBJ)
    private Long seasonTypeID;

    @SerializedName("CMI")
    @DatabaseField(columnName = COLUMN_CONTROL_MAX_INVENTORY, dataType = DataType.INTEGER)
    private int controlMaxInventory;

    @SerializedName("CCIP")
    @DatabaseField(columnName = COLUMN_CONTROL_CIRC_INVENTORY_PERC, dataType = DataType.DOUBLE)
    private double controlCircInventoryPerc;

    /**
     * deliveryFrequencyId and billingComment have no DatabaseField and are kept in memory only.
     */
    private long deliveryFrequencyId;
    private String billingComment;

    /**
     * This list and the next two are read from the JSON keys cpcList, cpdfList and cpipList. They
     * are not columns; the stored children live in the lazy foreign collections further down.
     */
    @SerializedName("cpcList")
    private List<CustomerProdChngDTO> customerProdChngListTemp;

    @SerializedName("cpdfList")
    private List<CustomerProdDelFDTO> customerProdDelFListTemp;

    @SerializedName("cpipList")
    private List<CustomerProdInsPDTO> customerProdInsPListTemp;

    /**
     * The column definition references ProductDTO(id) with on delete cascade. foreignAutoRefresh
     * makes ORMLite load the full ProductDTO whenever this row is read; the loaders themselves set
     * only an object built from the product id.
     */
    @DatabaseField(columnName = COLUMN_PRODUCT_ID,
            foreign = true, canBeNull = false,
            columnDefinition = "long references ProductDTO(id) on delete cascade",
            foreignAutoRefresh = true)
    private ProductDTO productDTO;

    @DatabaseField(columnName = COLUMN_SIZE_ID,
            foreign = true, canBeNull = false,
            columnDefinition = "long references SizeDTO(id) on delete cascade",
            foreignAutoRefresh = true)
    private SizeDTO sizeDTO;

    /**
     * The only nullable foreign link. Both loaders set it only when the incoming emblem template
     * id is greater than 0 and otherwise leave it null.
     */
    @DatabaseField(columnName = COLUMN_EMBLEM_TEMPLATE_ID,
            foreign = true, canBeNull = true,
            columnDefinition = "long references EmblemTemplateDTO(id) on delete cascade",
            foreignAutoRefresh = true)
    private EmblemTemplateDTO emblemTemplateDTO;

    @DatabaseField(columnName = COLUMN_FINISHING_METHOD_ID,
            foreign = true, canBeNull = false,
            columnDefinition = "long references FinishingMethodDTO(id) on delete cascade",
            foreignAutoRefresh = true)
    private FinishingMethodDTO finMethodDTO;

    /**
     * Declared without an index. It forms half of the matching key with plpcID.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, index = false, dataType = DataType.LONG,
            canBeNull = false)
    private long customerID;

    /**
     * Both loaders set this to true for every row they receive. saveCustomerProductList first runs
     * inactivateAllRecords for the settled routes.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
    private boolean activeYn;

    /**
     * Both loaders set this to the device data object of the current download.
     */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID,
            foreign = true, canBeNull = false,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",
            foreignAutoRefresh = true)
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * A lazy ORMLite collection of child rows that point back to this row. It is transient and is
     * filled through assignEmptyForeignCollection in the SOAP loader before children are added.
     */
    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<CustomerProdChngDTO> customerProdChngList;

    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<CustomerProdDelFDTO> customerProdDelFList;

    @ForeignCollectionField(eager = false)
    private transient ForeignCollection<CustomerProdInsPDTO> customerProdInsPList;

    /**
     * ORMLite builds rows through this no-argument constructor when it reads them.
     */
    public CustomerProductDTO() {
        super();
    }

    public long getId() {
        return id;
    }

    /**
     * Besides ORMLite, the loaders call this to carry over the id of a matched stored row.
     */
    public void setId(long id) {
        this.id = id;
    }

    public long getPlpcID() {
        return plpcID;
    }

    public void setPlpcID(long plpcID) {
        this.plpcID = plpcID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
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

    public FinishingMethodDTO getFinMethodDTO() {
        return finMethodDTO;
    }

    public void setFinMethodDTO(FinishingMethodDTO finMethodDTO) {
        this.finMethodDTO = finMethodDTO;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public EmblemTemplateDTO getEmblemTemplateDTO() {
        return emblemTemplateDTO;
    }

    public void setEmblemTemplateDTO(EmblemTemplateDTO emblemTemplateDTO) {
        this.emblemTemplateDTO = emblemTemplateDTO;
    }

    public boolean isActiveYn() {
        return activeYn;
    }

    public void setActiveYn(boolean activeYn) {
        this.activeYn = activeYn;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public String getCustomCode() {
        return customCode;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public boolean isConfirmOnPDAYN() {
        return confirmOnPDAYN;
    }

    public void setConfirmOnPDAYN(boolean confirmOnPDAYN) {
        this.confirmOnPDAYN = confirmOnPDAYN;
    }

    public boolean isStraightEvenReturnYN() {
        return straightEvenReturnYN;
    }

    public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
        this.straightEvenReturnYN = straightEvenReturnYN;
    }

    public boolean isEnterPickUpQtyYN() {
        return enterPickUpQtyYN;
    }

    public void setEnterPickUpQtyYN(boolean enterPickUpQtyYN) {
        this.enterPickUpQtyYN = enterPickUpQtyYN;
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

    public Double getSysReplPerc() {
        return sysReplPerc;
    }

    public void setSysReplPerc(Double sysReplPerc) {
        this.sysReplPerc = sysReplPerc;
    }

    public int getMinimumTurnAround() {
        return minimumTurnAround;
    }

    public void setMinimumTurnAround(int minimumTurnAround) {
        this.minimumTurnAround = minimumTurnAround;
    }

    public String getSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public void setSizeBillingGroup(String sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public void setBillingScreenId(long billingScreenId) {
        this.billingScreenId = billingScreenId;
    }

    public void setDeliveryScreenId(long deliveryScreenId) {
        this.deliveryScreenId = deliveryScreenId;
    }

    public long getBillingScreenId() {
        return billingScreenId;
    }

    public long getDeliveryScreenId() {
        return deliveryScreenId;
    }

    public boolean isMountedProduct() {
        return mountedProduct;
    }

    public void setMountedProduct(boolean mountedProduct) {
        this.mountedProduct = mountedProduct;
    }

    public int getReturnSchedule() {
        return returnSchedule;
    }

    public void setReturnSchedule(int returnSchedule) {
        this.returnSchedule = returnSchedule;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public boolean isMerchandiseBuyoutCharge() {
        return merchandiseBuyoutCharge;
    }

    public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
        this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
    }

    /**
     * Reads the flag that the SOAP loader fills from attribute "SN"; the name is used without an
     * "is" prefix.
     */
    public boolean shouldEnableIncreaseDecreaseBtn() {
        return shouldEnableIncreaseDecreaseBtn;
    }

    public int getDamageInsurance() {
        return damageInsurance;
    }

    public void setShouldEnableIncreaseDecreaseBtn(boolean shouldEnableIncreaseDecreaseBtn) {
        this.shouldEnableIncreaseDecreaseBtn = shouldEnableIncreaseDecreaseBtn;
    }

    public void setDamageInsurance(int damageInsurance) {
        this.damageInsurance = damageInsurance;
    }

    /**
     * Replaces the lazy collection outright; the SOAP loader instead gets an empty collection
     * assigned through the DB manager.
     */
    public void setCustomerProdChngList(ForeignCollection<CustomerProdChngDTO> customerProdChngList) {
        this.customerProdChngList = customerProdChngList;
    }

    public void setCustomerProdInsPList(ForeignCollection<CustomerProdInsPDTO> customerProdInsPList) {
        this.customerProdInsPList = customerProdInsPList;
    }

    public ForeignCollection<CustomerProdChngDTO> getCustomerProdChngList() {
        return customerProdChngList;
    }

    public ForeignCollection<CustomerProdInsPDTO> getCustomerProdInsPList() {
        return customerProdInsPList;
    }

    public ForeignCollection<CustomerProdDelFDTO> getCustomerProdDelFList() {
        return customerProdDelFList;
    }

    public void setCustomerProdDelFList(ForeignCollection<CustomerProdDelFDTO> customerProdDelFList) {
        this.customerProdDelFList = customerProdDelFList;
    }

    public long getDeliveryFrequencyId() {
        return deliveryFrequencyId;
    }

    public void setDeliveryFrequencyId(long deliveryFrequencyId) {
        this.deliveryFrequencyId = deliveryFrequencyId;
    }

    public String getBillingComment() {
        return billingComment;
    }

    public void setBillingComment(String billingComment) {
        this.billingComment = billingComment;
    }

    /**
     * Joins the product code, a description and a size description with single spaces. The
     * description is customDescription unless it is null or "", in which case the product
     * description is used. The size description is left out when isSizeStarOrNothing is true, but
     * the separator before it stays. Example: code "A1", empty custom description, product
     * description "Shirt" and a star size give "A1 Shirt ". Both productDTO and sizeDTO must be
     * non-null, and their codes and descriptions are only present once the foreign objects are
     * loaded.
     */
    public String getCustomerProductMinDesc() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getProductDTO().getProductCode())
                .append(" ")
                .append(getCustomDescription() == null || "".equals(getCustomDescription())
                        ? this.getProductDTO().getProductDescription()
                        : getCustomDescription())
                .append(" ")
                .append(!this.getSizeDTO().isSizeStarOrNothing() ? this.getSizeDTO().getSizeDescription() : "");
        return builder.toString();
    }

    public long getContractProductId() {
        return contractProductId;
    }

    public void setContractProductId(long contractProductId) {
        this.contractProductId = contractProductId;
    }

    public boolean isDamageChargeTax() {
        return damageChargeTax;
    }

    public void setDamageChargeTax(boolean damageChargeTax) {
        this.damageChargeTax = damageChargeTax;
    }

    public boolean isLossChargeTax() {
        return lossChargeTax;
    }

    public void setLossChargeTax(boolean lossChargeTax) {
        this.lossChargeTax = lossChargeTax;
    }

    public int getLossInsurance() {
        return lossInsurance;
    }

    public void setLossInsurance(int lossInsurance) {
        this.lossInsurance = lossInsurance;
    }

    public long getProductConvertedId() {
        return productConvertedId;
    }

    public void setProductConvertedId(long productConvertedId) {
        this.productConvertedId = productConvertedId;
    }

    public Double getOneOffOrderingBM6Price() {
        return oneOffOrderingBM6Price;
    }

    public void setOneOffOrderingBM6Price(Double oneOffOrderingBM6Price) {
        this.oneOffOrderingBM6Price = oneOffOrderingBM6Price;
    }

    public Integer getWeeklyUsage() {
        return weeklyUsage;
    }

    public void setWeeklyUsage(Integer weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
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

    public List<CustomerProdChngDTO> getCustomerProdChngListTemp() {
        return customerProdChngListTemp;
    }

    public void setCustomerProdChngListTemp(List<CustomerProdChngDTO> customerProdChngListTemp) {
        this.customerProdChngListTemp = customerProdChngListTemp;
    }

    public List<CustomerProdDelFDTO> getCustomerProdDelFListTemp() {
        return customerProdDelFListTemp;
    }

    public void setCustomerProdDelFListTemp(List<CustomerProdDelFDTO> customerProdDelFListTemp) {
        this.customerProdDelFListTemp = customerProdDelFListTemp;
    }

    public List<CustomerProdInsPDTO> getCustomerProdInsPListTemp() {
        return customerProdInsPListTemp;
    }

    public void setCustomerProdInsPListTemp(List<CustomerProdInsPDTO> customerProdInsPListTemp) {
        this.customerProdInsPListTemp = customerProdInsPListTemp;
    }

    /**
     * Loads the SOAP "custProdList" into the table. Each child element becomes a row, which is
     * matched to a stored row by customer and plpc id, saved, and then followed by its change,
     * delivery-frequency and InsP child lists. Any stored rows not matched are written back in a
     * single batch at the end.
     */
    public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceDataDTO
    ) throws Exception {

        // The snapshot is taken before deleteOldCustomerProducts runs, so rows removed by that
        // delete are still held in this map and can be written back by the final batch.
        HashMap<String, CustomerProductDTO> progressMap =
                DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductHashMap();

        SoapObject customerProducts = (SoapObject) soapObject.getProperty("custProdList");
        // Concatenates the settled route IDs from the transaction tables with the IDs of the
        // routes in this download. Duplicates are not removed: settled [3] plus routes [3, 5]
        // gives [3, 3, 5].
        List<Long> allSettledRoutesIDList =
                Stream.concat(
                        DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList().stream(),
                        ((Collection<RouteDTO>) mobileDeviceDataDTO.getRoutes())
                                .stream()
                                .map(RouteDTO::getId)
                                .collect(Collectors.toList())
                                .stream())
                        .collect(Collectors.toList());

        // The delete is skipped when neither source contributes a route ID.
        if (!Utils.isEmptyList(allSettledRoutesIDList))
            DatabaseHelper.getInstance().getCustProdDBMgr().deleteOldCustomerProducts(allSettledRoutesIDList, false);

        // Each property of custProdList is one customer product, read by index.
        for (int i = 0; i < customerProducts.getPropertyCount(); i++) {
            SoapObject soapCustomerProduct = (SoapObject) customerProducts.getProperty(i);

            CustomerProductDTO customerProductDTO = new CustomerProductDTO();

            // The ids are read with the safelyParse variants. Later lines read SB, BS, DS and MP
            // with the plain parse variants instead, and the BS and DS values are unboxed through
            // intValue.
            customerProductDTO.setPlpcID(Utils.safelyParseLongAttr(soapCustomerProduct, "ID"));
            customerProductDTO.setCustomerID(Utils.safelyParseLongAttr(soapCustomerProduct, "CU"));
            customerProductDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(soapCustomerProduct, "PI")));
            customerProductDTO.setSizeDTO(new SizeDTO(Utils.safelyParseLongAttr(soapCustomerProduct, "SI")));
            customerProductDTO.setFinMethodDTO(new FinishingMethodDTO(Utils.safelyParseLongAttr(soapCustomerProduct, "FI")));
            customerProductDTO.setDateActive(Utils.safelyParseLongAttr(soapCustomerProduct, "DA"));
            customerProductDTO.setDateInactive(Utils.safelyParseLongAttr(soapCustomerProduct, "DI"));
            // A missing or zero emblem id leaves the emblem link null, which the nullable column
            // accepts.
            long emblemTemplateId = Utils.safelyParseLongAttr(soapCustomerProduct, "EI");
            if (emblemTemplateId > 0) {
                EmblemTemplateDTO emblemTemplateDTO = new EmblemTemplateDTO(emblemTemplateId);
                customerProductDTO.setEmblemTemplateDTO(emblemTemplateDTO);
            }
            // Every row in the download is stored as active and tied to the current device data.
            customerProductDTO.setActiveYn(true);
            customerProductDTO.setMobileDeviceData(mobileDeviceDataDTO);
            customerProductDTO.setCustomCode(Utils.safelyParseStringAttr(soapCustomerProduct, "CC"));
            customerProductDTO.setCustomDescription(Utils.safelyParseStringAttr(soapCustomerProduct, "CD"));
            customerProductDTO.setConfirmOnPDAYN(Utils.safelyParseBooleanAttr(soapCustomerProduct, "CP"));
            customerProductDTO.setStraightEvenReturnYN(Utils.safelyParseBooleanAttr(soapCustomerProduct, "SR"));
            customerProductDTO.setEnterPickUpQtyYN(Utils.safelyParseBooleanAttr(soapCustomerProduct, "PQ"));
            customerProductDTO.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(soapCustomerProduct, "RP"));
            customerProductDTO.setWashPrice(Utils.safelyParseDoubleObjWithNullAttr(soapCustomerProduct, "WP"));
            customerProductDTO.setSalesPrice(Utils.safelyParseDoubleObjWithNullAttr(soapCustomerProduct, "SP"));
            customerProductDTO.setReplacementPrice(Utils.safelyParseDoubleObjWithNullAttr(soapCustomerProduct, "EP"));
            customerProductDTO.setSysReplPerc(Utils.safelyParseDoubleAttr(soapCustomerProduct, "SRC"));
            customerProductDTO.setMinimumTurnAround(Utils.safelyParseIntAttr(soapCustomerProduct, "MT"));
            customerProductDTO.setSizeBillingGroup(Utils.parseStringAttr(soapCustomerProduct, "SB"));
            customerProductDTO.setBillingScreenId(Utils.parseIntAttr(soapCustomerProduct, "BS").intValue());
            customerProductDTO.setDeliveryScreenId(Utils.parseIntAttr(soapCustomerProduct, "DS").intValue());
            customerProductDTO.setMountedProduct(Utils.parseBooleanAttr(soapCustomerProduct, "MP"));
            customerProductDTO.setReturnSchedule(Utils.safelyParseIntAttr(soapCustomerProduct, "RS"));
            customerProductDTO.setInventoryBillingType(Utils.safelyParseIntAttr(soapCustomerProduct, "IT"));
            customerProductDTO.setMerchandiseBuyoutCharge(Utils.safelyParseBooleanAttr(soapCustomerProduct, "MB"));
            customerProductDTO.setShouldEnableIncreaseDecreaseBtn(Utils.safelyParseBooleanAttr(soapCustomerProduct, "SN"));
            customerProductDTO.setDamageInsurance(Utils.safelyParseIntAttr(soapCustomerProduct, "DIS"));
            customerProductDTO.setContractProductId(Utils.safelyParseLongAttr(soapCustomerProduct, "CR"));
            customerProductDTO.setDamageChargeTax(Utils.safelyParseBooleanAttr(soapCustomerProduct, "DCT"));
            customerProductDTO.setLossChargeTax(Utils.safelyParseBooleanAttr(soapCustomerProduct, "LCT"));
            customerProductDTO.setLossInsurance(Utils.safelyParseIntAttr(soapCustomerProduct, "LIS"));
            customerProductDTO.setProductConvertedId(Utils.safelyParseLongAttr(soapCustomerProduct, "PC"));
            customerProductDTO.setOneOffOrderingBM6Price(Utils.safelyParseDoubleAttr(soapCustomerProduct, "OOP"));
            customerProductDTO.setWeeklyUsage(Utils.safelyParseIntAttr(soapCustomerProduct, "WU"));
            // Without this check the season type could not be told apart from an absent one;
            // absence is stored as null rather than a parsed default.
            if (soapCustomerProduct.hasProperty("STID")) {
                customerProductDTO.setSeasonTypeID(Utils.safelyParseLongAttr(soapCustomerProduct, "STID"));
            } else {
                customerProductDTO.setSeasonTypeID(null);
            }
            customerProductDTO.setControlMaxInventory(Utils.safelyParseIntAttr(soapCustomerProduct, "CMI"));
            customerProductDTO.setControlCircInventoryPerc(Utils.safelyParseDoubleAttr(soapCustomerProduct, "CCIP"));

            // The key format "customerID_plpcID" must match the one getCustomerProductHashMap
            // builds. For customer 12 and plpc 7 the lookup is "12_7". The equality checks that
            // follow confirm that the found row carries the same two ids.
            CustomerProductDTO customerProductInDB = progressMap.get(customerProductDTO.getCustomerID() + "_" + customerProductDTO.getPlpcID());
            // For an existing item, the record should be updated.
            if (customerProductInDB != null
                    && customerProductInDB.getCustomerID() == customerProductDTO.getCustomerID()
                    && customerProductInDB.getPlpcID() == customerProductDTO.getPlpcID()) {
                // Reusing the stored id turns the createOrUpdate below into an update. Removing
                // the key marks the stored row as handled, so the final batch does not write it
                // again.
                customerProductDTO.setId(customerProductInDB.getId());
                progressMap.remove(customerProductDTO.getCustomerID() + "_" + customerProductDTO.getPlpcID());
            }

            // The parent is saved before any children so that it has its row and id when the
            // foreign collections are assigned and filled.
            DatabaseHelper.getInstance().getCustProdDBMgr().createOrUpdate(customerProductDTO);
            // Child lists are parsed only when the element has the property. A non-empty list is
            // added to a freshly assigned ORMLite foreign collection, and adding to such a
            // collection creates each child row in the database.
            if (soapCustomerProduct.hasProperty("cpcList")) {
                List<CustomerProdChngDTO> customerProdChngDTOList = CustomerProdChngDTO.getDTOFromSoap(soapCustomerProduct, customerProductDTO);
                if (!customerProdChngDTOList.isEmpty()) {
                    DatabaseHelper.getInstance().getCustProdDBMgr().assignEmptyForeignCollection(customerProductDTO, "customerProdChngList");
                    customerProductDTO.getCustomerProdChngList().addAll(customerProdChngDTOList);
                }
            }

            if (soapCustomerProduct.hasProperty("cpdfList")) {
                List<CustomerProdDelFDTO> customerProdDelFDTOS = CustomerProdDelFDTO.getDTOFromSoap(soapCustomerProduct, customerProductDTO);
                if (!customerProdDelFDTOS.isEmpty()) {
                    DatabaseHelper.getInstance().getCustProdDBMgr().assignEmptyForeignCollection(customerProductDTO, "customerProdDelFList");
                    customerProductDTO.getCustomerProdDelFList().addAll(customerProdDelFDTOS);
                }
            }

            if (soapCustomerProduct.hasProperty("cpipList")) {
                List<CustomerProdInsPDTO> customerProdInsPDTOS = CustomerProdInsPDTO.getDTOFromSoap(soapCustomerProduct, customerProductDTO);
                if (!customerProdInsPDTOS.isEmpty()) {
                    DatabaseHelper.getInstance().getCustProdDBMgr().assignEmptyForeignCollection(customerProductDTO, "customerProdInsPList");
                    customerProductDTO.getCustomerProdInsPList().addAll(customerProdInsPDTOS);
                }
            }
        }

        // Records left in progressMap were not part of the pushed list; save them back in one batch.
        if (!progressMap.isEmpty()) {
            // The map values are copied into a list for the batch call. These are the stored rows
            // that no element of this download matched.
            List<CustomerProductDTO> listRecordsInProgressMap = new ArrayList<>(progressMap.values());
            DatabaseHelper.getInstance().getCustProdDBMgr().createOrUpdateListOfRecordsInBatch(listRecordsInProgressMap);
        }
    }

    /**
     * The REST counterpart of getDTOFromSoap. The rows arrive already filled from JSON, so this
     * method only wires the foreign references from the Temp ids, normalises a few fields, matches
     * rows by key, saves them with their child lists, and writes back unmatched stored rows in one
     * batch.
     */
    public static void saveCustomerProductList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) throws SQLException {

        // Mark the products of settled routes as inactive.
        List<Long> allSettledRoutesIDList =
                DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();
        // Inactivation runs before the snapshot below is taken and before the delete.
        if (!Utils.isEmptyList(allSettledRoutesIDList)) {
            DatabaseHelper.getInstance()
                    .getCustProdDBMgr()
                    .inactivateAllRecords(allSettledRoutesIDList);
        }

        // The same "customerID_plpcID" map as in the SOAP loader, taken before
        // deleteOldCustomerProducts.
        HashMap<String, CustomerProductDTO> progressMap =
                DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductHashMap();

        // The settled route IDs are queried a second time here and concatenated with this
        // download's route IDs, without removing duplicates.
        List<Long> allRoutesIDList =
                Stream.concat(
                                DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList().stream(),
                                ((Collection<RouteDTO>) mobileDeviceRestDataDTO.getRoutes())
                                        .stream()
                                        .map(RouteDTO::getId)
                                        .collect(Collectors.toList())
                                        .stream())
                        .collect(Collectors.toList());

        if (!Utils.isEmptyList(allRoutesIDList))
            DatabaseHelper.getInstance().getCustProdDBMgr().deleteOldCustomerProducts(allRoutesIDList, false);

        // A null or empty list skips the loop, but the write-back of the map below still runs, so
        // every snapshotted row is saved again.
        List<CustomerProductDTO> customerProductDTOList = mobileDeviceRestDataDTO.getCustomerProductList();
        if (!Utils.isEmptyList(customerProductDTOList)) {
            for (CustomerProductDTO customerProductDTO : customerProductDTOList) {
                // The foreign links are rebuilt from the Temp ids read from JSON, because the JSON
                // carries only the ids and not the linked objects.
                customerProductDTO.setProductDTO(new ProductDTO(customerProductDTO.productIDTemp));
                customerProductDTO.setSizeDTO(new SizeDTO(customerProductDTO.sizeIDTemp));
                customerProductDTO.setFinMethodDTO(new FinishingMethodDTO(customerProductDTO.finMethodIDTemp));
                // The custom code and description are passed through
                // Utils.safelyParseRestStringAttr before saving.
                customerProductDTO.setCustomCode(Utils.safelyParseRestStringAttr(customerProductDTO.getCustomCode()));
                customerProductDTO.setCustomDescription(Utils.safelyParseRestStringAttr(customerProductDTO.getCustomDescription()));
                if (customerProductDTO.emblemTemplateIDTemp > 0)
                    customerProductDTO.setEmblemTemplateDTO(new EmblemTemplateDTO(customerProductDTO.emblemTemplateIDTemp));
                // A null BM6 price is stored as 0 on this path.
                if (customerProductDTO.getOneOffOrderingBM6Price() == null)
                    customerProductDTO.setOneOffOrderingBM6Price(0D);
                customerProductDTO.setActiveYn(true);
                customerProductDTO.setMobileDeviceData(mobileDeviceRestDataDTO);

                // The matching works the same way as in the SOAP loader: a found row lends its id
                // so the save updates it, and its key is removed from the map.
                CustomerProductDTO customerProductInDB = progressMap.get(customerProductDTO.getCustomerID() + "_" + customerProductDTO.getPlpcID());
                if (customerProductInDB != null
                        && customerProductInDB.getCustomerID() == customerProductDTO.getCustomerID()
                        && customerProductInDB.getPlpcID() == customerProductDTO.getPlpcID()) {
                    customerProductDTO.setId(customerProductInDB.getId());
                    progressMap.remove(customerProductDTO.getCustomerID() + "_" + customerProductDTO.getPlpcID());
                }

                DatabaseHelper.getInstance().getCustProdDBMgr().createOrUpdate(customerProductDTO);
                // Child lists are saved only after the parent row exists. Each child class handles
                // its own list for this parent.
                CustomerProdChngDTO.saveCustomerProdChngList(customerProductDTO);
                CustomerProdDelFDTO.saveCustomerProdDelFList(customerProductDTO);
                CustomerProdInsPDTO.saveCustomerProdInstPList(customerProductDTO);
            }
        }
        // Runs whether or not the REST list was empty and writes back the stored rows left
        // unmatched.
        if (!progressMap.isEmpty()) {
            List<CustomerProductDTO> listRecordsInProgressMap = new ArrayList<>(progressMap.values());
            DatabaseHelper.getInstance().getCustProdDBMgr().createOrUpdateListOfRecordsInBatch(listRecordsInProgressMap);
        }
    }

    /**
     * This value and oneOffQty are working fields for the caller and are never persisted.
     */
    public int getOriginalQty() {
        return originalQty;
    }

    public void setOriginalQty(int originalQty) {
        this.originalQty = originalQty;
    }

    public int getOneOffQty() {
        return oneOffQty;
    }

    public void setOneOffQty(int oneOffQty) {
        this.oneOffQty = oneOffQty;
    }
}
