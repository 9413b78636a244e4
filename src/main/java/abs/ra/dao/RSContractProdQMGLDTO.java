/*
 * Stores billing, circulating-inventory and delivery quantity limits for each pair of contract
 * product id and QM group id, each row owned by a MobileDeviceDataDTO. getDTOFromSoap builds rows
 * from a SOAP response attribute by attribute. saveRsContractProdQMGLDList takes rows Gson has
 * already parsed into a MobileDeviceRestDataDTO. The SOAP attribute names match the SerializedName
 * keys, so both paths fill the same fields, and both save each row with its own createOrUpdate
 * call.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdQMGLDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractProdQMGLDBManager.class, tableName = "RSContractProdQMGLDTO")
public class RSContractProdQMGLDTO implements Serializable {

    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    public static final String COLUMN_CONTRACT_QMGROUP_ID = "contractQMGroupId";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final int MAX_CIRCULATING_INV_CHECK = 2;
    public static final int MAX_BILLING_QTY_CHECK = 1;
    public static final int MAX_DELIVERY_QTY_CHECK = 3;

    @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true)
    private long id;

    /**
     * Plain long column rather than a foreign reference, so nothing here ties it to an existing
     * contract product row; with contractQMGroupId it forms the unique pair for each row.
     */
    @SerializedName("ID")
    @DatabaseField(canBeNull = false, columnName = COLUMN_CONTRACTPROD_ID, uniqueCombo = true)
    private long contractProdId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getContractProdId() {
        return contractProdId;
    }

    public void setContractProdId(long contractProdId) {
        this.contractProdId = contractProdId;
    }

    public long getContractQMGroupId() {
        return contractQMGroupId;
    }

    public void setContractQMGroupId(long contractQMGroupId) {
        this.contractQMGroupId = contractQMGroupId;
    }

    public long getMaxCirculatingInventory() {
        return maxCirculatingInventory;
    }

    public void setMaxCirculatingInventory(int maxCirculatingInventory) {
        this.maxCirculatingInventory = maxCirculatingInventory;
    }

    public int getMaxBillingQuantity() {
        return maxBillingQuantity;
    }

    public void setMaxBillingQuantity(int maxBillingQuantity) {
        this.maxBillingQuantity = maxBillingQuantity;
    }

    public int getMaxDeliveryQuantity() {
        return maxDeliveryQuantity;
    }

    public void setMaxDeliveryQuantity(int maxDeliveryQuantity) {
        this.maxDeliveryQuantity = maxDeliveryQuantity;
    }

    /**
     * Second half of the unique pair. Product 10 with groups 1 and 2 gives two rows, but a second
     * row for product 10 and group 1 breaks the constraint.
     */
    @SerializedName("QMG")
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, columnName = COLUMN_CONTRACT_QMGROUP_ID,
            uniqueCombo = true)
    private long contractQMGroupId;

    /**
     * These three limits are non-null primitive columns, so a limit absent from the JSON is stored
     * as 0.
     */
    @SerializedName("MBQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int maxBillingQuantity;

    @SerializedName("MCI")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int maxCirculatingInventory;

    @SerializedName("MDQ")
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
    private int maxDeliveryQuantity;

    /**
     * Owning device-data row, with deletes cascading from it; it cannot be null, so each save path
     * sets it explicitly before writing.
     */
    @SuppressWarnings("unused")
    @DatabaseField(columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade"
        , foreign = true, foreignAutoRefresh = true,
            canBeNull = false, columnName = COLUMN_MOBILEDEVICEDATA_ID)
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    public MobileDeviceDataDTO getMobileDeviceDataDTO() {
        return mobileDeviceDataDTO;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
        this.mobileDeviceDataDTO = mobileDeviceDataDTO;
    }

    /**
     * Reads the "rsContractProdQMGLList" child, where each property must be a SoapObject carrying
     * ID, QMG, MCI, MBQ and MDQ attributes. Each one becomes a row linked to mobileDeviceDataDTO
     * and saved immediately.
     */
    public static void getDTOFromSoap(SoapObject soapObject, MobileDeviceDataDTO mobileDeviceDataDTO) {
        SoapObject soContractProdQMGLList = (SoapObject) soapObject.getProperty("rsContractProdQMGLList");

        for (int ii = 0; ii < soContractProdQMGLList.getPropertyCount(); ii++) {
            SoapObject soEo = (SoapObject) soContractProdQMGLList.getProperty(ii);

            RSContractProdQMGLDTO contractProdQmglDTO = new RSContractProdQMGLDTO();
            contractProdQmglDTO.setContractProdId(Utils.parseLongAttr(soEo, "ID"));
            contractProdQmglDTO.setContractQMGroupId(Utils.parseLongAttr(soEo, "QMG"));
            contractProdQmglDTO.setMaxCirculatingInventory(Utils.parseIntAttr(soEo, "MCI"));
            contractProdQmglDTO.setMaxBillingQuantity(Utils.parseIntAttr(soEo, "MBQ"));
            contractProdQmglDTO.setMaxDeliveryQuantity(Utils.parseIntAttr(soEo, "MDQ"));
            contractProdQmglDTO.setMobileDeviceDataDTO(mobileDeviceDataDTO);
            DatabaseHelper.getInstance().getRSContractProdQmglDBManager().createOrUpdate(contractProdQmglDTO);
        }
    }

    /**
     * Points every Gson-parsed row at the rest DTO itself, which compiles because
     * MobileDeviceRestDataDTO is accepted as a MobileDeviceDataDTO. Rows are saved one at a time
     * rather than through the batch helper.
     */
    public static void saveRsContractProdQMGLDList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<RSContractProdQMGLDTO> prodQMGLDTOList = mobileDeviceRestDataDTO.getRsContractProdQMGLList();
        if (!Utils.isEmptyList(prodQMGLDTOList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() +
                    ": Start saving rsContractProdQMGLList data");
            for (RSContractProdQMGLDTO prodQMGLDTO : prodQMGLDTOList) {
                prodQMGLDTO.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);
                DatabaseHelper.getInstance().getRSContractProdQmglDBManager().createOrUpdate(prodQMGLDTO);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() +
                    ": Start saving rsContractProdQMGLList data");
        }
    }
}
