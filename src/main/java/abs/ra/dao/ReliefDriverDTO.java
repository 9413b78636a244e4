/*
 * Holds one relief driver (id, name and number) and replaces the whole ReliefDriverDTO table from
 * either a SOAP reply or a REST payload. Both loaders delete every stored driver before writing
 * the new list, so the table mirrors the latest download.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.ReliefDriverDBManager;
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

@DatabaseTable(daoClass = ReliefDriverDBManager.class, tableName = "ReliefDriverDTO")
public class ReliefDriverDTO implements Serializable{

    /**
     * Two integer code pairs and a string key; the request and response pairs share the values 1
     * and 2.
     */
    public static final int REQUEST_RELIEF_DRIVER_DIALOG = 2;
    public static final int RESPONSE_RELIEF_DRIVER_DIALOG = 2;
    public static final int RESPONSE_RELIEF_DRIVER = 1;
    public static final int REQUEST_RELIEF_DRIVER = 1;
    public static final String KEY_RELIEF_DRIVER = "reliefDriver";

    /**
     * The primary key comes from the server under "ORG" and is not generated locally.
     */
    @SerializedName("ORG")
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull = false)
    private long originalID;

    @SerializedName("NM")
    @DatabaseField(dataType = DataType.STRING, canBeNull = false)
    private String name;

    @SerializedName("DNR")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false)
    private long driverNumber;

    public long getOriginalID() {
        return originalID;
    }

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(long driverNumber) {
        this.driverNumber = driverNumber;
    }

    /**
     * Parses every child of "reliefDriversList" before touching the database, so a cast failure
     * during parsing leaves the stored drivers intact. Only then are all rows deleted and the new
     * list written in one batch. Nothing is returned; the results exist only in the table, and an
     * empty child list still clears it.
     */
    public static void getDTOFromSoap(SoapObject root) {
        ReliefDriverDTO reliefDriverDTO;
        SoapObject parentObj = (SoapObject) root.getProperty("reliefDriversList");
        List<ReliefDriverDTO> reliefDriversList = new ArrayList<>();
        for (int i = 0; i < parentObj.getPropertyCount(); i++) {
            SoapObject obj = (SoapObject) parentObj.getProperty(i);
            reliefDriverDTO = new ReliefDriverDTO();
            reliefDriverDTO.setDriverNumber(Utils.safelyParseLongAttr(obj, "DNR"));
            reliefDriverDTO.setName(Utils.safelyParseStringAttr(obj, "NM"));
            reliefDriverDTO.setOriginalID(Utils.safelyParseLongAttr(obj, "ORG"));
            reliefDriversList.add(reliefDriverDTO);
        }
        DatabaseHelper.getInstance().getReliefDriverDBManager().deleteAllRecords();
        DatabaseHelper.getInstance().getReliefDriverDBManager().createOrUpdateListOfRecordsInBatch(reliefDriversList);
    }

    public static void saveReliefDriverList(MobileDeviceRestDataDTO mobileDeviceDTO) {
        List<ReliefDriverDTO> reliefDriverDTOS = mobileDeviceDTO.getReliefDriversList();
        // The delete runs before the emptiness check, so a list that Utils.isEmptyList reports as
        // empty clears all stored drivers and writes nothing.
        DatabaseHelper.getInstance().getReliefDriverDBManager().deleteAllRecords();
        if (!Utils.isEmptyList(reliefDriverDTOS)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving relief drivers data");
            DatabaseHelper.getInstance().getReliefDriverDBManager().createOrUpdateListOfRecordsInBatch(reliefDriverDTOS);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving relief drivers data");
        }
    }
}
