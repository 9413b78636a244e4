/*
 * Maps a contact category to an ORMLite table linked to the device-data row. It is filled from the
 * SOAP "ContactCategoriesList" or by Gson from REST JSON. The flags selectableOnRA,
 * allowCompleteOnRA and customerCommunication are stored as one-character strings and read through
 * boolean accessors that are true only for exactly "Y". Both load paths fill blank flags with Y, Y
 * and N and treat a missing active flag as active. getDTOFromSoap only builds and returns the
 * list, whereas saveContactCategoriesList inactivates every stored category and then batch-writes
 * the incoming ones.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactCategoryDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = ContactCategoryDBManager.class, tableName = "ContactCategoryDTO")
public class ContactCategoryDTO implements Serializable {

    /**
     * With allowGeneratedIdInsert, the ID from the server can be inserted as the row key instead
     * of the database assigning one.
     */
    @SerializedName("ID")
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true, dataType = DataType.LONG, canBeNull = false)
    private long id;

    /**
     * Owning device-data row, stored by id, with cascading delete.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade", columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID)
    private MobileDeviceDataDTO mobileDeviceData;

    /**
     * An object type, so a missing JSON "ACT" stays null until saveContactCategoriesList turns it
     * into true, as the column is non-null.
     */
    @SerializedName("ACT")
    @DatabaseField(dataType = DataType.BOOLEAN_OBJ, canBeNull = false, columnName = COLUMN_NAME_ACTIVEYN)
    private Boolean activeYN;

    /**
     * Primitive, so a missing "DEFA" leaves false.
     */
    @SerializedName("DEFA")
    @DatabaseField(canBeNull = true, dataType = DataType.BOOLEAN, columnName = COLUMN_NAME_DEFAULT)
    private boolean bDefault;

    @SerializedName("CODE")
    @DatabaseField(dataType = DataType.STRING, width = 6, canBeNull = false, columnName = COLUMN_NAME_CODE)
    private String code;

    @SerializedName("DESC")
    @DatabaseField(dataType = DataType.STRING, width = 30, canBeNull = false)
    private String description;

    /**
     * The flag is kept as the raw string; only isSelectableOnRA interprets it.
     */
    @SerializedName("SR")
    @DatabaseField(width = 1, columnName = COLUMN_NAME_SELECTABLEONRA)
    private String selectableOnRA;

    @SerializedName("AC")
    @DatabaseField(width = 1, columnName = COLUMN_NAME_ALLOWCOMPLETEONRA)
    private String allowCompleteOnRA;

    @SerializedName("TX")
    @DatabaseField(dataType = DataType.STRING, width = 30, columnName = COLUMN_NAME_TEXTTOSHOW)
    private String textToShow;

    @SerializedName("CM")
    @DatabaseField(dataType = DataType.STRING, width = 1, canBeNull = false, columnName = COLUMN_NAME_CUSTOMERCOMMUNICATION)
    private String customerCommunication;

    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceData_id";
    public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
    public static final String COLUMN_NAME_DEFAULT = "bDefault";
    public static final String COLUMN_NAME_CODE = "code";
    public static final String COLUMN_NAME_SELECTABLEONRA = "selectableOnRA";
    public static final String COLUMN_NAME_ALLOWCOMPLETEONRA = "allowCompleteOnRA";
    public static final String COLUMN_NAME_TEXTTOSHOW = "textToShow";
    public static final String COLUMN_NAME_CUSTOMERCOMMUNICATION = "customerCommunication";

    public ContactCategoryDTO() {
        this(-1);
    }

    public ContactCategoryDTO(long id) {
        this.id = id;
    }

    /**
     * The accessor pair for id uses a different name than the field.
     */
    public long getContactCategoryID() {
        return id;
    }

    public void setContactCategoryID(long id) {
        this.id = id;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceData;
    }

    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    /**
     * May return null for a Gson-built object that has not been through saveContactCategoriesList.
     */
    public Boolean isActiveYN() {
        return activeYN;
    }

    public void setActiveYN(Boolean activeYN) {
        this.activeYN = activeYN;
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

    public boolean isbDefault() {
        return bDefault;
    }

    public void setbDefault(boolean bDefault) {
        this.bDefault = bDefault;
    }

    /**
     * True only for exactly "Y": "y", "N", "" and null all give false. isAllowCompleteOnRA and
     * isCustomerCommunication follow the same rule.
     */
    public boolean isSelectableOnRA() {
        return "Y".equals(selectableOnRA);
    }

    public String getSelectableOnRA() {
        return selectableOnRA;
    }

    public void setSelectableOnRA(String selectableOnRA) {
        this.selectableOnRA = selectableOnRA;
    }

    public boolean isAllowCompleteOnRA() {
        return "Y".equals(allowCompleteOnRA);
    }

    public String getAllowCompleteOnRA() {
        return allowCompleteOnRA;
    }

    public void setAllowCompleteOnRA(String allowCompleteOnRA) {
        this.allowCompleteOnRA = allowCompleteOnRA;
    }

    public String getTextToShow() {
        return textToShow;
    }

    public void setTextToShow(String textToShow) {
        this.textToShow = textToShow;
    }

    public boolean isCustomerCommunication() {
        return "Y".equals(customerCommunication);
    }

    public String getCustomerCommunication() {
        return customerCommunication;
    }

    public void setCustomerCommunication(String customerCommunication) {
        this.customerCommunication = customerCommunication;
    }

    /**
     * Builds one category per child of "ContactCategoriesList", links each to mobileDeviceData and
     * returns them without touching the database; the caller does the storing. With no children,
     * it returns null rather than an empty list.
     */
    public static ArrayList<ContactCategoryDTO> getDTOFromSoap(SoapObject response, MobileDeviceDataDTO mobileDeviceData) {
        ArrayList<ContactCategoryDTO> contactCategoriesList = new ArrayList<ContactCategoryDTO>();

        SoapObject contactCategoriesSoap = (SoapObject) response.getProperty("ContactCategoriesList");

        for (int i = 0; i < contactCategoriesSoap.getPropertyCount(); i++) {
            SoapObject soapContactCategory = (SoapObject) contactCategoriesSoap.getProperty(i);

            ContactCategoryDTO objContactCategoryDTO = new ContactCategoryDTO();
            objContactCategoryDTO.setContactCategoryID(Utils.safelyParseLongAttr(soapContactCategory, "ID"));
            objContactCategoryDTO.setCode(Utils.safelyParseStringAttr(soapContactCategory, "CODE"));
            objContactCategoryDTO.setDescription(Utils.safelyParseStringAttr(soapContactCategory, "DESC"));
            objContactCategoryDTO.setbDefault(Utils.safelyParseBooleanAttr(soapContactCategory, "DEFA"));
            objContactCategoryDTO.setMobileDeviceData(mobileDeviceData);
            // an absent ACT value counts as active
            String soapActiveYN = Utils.safelyParseStringAttr(soapContactCategory, "ACT");
            if (soapActiveYN.isEmpty()) {
                objContactCategoryDTO.setActiveYN(true);
            } else {
                // Any value other than exactly "Y", for example "N" or "y", makes the category
                // inactive.
                objContactCategoryDTO.setActiveYN("Y".equals(soapActiveYN));
            }
            objContactCategoryDTO.setSelectableOnRA(Utils.safelyParseStringAttr(soapContactCategory, "SR"));
            objContactCategoryDTO.setAllowCompleteOnRA(Utils.safelyParseStringAttr(soapContactCategory, "AC"));
            objContactCategoryDTO.setCustomerCommunication(Utils.safelyParseStringAttr(soapContactCategory, "CM"));
            // Blank or missing flags get defaults, so categories sent without them stay selectable
            // and completable. For example, SR="" becomes "Y", and isSelectableOnRA then returns
            // true.
            if (objContactCategoryDTO.getSelectableOnRA() == null || "".equals(objContactCategoryDTO.getSelectableOnRA())) {
                objContactCategoryDTO.setSelectableOnRA("Y");
            }
            if (objContactCategoryDTO.getAllowCompleteOnRA() == null || "".equals(objContactCategoryDTO.getAllowCompleteOnRA())) {
                objContactCategoryDTO.setAllowCompleteOnRA("Y");
            }
            if (objContactCategoryDTO.getCustomerCommunication() == null || "".equals(objContactCategoryDTO.getCustomerCommunication())) {
                objContactCategoryDTO.setCustomerCommunication("N"); // Default not a customer communication
            }
            // TX is copied as read, with no default.
            objContactCategoryDTO.setTextToShow(Utils.safelyParseStringAttr(soapContactCategory, "TX"));

            contactCategoriesList.add(objContactCategoryDTO);
        }
        // An empty result comes back as null, so callers must test for null rather than for
        // emptiness.
        if (contactCategoriesList != null && !contactCategoriesList.isEmpty()) {
            return contactCategoriesList;
        }
        return null;
    }

    /**
     * inactivateAllRecords runs before the null or empty check, so it runs even when no categories
     * arrive.
     */
    public static void saveContactCategoriesList(MobileDeviceRestDataDTO mobileDeviceData) {
        DatabaseHelper.getInstance().getContactCategoryDBManager().inactivateAllRecords();

        List<ContactCategoryDTO> contactCategoriesList = mobileDeviceData.getContactCategoriesList();
        if (contactCategoriesList != null && !contactCategoriesList.isEmpty()) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving contact categories list");
            for (ContactCategoryDTO contCat : contactCategoriesList) {
                contCat.setMobileDeviceData(mobileDeviceData);
                // Same defaulting as the SOAP path: a null active flag becomes true before
                // storing.
                if (contCat.isActiveYN() == null) {
                    contCat.setActiveYN(true);
                } else {
                    contCat.setActiveYN(contCat.isActiveYN());
                }
                if (contCat.getSelectableOnRA() == null || "".equals(contCat.getSelectableOnRA())) {
                    contCat.setSelectableOnRA("Y");
                }
                if (contCat.getAllowCompleteOnRA() == null || "".equals(contCat.getAllowCompleteOnRA())) {
                    contCat.setAllowCompleteOnRA("Y");
                }
                if (contCat.getCustomerCommunication() == null || "".equals(contCat.getCustomerCommunication())) {
                    contCat.setCustomerCommunication("N"); // Default not a customer communication
                }
            }
            // One batch write after every category has been normalised.
            DatabaseHelper.getInstance().getContactCategoryDBManager().createOrUpdateListOfRecordsInBatch(contactCategoriesList);
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving contact categories list");
        }
    }
}
