/*
 * Models a standard inventory entry stored through ORMLite: put-in-use and changes-per-week counts
 * linking a wearer function, a product and an optional emblem template. getDTOFromSoap parses each
 * SOAP child and writes it at once with createOrUpdate. saveStandardInventoryList turns the ids
 * that Gson placed in the IDTemp fields into id-only reference objects and writes the whole list
 * in one batch. In both paths a template id of 0 or less means no template, which leaves the
 * nullable column null.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StandardInventoryDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "StandardInventoryDTO", daoClass = StandardInventoryDBManager.class)
public class StandardInventoryDTO implements Serializable {

    /**
     * Public column names matching the columnName values of the three foreign fields.
     */
    public static final String COLUMN_WEARER_FUNCTION_ID = "wearerFunctionDto_id";
    public static final String COLUMN_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_EMBLEM_TEMPLATE_ID = "emblemTemplateDto_id";

    /**
     * Primary key supplied by the server, not generated locally; constructors start it at -1.
     */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, id = true, generatedId = false, dataType = DataType.LONG)
    private long id;

    @SerializedName("PU")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER)
    private int putInUse;

    /**
     * The column allows null, but the Java field is a primitive int, so it always holds a number.
     */
    @SerializedName("CW")
    @DatabaseField(canBeNull = true, dataType = DataType.INTEGER)
    private int changesPerWeek;

    /**
     * Deleting the wearer function, product or template cascades to these entries; index = false
     * asks for no index on this column.
     */
    @DatabaseField(columnName = COLUMN_WEARER_FUNCTION_ID, foreign = true, canBeNull = false, columnDefinition = "long references WearerFunctionDTO(id) on delete cascade", foreignAutoRefresh = true, index = false)
    private WearerFunctionDTO wearerFunctionDTO;

    /**
     * Not a database column: Gson fills it, and saveStandardInventoryList turns it into the
     * wearerFunctionDTO reference; productIDTemp below works the same way.
     */
    @SerializedName("WF")
    private long wearerFunctionIDTemp;

    @DatabaseField(columnName = COLUMN_PRODUCT_ID, foreign = true, canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade", foreignAutoRefresh = true)
    private ProductDTO productDTO;

    @SerializedName("PI")
    private long productIDTemp;

    @DatabaseField(columnName = COLUMN_EMBLEM_TEMPLATE_ID, foreign = true, canBeNull = true, columnDefinition = "long references EmblemTemplateDTO(id) on delete cascade", foreignAutoRefresh = true)
    private EmblemTemplateDTO emblemTemplateDTO;

    /**
     * A value of 0 or less is read as no emblem template.
     */
    @SerializedName("TI")
    private long emblemTemplatIDTemp;

    /**
     * Starts the id at -1 until a real id is set.
     */
    public StandardInventoryDTO() {
        this(-1);
    }

    public StandardInventoryDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public WearerFunctionDTO getWearerFunctionDTO() {
        return wearerFunctionDTO;
    }

    public void setWearerFunctionDTO(WearerFunctionDTO wearerFunctionDTO) {
        this.wearerFunctionDTO = wearerFunctionDTO;
    }

    public ProductDTO getProductDTO() {
        return productDTO;
    }

    public void setProductDTO(ProductDTO productDTO) {
        this.productDTO = productDTO;
    }

    public EmblemTemplateDTO getEmblemTemplateDTO() {
        return emblemTemplateDTO;
    }

    public void setEmblemTemplateDTO(EmblemTemplateDTO emblemTemplateDTO) {
        this.emblemTemplateDTO = emblemTemplateDTO;
    }

    public int getPutInUse() {
        return putInUse;
    }

    public void setPutInUse(int putInUse) {
        this.putInUse = putInUse;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    /**
     * Each child of standardInventoryList becomes one entry, saved inside the loop. Nothing is
     * returned, and no device data parent is set because this table has no such column.
     */
    public static void getDTOFromSoap(SoapObject soapObject) {
        SoapObject keyWordListSoapObject = (SoapObject) soapObject.getProperty("standardInventoryList");
        for (int i = 0; i < keyWordListSoapObject.getPropertyCount(); i++) {
            SoapObject stdInventorySoapObject = (SoapObject) keyWordListSoapObject.getProperty(i);
            StandardInventoryDTO standardInventoryDTO = new StandardInventoryDTO();
            standardInventoryDTO.setId(Utils.safelyParseLongAttr(stdInventorySoapObject, "ID"));
            standardInventoryDTO.setWearerFunctionDTO(new WearerFunctionDTO(Utils.safelyParseLongAttr(stdInventorySoapObject, "WF")));
            standardInventoryDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(stdInventorySoapObject, "PI")));
            // Example: a TI of 42 gives a template reference with id 42; a TI of 0 or a negative
            // value stores null.
            long embellismentID = Utils.safelyParseLongAttr(stdInventorySoapObject, "TI");
            standardInventoryDTO.setEmblemTemplateDTO(embellismentID > 0 ? new EmblemTemplateDTO(embellismentID) : null);
            standardInventoryDTO.setPutInUse(Utils.safelyParseIntAttr(stdInventorySoapObject, "PU"));
            standardInventoryDTO.setChangesPerWeek(Utils.safelyParseIntAttr(stdInventorySoapObject, "CW"));
            DatabaseHelper.getInstance().getStandardInventoryDBMgr().createOrUpdate(standardInventoryDTO);
        }
    }

    /**
     * Save standard inventory list
     */
    public static void saveStandardInventoryList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        // Returns early, with no save and no log, when Utils.isEmptyList reports the list empty.
        List<StandardInventoryDTO> standardInventoryList = mobileDeviceRestDataDTO.getStandardInventoryList();
        if (Utils.isEmptyList(standardInventoryList)) {
            return;
        }

        for (StandardInventoryDTO standardInventoryDTO : standardInventoryList) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving standard inventory list");
            // Each entry gets fresh id-only references built from its temporary ids. They must be
            // set before the batch save because the wearer function and product columns are
            // declared not null.
            standardInventoryDTO.setWearerFunctionDTO(new WearerFunctionDTO(standardInventoryDTO.wearerFunctionIDTemp));
            standardInventoryDTO.setProductDTO(new ProductDTO(standardInventoryDTO.productIDTemp));
            standardInventoryDTO.setEmblemTemplateDTO(standardInventoryDTO.emblemTemplatIDTemp > 0 ? new EmblemTemplateDTO(standardInventoryDTO.emblemTemplatIDTemp) : null);

        }
        // One batch call for the whole list, made only after every entry's references are set.
        DatabaseHelper.getInstance().getStandardInventoryDBMgr().createOrUpdateListOfRecordsInBatch(standardInventoryList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving standard inventory list");
    }

}
