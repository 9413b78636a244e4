/*
 * Stores images of delivery points in an ORMLite table and fills that table from two kinds of
 * server reply. For SOAP, parseObjectList reads each child of a "deliveryPointImageList" element
 * and decodes its base64 image text. It links each image to a delivery point built from just an
 * id, and getDTOFromSoap writes the result in one batch. For REST, Gson fills the unstored fields
 * imageTemp and deliveryPointIDTemp instead. saveDeliveryPointImageList therefore calls
 * parseDeliveryPointImageList first, which moves those values into the stored image and
 * deliveryPoint fields before the batch write.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPointImageDBManager;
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

/**
 * The Class DeliveryPointImageDTO for delivery point image table.
 */
@DatabaseTable(daoClass = DeliveryPointImageDBManager.class, tableName = "DeliveryPointImageDTO")
public class DeliveryPointImageDTO implements Serializable {

    /** The Constant COLUMN_ID is the id (primary key) of column. */
    public static final String COLUMN_ID = "id";

    /** The Constant COLUMN_DELIVERYPOINTIMAGE_ID. */
    public static final String COLUMN_DELIVERYPOINTIMAGE_ID = "deliveryPointImage_id";

    /** The Constant COLUMN_DELIVERYPOINTIMAGE_NAME. */
    public static final String COLUMN_DELIVERYPOINTIMAGE_NAME = "deliveryPointImageName";

    /** The Constant COLUMN_DELIVERYPOINTIMAGE_DESC. */
    private static final String COLUMN_DELIVERYPOINTIMAGE_DESC = "deliveryPointImageDesc";

    /** The Constant COLUMN_DELIVERYPOINTIMAGE. */
    private static final String COLUMN_DELIVERYPOINTIMAGE = "deliveryPointImage";

    /** The Constant COLUMN_MOBILEDEVICEDATA_ID. */
    private static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";

    /** The Constant COLUMN_DELIVERYPOINT_ID. */
    public static final String COLUMN_DELIVERYPOINT_ID = "deliveryPoint_id";

