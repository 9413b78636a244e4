/*
 * Describes one soil ticket line stored through ORMLite, an inventory count and an auto-soil flag
 * tied to a stop, a product, a size definition and a finishing method. The four references are
 * transient, so Java and Gson serialization skip them. A Gson-built line therefore carries raw ids
 * in the IDTemp fields, which saveSoilTicketLineList turns into id-only reference objects before
 * adding the lines to the stop's foreign collection. getDTOFromSoap instead sets the references
 * straight from the SOAP attributes.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.SoilTicketLineDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "SoilTicketLineDTO", daoClass = SoilTicketLineDBManager.class)
public class SoilTicketLineDTO implements Serializable {

    /**
     * Public column names that match the columnName values in the annotations below.
     */
    public static final String COLUMN_NAME_STOP_ID = "stopDto_id";
    public static final String COLUMN_NAME_PRODUCT_ID = "productDto_id";
    public static final String COLUMN_NAME_SIZEDEFINITION_ID = "sizeDefinitionDto_id";
    public static final String COLUMN_NAME_FINMETHOD_ID = "finMethodDto_id";
    public static final String COLUMN_NAME_AUTO_SOIL = "autoSoil";

    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /**
     * Primary key supplied by the server; never generated locally, and it is 0 after the
     * no-argument constructor.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, id = true, generatedId = false, canBeNull = false)
    private long id;

    /**
     * Deleting the stop cascades to its lines; the product, size and finishing method references
     * below declare no cascade.
     */
    @DatabaseField(columnDefinition = "long references StopDTO(id) on delete cascade", foreign = true, foreignAutoRefresh = true, canBeNull = false, columnName = COLUMN_NAME_STOP_ID)
    private transient StopDTO stopDTO;

    @DatabaseField(columnDefinition = "long references ProductDTO(id)", foreign = true, foreignAutoRefresh = true, canBeNull = false, columnName = COLUMN_NAME_PRODUCT_ID)
    private transient ProductDTO productDTO;

    @DatabaseField(columnDefinition = "long references SizeDTO(id)", foreign = true, foreignAutoRefresh = true, canBeNull = false, columnName = COLUMN_NAME_SIZEDEFINITION_ID)
    private transient SizeDTO sizeDefinitionDTO;

    @DatabaseField(columnDefinition = "long references FinishingMethodDTO(id)", foreign = true, foreignAutoRefresh = true, canBeNull = false, columnName = COLUMN_NAME_FINMETHOD_ID)
    private transient FinishingMethodDTO finishingMethodDTO;

    @SerializedName("IN")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int inventory;

    @SerializedName("AS")
    @DatabaseField(columnName = COLUMN_NAME_AUTO_SOIL, dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean autoSoil;

    /**
     * Not a database column; it only receives the stop id from JSON. saveSoilTicketLineList never
     * reads it and takes the stop from its argument instead.
     */
    @SerializedName("ST")
    private long stopIDTemp;

    /**
     * Gson fills this and the two fields below; saveSoilTicketLineList turns each into a
     * ProductDTO, SizeDTO or FinishingMethodDTO that holds only that id.
     */
    @SerializedName("PI")
    private long productIDTemp;

    @SerializedName("SI")
    private long sizeIDTemp;

    @SerializedName("FI")
    private long finishingMethodIDTemp;

    /**
     * Unlike the other DTOs here, the id starts at 0, not -1, and all references start null.
     */
    public SoilTicketLineDTO() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StopDTO getStopDTO() {
        return stopDTO;
    }

    public void setStopDTO(StopDTO stopDTO) {
        this.stopDTO = stopDTO;
    }

    public ProductDTO getProductDTO() {
        return productDTO;
    }

    public void setProductDTO(ProductDTO productDTO) {
        this.productDTO = productDTO;
    }

    public SizeDTO getSizeDefinitionDTO() {
        return sizeDefinitionDTO;
    }

    public void setSizeDefinitionDTO(SizeDTO sizeDefinitionDTO) {
        this.sizeDefinitionDTO = sizeDefinitionDTO;
    }

    public FinishingMethodDTO getFinishingMethodDTO() {
        return finishingMethodDTO;
    }

    public void setFinishingMethodDTO(FinishingMethodDTO finishingMethodDTO) {
        this.finishingMethodDTO = finishingMethodDTO;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public boolean isAutoSoil() {
        return autoSoil;
    }

    public void setAutoSoil(boolean autoSoil) {
        this.autoSoil = autoSoil;
    }

    public long getStopIDTemp() {
        return stopIDTemp;
    }

    public void setStopIDTemp(long stopIDTemp) {
        this.stopIDTemp = stopIDTemp;
    }

    public long getProductIDTemp() {
        return productIDTemp;
    }

    public void setProductIDTemp(long productIDTemp) {
        this.productIDTemp = productIDTemp;
    }

    public long getSizeIDTemp() {
        return sizeIDTemp;
    }

    public void setSizeIDTemp(long sizeIDTemp) {
        this.sizeIDTemp = sizeIDTemp;
    }

    public long getFinishingMethodIDTemp() {
        return finishingMethodIDTemp;
    }

    public void setFinishingMethodIDTemp(long finishingMethodIDTemp) {
        this.finishingMethodIDTemp = finishingMethodIDTemp;
    }

    /**
     * Builds one line per child of soilTicketLineList, attaching the given stop and id-only
     * references; nothing is written to the database. Returns an empty list, never null, when
     * there are no children, unlike SeasonDTO.getDTOFromSoap.
     */
    public static List<SoilTicketLineDTO> getDTOFromSoap(SoapObject soilTicketLineListSoapObject, StopDTO stop) {
        List<SoilTicketLineDTO> soilTicketLineList = new ArrayList<>();
        SoapObject soilTicketLineListProductSoapObject = (SoapObject) soilTicketLineListSoapObject.getProperty("soilTicketLineList");
        for (int i = 0; i < soilTicketLineListProductSoapObject.getPropertyCount(); i++) {
            SoapObject soilTicketLineSoapObject = (SoapObject) soilTicketLineListProductSoapObject.getProperty(i);
            SoilTicketLineDTO soilTicketLineDTO = new SoilTicketLineDTO();
            soilTicketLineDTO.setId(Utils.safelyParseLongAttr(soilTicketLineSoapObject, "ID"));
            // Only the id is set on these reference objects, and ORMLite writes just that id into
            // the foreign column.
            soilTicketLineDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(soilTicketLineSoapObject, "PI")));
            soilTicketLineDTO.setSizeDefinitionDTO(new SizeDTO(Utils.safelyParseLongAttr(soilTicketLineSoapObject, "SI")));
            soilTicketLineDTO.setFinishingMethodDTO(new FinishingMethodDTO(Utils.safelyParseLongAttr(soilTicketLineSoapObject, "FI")));
            soilTicketLineDTO.setInventory(Utils.safelyParseIntAttr(soilTicketLineSoapObject, "IN"));
            soilTicketLineDTO.setStopDTO(stop);
            soilTicketLineDTO.setAutoSoil(Utils.safelyParseBooleanAttr(soilTicketLineSoapObject, "AS"));
            soilTicketLineList.add(soilTicketLineDTO);
        }
        return soilTicketLineList;
    }

    /**
     * @param stopComingWithMobile
     *            A Stop whose soilTicketLineListTemp holds the lines to save
     * @throws SQLException
     */
    public static void saveSoilTicketLineList(StopDTO stopComingWithMobile) throws SQLException {
        // With no temporary lines the method returns at once and the stop's collection is not
        // assigned.
        List<SoilTicketLineDTO> soilTicketLineList = stopComingWithMobile.getSoilTicketLineListTemp();
        if (soilTicketLineList == null || soilTicketLineList.isEmpty()) {
            return;
        }

        for (SoilTicketLineDTO soilTicketLine : soilTicketLineList) {
            // Resolve the foreign references from the temporary ids
            soilTicketLine.setProductDTO(new ProductDTO(soilTicketLine.getProductIDTemp()));
            soilTicketLine.setSizeDefinitionDTO(new SizeDTO(soilTicketLine.getSizeIDTemp()));
            soilTicketLine.setFinishingMethodDTO(new FinishingMethodDTO(soilTicketLine.getFinishingMethodIDTemp()));
            // The stop comes from the argument, so every line points at the same StopDTO instance.
            soilTicketLine.setStopDTO(stopComingWithMobile);
        }

        // Add all lines to the stop's empty foreign collection
        DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopComingWithMobile, "soilTicketLineList");
        // Order matters: the collection is assigned on the stop first and the lines are added to
        // it afterwards. Their references must already be set, because all four foreign columns
        // are declared not null.
        stopComingWithMobile.getSoilTicketLineList().addAll(soilTicketLineList);
    }
}
