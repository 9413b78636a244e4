/*
 * Maps one stop action order entry, an internal reference paired with an integer order, to an
 * ORMLite table and to the Gson keys IR and OR. Two static loaders fill the table. One walks a
 * SOAP stopActionOrderList and upserts each entry; the other replaces the whole table from a REST
 * payload. Both reset the application's stop actions order map to an empty TreeMap, so no ordering
 * built from the old rows is kept in memory.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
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
import java.util.TreeMap;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "StopActionOrderDTO", daoClass = StopActionOrderDBManager.class)
public class StopActionOrderDTO implements Serializable
{
    /**
     * Public column names that must stay equal to the columnName values used on the fields below.
     */
    public static final String COLUMN_ORDER = "order";
    public static final String COLUMN_INTERNAL_REF = "internalRef";
    
    /**
     * Generated by the database on insert, so entries loaded from SOAP or REST carry no id of
     * their own.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;
    @SerializedName("IR")
    @DatabaseField(columnName = COLUMN_INTERNAL_REF, dataType = DataType.STRING, canBeNull = false, width = 40)
    private String internalRef;
    @SerializedName("OR")
    @DatabaseField(columnName = COLUMN_ORDER, dataType = DataType.INTEGER, canBeNull = false)
    private int order;
    
    public String getInternalRef()
    {
        return internalRef;
    }
    
    public void setInternalRef(String internalRef)
    {
        this.internalRef = internalRef;
    }
    
    public int getOrder()
    {
        return order;
    }
    
    public void setOrder(int order)
    {
        this.order = order;
    }
    
    public long getId()
    {
        return id;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }
    
    public static void getDTOFromSoap(SoapObject soapJSonObject)
    {
        SoapObject stopActionOrderList = (SoapObject) soapJSonObject.getProperty("stopActionOrderList");
        // Each child property of stopActionOrderList becomes one row, and existing rows are not
        // deleted first, unlike in saveStopActionOrderList.
        for (int jsonObject = 0; jsonObject < stopActionOrderList.getPropertyCount(); jsonObject++)
        {
            SoapObject stopActionOrderLst = (SoapObject) stopActionOrderList.getProperty(jsonObject);
            StopActionOrderDTO stopActionOrder = new StopActionOrderDTO();
            stopActionOrder.setInternalRef(Utils.safelyParseStringAttr(stopActionOrderLst, "IR"));
            stopActionOrder.setOrder(Utils.safelyParseIntAttr(stopActionOrderLst, "OR"));
            DatabaseHelper.getInstance().getStopActionOrderDBManager().createOrUpdate(stopActionOrder);
        }
        // The map is cleared only after every entry is stored, so an exception in the loop leaves
        // the old map in place.
        RouteAssistantApp.setStopActionsOrder(new TreeMap<>());
    }
    
    public static void saveStopActionOrderList(MobileDeviceRestDataDTO mobileDeviceData)
    {
        RouteAssistantApp.setStopActionsOrder(new TreeMap<>());
        // Every stored order is removed before the new list is written, so a null or empty list
        // leaves the table empty.
        DatabaseHelper.getInstance().getStopActionOrderDBManager().deleteAllRecords();
        List<StopActionOrderDTO> stopActionOrderLst = mobileDeviceData.getStopActionOrderList();
        if (stopActionOrderLst != null && !stopActionOrderLst.isEmpty())
        {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "Start saving stop action order list");
            DatabaseHelper.getInstance().getStopActionOrderDBManager().createOrUpdateListOfRecordsInBatch(stopActionOrderLst);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": " + "End saving stop action order list");
        }
    }
}
