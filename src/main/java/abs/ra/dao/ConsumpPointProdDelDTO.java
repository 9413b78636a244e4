/*
 * Stores the delivery schedule rows (frequency, day and quantity) that belong to a
 * ConsumpPointProdDTO, mapped both to an ORMLite table and to the JSON keys DF, DY and QT.
 * getDTOFromSoap builds one row per child of the SOAP "cppdList" property.
 * saveConumpPointProdDelList stores rows already attached to a parent. Both paths copy the
 * parent's plpdId and link the parent before each createOrUpdate, so the parent must carry its
 * plpdId when either is called; neither value is read from the incoming data.
 */
package abs.ra.dao;

import abs.ra.db.ConsumpPointProdDelDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ConsumpPointProdDelDBManager.class, tableName = "ConsumpPointProdDelDTO")
public class ConsumpPointProdDelDTO implements Serializable {

    /**
     * The database generates this key. Being transient, it is left out by Java serialization and
     * by Gson's default handling, and it joins dayId and plpdId in the unique combination.
     */
    @DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG,
            allowGeneratedIdInsert = true, uniqueCombo = true, foreign = false)
    private transient long id;

    /**
     * The column holds the parent's id, and its definition makes deleting the parent row cascade
     * to these rows. foreignAutoRefresh loads the full parent whenever a row is queried.
     */
    @DatabaseField(columnName = COLUMN_CONSUMPTION_POINT_PROD_ID,
            canBeNull = false, foreign = true, foreignAutoRefresh = true,
            columnDefinition = "long references ConsumpPointProdDTO(id) on delete cascade")
    private ConsumpPointProdDTO consumptionPointProd;

    @SerializedName("DF")
    @DatabaseField(dataType = DataType.INTEGER)
    private int deliveryFreq;

    /**
     * Together with plpdId and id, this forms the unique combination declared on these fields.
     */
    @SerializedName("DY")
    @DatabaseField(dataType = DataType.LONG, uniqueCombo = true, canBeNull = false)
    private long dayId; // day on which delivery must happen

    @SerializedName("QT")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int quantity;

    // ID of the parent PLPD item, copied from the owning ConsumpPointProdDTO
    @DatabaseField(dataType = DataType.LONG, uniqueCombo = true,
            canBeNull = false)
    private long plpdId;

    /**
     * The parent-link constant is also the columnName of the foreign field above, so the mapping
     * and any query by parent share one spelling.
     */
    public static final String COLUMN_CONSUMPTION_POINT_PROD_ID = "consumptionPointProd_id";
    public static final String COLUMN_DAY_ID = "dayId";

    /**
     * Generated database id of this record.
     * Note: property not used in JSON serialization.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * ID of parent item (PLPD), to which current consumpPointProdDel belongs to.
     */
    public long getPlpdId() {
        return plpdId;
    }

    public void setPlpdId(long plpdId) {
        this.plpdId = plpdId;
    }

    public ConsumpPointProdDTO getConsumptionPointProd() {
        return consumptionPointProd;
    }

    public void setConsumptionPointProd(ConsumpPointProdDTO consumptionPointProd) {
        this.consumptionPointProd = consumptionPointProd;
    }

    public int getDeliveryFreq() {
        return deliveryFreq;
    }

    public void setDeliveryFreq(int deliveryFreq) {
        this.deliveryFreq = deliveryFreq;
    }

    public long getDayId() {
        return dayId;
    }

    public void setDayId(long dayId) {
        this.dayId = dayId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Walks every child of response's "cppdList" in order and writes each as a new row at once;
     * nothing is returned, and an empty list stores nothing. The casts throw ClassCastException if
     * the property or a child is not a SoapObject.
     */
    public static void getDTOFromSoap(SoapObject response, ConsumpPointProdDTO consumpPointProd) {
        SoapObject consumpPointProdDelList =
                (SoapObject) response.getProperty("cppdList");

        for (int i = 0; i < consumpPointProdDelList.getPropertyCount(); i++) {
            SoapObject consumpPointProdDel = (SoapObject) consumpPointProdDelList.getProperty(i);
            ConsumpPointProdDelDTO consumpPointProdDelDTO = new ConsumpPointProdDelDTO();

            // The SOAP entry supplies only DF, DY and QT, so the parent id and the parent link
            // come from the caller's object.
            consumpPointProdDelDTO.setPlpdId(consumpPointProd.getPlpdId());
            consumpPointProdDelDTO.setConsumptionPointProd(consumpPointProd);
            consumpPointProdDelDTO.setDeliveryFreq(Utils.safelyParseIntAttr(consumpPointProdDel, "DF"));
            consumpPointProdDelDTO.setDayId(Utils.parseLongAttr(consumpPointProdDel, "DY"));
            consumpPointProdDelDTO.setQuantity(Utils.parseIntAttr(consumpPointProdDel, "QT"));
            // Each row is written on its own rather than in a batch.
            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdate(consumpPointProdDelDTO);
        }
    }

    /**
     * Used when the rows already hang off the parent, as Gson fills them from DF, DY and QT. Their
     * schedule values are kept, and only plpdId and the parent link are overwritten. When
     * Utils.isEmptyList reports the list empty, nothing is stored.
     */
    public static void saveConumpPointProdDelList(ConsumpPointProdDTO consumpPointProd) {
        List<ConsumpPointProdDelDTO> consumpPointProdDelList = consumpPointProd.getConsumpPointProdDelList();
        if (!Utils.isEmptyList(consumpPointProdDelList)) {
            for (ConsumpPointProdDelDTO consumpPointProdDel : consumpPointProdDelList) {
                consumpPointProdDel.setPlpdId(consumpPointProd.getPlpdId());
                consumpPointProdDel.setConsumptionPointProd(consumpPointProd);
                DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdate(consumpPointProdDel);
            }
        }
    }
}
