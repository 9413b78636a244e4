/*
 * Persists per-product insurance pricing rows, each tied to one contract product and one insurance
 * type code. Rows come either from a SOAP response or from a Gson-parsed parent. getDTOFromSoap
 * walks the SOAP child list and saves each entry as soon as it is built. saveRsContractProdInsList
 * takes the parent's already-parsed list, points every entry back at the parent and saves them in
 * one batch. In both paths the parent object supplies the stored foreign key, so the parent should
 * be persisted before its insurance rows.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.RSContractProdInsPDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = RSContractProdInsPDBManager.class, tableName = "RSContractProdInsPDTO")
public class RSContractProdInsPDTO implements Serializable {

    public static final String COLUMN_INSURANCE_TYPE_CODE = "insuranceTypeCode";
    public static final String COLUMN_CONTRACTPROD_ID = "contractProd_id";
    /**
     * Insurance type codes; the combined values join single codes with a comma and a space, e.g.
     * REP and LOS give "REP, LOS".
     */
    public static final String REPAIR = "REP";
    public static final String LOSS = "LOS";
    public static final String RESIDUAL_VALUE = "RES";
    public static final String REPAIR_AND_LOSS = "REP, LOS";
    public static final String REPAIR_AND_RESIDUAL_VALUE = "REP, RES";
    public static final String REPAIR_AND_LOSS_AND_RESIDUALVALUE = "REP, LOS, RES";
    public static final String RESIDUAL_VALUE_AND_LOSS = "RES, LOS";
    public static final String GARMENT_SETUP_PROTECTION = "GSP";
    public static final String GARMENT_MAINTENANCE_PROTECTION = "GMP";
    public static final String GARMENT_REPAIR_PROTECTION = "GRP";
    public static final String GARMENT_LOSS_PROTECTION = "GLP";
    public static final String MATERIAL_MAINTENANCE_PROTECTION = "MMP";
    public static final String MATERIAL_LOSS_PROTECTION = "MLP";

    /**
     * Generated by the database on insert; transient keeps it out of Java serialization and out of
     * Gson's JSON mapping, so incoming JSON cannot set it.
     */
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true)
    private transient long id;

    /**
     * Together with insuranceTypeCode this column forms a unique pair, so a contract product holds
     * at most one row per insurance type. The column definition cascades deletes from the parent
     * row, and foreignAutoRefresh loads the parent whenever this row is queried.
     */
    @SuppressWarnings("unused")
    @DatabaseField(columnDefinition = "long references RSContractProdDTO(id) on delete cascade"
        , foreign = true, foreignAutoRefresh = true,
            canBeNull = false, columnName = COLUMN_CONTRACTPROD_ID, uniqueCombo = true)
    private RSContractProdDTO contractProdDTO;

    /**
     * Receives the JSON "ID" value during Gson parsing but has no database column; neither save
     * path reads it, and the parent link comes from contractProdDTO instead.
     */
    @SerializedName("ID")
    private long contractProdIDTemp;

    public RSContractProdDTO getContractProdDTO() {
        return contractProdDTO;
    }

    public void setContractProdDTO(RSContractProdDTO contractProdDTO) {
        this.contractProdDTO = contractProdDTO;
    }

    @SerializedName("IT")
    @DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 3,
            columnName = COLUMN_INSURANCE_TYPE_CODE, uniqueCombo = true)
    private String insuranceTypeCode;

    public String getInsuranceTypeCode() {
        return insuranceTypeCode;
    }

    public void setInsuranceTypeCode(String insuranceTypeCode) {
        this.insuranceTypeCode = insuranceTypeCode;
    }

    /**
     * Nullable column, so a missing price stays null rather than 0, unlike percentage, whose
     * primitive column always holds a number.
     */
    @SerializedName("IP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double price;

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    @SerializedName("PE")
    @DatabaseField(dataType = DataType.DOUBLE)
    private double percentage;

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    /**
     * Expects soapObject to carry an "rsContractProdInsPList" child whose properties are each a
     * SoapObject with IT, IP and PE attributes; any other entry type throws ClassCastException.
     * Each row is written at once, so a list of three entries makes three separate createOrUpdate
     * calls.
     */
    public static void getDTOFromSoap(SoapObject soapObject, RSContractProdDTO contractProdDTO) {
        SoapObject contractProdInsPList = (SoapObject) soapObject.getProperty("rsContractProdInsPList");
        for (int ii = 0; ii < contractProdInsPList.getPropertyCount(); ii++) {
            SoapObject soEo = (SoapObject) contractProdInsPList.getProperty(ii);

            RSContractProdInsPDTO contractProdInsPDTO = new RSContractProdInsPDTO();
            contractProdInsPDTO.setContractProdDTO(contractProdDTO);
            contractProdInsPDTO.setInsuranceTypeCode(Utils.parseStringAttr(soEo, "IT"));
            contractProdInsPDTO.setPrice(Utils.safelyParseDoubleObjWithNullAttr(soEo, "IP"));
            contractProdInsPDTO.setPercentage(Utils.safelyParseDoubleAttr(soEo, "PE"));

            DatabaseHelper.getInstance().getContractProdInsPDBManager().createOrUpdate(contractProdInsPDTO);
        }
    }

    /**
     * Nested entries from the Gson-parsed parent do not carry a reference back to it, so the loop
     * sets contractProdDTO on each before the batch save; an empty list skips both logging and
     * saving.
     */
    public static void saveRsContractProdInsList(RSContractProdDTO contractProdDTO) {
        List<RSContractProdInsPDTO> prodInsPDTOList = contractProdDTO.getRsContractProdInsList();
        if (!Utils.isEmptyList(prodInsPDTOList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() +
                    ": Start saving rsContractProdInsP data");
            for (RSContractProdInsPDTO prodInsPDTO : prodInsPDTOList) {
                prodInsPDTO.setContractProdDTO(contractProdDTO);
            }
            DatabaseHelper.getInstance().getContractProdInsPDBManager().createOrUpdateListOfRecordsInBatch(prodInsPDTOList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() +
                    ": Start saving rsContractProdInsP data");
        }

    }
}
