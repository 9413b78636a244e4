/*
 * One safety-check item for a route, holding a code, a description and ok and maintenance flags.
 * It is stored through SafetyDBManager and linked to RouteDTO by a foreign key that deletes the
 * items along with their route. getDTOFromSoap builds and inserts one item per call, while
 * saveSafetyList inserts every item already attached to a RouteDTO. Both paths insert with create
 * and never update.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.SafetyDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = SafetyDBManager.class, tableName = "SafetyDTO")
public class SafetyDTO implements Serializable{

    public static final String COLUMN_NAME_SAFETY_CODE = "code";
    public static final String COLUMN_NAME_ROUTE_ID = "routeDto_id";

    /**
     * The key is generated locally. allowGeneratedIdInsert lets an object that already carries a
     * nonzero id be inserted with that id instead of a generated one.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false, allowGeneratedIdInsert = true)
    private long id;

    @DatabaseField(foreign = true, columnName = COLUMN_NAME_ROUTE_ID, canBeNull = false, columnDefinition = "long references RouteDTO(id) on delete cascade")
    private RouteDTO route;

    /**
     * The code may be null, unlike the description.
     */
    @SerializedName("SC")
    @DatabaseField(columnName = COLUMN_NAME_SAFETY_CODE, dataType = DataType.STRING, canBeNull = true, width = 6)
    private String code;

    @SerializedName("SD")
    @DatabaseField(dataType = DataType.STRING, canBeNull = false, width = 60)
    private String description;

    /**
     * Both flags start false until a loader sets them.
     */
    @SerializedName("SOK")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean ok = false;

    @SerializedName("SMA")
    @DatabaseField(dataType = DataType.BOOLEAN, canBeNull = false)
    private boolean maintenance = false;

    public RouteDTO getRoute() {
        return route;
    }

    public void setRoute(RouteDTO route) {
        this.route = route;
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

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }


    public boolean isMaintenance() {
        return maintenance;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /**
     * The item is inserted before the method returns, so calling it twice for the same SOAP object
     * stores two rows. An insert failure propagates as the declared Exception.
     */
    public static SafetyDTO getDTOFromSoap(SoapObject obj, RouteDTO routeDTO) throws Exception {
        SafetyDTO safetyDTO = new SafetyDTO();
        safetyDTO.setCode(Utils.safelyParseStringAttr(obj, "SC"));
        safetyDTO.setDescription(Utils.safelyParseStringAttr(obj, "SD"));
        safetyDTO.setOk(Utils.safelyParseBooleanAttr(obj, "SOK"));
        safetyDTO.setMaintenance(Utils.safelyParseBooleanAttr(obj, "SMA"));
        safetyDTO.setRoute(routeDTO);
        DatabaseHelper.getInstance().getSafetyDbMgr().create(safetyDTO);
        return safetyDTO;
    }

    /**
     * Each item is linked to routeDTO and inserted one at a time. A SQLException stops the loop
     * and leaves the items inserted before it in the table. A null or empty list does nothing.
     */
    public static void saveSafetyList(final RouteDTO routeDTO) throws SQLException {
        List<SafetyDTO> safetyList = routeDTO.getSafetyList();
        if (safetyList != null && !safetyList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": Start saving safety list");
            for (SafetyDTO safetyDTO: safetyList) {
                safetyDTO.setRoute(routeDTO);
                DatabaseHelper.getInstance().getSafetyDbMgr().create(safetyDTO);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, "   " + ABSDateUtils.getLocalDateTime() + ": End saving safety list");
        }
    }
}
