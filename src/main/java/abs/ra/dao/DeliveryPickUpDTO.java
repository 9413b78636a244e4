/*
 * Keeps the delivery and pick-up lines of the device's stored data in one ORMLite table and
 * refreshes them from either a SOAP response or a REST payload. Both static loaders follow the
 * same sequence. They read every stored row into a map, then build or fix up the incoming records
 * and merge them into that map under a key made of sourceID, stop id and delivery scheme id.
 * Finally they delete all rows and batch-write the merged map. Incoming records replace stored
 * ones with the same key and take over their row id, while stored rows with no match in the
 * payload are written back from their loaded copies. Foreign references are set as objects built
 * from the bare ids found in the payload.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPickUpDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Rows are read and written through DeliveryPickUpDBManager, which both loaders get from the
 * DatabaseHelper singleton.
 */
@DatabaseTable(tableName = "DeliveryPickUpDTO", daoClass = DeliveryPickUpDBManager.class )
public class DeliveryPickUpDTO implements Serializable {

    /**
     * Codes for deliverPickUpType; the loaders store whatever TY value arrives without checking it
     * against these.
     */
    public static final int TYPE_DELIVERY_PICKUP  =1;
    public static final int TYPE_PICKUP_ONLY  = 2;
    public static final int TYPE_SOILCOUNT_ONLY  = 3;
    
    /**
     * Column names given to the annotated fields below; the foreign-key columns end in _id.
     */
    public static final String COLUMN_DELIVERYPICKUPDTO_ID = "id";
    public static final String COLUMN_CONSUMPTION_POINT_ID = "consPoint_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_SIZE_ID = "size_id";
    public static final String COLUMN_DELIVERYNOTE_ID = "deliveryNote_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_FINISHING_METHOD="finMethod_id";
    public static final String COLUMN_DELIVER_PICK_UP_TYPE = "deliverPickUpType";
    public static final String COLUMN_STOP_ID = "stop_id";

    /**
     * Local primary key generated by the database; it is not part of the payload, so the loaders
     * copy it from a matching stored row.
     */
    @DatabaseField(columnName = COLUMN_DELIVERYPICKUPDTO_ID,generatedId = true,dataType = DataType.LONG,canBeNull = false)
    private long id;
    
    /**
     * Stop id as sent by the server (CU); the middle part of the merge key.
     */
    @DatabaseField(columnName = COLUMN_STOP_ID,dataType = DataType.LONG, canBeNull = false)
    @SerializedName("CU")
    private long stopOriginalID;

