/*
 * Persists the individual lines of a statement, each row linked to its parent StatementDTO through
 * statement_id. Lines come either from a SOAP "statementLineList" node or from the list Gson
 * placed on a deserialized statement. Both paths write each line with createOrUpdate keyed on the
 * server's line ID, so an import that repeats an ID updates the row. The parent statement is
 * passed in by the caller and must already be saved.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.StatementLineDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = StatementLineDBManager.class, tableName = "StatementLineDTO")
public class StatementLineDTO implements Serializable {
    @SerializedName("ID")
    @DatabaseField(id = true, canBeNull = false, dataType = DataType.LONG)
    private long id;
    /**
     * Stores only the parent statement's id. The column definition declares that lines are removed
     * when their statement is deleted.
     */
    @DatabaseField(columnName = COLUMN_STATEMENT_ID, columnDefinition = "long references StatementDTO(id) on delete cascade", canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private StatementDTO statementDTO;
    /**
     * Description column declared 16 characters wide.
     */
    @SerializedName("SL")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 16)
    private String statementLineDesc;
    @SerializedName("TD")
    @DatabaseField(canBeNull = false, dataType = DataType.LONG)
    private long transactionDate;
    /**
     * Debit or credit flag held as a single character string, which this class stores without
     * checking its value.
     */
    @SerializedName("DC")
    @DatabaseField(canBeNull = false, dataType = DataType.STRING, width = 1)
    private String debitCredit;
    @SerializedName("PA")
    @DatabaseField(canBeNull = false, dataType = DataType.DOUBLE)
    private double amount;

    /**
     * Parent statement id from the REST JSON. It is not a database column, because the link is
     * taken from the statement object passed to saveStatementLineList.
     */
    @SerializedName("SI")
    private long statementIDTemp;

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_STATEMENT_ID = "statement_id";

    public static final String COLUMN_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StatementDTO getStatementDTO() {
        return statementDTO;
    }

    public void setStatementDTO(StatementDTO statementDTO) {
        this.statementDTO = statementDTO;
    }

    public String getStatementLineDesc() {
        return statementLineDesc;
    }

    public void setStatementLineDesc(String statementLineDesc) {
        this.statementLineDesc = statementLineDesc;
    }

    public long getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }


    /**
     * Reads each child of the statement's "statementLineList" node as one line and links it to the
     * given statement. The caller checks that the node exists, and each child must be a SoapObject
     * or the cast throws.
     */
    public static void getDTOFromSoap(SoapObject statementSoapObj,
                               StatementDTO statementDTO) {
        SoapObject statementLineListObj = (SoapObject) statementSoapObj
                .getProperty("statementLineList");
        for (int i = 0; i < statementLineListObj.getPropertyCount(); i++) {
            SoapObject statementLineObj = (SoapObject) statementLineListObj
                    .getProperty(i);

            StatementLineDTO statementLine = new StatementLineDTO();

            statementLine.setId(Utils.parseLongAttr(statementLineObj, "ID"));
            statementLine.setStatementDTO(statementDTO);
            statementLine.setStatementLineDesc(Utils.parseStringAttr(statementLineObj, "SL"));
            statementLine.setTransactionDate(Utils.parseLongAttr(statementLineObj, "TD"));
            statementLine.setDebitCredit(Utils.parseStringAttr(statementLineObj, "DC"));
            statementLine.setAmount(Utils.parseDoubleAttr(statementLineObj, "PA"));

            // Each line is written as soon as it is parsed, one database call per line.
            DatabaseHelper.getInstance().getStatementLineDBManager().createOrUpdate(statementLine);
        }
    }

    /**
     * Links every Gson-built line to the given statement, overwriting any parent reference, and
     * saves it. When the list is empty nothing is written.
     */
    public static void saveStatementLineList(StatementDTO statementDTO) {
        List<StatementLineDTO> statementLineList = statementDTO.getStatementLineList();
        if (!Utils.isEmptyList(statementLineList)) {
            for (StatementLineDTO statementLine : statementLineList) {
                statementLine.setStatementDTO(statementDTO);

                DatabaseHelper.getInstance().getStatementLineDBManager().createOrUpdate(statementLine);
            }
        }
    }
}
