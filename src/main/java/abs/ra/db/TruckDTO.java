/*
 * Maps an active truck, with its id, code and description, to an ORMLite table and to the Gson
 * keys ID, CD and DS. Trucks arrive either from a SOAP activeTruckList, stored one by one, or from
 * a REST payload, stored as a batch. Both paths upsert, and neither deletes trucks missing from
 * the new data.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "TruckDTO", daoClass = TruckDBManager.class)
public class TruckDTO implements Serializable
{
    
    public static final String COLUMN_NAME_CODE = "code";
    
    /**
     * The id is assigned from the incoming data rather than generated, so repeated loads of the
     * same truck update the one row keyed by that id.
     */
    @DatabaseField(canBeNull = false, id = true, dataType = DataType.LONG)
    @SerializedName("ID")
    private long id;
    
    /**
     * code holds up to 12 characters and description up to 30, and neither may be null.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 12, columnName = COLUMN_NAME_CODE)
    @SerializedName("CD")
    private String code;
    
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 30)
    @SerializedName("DS")
    private String description;
    
    public long getId()
    {
        return id;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }
    
    public String getCode()
    {
        return code;
    }
    
    public void setCode(String truckCode)
    {
        this.code = truckCode;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public static void getDTOFromSoap(SoapObject soapJSonObject)
    {
        SoapObject activeTruckList = (SoapObject) soapJSonObject.getProperty("activeTruckList");
        // Each child property of activeTruckList becomes one truck, read with the same ID, CD and
        // DS names that Gson uses for the REST form.
        for (int jsonObject = 0; jsonObject < activeTruckList.getPropertyCount(); jsonObject++)
        {
            SoapObject activeTruckLst = (SoapObject) activeTruckList.getProperty(jsonObject);
            TruckDTO truckDTO = new TruckDTO();
            truckDTO.setId(Utils.safelyParseLongAttr(activeTruckLst, "ID"));
            truckDTO.setCode(Utils.safelyParseStringAttr(activeTruckLst, "CD"));
            truckDTO.setDescription(Utils.safelyParseStringAttr(activeTruckLst, "DS"));
            DatabaseHelper.getInstance().getTruckDBManager().createOrUpdate(truckDTO);
        }
    }
    
    public static void saveActiveTruckList(MobileDeviceRestDataDTO mobileDeviceData)
    {
        List<TruckDTO> trucks = mobileDeviceData.getActiveTruckList();
        // A null or empty list changes nothing, and the stored trucks stay as they were.
        if (trucks != null && !trucks.isEmpty())
        {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "Start saving active truck list");
            DatabaseHelper.getInstance().getTruckDBManager().createOrUpdateListOfRecordsInBatch(trucks);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "End saving active truck  list");
        }
    }
}
