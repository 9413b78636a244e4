/*
 * Stores truck stock rows (an id, a product code and an optional description) in a local ORMLite
 * table, with the same fields mapped to the JSON names ID, PC and PD. Rows arrive in one of two
 * ways. The SOAP path reads every element of the "truckStockList" property and writes each one
 * with its own createOrUpdate call. The REST path hands the whole list to the manager's batch
 * save. Both paths reach the table through the TruckStockDBManager held by the DatabaseHelper
 * singleton.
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

@DatabaseTable(daoClass = TruckStockDBManager.class, tableName = "TruckStockDTO")
public class TruckStockDTO implements Serializable {

    /**
     * The id is the primary key and comes from the incoming data rather than being generated, so
     * an incoming row with an existing ID overwrites the stored row.
     */
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull = false)
    @SerializedName("ID")
    private long id;
    /**
     * The product code column is declared non-null with a width of 12, while the description
     * column allows null.
     */
    @DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 12)
    @SerializedName("PC")
    private String productCode;
    @DatabaseField(dataType = DataType.STRING, canBeNull = true, width = 30)
    @SerializedName("PD")
    private String productDescription;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    /**
     * Each {@link TruckStockDTO} as an element of the list will be parsed/retrieved, instantiated and saved/updated into the {@link DatabaseHelper}
     *
     * @param request the SOAP object holding the truck stock list
     */
    public static void getDTOFromSoap(SoapObject request) {
        SoapObject listSoap = (SoapObject) request.getProperty("truckStockList");
        SoapObject elementSoap;
        TruckStockDTO truckStock;
        // Each row is written on its own with no shared transaction shown, so rows saved before a
        // failing element stay saved.
        for (int i = 0; i < listSoap.getPropertyCount(); i++) {
            elementSoap = (SoapObject) listSoap.getProperty(i);
            truckStock = new TruckStockDTO();
            truckStock.setId(Utils.safelyParseLongAttr(elementSoap, "ID"));
            truckStock.setProductCode(Utils.safelyParseStringAttr(elementSoap, "PC"));
            truckStock.setProductDescription(Utils.safelyParseStringWithNullAttr(elementSoap, "PD"));
            DatabaseHelper.getInstance().getTruckStockDBManager().createOrUpdate(truckStock);
        }
    }

    /**
     * Saves the truck stock list of the given REST data in one batch, if there is any
     *
     * @param mobileDeviceRestDataDTO_ the REST data holding the truck stock list
     */
    public static void saveTruckStockList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO_) {
        List<TruckStockDTO> truckStockList = mobileDeviceRestDataDTO_.getTruckStockList();
        // A null or empty list skips both log lines and the database call.
        if (truckStockList != null && !truckStockList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving truck stock list");
            DatabaseHelper.getInstance().getTruckStockDBManager().createOrUpdateListOfRecordsInBatch(truckStockList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving truck stock list");
        }
    }
}
