/*
 * Stores lockers tied to customers, keyed by a server-supplied id and linked to the mobile device
 * data with a cascading foreign key. SOAP parsing writes each locker to the database as soon as it
 * is read. The REST path first deactivates lockers for settled routes, then batch-saves the
 * incoming list. Every locker received from either path is marked active.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.LockerDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "LockerDTO", daoClass = LockerDBManager.class)
public class LockerDTO implements Serializable {
	
	/**
	 * The id comes from the server and is not generated. The constructors default it to -1 until a
	 * value is set.
	 */
	@DatabaseField(id = true, canBeNull = false, generatedId = false, dataType = DataType.LONG)
	@SerializedName("ID")
	private long id;
	
	@DatabaseField(columnName = COLUMN_CUSTOMER_ID, canBeNull = false, dataType = DataType.LONG, index = false)
	@SerializedName("CU")
	private long customerID;
	
	/**
	 * Bank and locker columns are limited to six characters, and only bank may be null.
	 */
	@DatabaseField(columnName = COLUMN_BANK, canBeNull = true, dataType = DataType.STRING, width = 6)
	@SerializedName("BA")
	private String bank;
	
	@DatabaseField(columnName = COLUMN_LOCKER, canBeNull = false, dataType = DataType.STRING, width = 6)
	@SerializedName("LO")
	private String locker;
		
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	@SerializedName("AC")
	private boolean activeYN;

	/**
	 * With foreignAutoRefresh on, ORMLite loads the referenced MobileDeviceDataDTO whenever a
	 * locker is read, which costs an extra query per locker.
	 */
	@DatabaseField(columnName = COLUMN_MOBILEDEVICEDATA_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceData;

	public static final String COLUMN_CUSTOMER_ID = "customerID";
	public static final String COLUMN_BANK = "bank";
	public static final String COLUMN_LOCKER = "locker";
	public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
	
	public LockerDTO() {
		this(-1);
	}

	public LockerDTO(final long id) {
		super();
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}
	
	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}
	
	public String getBank() {
		return bank;
	}

	public void setBank(final String bank) {
		this.bank = bank;
	}
	
	public String getLocker() {
		return locker;
	}

	public void setLocker(final String locker) {
		this.locker = locker;
	}

	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(final boolean activeYN) {
		this.activeYN = activeYN;
	}
	
	public MobileDeviceDataDTO getMobileDeviceData() {
		return this.mobileDeviceData;
	}

	public void setMobileDeviceData(final MobileDeviceDataDTO mobileDeviceData) {
		this.mobileDeviceData = mobileDeviceData;
	}
	
	/**
	 * Returns nothing despite its name. It calls createOrUpdate once per locker instead of
	 * batching, and it reads "lockerList" without checking that it exists, so a response without
	 * that node fails here.
	 */
	public static void getDTOFromSoap(final SoapObject input, final MobileDeviceDataDTO mobileDeviceDataDTO) {
		final SoapObject lockerListSchema = (SoapObject) input.getProperty("lockerList");
		int count = lockerListSchema.getPropertyCount();
		for (int i = 0; i < count; ++i) {
			final SoapObject lockerObj = (SoapObject) lockerListSchema.getProperty(i);
			final LockerDTO lockerDTO = new LockerDTO();
			lockerDTO.setId(Utils.safelyParseLongAttr(lockerObj, "ID"));
			lockerDTO.setCustomerID(Utils.safelyParseLongAttr(lockerObj, "CU"));
			lockerDTO.setBank(Utils.safelyParseStringAttr(lockerObj, "BA"));
			lockerDTO.setLocker(Utils.safelyParseStringAttr(lockerObj, "LO"));
			lockerDTO.setActiveYN(true); //we assume that data from the RAServer is active
			lockerDTO.setMobileDeviceData(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getLockerDBMgr().createOrUpdate(lockerDTO);
		}
	}
	
	/**
	 * The order matters: deactivation runs first and the upsert runs second, setting activeYN
	 * true. A locker that is both in a settled route and in the incoming list therefore ends up
	 * active.
	 */
	public static void saveLockerList(final MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
		// inactivate lockers of all settled routes
		List<Long> routeIDList = DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();

		// Skips the deactivation call when there are no settled routes.
		if (!Utils.isEmptyList(routeIDList)) {
			DatabaseHelper.getInstance().getLockerDBMgr().inactivateAllRecords(routeIDList);
		}
		
		List<LockerDTO> lockerDtoList = mobileDeviceRestDataDTO.getLockerList();
		// With no incoming lockers, only the deactivation step takes effect.
		if (!Utils.isEmptyList(lockerDtoList)) {
			for (LockerDTO lockerDTO : lockerDtoList) {
				lockerDTO.setActiveYN(true);
				lockerDTO.setMobileDeviceData(mobileDeviceRestDataDTO);
			}
			DatabaseHelper.getInstance().getLockerDBMgr().createOrUpdateListOfRecordsInBatch(lockerDtoList);
		}
	}

}