    /** The id. */
    @DatabaseField(columnName = DeliveryPointImageDTO.COLUMN_ID, generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    /** The delivery point image id. */
    @DatabaseField(columnName = DeliveryPointImageDTO.COLUMN_DELIVERYPOINTIMAGE_ID, dataType = DataType.LONG)
    @SerializedName("DPI")
    private long deliveryPointImageId;

    /** The delivery point. */
    @DatabaseField(columnName = COLUMN_DELIVERYPOINT_ID, foreign = true, uniqueCombo = true, foreignAutoRefresh = true, canBeNull = false,
            columnDefinition = "long references DeliveryPointDTO(id) on delete cascade")
    private DeliveryPointDTO deliveryPoint;

    /** The image name. */
    @DatabaseField(columnName = COLUMN_DELIVERYPOINTIMAGE_NAME, dataType = DataType.STRING,  canBeNull = false, width = 40, uniqueCombo = true)
    @SerializedName("IN")
    private String imageName;

    /** The description. */
    @DatabaseField(columnName = COLUMN_DELIVERYPOINTIMAGE_DESC, dataType = DataType.STRING, width = 60)
    @SerializedName("DE")
    private String description;

    /** The image. */
    @DatabaseField(columnName = COLUMN_DELIVERYPOINTIMAGE, dataType = DataType.BYTE_ARRAY, canBeNull = false)
    private byte[] image;

    /**
     * Base64 text of the image as it arrives in REST JSON under key "IM". It has no database
     * column and reaches the table only after parseDeliveryPointImageList decodes it into image.
     */
    @SerializedName("IM")
    private String imageTemp;

    /**
     * Id of the owning delivery point from REST JSON key "DP". It is not stored;
     * parseDeliveryPointImageList turns it into the deliveryPoint reference.
     */
    @SerializedName("DP")
    private long deliveryPointIDTemp;

    /** The rotation angle. */
    private float rotationAngle;

    /** The mobile device data. */
    @DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, foreign = true, foreignAutoRefresh = true, canBeNull = false,
            columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Database key generated on insert, separate from deliveryPointImageId, which the server
     * supplies as "DPI".
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDeliveryPointImageId() {
        return deliveryPointImageId;
    }

    public void setDeliveryPointImageId(long deliveryPointImageId) {
        this.deliveryPointImageId = deliveryPointImageId;
    }

    public DeliveryPointDTO getDeliveryPoint() {
        return deliveryPoint;
    }

    /**
     * Delivery point and image name form a unique combination in the table, so one delivery point
     * cannot hold two images with the same name.
     */
    public void setDeliveryPoint(DeliveryPointDTO deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getImage() {
        return image;
    }

    /**
     * The image column cannot be null, so this must be set before the record is written.
     */
    public void setImage(byte[] image) {
        this.image = image;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    /**
     * The angle has no column, so it lives only in memory and reads back as 0 after the record is
     * reloaded from the database.
     */
    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    /**
     * The column cannot be null, and its foreign key cascades on delete, so removing the parent
     * mobile device data row also removes its images.
     */
    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * Returns nothing: it parses the reply and writes every image with
     * createOrUpdateListOfRecordsInBatch. If the list element is missing, an empty list is
     * written.
     */
    public static void getDTOFromSoap(SoapObject resultObj, MobileDeviceDataDTO mobileDeviceDataDTO) {
        DatabaseHelper.getInstance().getDeliveryPointImageDBManager()
                .createOrUpdateListOfRecordsInBatch(parseObjectList(resultObj, mobileDeviceDataDTO));
    }

    public static List<DeliveryPointImageDTO> parseObjectList(SoapObject resultObj, MobileDeviceDataDTO mobileDeviceDataDTO) {
        List<DeliveryPointImageDTO> list = new ArrayList<>();
        // A reply without the list element gives an empty list rather than an error.
        if (resultObj.hasProperty("deliveryPointImageList")) {
            SoapObject deliveryPointImageListObj =  (SoapObject) resultObj.getProperty("deliveryPointImageList");
            for (int i = 0; i < deliveryPointImageListObj.getPropertyCount(); i++) {
                // Every child is cast to SoapObject, so a child of any other type throws
                // ClassCastException.
                SoapObject soapObject = (SoapObject) deliveryPointImageListObj.getProperty(i);
                DeliveryPointImageDTO dto = new DeliveryPointImageDTO();
                dto.setDeliveryPointImageId(Utils.safelyParseLongAttr(soapObject, "DPI"));
                // Only the id is filled in, which is all a foreign column stores.
                dto.setDeliveryPoint(new DeliveryPointDTO(Utils.safelyParseLongAttr(soapObject, "DP")));
                dto.setImageName(Utils.safelyParseStringAttr(soapObject, "IN"));
                dto.setDescription(Utils.safelyParseStringAttr(soapObject, "DE"));
                // The "IM" attribute holds the image as base64 text, which is decoded to bytes
                // here.
                dto.setImage(Utils.decodedeBase64(Utils.safelyParseStringAttr(soapObject, "IM")));
                // This is null when the call comes from
                // DeliveryPointImagesSynchronizeResponse.getDTOFromSoap.
                dto.setMobileDeviceData(mobileDeviceDataDTO);
                list.add(dto);
            }
        }
        return list;
    }

    /**
     * The rest data object is both the source of the list and the mobile device data that every
     * image is linked to. When Utils.isEmptyList reports the list empty, nothing is written and
     * nothing is logged.
     */
    public static void saveDeliveryPointImageList(MobileDeviceRestDataDTO restDataDTO) {
        List<DeliveryPointImageDTO> list = restDataDTO.getDeliveryPointImageList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "Start saving delivery point image list");
            // This must run before the batch write, because image and deliveryPoint are non-null
            // columns that only this step fills for REST data.
            parseDeliveryPointImageList(list, restDataDTO);
            DatabaseHelper.getInstance().getDeliveryPointImageDBManager()
                    .createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "End saving delivery point image list");
        }
    }

    /**
     * Changes the given objects in place. The raw imageTemp text goes through
     * safelyParseRestStringAttr before base64 decoding.
     */
    public static void parseDeliveryPointImageList(List<DeliveryPointImageDTO> list, MobileDeviceDataDTO mobileDeviceDataDTO) {
        for (DeliveryPointImageDTO deliveryPointImageDTO : list) {
            deliveryPointImageDTO.setDeliveryPoint(new DeliveryPointDTO(deliveryPointImageDTO.deliveryPointIDTemp));
            deliveryPointImageDTO.setImage(Utils.decodedeBase64(Utils.safelyParseRestStringAttr(deliveryPointImageDTO.imageTemp)));
            deliveryPointImageDTO.setMobileDeviceData(mobileDeviceDataDTO);
        }
    }
}
