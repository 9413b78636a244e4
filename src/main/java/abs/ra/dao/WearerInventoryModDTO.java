/*
 * Stores the modifications attached to a wearer inventory entry, each row linking that entry to a
 * modification group and a modification. WearerInventoryDTO calls getDTOFromSoap for SOAP payloads
 * and saveWearerInventoryModList for Gson payloads, in each case only after the parent entry has
 * been saved. Both methods set the parent and build group and modification references from bare
 * ids before saving.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerInventoryModDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Besides the generated id, only the three references are columns; the temp fields come from Gson
 * and are not stored.
 */
@DatabaseTable(daoClass = WearerInventoryModDBManager.class, tableName = "WearerInventoryModDTO")
public class WearerInventoryModDTO implements Serializable {

	public static final String COLUMN_NAME_WEARER_INVENTORY_ID = "wearerInventoryId";
	public static final String COLUMN_NAME_MODIFICATION_GROUP_ID = "modificationGroupId";
	public static final String COLUMN_NAME_MODIFICATION_ID = "modificationId";

	@SerializedName("ID")
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	/**
	 * Required and cascading: deleting the inventory entry's row removes its modification rows,
	 * and the parent must be set before any save.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references WearerInventoryDTO(id) on delete cascade", foreign = true, columnName = COLUMN_NAME_WEARER_INVENTORY_ID, foreignAutoRefresh = true)
	private WearerInventoryDTO wearerInventoryDTO;

	/* temp field */
	@SerializedName("WI")
	private long wearerInventoryIDTemp;

	/* temp field */
	@SerializedName("GI")
	private long modificationGroupIDTemp;

	@DatabaseField(canBeNull = false, columnDefinition = "long references ModificationGroupDTO(id)", foreign = true, columnName = COLUMN_NAME_MODIFICATION_GROUP_ID, foreignAutoRefresh = true)
	private ModificationGroupDTO modificationGroupDTO;

	/* temp field */
	@SerializedName("MI")
	private long modificationIDTemp;

	@DatabaseField(canBeNull = false, columnDefinition = "long references ModificationDTO(id)", foreign = true, columnName = COLUMN_NAME_MODIFICATION_ID, foreignAutoRefresh = true)
	private ModificationDTO modificationDTO;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public WearerInventoryDTO getWearerInventoryDTO() {
		return wearerInventoryDTO;
	}

	public void setWearerInventoryDTO(WearerInventoryDTO wearerInventoryDTO) {
		this.wearerInventoryDTO = wearerInventoryDTO;
	}

	public ModificationGroupDTO getModificationGroupDTO() {
		return modificationGroupDTO;
	}

	public void setModificationGroupDTO(ModificationGroupDTO modificationGroupDTO) {
		this.modificationGroupDTO = modificationGroupDTO;
	}

	public ModificationDTO getModificationDTO() {
		return modificationDTO;
	}

	public void setModificationDTO(ModificationDTO modificationDTO) {
		this.modificationDTO = modificationDTO;
	}

	/**
	 * Reads every child of wearerInvModList; the id is never set, so each child reaches
	 * createOrUpdate with the default id 0 rather than a stored one. GI and MI go through
	 * parseLongAttr, not the safely variants used for the parent entry.
	 */
	public static void getDTOFromSoap(SoapObject rootWearerInventoryDto, WearerInventoryDTO wearerInventoryDTO) {
		SoapObject wearerInvModList = (SoapObject) rootWearerInventoryDto.getProperty("wearerInvModList");
		for (int i = 0; i < wearerInvModList.getPropertyCount(); i++) {
			SoapObject root = (SoapObject) wearerInvModList.getProperty(i);

			WearerInventoryModDTO wearerInventoryModDTO = new WearerInventoryModDTO();
			wearerInventoryModDTO.setWearerInventoryDTO(wearerInventoryDTO);
			wearerInventoryModDTO.setModificationGroupDTO(new ModificationGroupDTO(Utils.parseLongAttr(root, "GI")));
			wearerInventoryModDTO.setModificationDTO(new ModificationDTO(Utils.parseLongAttr(root, "MI")));

			DatabaseHelper.getInstance().getWearerInventoryModDBManager().createOrUpdate(wearerInventoryModDTO);
		}
	}

	/**
	 * Gson path: the list was filled from the payload, so each element only needs its parent set
	 * and its references rebuilt from the temp ids. A null or empty list does nothing.
	 */
	public static void saveWearerInventoryModList(WearerInventoryDTO wearerInventoryDTO) {
		List<WearerInventoryModDTO> wearerInvModifications = wearerInventoryDTO.getWearerInvModifications();
		if (!Utils.isEmptyList(wearerInvModifications)) {
			for (WearerInventoryModDTO wearerInventoryModDTO : wearerInvModifications) {
				wearerInventoryModDTO.setWearerInventoryDTO(wearerInventoryDTO);
				wearerInventoryModDTO.setModificationGroupDTO(new ModificationGroupDTO(wearerInventoryModDTO.modificationGroupIDTemp));
				wearerInventoryModDTO.setModificationDTO(new ModificationDTO(wearerInventoryModDTO.modificationIDTemp));
			}
			// One batch save after the loop, so every element is fully prepared before any is
			// written.
			DatabaseHelper.getInstance().getWearerInventoryModDBManager().createOrUpdateListOfRecordsInBatch(wearerInvModifications);
		}
	}

}
