/*
 * Stores one delivery-frequency rent price for a contract product, one row per product and
 * frequency value, read from either a SOAP element list or a Gson-filled list on the parent.
 * Neither feed supplies the parent object, so both paths set the parent reference themselves
 * before saving. The parent row must already be saved, because contractProd_id references it.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdDelFDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractProdDelFDBManager.class, tableName = "RSContractProdDelFDTO")
public class RSContractProdDelFDTO implements Serializable {
    /**
     * Local id generated by the database and never set from the feed; transient, so Gson and Java
     * serialization skip it.
     */
    @DatabaseField(generatedId = true, dataType = DataType.LONG , canBeNull = false)
    private transient long id;

    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    /**
     * Together with deliveryFrequency it forms a unique combination, so one product cannot hold
     * two rows for the same frequency.
     */
    @DatabaseField(columnName = COLUMN_CONTRACTPROD_ID, canBeNull = false, foreign = true, foreignAutoRefresh = true , columnDefinition = "long references RSContractProdDTO(id) on delete cascade", uniqueCombo = true)
    private RSContractProdDTO contractProdDTO;

    /**
     * Not a column: Gson fills it from the JSON ID when present, but the save path links the
     * parent passed in instead.
     */
    @SerializedName("ID")
    private long contractProdIDTemp;

    public static final String COLUMN_DELIVERY_FREQ = "deliveryFrequency";
    @SerializedName("DF")
    @DatabaseField(dataType = DataType.INTEGER , canBeNull = false, uniqueCombo = true)
    private int deliveryFrequency;

    @SerializedName("RP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    public RSContractProdDelFDTO() {
    }

    public RSContractProdDTO getContractProdDTO() {
        return contractProdDTO;
    }

    public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
        this.contractProdDTO = contractProdDTO;
    }

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    /**
     * Reads rsContractProdDelFList from the parent's SOAP element and saves each entry one at a
     * time with createOrUpdate, linked to the given parent. DF is parsed as a required int and RP
     * as a nullable price.
     */
    public static void getDTOFromSoap(SoapObject contractProdObj, RSContractProdDTO bidContractProdDTO) {
        SoapObject rsContractProductDelFList = (SoapObject) contractProdObj.getProperty("rsContractProdDelFList");

        for (int ii = 0; ii < rsContractProductDelFList.getPropertyCount(); ii++) {
            SoapObject obj = (SoapObject) rsContractProductDelFList.getProperty(ii);
            RSContractProdDelFDTO dto = new RSContractProdDelFDTO();
            dto.setContractProdDTO(bidContractProdDTO);
            dto.setDeliveryFrequency(Utils.parseIntAttr(obj, "DF"));
            dto.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(obj, "RP"));

            DatabaseHelper.getInstance().getContractProdDelFDBManager().createOrUpdate(dto);
        }
    }

    /**
     * Links each Gson-built entry to its parent, then saves the whole list in one batch call; a
     * null or empty list does nothing.
     */
    public static void saveRSContractProdDelFList(RSContractProdDTO dto) {
        List<RSContractProdDelFDTO> list = dto.getRsContractProdDelList();
        if (!Utils.isEmptyList(list)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
            for (RSContractProdDelFDTO rsContractProdDelFDTO : list) {
                rsContractProdDelFDTO.setContractProdDTO(dto);
            }
            DatabaseHelper.getInstance().getContractProdDelFDBManager().createOrUpdateListOfRecordsInBatch(list);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving rsContractProdDelF data");
        }
    }

    @Override
    public String toString() {
        return DeliveryFrequencyDTO.getDescription(getDeliveryFrequency());
    }

}
