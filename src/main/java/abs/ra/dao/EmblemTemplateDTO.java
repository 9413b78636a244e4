/*
 * Keeps the emblem templates of a mobile device data record as ORMLite rows, each tied by a
 * cascading foreign key to MobileDeviceDataDTO. Rows arrive through one of two paths.
 * getDTOFromSoap reads a SOAP response and saves each template as soon as it is parsed.
 * saveEmblemTemplateList first inactivates the templates linked to settled routes, then
 * batch-saves a list already deserialized by Gson using the short @SerializedName keys. Two
 * instances count as equal when their ids match, whatever their other fields hold.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.EmblemTemplateDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "EmblemTemplateDTO", daoClass = EmblemTemplateDBManager.class)
public class EmblemTemplateDTO implements Serializable {

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_CUSTOMER_ID = "customerID";
	public static final String COLUMN_TEMPLATECODE = "templateCode";
	public static final String COLUMN_ACTIVEYN = "activeYN";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

	/**
	 * The primary key comes from the server and is not generated by the database. createOrUpdate
	 * therefore uses it to decide whether to update an existing row or insert a new one.
	 */
	@DatabaseField(id = true, generatedId = false, canBeNull = false, dataType = DataType.LONG, columnName = COLUMN_ID)
	@SerializedName("ID")
	private long id;

	@DatabaseField(canBeNull = false, dataType = DataType.LONG, index = false, columnName = COLUMN_CUSTOMER_ID)
	@SerializedName("CU")
	private long customerID;

	/**
	 * The column is limited to 6 characters and cannot be null, so a template must have a code
	 * before it is saved.
	 */
	@DatabaseField(columnName = COLUMN_TEMPLATECODE, canBeNull = false, dataType = DataType.STRING, width = 6)
	@SerializedName("CO")
	private String templateCode;

	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	@SerializedName("DE")
	private String templateDescription;

	@DatabaseField(columnName = COLUMN_ACTIVEYN, canBeNull = false, dataType = DataType.BOOLEAN)
	@SerializedName("AC")
	private boolean activeYN;

	/**
	 * The mobile device data this emblem template belongs to; deleted together with it.
	 */
	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade",  foreignAutoRefresh = true)
	private MobileDeviceDataDTO mobileDeviceData;

	/* create default constructor */
	public EmblemTemplateDTO() {
		// A new template starts with id -1 until the server id is set. Saving it without setting
		// the id would create or overwrite the row with key -1.
		this(-1);
	}

	/**
	 * The Constructor. Sets the ID
	 * 
	 * @param id
	 */
	public EmblemTemplateDTO(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getTemplateDescription() {
		return templateDescription;
	}

	public void setTemplateDescription(String templateDescription) {
		this.templateDescription = templateDescription;
	}

	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(boolean activeYN) {
		this.activeYN = activeYN;
	}

	public MobileDeviceDataDTO getMobileDeviceData() {
		return mobileDeviceData;
	}

	public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}

	/**
	 * Reads the "emblemTemplateList" child of the response and maps the ID, CU, CO, DE and AC
	 * attributes of each entry onto a new template. Each template is linked to mdDto and written
	 * straight away, so an exception partway through leaves the earlier entries saved. An entry
	 * that is not a SoapObject makes the cast throw a ClassCastException.
	 */
	public static void getDTOFromSoap(SoapObject soap, MobileDeviceDataDTO mdDto) {
		SoapObject soap1 = (SoapObject) soap.getProperty("emblemTemplateList");
		EmblemTemplateDTO emblemTemplateDto;
		for (int i = 0; i < soap1.getPropertyCount(); i++) {
			SoapObject soap2 = (SoapObject) soap1.getProperty(i);
			emblemTemplateDto = new EmblemTemplateDTO();
			emblemTemplateDto.setId(Utils.safelyParseLongAttr(soap2, "ID"));
			emblemTemplateDto.setCustomerID(Utils.safelyParseLongAttr(soap2, "CU"));
			emblemTemplateDto.setTemplateCode(Utils.safelyParseStringAttr(soap2, "CO"));
			emblemTemplateDto.setTemplateDescription(Utils.safelyParseStringAttr(soap2, "DE"));
			emblemTemplateDto.setActiveYN(Utils.safelyParseBooleanAttr(soap2, "AC"));
			// The foreign key column cannot be null, so the owner must be set before the write.
			emblemTemplateDto.setMobileDeviceData(mdDto);
			DatabaseHelper.getInstance().getEmblemTemplateDBMgr().createOrUpdate(emblemTemplateDto);
		}
	}

	@Override
	public String toString() {
		// Returns the description as the display text. It is null when no description has been
		// set.
		return getTemplateDescription();
	}

	/**
	 * Runs in this order: when there are settled route ids, the records linked to them are
	 * inactivated first; then any incoming templates are linked to the REST DTO and written in one
	 * batch. If the incoming list is empty, only the inactivation step runs.
	 */
	public static void saveEmblemTemplateList(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		final List<Long> allSettledRoutesIDList = DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();
		if (!Utils.isEmptyList(allSettledRoutesIDList)) {
			DatabaseHelper.getInstance().getEmblemTemplateDBMgr().inactivateAllRecords(allSettledRoutesIDList);
		}

		final List<EmblemTemplateDTO> emblemTemplateDTOList = mobileDeviceRestDataDTO.getEmblemTemplateList();
		if (!Utils.isEmptyList(emblemTemplateDTOList)) {
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving emblem template list");
			for (final EmblemTemplateDTO emblemTemplateDTO : emblemTemplateDTOList) {
				// MobileDeviceRestDataDTO is passed where a MobileDeviceDataDTO is expected, so
				// every saved template points at that REST DTO's id.
				emblemTemplateDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
			}
			DatabaseHelper.getInstance().getEmblemTemplateDBMgr().createOrUpdateListOfRecordsInBatch(emblemTemplateDTOList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving emblem template list");
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		final EmblemTemplateDTO that = (EmblemTemplateDTO) o;
		// Equality uses only the id, which matches hashCode below. Two copies of the same server
		// record are equal even when their codes or active flags differ.
		return id == that.id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}
}
