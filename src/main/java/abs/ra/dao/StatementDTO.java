/*
 * Turns statement data from the server, either a SOAP tree or a Gson-parsed REST payload, into
 * rows of the StatementDTO table through OrmLite, and then saves each statement's lines. Both
 * paths build the row the same way. The server's customer number becomes a CustomerDTO that
 * carries only that id, and the owning device-data object is attached. The row is written with
 * createOrUpdate, and only after that does StatementLineDTO save the nested lines, which point
 * back at this statement. The order matters because line rows reference StatementDTO(id).
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StatementDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = StatementDBManager.class, tableName = "StatementDTO")
public class StatementDTO implements Serializable {
    /**
     * Server-assigned primary key, not generated locally, so createOrUpdate on a statement whose
     * ID already exists updates that row instead of adding a new one.
     */
    @SerializedName("ID")
    @DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
    private long id;
    /**
     * Only the customer's id is stored in customer_id. foreignAutoRefresh loads the full customer
     * when a statement is read, and the column definition declares that the statement is deleted
     * along with its customer.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMER_ID, columnDefinition = "long references CustomerDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private CustomerDTO customerDTO;
    @SerializedName("SNR")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long statementNumber;
    @SerializedName("SD")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long statementDate;
    @SerializedName("PAM")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double prebilledAmount;
    /**
     * Not a database column. Gson fills it from the REST payload and saveStatementLineList reads
     * it, so it is empty on statements loaded from the database.
     */
    @SerializedName("STL")
    private List<StatementLineDTO> statementLineList;


    /**
     * Links the statement to the device-data record it arrived with, and the column definition
     * declares deletion together with that record.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = COLUMN_MOBILEDEVICEDATA_ID, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private MobileDeviceDataDTO mobileDeviceDataDTO;

    /**
     * Customer number from the REST JSON. It is never persisted; saveStatementList turns it into
     * customerDTO before writing.
     */
    @SerializedName("CU")
    private long customerIDTemp;

    public static final String COLUMN_CUSTOMER_ID = "customer_id";
    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public CustomerDTO getCustomerDTO() {
        return customerDTO;
    }

    public void setCustomerDTO(CustomerDTO customerDTO) {
        this.customerDTO = customerDTO;
    }

    public long getStatementNumber() {
        return statementNumber;
    }

    public void setStatementNumber(long statementNumber) {
        this.statementNumber = statementNumber;
    }

    public long getStatementDate() {
        return statementDate;
    }

    public void setStatementDate(long statementDate) {
        this.statementDate = statementDate;
    }

    public double getPrebilledAmount() {
        return prebilledAmount;
    }

    public void setPrebilledAmount(double prebilledAmount) {
        this.prebilledAmount = prebilledAmount;
    }

    public MobileDeviceDataDTO getMobileDeviceDataDTO() {
        return mobileDeviceDataDTO;
    }

    public void setMobileDeviceDataDTO(MobileDeviceDataDTO mobileDeviceDataDTO) {
        this.mobileDeviceDataDTO = mobileDeviceDataDTO;
    }

    public List<StatementLineDTO> getStatementLineList() {
        return statementLineList;
    }

    public void setStatementLineList(List<StatementLineDTO> statementLineList) {
        this.statementLineList = statementLineList;
    }

    /**
     * SOAP import: each child of the "statementList" property is read as one statement and written
     * at once. The property must exist and each child must be a SoapObject, otherwise the casts
     * throw.
     */
    public static void getDTOFromSoap(SoapObject mobileDeviceDataSoapObj,
                                      MobileDeviceDataDTO mobileDeviceDataDTO) {
        SoapObject statementListSoapObj = (SoapObject) mobileDeviceDataSoapObj
                .getProperty("statementList");
        for (int i = 0; i < statementListSoapObj.getPropertyCount(); i++) {
            SoapObject statementObj = (SoapObject) statementListSoapObj
                    .getProperty(i);

            StatementDTO statement = new StatementDTO();
            statement.setId(Utils.parseLongAttr(statementObj, "ID"));
            // A CustomerDTO holding just the id is enough, because the foreign column stores
            // nothing but that id.
            CustomerDTO custByCustId = new CustomerDTO(Utils.parseLongAttr(statementObj, "CU"));
            statement.setCustomerDTO(custByCustId);
            statement.setStatementNumber(Utils.parseLongAttr(statementObj, "SNR"));
            statement.setStatementDate(Utils.parseLongAttr(statementObj, "SD"));
            statement.setPrebilledAmount(Utils.parseDoubleAttr(statementObj, "PAM"));

            statement.setMobileDeviceDataDTO(mobileDeviceDataDTO);

            // Writes the statement before its lines, since each line row references this
            // statement's id.
            DatabaseHelper.getInstance().getStatementDBManager().createOrUpdate(statement);

            // Lines are optional per statement; without this check the nested getProperty call
            // would be reached for statements that have none.
            if (statementObj.hasProperty("statementLineList")) {
                StatementLineDTO.getDTOFromSoap(statementObj, statement);
            }
        }
    }

    /**
     * REST import: when the payload's statement list is empty, nothing is written or logged.
     */
    public static void saveStatementList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<StatementDTO> statementList = mobileDeviceRestDataDTO.getStatementList();
        if (!Utils.isEmptyList(statementList)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving statement data");
            for (StatementDTO statement : statementList) {
                CustomerDTO custByCustId = new CustomerDTO(statement.customerIDTemp);
                statement.setCustomerDTO(custByCustId);
                // The REST payload object is stored as the owning device-data record, so its id
                // becomes the foreign key value.
                statement.setMobileDeviceDataDTO(mobileDeviceRestDataDTO);

                DatabaseHelper.getInstance().getStatementDBManager().createOrUpdate(statement);

                // Runs after the statement's own createOrUpdate, so the lines it saves have an
                // existing parent row.
                StatementLineDTO.saveStatementLineList(statement);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving statement data");
        }
    }

}
