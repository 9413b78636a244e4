/*
 * Persists wearer records, each tied to a mobile device data record and optionally to a
 * transaction. It also serves as the Gson shape of a wearer in the REST payload, and its short
 * @SerializedName keys are the same attribute names the SOAP reader uses. Both static importers
 * follow one path: load the stored wearers and inventories into maps, then look each incoming
 * wearer up by wearerID. On a match they copy the stored row id and transaction onto it so
 * createOrUpdate rewrites that row, then they save it and import its inventories and work orders
 * against the shared inventory map.
 */
package abs.ra.dao;

import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

/**#######################################################################
 * This class handles business entities.
 * Features: generated column, not null column, FK
 */
@DatabaseTable(tableName = "WearerDTO", daoClass = WearerDBManager.class)
public class WearerDTO implements Serializable {
    
    /**
     * COLUMN_NAME_ACTIVEYN and COLUMN_WEARER_ACTIVEYN hold the same value, so either one names the
     * activeYN column.
     */
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_NAME_TRANSACTION_ID = "transactionDto_id";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CUSTOMER_ID = "customerID";
    public static final String COLUMN_WEARER_ID = "wearerID";
    public static final String COLUMN_NAME_DATE_ACTIVE = "dateActive";
    public static final String COLUMN_NAME_DATE_INACTIVE = "dateInactive";
    public static final String COLUMN_NAME_BANK = "bankCode";
    public static final String COLUMN_NAME_LOCKER = "lockerCode";
    public static final String COLUMN_NAME_GENDER = "gender";
    public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
    public static final String COLUMN_WEARER_EMPLOYMENTID = "wearerEmploymentID";
    public static final String COLUMN_WEARER_ACTIVEYN = "activeYN";
    public static final String COLUMN_WEARER_NR = "wearerNumber";
    /**
     * Bounds on wearerNumber; the maximum, twelve nines, is beyond the int range, hence the long
     * literal.
     */
    public static final long MAX_WEARER_NUMBER = 999999999999L;
    public static final long MIN_WEARER_NUMBER = 1;

    /**
     * Three distinct mode codes with the values 0 to 2.
     */
    public static final int WEARER_ADD_MODE = 0;
    public static final int WEARER_EDIT_MODE = 1;
    public static final int WEARER_MAKE_A_LIKE_MODE = 2;
    
    /**
     * Local primary key generated by the database; the no-argument constructor starts it at -1,
     * and the importers replace it with the stored row's id when the wearerID is already known.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_ID, dataType = DataType.LONG, generatedId = true)
    private long id;
    
    @SerializedName("CU")
    @DatabaseField(canBeNull = false, columnName = COLUMN_CUSTOMER_ID, dataType = DataType.LONG, index = false)
    private long customerID;
    
    /**
     * The server-side wearer key; both importers match incoming wearers against stored ones by
     * this value, not by id.
     */
    @SerializedName("WI")
    @DatabaseField(canBeNull = true, columnName = COLUMN_WEARER_ID, dataType = DataType.LONG)
    private long wearerID;
    
    @SerializedName("WE")
    @DatabaseField(canBeNull = false, columnName = COLUMN_WEARER_EMPLOYMENTID, dataType = DataType.LONG)
    private long wearerEmploymentID;
    
    @SerializedName("WN")
    @DatabaseField(canBeNull = false, columnName = COLUMN_WEARER_NR, dataType = DataType.LONG)
    private long wearerNumber;
    
    @SerializedName("FN")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
    private String fullName;
    
