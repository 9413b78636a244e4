/*
 * Stores modification groups (a server id and a description of up to 30 characters) in a local
 * table, each row tied to the device-data record it arrived with. A SOAP loader walks a response
 * and writes each item on its own. A REST loader takes the list already decoded from a payload,
 * links every entry to that payload and writes them all in one batch. Both write through the
 * manager held by the DatabaseHelper singleton.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ModificationGroupDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ModificationGroupDBManager.class, tableName = "ModificationGroupDTO")
public class ModificationGroupDTO implements Serializable {
	
	/**
	 * Must equal the columnName given to the mobileDeviceDataDTO field below, so queries can name
	 * that foreign-key column without repeating the literal.
	 */
	public final static String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobileDeviceDataDto_id";
	
    /**
     * The id comes from the server ("ID" in both SOAP and JSON) and is not generated locally, so
     * it is also the key createOrUpdate matches on.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, id = true)
	@SerializedName("ID")
	private long id ;
	
	@DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
	@SerializedName("GD")
	private String modGroupDesc ;
	
	/**
	 * Only the parent's id is stored in this column; foreignAutoRefresh loads the full parent when
	 * a row is read, and the SQL definition deletes these rows when the parent row is deleted.
	 */
	@DatabaseField(canBeNull = false, foreign= true, foreignAutoRefresh=true, columnName=COLUMN_NAME_MOBILE_DEVICEDATADTO_ID, 
			columnDefinition="long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceDataDTO ;

	/**
	 * -1 marks an object whose id has not been set yet; both loaders overwrite it.
	 */
	public ModificationGroupDTO() {
		this(-1) ;
	}
	
	public ModificationGroupDTO(long id) {
		this.id = id ;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getModGroupDesc() {
		return modGroupDesc;
	}

	public void setModGroupDesc(String modGroupDesc) {
		this.modGroupDesc = modGroupDesc;
	}

	public MobileDeviceDataDTO getMobileDeviceDataDTO() {
		return mobileDeviceDataDTO;
	}

	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}

	/**
	 * Expects a "modificationGroupList" child whose properties are each a SoapObject with "ID" and
	 * "GD". Each item is saved as soon as it is parsed, so a failure partway leaves the earlier
	 * items already written.
	 */
	public static void getDTOFromSoap(SoapObject response, MobileDeviceDataDTO mobileDeviceDataDTO) {
		SoapObject soapList = (SoapObject) response.getProperty("modificationGroupList") ;
		for (int i = 0; i < soapList.getPropertyCount(); i++) {
			SoapObject soapItem = (SoapObject) soapList.getProperty(i) ;
			ModificationGroupDTO modGroup = new ModificationGroupDTO() ;
			modGroup.setId(Utils.parseLongAttr(soapItem, "ID")) ;
			modGroup.setModGroupDesc(Utils.parseStringAttr(soapItem, "GD")) ;
			modGroup.setMobileDeviceDataDTO(mobileDeviceDataDTO);
			DatabaseHelper.getInstance().getModificationGroupDBManager().createOrUpdate(modGroup) ;
		}
	}
	
	public static void saveModificationGroupList(MobileDeviceRestDataDTO modDataDTO){
		List<ModificationGroupDTO> dtoList = modDataDTO.getModificationGroupList();
		// A list that Utils.isEmptyList rejects skips both log lines and the database call.
		if( !Utils.isEmptyList(dtoList)){
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving modification data");
			// The parent link must be set before saving because its column cannot be null. The
			// REST payload itself becomes the parent, which compiles only because
			// MobileDeviceRestDataDTO is a MobileDeviceDataDTO subtype.
			for(ModificationGroupDTO group : dtoList){
				group.setMobileDeviceDataDTO(modDataDTO);
			}
			DatabaseHelper.getInstance().getModificationGroupDBManager().createOrUpdateListOfRecordsInBatch(dtoList);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving modification data");
		}
	}
}
