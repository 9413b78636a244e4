/*
 * Reads and writes contact persons through ORMLite. It offers lookups by abssolute id, by customer
 * and for the customer current in RouteAssistantApp, batch saving of incoming persons, and bulk
 * inactivation or removal. The batch save leaves persons linked to a transaction untouched, and
 * getOtherContactPersons drops persons whose transaction is of type 216. Errors are logged and
 * answered with null, an empty list or no change, depending on the method.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access object to manage ContactPersonDTO
 */
public class ContactPersonDBManager extends RaBaseDaoImpl<ContactPersonDTO, Long> {

    private static final String TAG = ContactPersonDBManager.class.getName();

    public ContactPersonDBManager(Class<ContactPersonDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactPersonDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ContactPersonDTO.class);
    }

    /**
     * Returns the first person with this abssolute id, or null when none matches or any exception
     * is thrown.
     */
    public ContactPersonDTO getContactPersonByABSSoluteID(long contactpersonId){
        ContactPersonDTO dto = null;
        try {
            QueryBuilder queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq("abssolute_id", contactpersonId);
            dto = (ContactPersonDTO)queryBuilder.queryForFirst();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return dto;
    }

    public List<ContactPersonDTO> getContactPersonsForCurrentCustomer(long currentCustomerLocationId){
        // Stays null on failure, so callers see null rather than an empty list. Only active
        // persons of the customer are returned.
        List<ContactPersonDTO> contactPersonDTOList = null;
        try {
            QueryBuilder queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq ("customer_id", currentCustomerLocationId).and().eq("active_YN", true);
            contactPersonDTOList = queryBuilder.query();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return contactPersonDTOList;
    }

    /**
     * fetches other contact persons except the one passed in concerning same customer
     *
     * @param originalContactPersonDTO the contact person for which other contact persons need to be fetched
     * @return list of contact persons
     */
    public List<ContactPersonDTO> getOtherContactPersons(ContactPersonDTO originalContactPersonDTO){
        List<ContactPersonDTO> contactPersonDTOList = new ArrayList<>();
        try {
            QueryBuilder queryBuilder = queryBuilder();
            Where where = queryBuilder.where();
            where.eq ("customer_id", originalContactPersonDTO.getCustomerID()).and().eq("active_YN", true).and().not().eq("id", originalContactPersonDTO.getId());
            // Matches persons of the same customer who are active and have a different row id from
            // the given person. The given person must not be null, otherwise the exception is
            // caught and the empty list is returned.
            List<ContactPersonDTO> queryResult = queryBuilder.query();

            for(ContactPersonDTO cp : queryResult){
                if(cp.getTransaction() != null) {
                    // skip contact persons whose pending transaction is of type 216
                    if(cp.getTransaction().getType() != 216) {
                        contactPersonDTOList.add(cp);
                    }
                } else {
                    contactPersonDTOList.add(cp);
                }
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return contactPersonDTOList;
    }

    /**
     * For each person, a stored row with the same abssolute id is searched. If one is found
     * without a transaction, its id is copied so createOrUpdate updates that row. If one is found
     * with a transaction, the incoming person is skipped. Without a match, a new row is inserted.
     */
    public void createOrUpdateListOfContactPersonsInBatch(List<ContactPersonDTO> contactPersonDTOList){
        try {
            for (ContactPersonDTO pDto : contactPersonDTOList) {
                    QueryBuilder queryBuilder = queryBuilder();
                    Where where = queryBuilder.where();
                    where.eq("abssolute_id", pDto.getAbssoluteID());
                    ContactPersonDTO contactPersonDTO = (ContactPersonDTO) queryBuilder.queryForFirst();

                    if(contactPersonDTO != null) {
                        if(contactPersonDTO.getTransaction() == null) {
                            pDto.setId(contactPersonDTO.getId());
                            pDto.setTransaction(contactPersonDTO.getTransaction());
                            this.createOrUpdate(pDto);
                        }
                    }
                    else {
                        //no record exists..create new
                        this.createOrUpdate(pDto);
                    }
            }
        } catch (SQLException e) {
            // An SQLException stops the loop, so persons after the failing one are not saved.
            RaLog.e(TAG, e);
        }

    }

    public void inactivateAllRecordsForCustomersDownloaded(List<Long> customerIDs) {
        try {
            // Writes ACTIVE_YN = 0 for all persons of the listed customers in one statement. Utils
            // builds the IN placeholders and the arguments.
            updateRaw("update CONTACTPERSONDTO " +
                              "   set ACTIVE_YN = ? " +
                              " where CUSTOMER_ID in (" + Utils.getInPlaceholdersForList(customerIDs) + ") ",
                      Utils.getArgumentsWithList(customerIDs, String.valueOf(0)));
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * The customer id comes from RouteAssistantApp's current customer, so the result depends on
     * which customer is current at call time. Only the first person flagged as invoice contact is
     * returned, or null.
     */
    public ContactPersonDTO getInvoiceContactPerson() {
        QueryBuilder<ContactPersonDTO, Long> queryBuilder = queryBuilder();
        ContactPersonDTO invoiceContactPersonDTO = null;
        try {
            invoiceContactPersonDTO = queryBuilder.where().eq("customer_id", RouteAssistantApp.getCurrentCustomerID()).and().eq("invoiceContactPersonYN",true).queryForFirst();
        }
        catch (SQLException e)
        {
            RaLog.e(TAG,e);
        }
        return  invoiceContactPersonDTO;
    }

    /**
     * Deletes persons that have no transaction and an abssolute_id of -1.
     */
    public void removeNewlyCreatedRecords(){
        try {
            DeleteBuilder deleteBuilder = this.deleteBuilder();
            Where where = deleteBuilder.where();
            where.isNull("transactionDto_id").and().eq("abssolute_id", "-1");
            deleteBuilder.delete();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
    }
}
