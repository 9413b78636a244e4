/*
 * Maps one table row through ORMLite, and one downloaded record through Gson or SOAP. Downloads
 * carry only ids, kept in the *Temp fields, which have no column. save() turns them into foreign
 * references: it looks up the customer product, builds id-only consumption point and season
 * objects, links the mobile device data and inserts the row. Both loaders save the delivery days
 * only after a successful insert. A record whose customer product is not already in the database
 * is skipped.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ConsumpPointProdDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * A contract product (CustomerProductDTO) delivered at one consumption point, with its delivery
 * frequency, circulating inventory and billing quantity (PLPD on the server; plpdId 0 = added on the device).
 */
@DatabaseTable(daoClass = ConsumpPointProdDBManager.class, tableName = "ConsumpPointProdDTO")
public class ConsumpPointProdDTO implements Serializable {

    /**
     * Column names used by queries; they must match the columnName values below.
     */
    public static final String COLUMN_CUSTOMER_PRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_CONSUMPTION_POINT_ID = "consumptionPoint_id";
    public static final String COLUMN_SEASON_ID = "season_id";

    /**
     * Local key that ORMLite sets on insert. Being transient, it is skipped by Gson and by Java
     * serialization.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
    private transient long id;

    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long plpdId;

    /**
     * foreignAutoRefresh loads the whole customer product on every query, and deleting that
     * product deletes this row.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMER_PRODUCT_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "long references CustomerProductDTO(id) on delete cascade")
    private transient CustomerProductDTO customerProduct;
    /**
     * No column: holds the downloaded customer product id only until save() resolves it.
     */
    @SerializedName("CP")
    private long customerProductIDTemp;

    /**
     * Loaded on query, and removed together with its consumption point.
     */
    @DatabaseField(columnName = COLUMN_CONSUMPTION_POINT_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "long references ConsumptionPointDTO(id) on delete cascade")
    private transient ConsumptionPointDTO consumptionPoint;
    /**
     * save() uses this as the consumption point's id without checking that such a row exists.
     */
    @SerializedName("CI")
    private long consumptionPointIDTemp;

    @SerializedName("DF")
    @DatabaseField(dataType = DataType.INTEGER)
    private int deliveryFreq;

    @SerializedName("CIV")
    @DatabaseField(dataType = DataType.INTEGER)
    private int circInventory;

    @SerializedName("MCI")
    @DatabaseField(dataType = DataType.INTEGER)
    private int maxCircInventory;

    @SerializedName("BQ")
    @DatabaseField(dataType = DataType.INTEGER)
    private int billingQty;

    @SerializedName("FCI")
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean futureCIChange;

    @SerializedName("FBQ")
    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean futureBQChange;

    /**
     * Nullable: deleting the season keeps this row and only clears the link.
     */
    @DatabaseField(columnName = COLUMN_SEASON_ID, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "long references SeasonDTO(id) on delete set NULL")
    private transient SeasonDTO seasonDTO;
    /**
     * A value of 0 or less means no season, and save() then stores null.
     */
    @SerializedName("SI")
    private long seasonIDTemp;

