/*
 * Loads grade records sent by the server and stores them locally. The records arrive either as
 * SOAP elements or as objects already built from JSON under the short keys ID, GC, SD, PR and NG.
 * Both loaders mark each grade active and link it to the device data record it came with before
 * storing it through the grade manager's create-or-update. Only the REST loader first inactivates
 * all stored grades, so grades missing from a new list stay in the table but inactive. Equality
 * and hashing use the id alone.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.GradeDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "GradeDTO", daoClass = GradeDBManager.class)
public class GradeDTO implements Serializable
{
	public static final String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobileDeviceDataDto_id";
	public static final String COLUMN_NAME_PRIORITY = "priority";
	
	/**
	 * The id is not generated locally; it is the server's "ID" value, so create-or-update
	 * overwrites any stored row with the same id.
	 */
	@DatabaseField(id = true, dataType = DataType.LONG, canBeNull = false)
    @SerializedName("ID")
    private long id;

	/**
	 * The column is declared one character wide.
	 */
	@DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 1)
    @SerializedName("GC")
	private String gradeCode;

	@DatabaseField(dataType = DataType.STRING, width = 30)
    @SerializedName("SD")
	private String gradeDescription;
	

	@DatabaseField(columnName = COLUMN_NAME_PRIORITY, canBeNull = false, dataType = DataType.INTEGER)
	@SerializedName("PR")
	private int priority;

	/** Flag to distinguish new garments grades from other kind of grades. **/
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	@SerializedName("NG")
	private boolean newGarment;

	/**
	 * This field has no serialized name, so it is never filled from JSON; both loaders set it to
	 * true themselves.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean activeYN;
	
	/* Foreign objects */	
	@DatabaseField(columnName = COLUMN_NAME_MOBILE_DEVICEDATADTO_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true,
			columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
	private MobileDeviceDataDTO mobileDeviceDataDTO;
	
	public GradeDTO()
	{
		// An id of -1 marks a grade with no server identity, and toString returns an empty string
		// for it.
		this(-1);
	}
	
	public GradeDTO(long id) 
	{
		this.id = id;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getGradeCode()
	{
		return gradeCode;
	}

	public void setGradeCode(String gradeCode)
	{
		this.gradeCode = gradeCode;
	}

	public String getGradeDescription()
	{
		return gradeDescription;
	}

	public void setGradeDescription(String gradeDescription)
	{
		this.gradeDescription = gradeDescription;
	}

	/**
	 * @return the priority
	 */
	public int getPriority() 
	{
		return priority;
	}

	/**
	 * @param priority the priority to set
	 */
	public void setPriority(int priority) 
	{
		this.priority = priority;
	}

	public boolean isNewGarment()
	{
		return newGarment;
	}

	public void setNewGarment(boolean newGarment)
	{
		this.newGarment = newGarment;
	}
	
    public boolean isActiveYN()
    {
        return activeYN;
    }
	
    public void setActiveYN(boolean activeYN)
    {
        this.activeYN = activeYN;
    }		    
    
	/**
	 * @return the mobileDeviceDataDTO
	 */
	public MobileDeviceDataDTO getMobileDeviceDataDTO() 
	{
		return mobileDeviceDataDTO;
	}

	/**
	 * @param mobileDeviceDataDTO the mobileDeviceDataDTO to set
	 */
	public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) 
	{
		this.mobileDeviceDataDTO = mobileDeviceDataDTO;
	}

	/**
	 * Builds one grade per child of "gradeList", casting each child to SoapObject, and stores each
	 * one as soon as it is built. Unlike saveGradeList, it leaves previously stored grades active.
	 */
	public static void getDTOFromSoap(SoapObject envelope, MobileDeviceDataDTO mobileDeviceDataDTO) 
	{
		/* Get the grades' soap list */
		SoapObject gradesList = (SoapObject)envelope.getProperty("gradeList");
		for(int i = 0; i < gradesList.getPropertyCount(); i++) 
		{
			/* Get a grade */
			SoapObject gradeObject = (SoapObject)gradesList.getProperty(i);
			GradeDTO grade = new GradeDTO();
			grade.setId(Utils.parseLongAttr(gradeObject, "ID"));
			grade.setGradeCode(Utils.parseStringAttr(gradeObject, "GC"));
			grade.setGradeDescription(Utils.parseStringAttr(gradeObject, "SD"));
			grade.setPriority(Utils.parseIntAttr(gradeObject, "PR"));
			grade.setNewGarment(Utils.parseBooleanAttr(gradeObject, "NG"));
			// The SOAP payload carries no active flag, so every received grade counts as active.
			grade.setActiveYN(true);
			grade.setMobileDeviceDataDTO(mobileDeviceDataDTO);
			/* Insert the grade into the DB */
			DatabaseHelper.getInstance().getGradeDBManager().createOrUpdate(grade);
		}			
	}
	
	@Override
	public String toString()
	{
		// For example, a grade with code "A" and description "Good" gives "A - Good", while the
		// default grade with id -1 gives "".
		if (getId() != -1)
			return getGradeCode() + " - " + getGradeDescription();
		else
			return "";
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = true;

		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		GradeDTO object = (GradeDTO) obj;
		// The code, description, priority and flags are ignored, so two instances with the same id
		// compare equal.
		if (getId() != object.getId())
			result = false;

		return result;
	}

	@Override
	public int hashCode()
	{
		// The hash is built from the id alone, which keeps it consistent with equals.
		return Objects.hash(id);
	}

    /**
     * Inactivates all current grades and inserts the new ones
     */
    public static void saveGradeList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO)
    {
        /* First inactive all grades */
        DatabaseHelper.getInstance().getGradeDBManager().inactivateAllRecords();
        // The grades here were already built from JSON, so only the active flag and owner link
        // still need setting.
        final List<GradeDTO> gradeList = mobileDeviceRestDataDTO.getGradeList();
        // When the list is null or empty, nothing is written, and every grade stays inactive after
        // the first step.
        if (gradeList != null && !gradeList.isEmpty())
        {
            for (GradeDTO gradeDTO : gradeList)
            {
                gradeDTO.setActiveYN(true);
                // The REST response object is passed as the owning device data record, which
                // relies on MobileDeviceRestDataDTO being a subtype of MobileDeviceDataDTO.
                gradeDTO.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);
            }

            // The whole list is written in one batch instead of one call per record.
            DatabaseHelper.getInstance().getGradeDBManager().createOrUpdateListOfRecordsInBatch(gradeList);
        }
    }    	
}
