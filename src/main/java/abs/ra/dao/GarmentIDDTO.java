/*
 * Stores garment ID codes for customers and wearer-inventory items, loaded either from a SOAP
 * response or from a REST payload. Both loaders parse each entry the same way: a comma-separated
 * list of codes, where a code may hold a secondary code after "-" and a trailing "Y" marks it as
 * to be returned. Parsed records are merged into a map keyed by primary code, which starts as the
 * map the garment ID manager returns. The table is then cleared and every value in the map is
 * written back in one batch.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.GarmentIDDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = GarmentIDDBManager.class, tableName = "GarmentIDDTO")
public class GarmentIDDTO implements Serializable {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_ID_CODE = "idCode";
    public static final String COLUMN_WEARERINVENTORY_ID = "wearerInventoryID";
    public static final String COLUMN_ID_CODE_SECONDARY = "secondaryidCode";
    public static final String COLUMN_TOBE_RETURNED = "tobereturned";
    public static final String COLUMN_RETURNED = "returned";

    /**
     * Generated locally, unlike the other DTOs' server keys; new objects start at -1 until a
     * cached record's id is copied onto them.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.LONG, generatedId = true)
    private long id;

    @SerializedName("C")
    @DatabaseField(dataType = DataType.LONG, index = false, canBeNull = false)
    private long customerID;

    @SerializedName("W")
    @DatabaseField(dataType = DataType.LONG, canBeNull = true)
    private long wearerInventoryID;

    /**
     * In JSON the "I" field carries the raw comma-separated code list, not a single code; the
     * loaders split it into one record per code.
     */
    @SerializedName("I")
    @DatabaseField(dataType = DataType.STRING, canBeNull = true)//allow many garment ids for each wearer
    private String idCode;

    @DatabaseField(dataType = DataType.STRING, canBeNull = true)
    private String secondaryidCode;

    /**
     * Holds "Y" or "N" as text; both loaders set it from the trailing-"Y" marker on the code.
     */
    @DatabaseField(dataType = DataType.STRING, canBeNull = true)
    private String tobereturned;

    /**
     * Both loaders always set this to "N".
     */
    @DatabaseField(dataType = DataType.STRING, canBeNull = true)
    private String returned;

    public GarmentIDDTO() {
        this(-1L);
    }

    public GarmentIDDTO(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getSecondaryidCode() {
        return secondaryidCode;
    }

    public void setSecondaryidCode(String secondaryidCode) {
        this.secondaryidCode = secondaryidCode;
    }

    public String getReturned() {
        return returned;
    }

    public void setReturned(String returned) {
        this.returned = returned;
    }

    public String getTobereturned() {
        return tobereturned;
    }

    public void setTobereturned(String tobereturned) {
        this.tobereturned = tobereturned;
    }

    public static void getDTOFromSoap(SoapObject response) {
        // Whatever this map holds is written back after the table is cleared, so an entry that
        // arrives in the response only replaces the entry with the same primary code and never
        // removes others.
        HashMap<String, GarmentIDDTO> garmentIDHashMap = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentIDHashMap();
        SoapObject prod = (SoapObject) response.getProperty("garmentIDList");

        for (int j = 0; j < prod.getPropertyCount(); j++) {

            SoapObject soapP = (SoapObject) prod.getProperty(j);
            String garmentIDList = Utils.safelyParseStringAttr(soapP, "I");
            // String.split drops trailing empty parts, so "A12,B34," yields two codes, "A12" and
            // "B34".
            String[] garmentIDArr = garmentIDList.split(",");
            for (String idCodes : garmentIDArr) {
                GarmentIDDTO dto = new GarmentIDDTO(); // Update Garment ID
                dto.setCustomerID(Utils.safelyParseLongAttr(soapP, "C"));
                dto.setWearerInventoryID(Utils.safelyParseLongAttr(soapP, "W"));
                dto.setReturned("N");
                // Checks the marker before it is stripped. For example, "123Y-456" contains "Y-"
                // and "123-456Y" ends with "Y", so both give "Y", while "123-456" gives "N". The
                // check is case-sensitive.
                if (idCodes.endsWith("Y") || idCodes.contains("Y-")) {
                    dto.setTobereturned("Y");
                } else {
                    dto.setTobereturned("N");
                }
                String[] idArr = idCodes.split("-");
                String idCode;
                // Strips one trailing "Y", so "123Y" becomes "123". The isEmpty test keeps
                // substring from getting index -1 when the code starts with "-", as in "-456",
                // which splits to "" and "456".
                if (!idArr[0].isEmpty() && "Y".equals(idArr[0].substring(idArr[0].length() - 1))) {
                    idCode = idArr[0].substring(0, idArr[0].length() - 1);
                } else {
                    idCode = idArr[0];
                }
                dto.setIdCode(idCode);
                // Only exactly two parts set a secondary code. "1-2-3" leaves it null and ignores
                // the third part, and "123-" splits to one part, so it also has none.
                if (idArr.length == 2) {
                    String secCode;
                    if (!idArr[1].isEmpty() && "Y".equals(idArr[1].substring(idArr[1].length() - 1))) {
                        secCode = idArr[1].substring(0, idArr[1].length() - 1);
                    } else {
                        secCode = idArr[1];
                    }
                    dto.setSecondaryidCode(secCode);
                }
                // Looks up the primary code after "Y" has been stripped, so "123" and "123Y" count
                // as the same garment. A later code in the same response also replaces an earlier
                // one with the same primary code.
                GarmentIDDTO cachedDTO = garmentIDHashMap.get(dto.getIdCode());
                if (cachedDTO != null) {
                    //remove duplicate record
                    dto.setId(cachedDTO.getId());
                }
                garmentIDHashMap.put(dto.getIdCode(), dto);

            }
        }

        // The map's values are copied into a list before the table is cleared. The batch then
        // writes every merged record, carrying any ids copied from cached entries.
        ArrayList<GarmentIDDTO> garmentIDArrayList = new ArrayList<GarmentIDDTO>(garmentIDHashMap.values());
        DatabaseHelper.getInstance().getGarmentIDDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getGarmentIDDBMgr().createOrUpdateListOfRecordsInBatch(garmentIDArrayList);
    }

    /**
     * Same parsing and merge as getDTOFromSoap, but the input is the payload's Gson-built list,
     * where each item's idCode holds the raw comma list. The clear and rewrite run even when the
     * list is null or empty, so the table is then rebuilt from the manager's map alone.
     */
    public static void saveGarmentIDList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        HashMap<String, GarmentIDDTO> garmentIDHashMap = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentIDHashMap();
        List<GarmentIDDTO> garmentIDDTOList = mobileDeviceRestDataDTO.getGarmentIDList();
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving garment ID list");
        if (!Utils.isEmptyList(garmentIDDTOList)) {
            for (GarmentIDDTO garmentIDDTO : garmentIDDTOList) {
                String[] garmentIDArr = garmentIDDTO.getIdCode().split(",");
                for (String idCodes : garmentIDArr) {
                    GarmentIDDTO dto = new GarmentIDDTO(); // Update Garment ID
                    dto.setCustomerID(garmentIDDTO.getCustomerID());
                    dto.setWearerInventoryID(garmentIDDTO.getWearerInventoryID());
                    dto.setReturned("N");
                    if (idCodes.endsWith("Y") || idCodes.contains("Y-")) {
                        dto.setTobereturned("Y");
                    } else {
                        dto.setTobereturned("N");
                    }
                    String[] idArr = idCodes.split("-");
                    String idCode;
                    if (!idArr[0].isEmpty() && "Y".equals(idArr[0].substring(idArr[0].length() - 1))) {
                        idCode = idArr[0].substring(0, idArr[0].length() - 1);
                    } else {
                        idCode = idArr[0];
                    }
                    dto.setIdCode(idCode);
                    if (idArr.length == 2) {
                        String secCode;
                        if (!idArr[1].isEmpty() && "Y".equals(idArr[1].substring(idArr[1].length() - 1))) {
                            secCode = idArr[1].substring(0, idArr[1].length() - 1);
                        } else {
                            secCode = idArr[1];
                        }
                        dto.setSecondaryidCode(secCode);
                    }
                    GarmentIDDTO cachedDTO = garmentIDHashMap.get(dto.getIdCode());
                    if (cachedDTO != null) {
                        //remove duplicate record
                        dto.setId(cachedDTO.getId());
                    }
                    garmentIDHashMap.put(dto.getIdCode(), dto);
                }
            }
        }
        ArrayList<GarmentIDDTO> garmentIDArrayList = new ArrayList<GarmentIDDTO>(garmentIDHashMap.values());
        DatabaseHelper.getInstance().getGarmentIDDBMgr().deleteAllRecords();
        DatabaseHelper.getInstance().getGarmentIDDBMgr().createOrUpdateListOfRecordsInBatch(garmentIDArrayList);
        RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving garment ID list");
    }
}
