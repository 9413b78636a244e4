/*
 * Stores the gender lookup list from a REST (Gson) payload in an ORMLite table, keyed by the
 * server's "GID". saveGenderList links every entry to the payload as its owning device-data row
 * and writes them in one batch. Genders compare equal by id alone, and their text form is the
 * description.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.GenderDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(daoClass = GenderDBManager.class, tableName = "GenderDTO")
public class GenderDTO implements Serializable {

    public static final String COLUMN_NAME_CODE = "code";
    public static final String COLUMN_NAME_MOBILE_DEVICEDATADTO_ID = "mobileDeviceDataDto_id";

    /**
     * Single-letter codes that fit the width-1 code column declared below.
     */
    public static final String STANDARD_GENDER_M = "M";
    public static final String STANDARD_GENDER_F = "F";
    public static final String STANDARD_GENDER_N = "N";

    @SerializedName("GID")
    @DatabaseField(dataType = DataType.LONG, id = true, canBeNull = false)
    private long id;

    @SerializedName("GCO")
    @DatabaseField(dataType = DataType.STRING, width = 1, columnName = COLUMN_NAME_CODE, canBeNull = false)
    private String code;

    @SerializedName("GDE")
    @DatabaseField(dataType = DataType.STRING, width = 40, canBeNull = false)
    private String description;

    /**
     * A required foreign key. The cascade clause deletes a device-data row's genders along with
     * it, and foreignAutoRefresh loads the linked object when a gender is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_MOBILE_DEVICEDATADTO_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", canBeNull = false)
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    /**
     * The no-argument constructor needed by ORMLite and Gson; -1 stays as the id until real data
     * replaces it.
     */
    public GenderDTO() {
        this(-1L);
    }

    public GenderDTO(long id) {
        this.id = id;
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

    public static void saveGenderList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<GenderDTO> genderDTOList = mobileDeviceRestDataDTO.getGenderList();
        // A null or empty list writes nothing and leaves stored genders unchanged, since no
        // inactivation or delete step runs here.
        if (!Utils.isEmptyList(genderDTOList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving gender data");
            for (GenderDTO genderDTO : genderDTOList) {
                genderDTO.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);
            }
            DatabaseHelper.getInstance().getGenderDBManager().createOrUpdateListOfRecordsInBatch(genderDTOList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving gender data");
        }
    }

    @Override
    public String toString() {
        // Returns the description, so anything that shows a GenderDTO through toString shows its
        // description, or null if it was never set.
        return description;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides equality, so two objects for the same gender from different loads
        // are equal even if their code or description differs.
        return o instanceof GenderDTO && getId() == ((GenderDTO) o).getId();
    }

    @Override
    public int hashCode() {
        // Uses the same formula as Long.hashCode, so it agrees with equals. For example, id 5
        // hashes to 5, and the placeholder id -1 hashes to 0, because 0xFFFFFFFF00000000 truncates
        // to 0.
        return (int) (id ^ (id >>> 32));
    }
}