    /**
     * Without foreignAutoRefresh, a queried row holds this object with only its id filled.
     */
    @DatabaseField(foreign = true, canBeNull = false, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private transient MobileDeviceDataDTO mobileDeviceData;

    // REST only: delivery days of this product (SOAP child cppdList)
    @SerializedName("CPDL")
    private List<ConsumpPointProdDelDTO> consumpPointProdDelList;

    public long getId() {
        return id;
    }

    public long getPlpdId() {
        return plpdId;
    }

    public void setPlpdId(long plpdId) {
        this.plpdId = plpdId;
    }

    public CustomerProductDTO getCustomerProduct() {
        return customerProduct;
    }

    public void setCustomerProduct(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public ConsumptionPointDTO getConsumptionPoint() {
        return consumptionPoint;
    }

    public void setConsumptionPoint(ConsumptionPointDTO consumptionPoint) {
        this.consumptionPoint = consumptionPoint;
    }

    public int getDeliveryFreq() {
        return deliveryFreq;
    }

    public void setDeliveryFreq(int deliveryFreq) {
        this.deliveryFreq = deliveryFreq;
    }

    public int getCircInventory() {
        return circInventory;
    }

    public void setCircInventory(int circInventory) {
        this.circInventory = circInventory;
    }

    public int getBillingQty() {
        return billingQty;
    }

    public void setBillingQty(int billingQty) {
        this.billingQty = billingQty;
    }

    public boolean isFutureCIChange() {
        return futureCIChange;
    }

    public boolean isFutureBQChange() {
        return futureBQChange;
    }

    public SeasonDTO getSeasonDTO() {
        return seasonDTO;
    }

    public void setSeasonDTO(SeasonDTO seasonDTO) {
        this.seasonDTO = seasonDTO;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public List<ConsumpPointProdDelDTO> getConsumpPointProdDelList() {
        return consumpPointProdDelList;
    }

    /**
     * Saves the SOAP cppList; its customer products (custProdList) are saved before it.
     */
    public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO mobileDeviceData) {
        // Each child of cppList is read attribute by attribute, under the same short names that
        // the Gson fields use.
        SoapObject cppList = (SoapObject) response.getProperty("cppList");

        for (int i = 0; i < cppList.getPropertyCount(); i++) {
            SoapObject so = (SoapObject) cppList.getProperty(i);
            ConsumpPointProdDTO dto = new ConsumpPointProdDTO();
            dto.setPlpdId(Utils.safelyParseLongAttr(so, "ID"));
            dto.customerProductIDTemp = Utils.safelyParseLongAttr(so, "CP");
            dto.consumptionPointIDTemp = Utils.safelyParseLongAttr(so, "CI");
            dto.setDeliveryFreq(Utils.safelyParseIntAttr(so, "DF"));
            dto.setCircInventory(Utils.safelyParseIntAttr(so, "CIV"));
            dto.maxCircInventory = Utils.safelyParseIntAttr(so, "MCI");
            dto.setBillingQty(Utils.safelyParseIntAttr(so, "BQ"));
            dto.futureCIChange = Utils.safelyParseBooleanAttr(so, "FCI");
            dto.futureBQChange = Utils.safelyParseBooleanAttr(so, "FBQ");
            dto.seasonIDTemp = Utils.safelyParseLongAttr(so, "SI");

            // Delivery-day rows point at this row's generated id, so they are saved after the
            // insert and only when it succeeded.
            if (save(dto, mobileDeviceData) && so.hasProperty("cppdList")) {
                ConsumpPointProdDelDTO.getDTOFromSoap(so, dto);
            }
        }
    }

    public static void saveConsumpPointProdList(MobileDeviceRestDataDTO restDataDTO) {
        List<ConsumpPointProdDTO> list = restDataDTO.getConsumpPointProdList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving consumpPointProd data");
            for (ConsumpPointProdDTO dto : list) {
                // restDataDTO is passed where a MobileDeviceDataDTO is expected, so the REST
                // container is itself one and becomes the owner of every row.
                if (save(dto, restDataDTO)) {
                    ConsumpPointProdDelDTO.saveConumpPointProdDelList(dto);
                }
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving consumpPointProd data");
        }
    }

    // links the downloaded ids to their records; a product whose customer product is unknown is skipped
    private static boolean save(ConsumpPointProdDTO dto, MobileDeviceDataDTO mobileDeviceData) {
        // Looked up by the downloaded id. A missing product, or one without a positive local id,
        // rejects the whole record together with its delivery days.
        dto.setCustomerProduct(DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(dto.customerProductIDTemp));
        if (dto.getCustomerProduct() == null || dto.getCustomerProduct().getId() <= 0) {
            return false;
        }
        // An id-only object is enough, since ORMLite writes only the id into the foreign column.
        dto.setConsumptionPoint(new ConsumptionPointDTO(dto.consumptionPointIDTemp));
        dto.setSeasonDTO(dto.seasonIDTemp > 0 ? new SeasonDTO(dto.seasonIDTemp) : null);
        dto.setMobileDeviceData(mobileDeviceData);
        // create returns the number of rows inserted and, on success, fills dto.id, which the
        // delivery-day rows then reference.
        return DatabaseHelper.getInstance().getConsumpPointProdDBManager().create(dto) == 1;
    }
}
