/*
 * Maps each content line of a unique-item service to a row in an ORMLite table, and fills that
 * table from either of two server payloads. getDTOFromSoap walks a SOAP "uisContentList" node and
 * builds one row per child. saveUisContentList takes objects Gson has already decoded, clears the
 * table, then stores them. Both paths link every row to a ProductDTO built from an id alone and to
 * the parent mobile-device record, then write it through the DatabaseHelper instance.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.UISContentDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "UISContentDTO", daoClass = UISContentDBManager.class)
public class UISContentDTO implements Serializable {

	/**
	 * These strings must stay equal to the column names ORMLite uses: the field names for the
	 * barcode and sequence columns, and the explicit columnName values of the two foreign fields.
	 * If a field is renamed without updating its string, queries that use the string break.
	 */
	public static final String COLUMN_BARCODE = "productBarcode";
	public static final String COLUMN_SECONDARY_BARCODE = "secondaryProductBarcode";
	public static final String COLUMN_PACKING_SEQUENCE = "packingSequence";
	public static final String COLUMN_PRODUCT_ID = "productId";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

	/**
	 * Gson skips transient fields by default, and so does Java serialization, so this key is never
	 * read from or written to JSON and gets its value only from the database's generated id.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private transient long id;

	@SerializedName("CPI")
	@DatabaseField(dataType = DataType.LONG, canBeNull = false)
	private long contentProductId;

	@SerializedName("DE")
	@DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
	private String description;

	@SerializedName("IN")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int inventoryQuantity;

	/**
	 * Holds the product id from JSON key "PI" only; it has no column, and saveUisContentList wraps
	 * it into the stored productDTO reference.
	 */
	@SerializedName("PI")
	private long productIDTemp;

	@SerializedName("PB")
	@DatabaseField(dataType = DataType.STRING, width = 30)
	private String productBarcode;

	@SerializedName("SB")
	@DatabaseField(dataType = DataType.STRING, width = 30)
	private String secondaryProductBarcode;

	@SerializedName("PS")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int packingSequence;

	/**
	 * noteNumber and deliveryPickUpDTO have no DatabaseField, so they live in memory only and are
	 * never filled when a row is loaded.
	 */
	private long noteNumber;

	private DeliveryPickUpDTO deliveryPickUpDTO;

	/**
	 * Only the referenced id goes into productId; foreignAutoRefresh makes ORMLite load the rest
	 * of the ProductDTO when a row is read, and the column definition declares that these rows are
	 * deleted with their product row.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_PRODUCT_ID,
			canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete cascade")
	private ProductDTO productDTO;

	/**
	 * Ties each row to the mobile-device record it arrived with; the cascade clause removes these
	 * rows together with that record.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true,
			columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false,
			columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceDataDTO;

	public UISContentDTO() {
	}

	public ProductDTO getProductDTO() {
		return productDTO;
	}

	public void setProductDTO(ProductDTO productDTO) {
		this.productDTO = productDTO;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getContentProductId() {
		return contentProductId;
	}

	public void setContentProductId(long contentProductId) {
		this.contentProductId = contentProductId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getInventoryQuantity() {
		return inventoryQuantity;
	}

	public void setInventoryQuantity(int inventoryQuantity) {
		this.inventoryQuantity = inventoryQuantity;
	}

	public String getProductBarcode() {
		return productBarcode;
	}

	public void setProductBarcode(String productBarcode) {
		this.productBarcode = productBarcode;
	}

	public DeliveryPickUpDTO getDeliveryPickUpDTO() {
		return deliveryPickUpDTO;
	}

	public void setDeliveryPickUpDTO(DeliveryPickUpDTO deliveryPickUpDTO) {
		this.deliveryPickUpDTO = deliveryPickUpDTO;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public String getSecondaryProductBarcode() {
		return secondaryProductBarcode;
	}

	public void setSecondaryProductBarcode(String secondaryProductBarcode) {
		this.secondaryProductBarcode = secondaryProductBarcode;
	}

	public int getPackingSequence() {
		return packingSequence;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public MobileDeviceDataDTO getMobileDeviceDataDTO() {
		return mobileDeviceDataDTO;
	}

	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}

	/**
	 * Expects soapObject to hold a "uisContentList" child whose properties are all SoapObjects,
	 * otherwise the cast throws. Rows are written one at a time as they are built, with no
	 * deletion beforehand and no transaction opened here.
	 */
	public static void getDTOFromSoap(SoapObject soapObject,
			MobileDeviceDataDTO mobileDeviceDataDTO) {
		SoapObject uisContentListObject = (SoapObject) soapObject
				.getProperty("uisContentList");
		for (int i = 0; i < uisContentListObject.getPropertyCount(); i++) {
			SoapObject uisContentObject = (SoapObject) uisContentListObject
					.getProperty(i);

			UISContentDTO uisContentDTO = new UISContentDTO();
			// Only the id is set on this ProductDTO; it supplies the foreign-key value, and the
			// product's other fields appear when the saved row is read back.
			uisContentDTO.setProductDTO(new ProductDTO(Utils.parseLongAttr(uisContentObject, "PI")));
			uisContentDTO.setContentProductId(Utils.parseLongAttr(uisContentObject, "CPI"));
			uisContentDTO.setDescription(Utils.parseStringAttr(uisContentObject, "DE"));
			uisContentDTO.setInventoryQuantity(Utils.parseIntAttr(uisContentObject, "IN"));
			// The two barcode columns may be null, unlike the columns filled above, and they are
			// read with a different parser from those required fields.
			uisContentDTO.setProductBarcode(Utils.safelyParseStringAttr(uisContentObject, "PB"));
			uisContentDTO.setSecondaryProductBarcode(Utils.safelyParseStringAttr(uisContentObject, "SB"));
			uisContentDTO.setPackingSequence(Utils.parseIntAttr(uisContentObject, "PS"));
			uisContentDTO.setMobileDeviceDataDTO(mobileDeviceDataDTO);

			DatabaseHelper.getInstance().getUISContentDBManager().createOrUpdate(uisContentDTO);
		}
	}

	public static void saveUisContentList(MobileDeviceRestDataDTO mobileDeviceDto) {
		// Runs before the empty check, so a payload whose list is null or empty leaves the table
		// empty instead of keeping the old content.
		DatabaseHelper.getInstance().getUISContentDBManager().deleteAllRecords();
		List<UISContentDTO> uisItemList = mobileDeviceDto.getUniqueItemServiceContentList();
		if (!Utils.isEmptyList(uisItemList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving uisContentList data");
			for (UISContentDTO uisContent : uisItemList){
				// Gson fills productIDTemp but cannot build the foreign object, so the reference
				// is created here before the row is stored.
				uisContent.setProductDTO(new ProductDTO(uisContent.productIDTemp));
				uisContent.setMobileDeviceDataDTO(mobileDeviceDto);
				DatabaseHelper.getInstance().getUISContentDBManager().createOrUpdate(uisContent);
			}
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving uisContentList data");
		}
	}
}
