/*
 * Persists a customer's contact persons in an ORMLite table and maps them to short Gson keys. A
 * person's function arrives only as an id (CPF) that is not stored itself. Both loaders resolve
 * that id against the ContactPersonFunctionDTO table, and since queryForId returns null for an
 * unknown id, functions must be saved before persons or the person keeps no function.
 * getDTOFromSoap only builds an unsaved list from SOAP, while saveContactPersonList cleans the
 * strings of REST-parsed persons, resolves their functions and writes them in one batch.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.ContactPersonDBManager;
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

@DatabaseTable(daoClass = ContactPersonDBManager.class, tableName = "ContactPersonDTO")
public class ContactPersonDTO implements Serializable
{
	/**
	 * Public column names; where a field below uses one as its columnName, the two must stay
	 * equal.
	 */
	public static final String COLUMN_NAME_CONTACTPERSCUSTOMER_ID = "customer_id";
	public static final String COLUMN_NAME_CONTACTPERSON_ID = "id";
	public static final String COLUMN_NAME_STOP_ID = "stopDto_id";
	public static final String COLUMN_NAME_TRANSACTION_ID = "transactionDto_id";
	public static final String COLUMN_NAME_CONTACTPERSONFUNCTION_ID = "contactPersonFunction_id";
	public static final String COLUMN_NAME_ACTIVEYN = "active_YN";
	public static final String COLUMN_ABSSOLUTE_ID = "abssolute_id";
	public static final String COLUMN_NAME_INVOICECONTACTPERSONYN = "invoiceContactPersonYN";
	

	@SerializedName("CPNR")
	@DatabaseField(dataType = DataType.INTEGER, canBeNull = false)
	private int number;
	@SerializedName("CPN")
	@DatabaseField(dataType = DataType.STRING, width = 40, canBeNull = true)
	private String name;
	@SerializedName("CPP")
	@DatabaseField(dataType = DataType.STRING, width = 15, canBeNull = true)
	private String phoneNumber;
	@SerializedName("CPM")
	@DatabaseField(dataType = DataType.STRING, width = 15, canBeNull = true)
	private String mobileNumber;
	@SerializedName("EMAI")
	@DatabaseField(dataType = DataType.STRING, width = 300, canBeNull = true)
	private String email;
	
	/**
	 * generatedId with allowGeneratedIdInsert lets the database assign an id while it is 0 and
	 * inserts a nonzero id as given; getDTOFromSoap never sets it.
	 */
	@DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true, allowGeneratedIdInsert=true)
	private long id;
	
	@SerializedName("CPF")
	private long contactPersonFunctionIDTemp;
	/**
	 * Foreign key to a function row: deleting that function sets this column to NULL instead of
	 * removing the person, and foreignAutoRefresh loads the full function whenever a person is
	 * read.
	 */
	@DatabaseField(columnName = COLUMN_NAME_CONTACTPERSONFUNCTION_ID, canBeNull = true, foreign = true, foreignAutoRefresh = true, columnDefinition="long references ContactPersonFunctionDTO(id) on delete set NULL")
	private ContactPersonFunctionDTO contactPersonFunction;
	
	/**
	 * Plain customer id, not a foreign object, and required.
	 */
	@SerializedName("CUID")
	@DatabaseField(columnName = COLUMN_NAME_CONTACTPERSCUSTOMER_ID, dataType = DataType.LONG, canBeNull = false)
	private long customerID;
	
	/**
	 * Optional link to a transaction, cleared to NULL when that transaction is deleted; neither
	 * loader in this class assigns it.
	 */
	@DatabaseField(columnName = COLUMN_NAME_TRANSACTION_ID, canBeNull = true, foreign = true, foreignAutoRefresh = true, columnDefinition="long references TransactionDTO(id) on delete set NULL")
	private TransactionDTO transaction;

	@SerializedName("ORID")
	@DatabaseField(columnName = COLUMN_ABSSOLUTE_ID, dataType = DataType.LONG, canBeNull = false)
	private long abssoluteID;
	
	@SerializedName("ACTI")
	@DatabaseField(columnName = COLUMN_NAME_ACTIVEYN, dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean activeYN;
	
	@SerializedName("ICP")
	@DatabaseField(columnName = COLUMN_NAME_INVOICECONTACTPERSONYN, dataType = DataType.BOOLEAN, canBeNull = false)
	private boolean invoiceContactPersonYN;
	
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
	
	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public TransactionDTO getTransaction()
	{
		return transaction;
	}

	public void setTransaction(TransactionDTO transaction)
	{
		this.transaction = transaction;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber(int number)
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}
	
	public ContactPersonFunctionDTO getContactPersonFunction() {
		return contactPersonFunction;
	}

	public void setContactPersonFunction(ContactPersonFunctionDTO contactPersonFunction) {
		this.contactPersonFunction = contactPersonFunction;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public long getAbssoluteID()
	{
		return abssoluteID;
	}

	public void setAbssoluteID(long abssoluteID)
	{
		this.abssoluteID = abssoluteID;
	}

	public boolean isActiveYN()
	{
		return activeYN;
	}

	public void setActiveYN(boolean activeYNint)
	{
		this.activeYN = activeYNint;
	}

	public boolean isInvoiceContactPersonYN()
	{
		return invoiceContactPersonYN;
	}

	public void setInvoiceContactPersonYN(boolean invoiceContactPersonYN)
	{
		this.invoiceContactPersonYN = invoiceContactPersonYN;
	}

	public long getContactPersonFunctionIDTemp() {
		return contactPersonFunctionIDTemp;
	}

	public void setContactPersonFunctionIDTemp(long contactPersonFunctionIDTemp) {
		this.contactPersonFunctionIDTemp = contactPersonFunctionIDTemp;
	}

	/**
	 * Builds, but does not save, one person per child of contactPersonsList; each child must be a
	 * SoapObject or the cast throws. Each person costs one function lookup in the database.
	 */
	public static ArrayList<ContactPersonDTO> getDTOFromSoap(
			SoapObject contactPersons) {

		ArrayList<ContactPersonDTO> ConatctPersonList = new ArrayList<ContactPersonDTO>();
		SoapObject temp = (SoapObject) contactPersons.getProperty("contactPersonsList");

		SoapObject contactPerson;
		for(int i = 0; i < temp.getPropertyCount();  i++) {
			contactPerson = (SoapObject) temp.getProperty(i);
			ContactPersonDTO contactPersontdto = new ContactPersonDTO();
			
			contactPersontdto.setNumber(Utils.safelyParseIntAttr(contactPerson, "CPNR"));
			contactPersontdto.setName(Utils.safelyParseStringAttr(contactPerson, "CPN"));			
			contactPersontdto.setPhoneNumber(Utils.safelyParseStringAttr(contactPerson,"CPP"));				
			contactPersontdto.setMobileNumber(Utils.safelyParseStringAttr(contactPerson,"CPM"));				
			// The CPF id is resolved to a stored function; an id with no matching row gives null,
			// leaving the person without a function.
			contactPersontdto.setContactPersonFunction(DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().queryForId(Utils.safelyParseLongAttr(contactPerson,"CPF")));				
			contactPersontdto.setAbssoluteID(Utils.safelyParseLongAttr(contactPerson, "ORID"));	
			contactPersontdto.setEmail(Utils.safelyParseStringAttr(contactPerson,"EMAI"));				
			contactPersontdto.setCustomerID(Utils.safelyParseLongAttr(contactPerson, "CUID"));		
			contactPersontdto.setActiveYN(Utils.safelyParseBooleanAttr(contactPerson, "ACTI"));	
			contactPersontdto.setInvoiceContactPersonYN(Utils.safelyParseBooleanAttr(contactPerson, "ICP"));			
				
			ConatctPersonList.add(contactPersontdto); 
		}
		return ConatctPersonList;
	}
	
	/**
	 * Does nothing when the list is empty per Utils.isEmptyList. Persons are changed in place
	 * before the single batch write, so the caller's list objects end up cleaned and linked too.
	 */
	public static void saveContactPersonList(MobileDeviceRestDataDTO mobDTO) {
		List<ContactPersonDTO> listContactPersons = mobDTO.getContactPersonList();
		if (!Utils.isEmptyList(listContactPersons)) {
			
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime()+": Start saving contact person list");
			
			for(ContactPersonDTO contactPerson : listContactPersons){
				// Each text field is replaced by its Utils.safelyParseRestStringAttr result before
				// storage.
				contactPerson.setName(Utils.safelyParseRestStringAttr(contactPerson.getName()));
				contactPerson.setMobileNumber(Utils.safelyParseRestStringAttr(contactPerson.getMobileNumber()));
				contactPerson.setPhoneNumber(Utils.safelyParseRestStringAttr(contactPerson.getPhoneNumber()));
				contactPerson.setEmail(Utils.safelyParseRestStringAttr(contactPerson.getEmail()));
				// Same lookup as the SOAP path, but it reads the unstored temp id that Gson
				// filled.
				contactPerson.setContactPersonFunction(DatabaseHelper.getInstance().getContactPersonFunctionDBMgr().queryForId(contactPerson.getContactPersonFunctionIDTemp()));
			}
			
			DatabaseHelper.getInstance().getContactPersonDbMgr().createOrUpdateListOfContactPersonsInBatch(listContactPersons);
			RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime()+": End saving contact person list");
		}
	}
}
