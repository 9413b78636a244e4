/*
 * Represents a transport item of a stop, optionally pointing at a container type. Its id comes
 * from the server (TID) rather than being generated. On the SOAP path, getDTOFromSoap builds items
 * that already carry their stop and a ContainerTypeDTO made from CID. On the JSON path, Gson fills
 * containerTypeIDTemp and the stop keeps the items in a temporary list. assignTransportItemList
 * later links each item to its stop and container type and adds them to the stop's
 * transportItemsList collection.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransportItemsDBManager;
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

/**
 * Transport item of a stop, referencing its container type.
 */
@DatabaseTable(daoClass = TransportItemsDBManager.class, tableName = "TransportItemDTO")
public class TransportItemDTO implements Serializable {

	public static final String	COLUMN_NAME_CONTAINERTYPEDTO_ID	= "containerTypeDto_id";
	public static final String	COLUMN_NAME_STOPDTO_ID			= "stopDto_id";
	public static final String	COLUMN_NAME_IDCODE				= "idCode";

	/**
	 * The primary key is assigned by the caller, not generated, so the -1 from the no-argument
	 * constructor must be replaced before saving.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, generatedId = false, canBeNull = false)
	@SerializedName("TID")
	private long				id;

	@DatabaseField(foreign = true, columnDefinition = "long references StopDTO(id) on delete cascade", columnName = COLUMN_NAME_STOPDTO_ID, canBeNull = false)
	private StopDTO				stop;

	/**
	 * Transient, so Gson and Java serialization skip it; the JSON container id arrives through
	 * containerTypeIDTemp instead.
	 */
	@DatabaseField(foreign = true, columnDefinition = "long references ContainerTypeDTO(id) on delete cascade", columnName = COLUMN_NAME_CONTAINERTYPEDTO_ID, canBeNull = true, foreignAutoRefresh = true)
	private transient ContainerTypeDTO			containerType;

	@DatabaseField(dataType = DataType.STRING, columnName = COLUMN_NAME_IDCODE, width = 24, canBeNull = false)
	@SerializedName("IC")
	private String				idCode;

	private String				containerDesc;
	
	// Container type id read from JSON; turned into containerType when the item is assigned to a stop
	@SerializedName("CID")
	private long				containerTypeIDTemp;

	/**
	 * Constructor with no args. Uses -1 as a placeholder ID.
	 */
	public TransportItemDTO() {
		// -1 marks an item whose server id is not yet known; getDTOFromSoap overwrites it with
		// TID.
		this(-1);
	}
	
	public TransportItemDTO(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public StopDTO getStop() {
		return stop;
	}

	public void setStop(StopDTO stop) {
		this.stop = stop;
	}

	public ContainerTypeDTO getContainerType() {
		return containerType;
	}

	public void setContainerType(ContainerTypeDTO containerType) {
		this.containerType = containerType;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public String getContainerDesc() {
		return containerDesc;
	}

	public void setContainerDesc(String containerDesc) {
		this.containerDesc = containerDesc;
	}

	public long getContainerTypeIDTemp() {
		return containerTypeIDTemp;
	}

	public void setContainerTypeIDTemp(long containerTypeIDTemp) {
		this.containerTypeIDTemp = containerTypeIDTemp;
	}

	public static ArrayList<TransportItemDTO> getDTOFromSoap(SoapObject soapObject, StopDTO stopDTO) {
		ArrayList<TransportItemDTO> resultList = new ArrayList<TransportItemDTO>();

		SoapObject codesToMapSoap = (SoapObject) soapObject.getProperty("transportItemsList");

		for (int i = 0; i < codesToMapSoap.getPropertyCount(); ++i) {
			SoapObject itemSoap = (SoapObject) codesToMapSoap.getProperty(i);
			TransportItemDTO dto = new TransportItemDTO();
			dto.setId(Utils.safelyParseLongAttr(itemSoap, "TID"));
			// Creates a container type object from the CID id; the foreign column stores that id.
			dto.setContainerType(new ContainerTypeDTO(Utils.safelyParseLongAttr(itemSoap, "CID")));
			dto.setStop(stopDTO);
			dto.setIdCode(Utils.safelyParseStringAttr(itemSoap, "IC"));

			resultList.add(dto);
		}

		// As in the other loaders, an empty result is returned as null.
		return resultList.isEmpty() ? null : resultList;
	}
	
	/**
	 * Does nothing when the stop's temporary list is null or empty; otherwise any SQLException
	 * from preparing the collection propagates.
	 */
	public static void assignTransportItemList(StopDTO dto) throws SQLException {
		List<TransportItemDTO> transportItemsListTemp = dto.getTransportItemsListTemp();
		
		if (transportItemsListTemp != null && !transportItemsListTemp.isEmpty()) {
			for (TransportItemDTO ttrd : transportItemsListTemp) {
				ttrd.setStop(dto);
				// Turns the JSON container id into a container type reference; an absent CID
				// leaves 0.
				ttrd.setContainerType(new ContainerTypeDTO(ttrd.getContainerTypeIDTemp()));
			}
			
			// Runs before addAll so that getTransportItemsList returns the collection prepared for
			// "transportItemsList".
			DatabaseHelper.getInstance().getStopDbMgr().assignEmptyForeignCollection(dto, "transportItemsList");
			
			dto.getTransportItemsList().addAll(transportItemsListTemp);
		}
	}
}