    /**
     * Transient, so both Gson and Java serialization skip it; the REST loader rebuilds it from
     * consPointIDTemp. Deleting the referenced consumption point removes this row through the
     * cascade clause.
     */
    @DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true, columnName = COLUMN_CONSUMPTION_POINT_ID, columnDefinition="long references ConsumptionPointDTO(id) on delete cascade")
    private transient ConsumptionPointDTO consPointId;
    // The *IDTemp fields hold raw ids from the REST payload until they are resolved into foreign objects
    @SerializedName("CI")
    private long consPointIDTemp;
    
    /**
     * Stored exactly as received from TY; compare it against the TYPE_* constants.
     */
    @DatabaseField(columnName = COLUMN_DELIVER_PICK_UP_TYPE, dataType = DataType.INTEGER, canBeNull = false)
    @SerializedName("TY")
    private int deliverPickUpType;

    /**
     * Source number from N and the first part of the merge key, e.g. N=5, CU=120, DI=7 gives the
     * key "5_120_7".
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    @SerializedName("N")
    private int sourceID;

    /**
     * Optional link, left null when the payload's DN is zero or negative.
     */
    @DatabaseField(foreign=true,foreignAutoRefresh=true,columnDefinition="long references DeliveryNoteDTO(id) on delete cascade",canBeNull=true)
    private DeliveryNoteDTO deliveryNote;
    
    @SerializedName("DN")
    private long deliveryNoteIDTemp;

    /**
     * Also transient, so it is filled from productIDTemp rather than from the JSON or a serialized
     * copy.
     */
    @DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true, columnName = COLUMN_PRODUCT_ID, columnDefinition="long references ProductDTO(id) on delete cascade")
    private transient ProductDTO product;
    @SerializedName("PI")
    private long productIDTemp;

    @DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true, columnName = COLUMN_SIZE_ID, columnDefinition="long references SizeDTO(id) on delete cascade")
    private SizeDTO size;
    @SerializedName("SI")
    private long sizeIDTemp;

    @DatabaseField(canBeNull=false, foreign=true, foreignAutoRefresh=true, columnName = COLUMN_FINISHING_METHOD, columnDefinition="long references FinishingMethodDTO(id) on delete cascade")
    private FinishingMethodDTO finMethod;
    @SerializedName("FI")
    private long finMethodIDTemp;

    /**
     * A primitive long, so the field never holds null despite canBeNull; it is the last part of
     * the merge key.
     */
    @DatabaseField(canBeNull=true, dataType = DataType.LONG)
    @SerializedName("DI")
    private long deliverySchemeId;

    @DatabaseField(canBeNull=true, dataType = DataType.STRING)
    @SerializedName("DC")
    private String deliverySchemeCode;

    @DatabaseField(canBeNull=true, dataType = DataType.STRING)
    @SerializedName("TU")
    private String tube;

    /**
     * Quantities are kept as text as the payload gives them, after string clean-up, and are not
     * parsed into numbers here.
     */
    @DatabaseField(canBeNull=true, dataType = DataType.STRING)
    @SerializedName("DQ")
    private String toDeliverQty;

    @DatabaseField(canBeNull=true, dataType = DataType.STRING)
    @SerializedName("PQ")
    private String toPickUpQty;
    
    /**
     * Owning device data record; both loaders set it to the object passed in, and deleting that
     * record cascades to these rows.
     */
    @DatabaseField(foreign=true, canBeNull=false, columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade", foreignAutoRefresh=true, columnName = COLUMN_MOBILEDEVICEDATA_ID)
    private MobileDeviceDataDTO mobileDeviceData;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStopOriginalID() {
        return stopOriginalID;
    }

    public void setStopOriginalID(long stopOriginalID) {
        this.stopOriginalID = stopOriginalID;
    }

    public ConsumptionPointDTO getConsPointId() {
        return consPointId;
    }

    public void setConsPointId(ConsumptionPointDTO consPointId) {
        this.consPointId = consPointId;
    }

    public int getDeliverPickUpType() {
        return deliverPickUpType;
    }

    public void setDeliverPickUpType(int deliverPickUpType) {
        this.deliverPickUpType = deliverPickUpType;
    }

    public int getSourceID() {
        return sourceID;
    }

    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    public DeliveryNoteDTO getDeliveryNote() {
        return deliveryNote;
    }

    public void setDeliveryNote(DeliveryNoteDTO deliveryNote) {
        this.deliveryNote = deliveryNote;
    }

    public ProductDTO getProduct() {
        return product;
    }

    public void setProduct(ProductDTO product) {
        this.product = product;
    }

    public SizeDTO getSize() {
        return size;
    }

    public void setSize(SizeDTO size) {
        this.size = size;
    }

    public FinishingMethodDTO getFinMethod() {
        return finMethod;
    }

    public void setFinMethod(FinishingMethodDTO finMethod) {
        this.finMethod = finMethod;
    }

    public long getDeliverySchemeId() {
        return deliverySchemeId;
    }

    public void setDeliverySchemeId(long deliverySchemeId) {
        this.deliverySchemeId = deliverySchemeId;
    }

    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }

    public String getTube() {
        return tube;
    }

    public void setTube(String tube) {
        this.tube = tube;
    }

    public String getToDeliverQty() {
        return toDeliverQty;
    }

    public void setToDeliverQty(String toDeliverQty) {
        this.toDeliverQty = toDeliverQty;
    }

    public String getToPickUpQty() {
        return toPickUpQty;
    }

    public void setToPickUpQty(String toPickUpQty) {
        this.toPickUpQty = toPickUpQty;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

	/**
	 * SOAP path: copies the attributes of each child of deliveryPickUpList into a new record one
	 * by one, then merges it with the stored rows by key.
	 */
	public static void getDTOFromSoap(SoapObject wsResponse, MobileDeviceDataDTO mobileDeviceDataDTO) {
        // Loaded before the loop so that incoming records can be matched by key, and so that
        // unmatched stored rows survive the rewrite at the end.
        HashMap<String, DeliveryPickUpDTO> deliveryPickUpHashMap = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickUpHashMap();

		final SoapObject deliveryPickUpList = (SoapObject) wsResponse.getProperty("deliveryPickUpList");
		for(int i = 0 ; i < deliveryPickUpList.getPropertyCount() ; i++) {
			final SoapObject so = (SoapObject) deliveryPickUpList.getProperty(i);

			final DeliveryPickUpDTO dto = new DeliveryPickUpDTO();
			dto.setStopOriginalID(Utils.safelyParseLongAttr(so, "CU"));
			// Only the id is filled in; foreignAutoRefresh loads the full consumption point when
			// the row is read back.
			dto.setConsPointId(new ConsumptionPointDTO(Utils.safelyParseLongAttr(so, "CI")));
			dto.setDeliverPickUpType(Utils.safelyParseIntAttr(so, "TY"));
			dto.setSourceID(Utils.safelyParseIntAttr(so, "N"));
			// For DN=0 the note stays null; for DN=42 a note object with id 42 is linked.
			dto.setDeliveryNote((Utils.safelyParseLongAttr(so, "DN") > 0)? new DeliveryNoteDTO(Utils.safelyParseLongAttr(so, "DN")) : null);
			dto.setProduct(new ProductDTO(Utils.safelyParseLongAttr(so, "PI")));
			dto.setSize(new SizeDTO(Utils.safelyParseLongAttr(so, "SI")));
			dto.setFinMethod(new FinishingMethodDTO(Utils.safelyParseLongAttr(so, "FI")));
			dto.setDeliverySchemeId(Utils.safelyParseLongAttr(so, "DI"));
			dto.setDeliverySchemeCode(Utils.safelyParseStringAttr(so, "DC"));
			dto.setTube(Utils.safelyParseStringAttr(so, "TU"));
			// DQ and PQ go through parseStringAttr, unlike the other text attributes, which use
			// safelyParseStringAttr.
			dto.setToDeliverQty(Utils.parseStringAttr(so, "DQ"));
			dto.setToPickUpQty(Utils.parseStringAttr(so, "PQ"));
			dto.setMobileDeviceData(mobileDeviceDataDTO);

            // Reuse the stored row id when the same record already exists
            DeliveryPickUpDTO dbDTO = deliveryPickUpHashMap.get(dto.getSourceID() + "_" + dto.getStopOriginalID() + "_" + dto.getDeliverySchemeId());
            if (dbDTO != null)
                dto.setId(dbDTO.getId());

            // Putting under the same key overwrites the stored entry, so if two payload items
            // share a key the later one wins; items with different keys both stay in the map.
            deliveryPickUpHashMap.put(dto.getSourceID() + "_" + dto.getStopOriginalID() + "_" + dto.getDeliverySchemeId(), dto);
		}
        // Snapshot of the merged values, taken before the table is emptied.
        List<DeliveryPickUpDTO> dtoList = new ArrayList<>(deliveryPickUpHashMap.values());
        // The whole table is cleared and then refilled from the list, so the map alone decides
        // what remains stored afterwards.
        DatabaseHelper.getInstance().getDeliveryPickUpDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getDeliveryPickUpDBManager().createOrUpdateListOfRecordsInBatch(dtoList);
	}

    /**
     * REST path: Gson has already filled the serialized fields of each record, so this only
     * resolves the *IDTemp values into foreign objects, normalises the strings and merges by key
     * as in the SOAP path.
     */
    public static void saveDeliveryPickUpList(MobileDeviceRestDataDTO restDataDTO){
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "Start saving deliveries/pickup data");
        HashMap<String, DeliveryPickUpDTO> deliveryPickUpHashMap = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickUpHashMap();
        List<DeliveryPickUpDTO> deliveryPickUpDTOList = restDataDTO.getDeliveryPickUpList();
        // With a null or empty list the loop is skipped, but the stored rows are still deleted and
        // written back from the map.
        if (!Utils.isEmptyList(deliveryPickUpDTOList)) {
            for (DeliveryPickUpDTO deliveryPickUpDTO : deliveryPickUpDTOList){
                // The temp ids are read directly from the fields because they have no accessors.
                deliveryPickUpDTO.setConsPointId(new ConsumptionPointDTO(deliveryPickUpDTO.consPointIDTemp));
                long deliverNoteID = deliveryPickUpDTO.deliveryNoteIDTemp;
                // Same rule as the SOAP path: a note id of 0 or less leaves the link null.
                deliveryPickUpDTO.setDeliveryNote(deliverNoteID > 0 ? new DeliveryNoteDTO(deliverNoteID) : null);
                deliveryPickUpDTO.setProduct(new ProductDTO(deliveryPickUpDTO.productIDTemp));
                deliveryPickUpDTO.setSize(new SizeDTO(deliveryPickUpDTO.sizeIDTemp));
                deliveryPickUpDTO.setFinMethod(new FinishingMethodDTO(deliveryPickUpDTO.finMethodIDTemp));
                // restDataDTO is passed as the owning MobileDeviceDataDTO, which it extends for
                // this call to compile.
                deliveryPickUpDTO.setMobileDeviceData(restDataDTO);
                // Each text field is run through safelyParseRestStringAttr after Gson has set it.
                deliveryPickUpDTO.setDeliverySchemeCode(Utils.safelyParseRestStringAttr(deliveryPickUpDTO.getDeliverySchemeCode()));
                deliveryPickUpDTO.setToDeliverQty(Utils.safelyParseRestStringAttr(deliveryPickUpDTO.getToDeliverQty()));
                deliveryPickUpDTO.setToPickUpQty(Utils.safelyParseRestStringAttr(deliveryPickUpDTO.getToPickUpQty()));
                deliveryPickUpDTO.setTube(Utils.safelyParseRestStringAttr(deliveryPickUpDTO.getTube()));

                // Key built from the values Gson set, e.g. "5_120_7"; a hit copies the stored row
                // id into the incoming record.
                DeliveryPickUpDTO dbDTO = deliveryPickUpHashMap.get(deliveryPickUpDTO.getSourceID() + "_" + deliveryPickUpDTO.getStopOriginalID() + "_" + deliveryPickUpDTO.getDeliverySchemeId());
                if (dbDTO != null)
                    deliveryPickUpDTO.setId(dbDTO.getId());

                deliveryPickUpHashMap.put(deliveryPickUpDTO.getSourceID() + "_" + deliveryPickUpDTO.getStopOriginalID() + "_" + deliveryPickUpDTO.getDeliverySchemeId(), deliveryPickUpDTO);
            }
        }
        // Same delete-then-batch-write order as getDTOFromSoap; the end log line is reached only
        // if both calls return without throwing.
        List<DeliveryPickUpDTO> dtoList = new ArrayList<>(deliveryPickUpHashMap.values());
        DatabaseHelper.getInstance().getDeliveryPickUpDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getDeliveryPickUpDBManager().createOrUpdateListOfRecordsInBatch(dtoList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "End saving deliveries/pickup data");
    }
}
