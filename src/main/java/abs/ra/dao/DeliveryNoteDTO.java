/*
 * Maps a stop's delivery notes into ORMLite rows keyed by the server-supplied note ID and linked
 * to a StopDTO through the stopID column. getDTOFromSoap reads the SOAP "deliveryNoteList" and
 * returns unsaved notes already linked to the given stop. assignDeliveryNoteList handles notes
 * that arrived by REST in the stop's temp list. It runs each delivery id code through the REST
 * string parser, links every note to the stop, and appends the notes to the stop's
 * "deliveryNoteList" collection.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryNoteDBManager;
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

@DatabaseTable(daoClass = DeliveryNoteDBManager.class, tableName = "DeliveryNoteDTO")
public class DeliveryNoteDTO implements Serializable {

    /**
     * The primary key is taken from the payload's "ID" rather than generated, so the same note ID
     * always refers to one row.
     */
    @SerializedName("ID")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = false, id = true, columnName = COLUMN_NAME_ID)
    private long id;

    /**
     * Transient, so Gson and Java serialization never fill it; it has to be set in code. Without
     * foreignAutoRefresh, a note read back has a StopDTO whose id is set but whose other fields
     * are not loaded. The column definition adds an on-delete-cascade reference to StopDTO(id).
     */
    @DatabaseField(
            columnName = "stopID",
            foreign = true,
            index = false,
            canBeNull = false,
            columnDefinition = "long references StopDTO(id) on delete cascade")
    private transient StopDTO stopDTO;

    /**
     * Just for the rest (Gson) to pick up the parent id / foreign key.
     */
    @SerializedName("CU")
    private long stopIDTemp;

    @SerializedName("DN")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_NOTENUMBER)
    private long noteNumber;

    @SerializedName("CI")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_CONSPOINT_ID)
    private long consumptionPointID;

    /**
     * Holds one of the ORIGIN_* codes declared below.
     */
    @SerializedName("OG")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_ORIGIN)
    private long origin;

    /**
     * The only column here that allows null, limited to width 30.
     */
    @SerializedName("CC")
    @DatabaseField(dataType = DataType.STRING, columnName = COLUMN_NAME_DELIVERY_IDCODE, width = 30)
    private String deliveryIdCode;

    @SerializedName("NC")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_NAME_NUMBEROFCOLLI)
    private long numberOfColli;

    /**
     * Same literal as the stopDTO column name in the annotation.
     */
    public static final String COLUMN_NAME_STOP_ID = "stopID";
    public static final String COLUMN_NAME_ID = "id";
    public static final String COLUMN_NAME_NOTENUMBER = "noteNumber";
    public static final String COLUMN_NAME_CONSPOINT_ID = "consumptionPointID";
    public static final String COLUMN_NAME_DELIVERY_IDCODE = "deliveryIdCode";
    public static final String COLUMN_NAME_NUMBEROFCOLLI = "numberOfColli";
    public static final String COLUMN_NAME_ORIGIN = "origin";


    /**
     * Origin codes stored in the origin column. They are not declared in numeric order: OUTSCAN
     * (2) comes after CORRECTION_TICKET (3).
     */
    public static final int ORIGIN_GENERATED_ORDER = 0;
    public static final int ORIGIN_MANUAL = 1;
    public static final int ORIGIN_CORRECTION_TICKET = 3;
    public static final int ORIGIN_GENERATED_OUTSCAN = 2;
    public static final int ORIGIN_STOCK_DELIVERY_NOTE = 4;
    public static final int ORIGIN_SPECIALORDER = 5;
    public static final int ORIGIN_BULK_DELIVERY_NOTE = 6;
    public static final int ORIGIN_BIN_NOTE = 7;
    public static final int ORIGIN_TRANSFER_WEIGHTS = 8;
    public static final int ORIGIN_IMPORTED = 9;
    public static final int ORIGIN_MOUNTING_ORDER = 10;

    public static final int ORIGIN_SALES_NOTE = 11;
    public static final int ORIGIN_CREDIT_NOTE = 12;
    public static final int ORIGIN_RESIDENTIAL_DELIVERY_NOTE = 13;

    /**
     * Starts with id -1 until setId replaces it, as getDTOFromSoap does.
     */
    public DeliveryNoteDTO() {
        this(-1);
    }

    public DeliveryNoteDTO(long id) {
        this.id = id;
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

    public long getNoteNumber() {
        return noteNumber;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public long getConsumptionPointID() {
        return consumptionPointID;
    }

    public void setConsumptionPointID(long consumptionPointID) {
        this.consumptionPointID = consumptionPointID;
    }

    public long getOrigin() {
        return origin;
    }

    public void setOrigin(long origin) {
        this.origin = origin;
    }

    public String getDeliveryIdCode() {
        return deliveryIdCode;
    }

    public void setDeliveryIdCode(String deliveryIdCode) {
        this.deliveryIdCode = deliveryIdCode;
    }

    public long getStopIDTemp() {
        return stopIDTemp;
    }

    public void setStopIDTemp(long stopIDTemp) {
        this.stopIDTemp = stopIDTemp;
    }

    public long getNumberOfColli() {
        return numberOfColli;
    }

    public void setNumberOfColli(long numberOfColli) {
        this.numberOfColli = numberOfColli;
    }

    /**
     * Parse soap response and map it to Class
     */
    public static List<DeliveryNoteDTO> getDTOFromSoap(SoapObject soapObject, StopDTO stop) {
        List<DeliveryNoteDTO> deliveryNoteDTOList = new ArrayList<>();
        // One note is built per child of "deliveryNoteList", in SOAP order.
        SoapObject deliveryNoteListSO = (SoapObject) soapObject.getProperty("deliveryNoteList");
        for (int i = 0; i < deliveryNoteListSO.getPropertyCount(); i++) {
            SoapObject deliveryNoteSO = (SoapObject) deliveryNoteListSO.getProperty(i);

            DeliveryNoteDTO deliveryNoteDTO = new DeliveryNoteDTO();
            // ID, DN, CI and OG go through parseLongAttr. CC and NC use the "safely" parsers
            // instead.
            deliveryNoteDTO.setId(Utils.parseLongAttr(deliveryNoteSO, "ID"));
            // Every note shares the caller's stop, so all rows get that stop's id in stopID.
            deliveryNoteDTO.setStopDTO(stop);
            deliveryNoteDTO.setNoteNumber(Utils.parseLongAttr(deliveryNoteSO, "DN"));
            deliveryNoteDTO.setConsumptionPointID(Utils.parseLongAttr(deliveryNoteSO, "CI"));
            deliveryNoteDTO.setOrigin(Utils.parseLongAttr(deliveryNoteSO, "OG"));
            deliveryNoteDTO.setDeliveryIdCode(Utils.safelyParseStringAttr(deliveryNoteSO, "CC"));
            deliveryNoteDTO.setNumberOfColli(Utils.safelyParseLongAttr(deliveryNoteSO, "NC"));

            deliveryNoteDTOList.add(deliveryNoteDTO);
        }
        return deliveryNoteDTOList;
    }

    /**
     * Assign the temp delivery notes of the stop to it and add them to its delivery note collection
     */
    public static void assignDeliveryNoteList(StopDTO stopDTO) throws SQLException {
        // Notes from the REST payload arrive here. A null or empty list returns at once and
        // changes nothing.
        List<DeliveryNoteDTO> deliveryNotes = stopDTO.getDeliveryNoteListTemp();
        if (Utils.isEmptyList(deliveryNotes))
            return;

        for (DeliveryNoteDTO deliveryNoteDTO : deliveryNotes) {
            // Only this REST path passes the code through safelyParseRestStringAttr; the SOAP path
            // reads it with safelyParseStringAttr.
            deliveryNoteDTO.setDeliveryIdCode(Utils.safelyParseRestStringAttr(deliveryNoteDTO.getDeliveryIdCode()));
            // Gson filled only stopIDTemp and never touches the transient stopDTO. The foreign
            // column is not null, so the stop must be set here before saving.
            deliveryNoteDTO.setStopDTO(stopDTO);
        }

        // Runs before addAll, so the notes are added to the collection assigned for the field
        // named "deliveryNoteList".
        DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(stopDTO, "deliveryNoteList");
        stopDTO.getDeliveryNoteList().addAll(deliveryNotes);
    }
}
