/*
 * Maps one access-template header to the ORMLite table "MAATHeaderDTO": a code, a description and
 * a link to the device-data row. Its key is the server's THID, not a generated value. The SOAP
 * loader and the REST loader both delete the stored details of a template before its header is
 * saved. Details loaded after that therefore replace the old set instead of adding to it.
 * MAATDetailDTO refers to a header through objects built with the one-argument constructor, which
 * hold only the ID.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.MAATHeaderDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = MAATHeaderDBManager.class, tableName = "MAATHeaderDTO")
public class MAATHeaderDTO implements Serializable {

    public static final String COLUMN_MOBILE_DEVICE_DATA_ID = "mobileDeviceDataDto_id";

    /**
     * The key comes from the server, so saving a header whose THID is already stored updates that
     * row. It does not add a second row.
     */
    @SerializedName("THID")
    @DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
    private long id;

    @SerializedName("CO")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 10)
    private String code;

    @SerializedName("DE")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 50)
    private String description;

    @DatabaseField(canBeNull = false, columnName = COLUMN_MOBILE_DEVICE_DATA_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    /**
     * Starts the ID at -1 until it is set. The SOAP loader overwrites it straight away, and
     * ORMLite uses this constructor when it reads rows.
     */
    public MAATHeaderDTO() {
        this(-1L);
    }

    /**
     * Builds a header that holds only an ID, for use as a foreign reference. Code and description
     * stay null, and both columns are not null, so such an object is not meant to be saved as a
     * header itself.
     */
    public MAATHeaderDTO(long headerID) {
        this.id = headerID;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MobileDeviceDataDTO getMobileDeviceDataDTO() {
        return mobileDeviceDataDTO;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
        this.mobileDeviceDataDTO = mobileDeviceDataDTO;
    }

    /**
     * Reads the children of "maaTHeaderList", each cast to SoapObject. For each header the stored
     * details of that template are removed first, and then the header is inserted or updated. Rows
     * handled before a failure stay written.
     */
    public static void getDTOFromSoap(SoapObject result, MobileDeviceDataDTO mobileDeviceDataDTO) {
        SoapObject maatHeaderDTOListSO = (SoapObject) result.getProperty("maaTHeaderList");
        MAATHeaderDTO maatHeaderDTO;
        SoapObject maatHeaderDTOSO;

        for (int i = 0; i < maatHeaderDTOListSO.getPropertyCount(); i++) {
            maatHeaderDTOSO = (SoapObject) maatHeaderDTOListSO.getProperty(i);
            maatHeaderDTO = new MAATHeaderDTO();
            maatHeaderDTO.setId(Utils.safelyParseLongAttr(maatHeaderDTOSO, "THID"));
            maatHeaderDTO.setCode(Utils.safelyParseStringAttr(maatHeaderDTOSO, "CO"));
            maatHeaderDTO.setDescription(Utils.safelyParseStringAttr(maatHeaderDTOSO, "DE"));
            maatHeaderDTO.setMobileDeviceDataDTO(mobileDeviceDataDTO);
            // The delete takes only the template ID, so it can run before the header row exists.
            // On a first load there is nothing to delete.
            DatabaseHelper.getInstance().getMAATDetailDBManager().deleteMAATDetailsForExistingTemplate(maatHeaderDTO.getId());
            DatabaseHelper.getInstance().getMAATHeaderDBManager().createOrUpdate(maatHeaderDTO);
        }

    }

    @SuppressWarnings("unchecked")
    public static void saveMaatHeaderList(MobileDeviceRestDataDTO dto) {
        List<MAATHeaderDTO> maaTHeaderList = dto.getMaaTHeaderList();
        if (maaTHeaderList != null && !maaTHeaderList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving Mobile Application Access Template Headers List");
            for (MAATHeaderDTO item : maaTHeaderList) {
                item.setMobileDeviceDataDTO(dto);
                DatabaseHelper.getInstance().getMAATDetailDBManager().deleteMAATDetailsForExistingTemplate(item.getId());
            }
            DatabaseHelper.getInstance().getMAATHeaderDBManager().createOrUpdateListOfRecordsInBatch(maaTHeaderList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving Mobile Application Access Template Headers List");
        }
    }

}