    @SerializedName("FI")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 24)
    private String firstName;
    
    @DatabaseField(dataType = DataType.STRING, width = 24, canBeNull = true)
    private String lastName;
    
    @SerializedName("EN")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 40)
    private String emblemName;
    
    @SerializedName("AD")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 10)
    private String adminNumber;
    
    @SerializedName("GEN")
    @DatabaseField(dataType = DataType.STRING, width = 1)
    private String gender;
    
    @SerializedName("DP")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long departmentID;
    
    /**
     * No column mapping, so departmentNumber is not stored and reads back as 0 on a wearer loaded
     * from the database.
     */
    private long departmentNumber;
    
    @SerializedName("FU")
    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    private long functionID;
    
    /**
     * Not a column either; null on a wearer loaded from the database unless set afterwards.
     */
    private String functionDescription;
    
    @SerializedName("LI")
    @DatabaseField(canBeNull = true, dataType = DataType.LONG)
    private long lockerID;
    
    @SerializedName("BA")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6)
    private String bankCode;
    
    @SerializedName("LO")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 6)
    private String lockerCode;
    
    @SerializedName("DA")
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DATE_ACTIVE, dataType = DataType.LONG)
    private long dateActive;
    
    @SerializedName("DI")
    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DATE_INACTIVE, dataType = DataType.LONG)
    private long dateInactive;
    
    @SerializedName("RE")
    @DatabaseField(canBeNull = true, dataType = DataType.STRING, width = 300)
    private String remark;
    
    @SerializedName("AC")
    @DatabaseField(canBeNull = false, columnName = COLUMN_WEARER_ACTIVEYN, dataType = DataType.BOOLEAN)
    private boolean activeYN;
    
    /**
     * The nested inventory and work order lists come only from JSON and are not columns of this
     * table; the child records are stored through WearerInventoryDTO and WorkOrderDTO.
     */
    @SerializedName("WIL")
    private List<WearerInventoryDTO> wearerInventoriesList;
    
    @SerializedName("WOL")
    private List<WorkOrderDTO> workOrderList;
    
    /**
     * Required owner link; the cascade clause makes the database delete these wearer rows when
     * their mobile device data row is deleted, and foreignAutoRefresh makes ORMLite load the
     * referenced object along with each wearer.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * Optional link; deleting the referenced transaction sets this column to NULL instead of
     * deleting the wearer. The importers carry it over from the stored row, so a refresh from the
     * server keeps it.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COLUMN_NAME_TRANSACTION_ID, columnDefinition = "long references TransactionDTO(id) on delete set NULL", canBeNull = true)
    private TransactionDTO transaction;

    /**
     * -1 marks an instance that is not yet matched to a stored row.
     */
    public WearerDTO() {
        this(-1);
    }

    public WearerDTO(long id) {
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

    public long getWearerID() {
        return wearerID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmblemName() {
        return emblemName;
    }

    public void setEmblemName(String emblemName) {
        this.emblemName = emblemName;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public long getFunctionID() {
        return functionID;
    }

    public void setFunctionID(long functionID) {
        this.functionID = functionID;
    }

    public long getLockerID() {
        return lockerID;
    }

    public void setLockerID(long lockerID) {
        this.lockerID = lockerID;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getLockerCode() {
        return lockerCode;
    }

    public void setLockerCode(String lockerCode) {
        this.lockerCode = lockerCode;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isActiveYN() {
        return activeYN;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public TransactionDTO getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionDTO transaction) {
        this.transaction = transaction;
    }

    public long getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(long departmentNumber) {
        this.departmentNumber = departmentNumber;
    }
    
    public String getFunctionDescription() {
        return functionDescription;
    }

    public void setFunctionDescription(String functionDescription) {
        this.functionDescription = functionDescription;
    }

    public List<WearerInventoryDTO> getWearerInventoriesList() {
        return wearerInventoriesList;
    }

    public void setWearerInventoriesList(List<WearerInventoryDTO> wearerInventoriesList) {
        this.wearerInventoriesList = wearerInventoriesList;
    }

    public List<WorkOrderDTO> getWorkOrderList() {
        return workOrderList;
    }

    public void setWorkOrderList(List<WorkOrderDTO> workOrderList) {
        this.workOrderList = workOrderList;
    }

    /**
     * Reads the wearersList child of objHome, builds one WearerDTO per entry from its attributes,
     * links it to mobileDeviceData and upserts it. The stored-wearer map is loaded once before the
     * loop, so each match is an in-memory lookup.
     */
    public static void getDTOFromSoap(SoapObject objHome, MobileDeviceDataDTO mobileDeviceData) {
        WearerDBManager wearerDBMgr = DatabaseHelper.getInstance().getWearerDBMgr();
        Map<Long, WearerDTO> oldWearerHashMap = wearerDBMgr.getWearerHashMap();
        Map<Long, WearerInventoryDTO> oldWearerInventoryHashMap = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                .getWearerInventoryHashMap();
       
        // The cast requires wearersList to be present and to be a SoapObject; each of its
        // properties is one wearer.
        SoapObject objWearerList = (SoapObject)objHome.getProperty("wearersList");
		
		for (int i = 0; i < objWearerList.getPropertyCount(); i++){
            SoapObject objWearer = (SoapObject)objWearerList.getProperty(i);
            WearerDTO wearerDTO = new WearerDTO();
            // The attribute codes are the same strings as the @SerializedName keys, so SOAP and
            // JSON fill the same fields; lastName is not read here.
            wearerDTO.setCustomerID(Utils.safelyParseLongAttr(objWearer, "CU")) ;
            wearerDTO.setWearerID(Utils.safelyParseLongAttr(objWearer, "WI"));
            wearerDTO.setWearerEmploymentID(Utils.safelyParseLongAttr(objWearer, "WE"));
            wearerDTO.setWearerNumber(Utils.safelyParseLongAttr(objWearer, "WN"));
            wearerDTO.setFullName(Utils.safelyParseStringAttr(objWearer, "FN"));
            wearerDTO.setFirstName(Utils.safelyParseStringAttr(objWearer, "FI"));
            wearerDTO.setEmblemName(Utils.safelyParseStringAttr(objWearer, "EN"));
            wearerDTO.setAdminNumber(Utils.safelyParseStringAttr(objWearer, "AD"));
            wearerDTO.setGender(Utils.safelyParseStringAttr(objWearer, "GEN"));
            wearerDTO.setDepartmentID(Utils.safelyParseLongAttr(objWearer, "DP"));
            wearerDTO.setFunctionID(Utils.safelyParseLongAttr(objWearer, "FU"));
            wearerDTO.setLockerID(Utils.safelyParseLongAttr(objWearer, "LI"));
            wearerDTO.setBankCode(Utils.safelyParseStringAttr(objWearer, "BA"));
            wearerDTO.setLockerCode(Utils.safelyParseStringAttr(objWearer, "LO"));
            wearerDTO.setDateActive(Utils.safelyParseLongAttr(objWearer, "DA"));
            wearerDTO.setDateInactive(Utils.safelyParseLongAttr(objWearer, "DI"));
            wearerDTO.setRemark(Utils.safelyParseStringAttr(objWearer, "RE"));
            // Every wearer the server sends is stored as active, whatever it held before.
            wearerDTO.setActiveYN(true);
            wearerDTO.setMobileDeviceData(mobileDeviceData);
            // Example: if a stored wearer with wearerID 500 has id 12, the new object takes id 12
            // and that wearer's transaction, so createOrUpdate rewrites row 12. A wearerID not in
            // the map keeps id -1 and no transaction.
            WearerDTO oldWearerDTO = oldWearerHashMap.get(wearerDTO.getWearerID());
            if (oldWearerDTO != null) {
                wearerDTO.setId(oldWearerDTO.getId());
                wearerDTO.setTransaction(oldWearerDTO.getTransaction());
            }
            // Putting the new object in the map means that a later entry with the same wearerID in
            // this response matches this object rather than the older stored one.
            oldWearerHashMap.put(wearerDTO.getWearerID(), wearerDTO);
            // The wearer is saved before its children, so the inventory and work order importers
            // receive a wearer that has already been written.
            DatabaseHelper.getInstance().getWearerDBMgr().createOrUpdate(wearerDTO);
            
            // The child importers run only when the element is present; the same inventory map is
            // passed for every wearer in the loop.
            if (objWearer.hasProperty("wearerInventoriesList")) { //not all wearers have inventories
                WearerInventoryDTO.getDTOFromSoap(objWearer, wearerDTO, oldWearerInventoryHashMap);
            }
            if (objWearer.hasProperty("workOrderList")) { //not all wearers have work orders
                WorkOrderDTO.getDTOFromSoap(objWearer, wearerDTO);
            }
        }

    }
    
    /**
     * REST counterpart of getDTOFromSoap. The wearers arrive already filled by Gson, so the method
     * only passes the optional string fields through Utils.safelyParseRestStringAttr, forces
     * activeYN true and sets the owner link. It then applies the same wearerID match and upsert;
     * an empty list writes nothing.
     */
    public static void saveWearerList(MobileDeviceRestDataDTO mobileDeviceData) {
        WearerDBManager wearerDBMgr = DatabaseHelper.getInstance().getWearerDBMgr();
        Map<Long, WearerDTO> oldWearerHashMap = wearerDBMgr.getWearerHashMap();
        Map<Long, WearerInventoryDTO> oldWearerInventoryHashMap = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                .getWearerInventoryHashMap();

        List<WearerDTO> wearerList = mobileDeviceData.getWearersList(); //wearerList deserialized from JSON
        if(!Utils.isEmptyList(wearerList))
        {
            for(WearerDTO wearerDTO : wearerList) {
                wearerDTO.setActiveYN(true);
                // fullName and lastName are left exactly as Gson set them.
                wearerDTO.setAdminNumber(Utils.safelyParseRestStringAttr(wearerDTO.getAdminNumber()));
                wearerDTO.setGender(Utils.safelyParseRestStringAttr(wearerDTO.getGender()));
                wearerDTO.setLockerCode(Utils.safelyParseRestStringAttr(wearerDTO.getLockerCode()));
                wearerDTO.setBankCode(Utils.safelyParseRestStringAttr(wearerDTO.getBankCode()));
                wearerDTO.setRemark(Utils.safelyParseRestStringAttr(wearerDTO.getRemark()));
                wearerDTO.setEmblemName(Utils.safelyParseRestStringAttr(wearerDTO.getEmblemName()));
                // mobileDeviceData is a MobileDeviceRestDataDTO, which this setter accepts as a
                // MobileDeviceDataDTO, so the foreign column takes the id of the REST payload's
                // record.
                wearerDTO.setMobileDeviceData(mobileDeviceData);
                wearerDTO.setFirstName(Utils.safelyParseRestStringAttr(wearerDTO.getFirstName()));

                // Same match by wearerID as in the SOAP path.
                WearerDTO oldWearerDTO = oldWearerHashMap.get(wearerDTO.getWearerID());
                if (oldWearerDTO != null) {
                    wearerDTO.setId(oldWearerDTO.getId());
                    wearerDTO.setTransaction(oldWearerDTO.getTransaction());
                }
                oldWearerHashMap.put(wearerDTO.getWearerID(), wearerDTO);
                DatabaseHelper.getInstance().getWearerDBMgr().createOrUpdate(wearerDTO);

                // Unlike in the SOAP path, these run for every wearer without first checking for a
                // list, and always after the wearer has been saved.
                WearerInventoryDTO.saveWearerInventoryList(wearerDTO, oldWearerInventoryHashMap);
                WorkOrderDTO.saveWorkOrderList(wearerDTO);
            }

        }
    }
    
}
