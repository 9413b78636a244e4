/*
 * Reads and writes contact messages for customers through ORMLite and raw SQLite queries.
 * getMessages loads a customer's contacts and fills in each one's contact person, category, cause
 * and follow-up notes through the other managers reached via DatabaseHelper.getInstance(). Two raw
 * queries turn contact, customer, category and stop columns into RouteTaskDTO rows for route
 * tasks. The count methods decide how many messages are still unviewed or unanswered. The batch,
 * inactivate and remove methods keep stored rows in step with incoming ones, treating contacts
 * with a linked transaction or an abssolute_id of -1 apart from the rest.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteTaskDTO;
import abs.ra.dao.StopDTO;
import abs.ra.util.Utils;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactDBManager extends RaBaseDaoImpl<ContactDTO, Long>{

    public static final String TAG = ContactDBManager.class.getName();

    public ContactDBManager(Class<ContactDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ContactDTO.class);
    }

    /**
     * Loads the customer's contacts ordered by transaction id, then follow-up date ascending, then
     * priority descending, and enriches each one from the related managers before the final sort.
     */
    public List<ContactDTO> getMessages(long customerlocationid){
        List<ContactDTO> contactdtolist=new ArrayList<>();
        try {
            QueryBuilder queryBuilder = this.queryBuilder();
            Where where = queryBuilder.where();
            where.eq ("customer_id", customerlocationid);
            queryBuilder.orderBy("TRANSACTIONDTO_ID", true).orderBy("FOLLOWUPDATE", true).orderBy("PRIORITY", false);
            contactdtolist = queryBuilder.query();
            for (ContactDTO contactDTO:contactdtolist){
                // contact person section
                ContactPersonDTO contactPerson=DatabaseHelper.getInstance().
                        getContactPersonDbMgr().getContactPersonByABSSoluteID(contactDTO.getContactPersonIDTemp());

                // The person is looked up by the contact's temporary abssolute id. When no stored
                // person matches, the person already attached to the contact is kept.
                if(contactPerson == null)
                    contactPerson = contactDTO.getContactPerson();
                contactDTO.setContactPerson(contactPerson);

                // sales order category section
                ContactCategoryDTO contactCategory=DatabaseHelper.getInstance().getContactCategoryDBManager().
                        queryForId(contactDTO.getCategoryIDTemp());
                // A category found by the temporary id replaces the attached one. Otherwise the
                // category already on the contact stays, which may be null.
                if(contactCategory != null)
                    contactDTO.setCategory(contactCategory);
                else
                {
                    if(contactDTO.getCategory() != null)
                        contactDTO.setCategory(contactDTO.getCategory());
                    else
                        contactDTO.setCategory(null);
                }

                // sales order cause section
                ContactCauseDTO cdto=DatabaseHelper.getInstance().getContactCauseDBManager().queryForId(contactDTO.getCauseIDTemp());
                // Same rule for the cause: the stored cause found by id wins, and otherwise the
                // attached cause is kept.
                if(cdto == null)
                    cdto = contactDTO.getCause();
                contactDTO.setCause(cdto);
                // Notes are fetched by the contact's abssolute id, which getFollowUpNotes matches
                // against the CONTACTID column, newest first.
                List<ContactFollowUpNoteDTO> contactFollowUpNotes= DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().getFollowUpNotes(contactDTO.getAbssoluteID());
                contactDTO.setFollowUpNotesList(contactFollowUpNotes);
            }
        } catch (SQLException e) {
            // After a failure the list still holds what the query returned, possibly with some
            // contacts not enriched, and it is still sorted and returned.
            RaLog.e(TAG, e);
        }
        // Collections.sort is stable, so contacts with a follow-up date of 0 move to the end while
        // every other pair keeps its query order. For example, dates [0, 5, 3] become [5, 3, 0].
        Collections.sort(contactdtolist, new Comparator<ContactDTO>()
        {
            @Override
            public int compare(ContactDTO arg0, ContactDTO arg1)
            {
                if(arg0.getFollowUpDate() == 0 && arg1.getFollowUpDate() != 0)
                    return 1;
                else if(arg0.getFollowUpDate() != 0 && arg1.getFollowUpDate() == 0)
                    return -1;

                return 0;
            }
        });
        return contactdtolist;
    }

    public List<RouteTaskDTO> getRouteTaskMessages(long currentDay, boolean noStops){
        // Builds one RouteTaskDTO per contact whose NEWDATE is on or before currentDay. Each one
        // carries the customer name, the category text and, when the customer has a stop, the stop
        // id and number.
        List<RouteTaskDTO> messages = new ArrayList<>();
        try{
            // group by CT.ID keeps one row per contact even when the customer has several stops,
            // and SQLite picks which stop's values appear. Contacts whose follow-up date is not
            // positive sort with the fixed key 20991212 in its place. Ties are broken by higher
            // priority first.
            GenericRawResults<String[]> resultsTemp =
                    queryRaw("select CT.ID,\n"
                      +     "       CT.CONTACTNOTES,\n"
                      +     "       CT.PRIORITY,\n"
                      +     "       CT.FOLLOWUPDATE,\n"
                      +     "       CT.BLOCKDEPARTUREONSTOP,\n"
                      +     "\t   CT.CHECKBEFOREROUTESTART,\n"
                      +     "       CT.CUSTOMER_ID,\n"
                      +     "       CT.TITLE,\n"
                      +     "       CT.STATUS,\n"
                      +     "       C.CUSTOMERNAME,\n"
                      +     "       CC.ID,\n"
                      +     "       CC.TEXTTOSHOW, \n"
                      +     "\t   S.ID,\r\n"
                      +     "       S.STOPNUMBER\n"
                      +     "  from CONTACTDTO CT\n"
                      +     "  join CUSTOMERDTO C\n"
                      +     "    on CT.CUSTOMER_ID = C.ID\n"
                      +     "  left outer join STOPDTO S\n"
                      +     "    on S.CUSTOMERID = CT.CUSTOMER_ID\n"
                      +     "  left outer join CONTACTCATEGORYDTO CC\n"
                      +     "    on CC.ID = CT.CONTACTCATEGORY_ID \n"
                      +     " where CT.NEWDATE <= ?\n"
                      +     " group by CT.ID\n"
                      +     " order by case when\n"
                      +     "           CT.FOLLOWUPDATE > 0 then CT.FOLLOWUPDATE\n"
                      +     "           else 20991212 end asc,\n"
                      +     " CT.PRIORITY desc"
                       ,String.valueOf(currentDay));
            List<String[]> results = resultsTemp.getResults();
            for (String[] line : results) {
                RouteTaskDTO dto = new RouteTaskDTO();

                // Columns are read by position, so these indexes must match the select list above,
                // and any change to the query must be mirrored here.
                ContactDTO contact = new ContactDTO(Long.parseLong(line[0]));
                contact.setContactNotes(line[1]);
                contact.setPriority(Integer.parseInt(line[2]));
                contact.setFollowUpDate(Long.parseLong(line[3]));
                // SQLite holds these flags as integers, so only "1" maps to true; any other value,
                // including null, maps to false.
                contact.setBlockDepartureOnStop("1".equals(line[4])); //workaround because states in DB are integers
                contact.setCheckBeforeRouteStart("1".equals(line[5]));                // but need to be boolean in DTO..
                contact.setCustomerID(Long.parseLong(line[6]));
                contact.setTitles(line[7]);
                contact.setStatus(Integer.parseInt(line[8]));
                dto.setContactDTO(contact);

                CustomerDTO customer = new CustomerDTO(contact.getCustomerID());
                customer.setCustomerName(line[9]);
                dto.setCustomerDTO(customer);

                // Null when the left join found no category, in which case the contact gets no
                // category.
                String contactCategoryID = line[10];
                if (contactCategoryID != null)
                {
                    ContactCategoryDTO contactCategory = new ContactCategoryDTO(Long.parseLong(contactCategoryID));
                    contactCategory.setTextToShow(line[11]);
                    dto.getContactDTO().setCategory(contactCategory);
                }

                // A null stop id means the left join found no stop for the customer. Such rows are
                // kept only when noStops is true, while rows with a stop are always kept.
                String stopID = line[12];
                if(stopID != null)
                {
                    StopDTO stopDTO = new StopDTO(Long.parseLong(stopID));
                    stopDTO.setStopnumber(Integer.parseInt(line[13]));
                    dto.setStopDTO(stopDTO);
                    messages.add(dto);
                }
                else {
                    if(noStops)
                        messages.add(dto);
                }
            }
        }
        catch(Exception e) {
            // Catching Exception also covers number parsing. Any failure ends the loop and returns
            // the tasks built so far.
            RaLog.e(TAG, e);
        }
        return messages;
    }

    /**
     * Counts the customer's contacts that have no transaction and an abssolute_id other than -1
     * and match any of three cases. The cases are: a follow-up date that is set and not after
     * currentDayMillis; no follow-up date and not yet viewed; or blocking departure and not yet
     * viewed.
     */
    public long countContactNotYetReplied(long customerID, long currentDayMillis) {
        long dataLen = 0;

        try {
            QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();
            Where<ContactDTO, Long> where = queryBuilder.where();

            // The three chains are built on the same Where, and the or(...) call that follows
            // joins them so that a row matching any one of them is counted once.
            Where where1 = where.eq("customer_id", customerID).and().isNull("transactionDto_id").and().not().eq("abssolute_id", -1).and().le("followUpDate", currentDayMillis).and().ne("followUpDate", 0);
            Where where2 = where.eq("customer_id", customerID).and().isNull("transactionDto_id").and().not().eq("abssolute_id", -1).and().le("followUpDate", currentDayMillis).and().eq("followUpDate", 0).and().eq("messageViewed", false);
            Where where3 = where.eq("customer_id", customerID).and().isNull("transactionDto_id").and().not().eq("abssolute_id", -1).and().eq("blockDepartureOnStop", true).and().eq("messageViewed", false);

            where.or(where1, where2, where3);
            dataLen = queryBuilder.countOf();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return dataLen;
    }

    /**
     * For each incoming contact, a stored row with the same abssolute id is looked up first.
     */
    public void createOrUpdateListOfContactsInBatch(List<ContactDTO> dtos){
        try {
            for (ContactDTO pDto : dtos) {
                QueryBuilder queryBuilder = queryBuilder();
                Where where = queryBuilder.where();
                where.eq("abssolute_id", pDto.getAbssoluteID());
                ContactDTO contactDTO = (ContactDTO) queryBuilder.queryForFirst();
                // A stored row without a transaction has its id copied, so createOrUpdate
                // overwrites that row; the copied transaction is null. A stored row with a
                // transaction is left as it is and the incoming contact is skipped. With no stored
                // match, createOrUpdate inserts the contact.
                if (contactDTO != null) {
                    if (contactDTO.getTransaction() == null) {
                        pDto.setId(contactDTO.getId());
                        pDto.setTransaction(contactDTO.getTransaction());
                        this.createOrUpdate(pDto);
                    }
                }else{
                    this.createOrUpdate(pDto);
                }
            }
        } catch (Exception e) {
            // The catch wraps the whole loop, so one failing contact stops the remaining ones from
            // being saved.
            RaLog.e(TAG, e);
        }

    }

    /**
     * Counts every unviewed contact of the customer, regardless of transaction, abssolute id or
     * follow-up date.
     */
    public long countContactNotYetViewed(long customerID) {
        long dataLen = 0;

        try {
            QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("customer_id", customerID).and().eq("messageViewed", false);
            dataLen = queryBuilder.countOf();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return dataLen;
    }

    /**
     * This function inactivates all contacts for all customers ids passed in as param
     * @param customerIDs list of customer ids whose contacts needs to be in-activated.
     */
    public void inactivateAllRecordsForCustomersDownloaded(List<Long> customerIDs){
        try {
            // Sets Active_YN to 0 for all contacts of the given customers in one statement. Utils
            // builds the IN placeholders and the argument list, with "0" as the value written.
            updateRaw("update ContactDTO " +
                              "   set Active_YN = ? " +
                              " where CUSTOMER_ID in (" + Utils.getInPlaceholdersForList(customerIDs) + ") ",
                      Utils.getArgumentsWithList(customerIDs, "0"));
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Returns the first contact linked to the transaction, or null when none matches or the query
     * fails.
     */
    public ContactDTO getContactForTransaction(long transactionDtoID){
        try {
            QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().
                    eq("transactionDto_id", transactionDtoID);
            return queryBuilder.queryForFirst();
        }
        catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Fetches task messages for list of passed in contacts and returns respective RouteTaskDTOs
     * @param contactAbsIDs list of contact absIds whose routeTask Messages needs to be shown. (Message tab etc)
     * @return list of RouteTaskDTO matching the criteria
     */
    public List<RouteTaskDTO> getRouteTaskMessagesForContactsList(List<Long> contactAbsIDs) {
        List<RouteTaskDTO> messages = new ArrayList<>();
        // A null or empty id list returns an empty list without querying, which also avoids an IN
        // clause with no placeholders.
        if(contactAbsIDs!=null && !contactAbsIDs.isEmpty()) {
            try {
                String questionMark = "?";
                // One "?" per id, joined by commas, so three ids give "in (?,?,?)". The ids are
                // bound as strings in the same order.
                List<String> arguments = Collections.nCopies(contactAbsIDs.size(), questionMark);
                // Uses the same joins, grouping and ordering as getRouteTaskMessages, but filters
                // by abssolute id. TITLE, STATUS and CUSTOMER_ID come in a different column order,
                // which the positional reads below follow.
                GenericRawResults<String[]> resultsTemp =
                        queryRaw("select CT.ID,\n"
                                         + "\t\tCT.CONTACTNOTES,\n"
                                         + "\t\tCT.PRIORITY,\n"
                                         + "\t\tCT.FOLLOWUPDATE,\n"
                                         + "\t\tCT.BLOCKDEPARTUREONSTOP,\n"
                                         + "\t\tCT.CHECKBEFOREROUTESTART,\n"
                                         + "\t\tCT.TITLE,\n"
                                         + "       CT.STATUS,\n"
                                         + "\t\tCT.CUSTOMER_ID,\n"
                                         + "\t\tC.CUSTOMERNAME,\n"
                                         + "       CC.ID,\n"
                                         + "       CC.TEXTTOSHOW,\n"
                                         +
                                         "\t    S.ID,\r\n"
                                         + "       S.STOPNUMBER\n"
                                         + "  from CONTACTDTO CT\n"
                                         + "  join CUSTOMERDTO C\n"
                                         + "    on CT.CUSTOMER_ID = C.ID\n"
                                         + "  left outer join STOPDTO S\n"
                                         + "    on S.CUSTOMERID = CT.CUSTOMER_ID\n"
                                         + "  left outer join CONTACTCATEGORYDTO CC\n"
                                         + "    on CC.ID = CT.CONTACTCATEGORY_ID \n"
                                         + " where CT.ABSSOLUTE_ID in ("
                                         + TextUtils.join(",", arguments) + ")\n"
                                         + " group by CT.ID\n"
                                         + " order by case when\n"
                                         + "           CT.FOLLOWUPDATE > 0 then CT.FOLLOWUPDATE\n"
                                         + "           else 20991212 end asc,\n"
                                         + " CT.PRIORITY desc"
                                , contactAbsIDs.stream().map(l -> String.valueOf(l)).toArray(String[]::new));
                List<String[]> results = resultsTemp.getResults();
                for (String[] line : results) {
                    RouteTaskDTO dto = new RouteTaskDTO();

                    ContactDTO contact = new ContactDTO(Long.parseLong(line[0]));
                    contact.setContactNotes(line[1]);
                    contact.setPriority(Integer.parseInt(line[2]));
                    contact.setFollowUpDate(Long.parseLong(line[3]));
                    contact.setBlockDepartureOnStop(
                            "1".equals(line[4])); //workaround because states in DB are integers
                    contact.setCheckBeforeRouteStart(
                            "1".equals(line[5]));                // but need to be boolean in DTO..
                    contact.setTitles(line[6]);
                    contact.setStatus(Integer.parseInt(line[7]));
                    dto.setContactDTO(contact);

                    long customerID= Long.parseLong(line[8]);
                    CustomerDTO customer = new CustomerDTO(customerID);
                    customer.setCustomerName(line[9]);
                    dto.setCustomerDTO(customer);

                    String contactCategoryID = line[10];
                    if (contactCategoryID != null) {
                        long scCatID = Long.parseLong(contactCategoryID);
                        ContactCategoryDTO contactCategory = new ContactCategoryDTO(scCatID);
                        contactCategory.setTextToShow(line[11]);
                        dto.getContactDTO().setCategory(contactCategory);
                    }

                    String stopID = line[12];
                    // Unlike getRouteTaskMessages, every contact is kept here. The stop is
                    // attached only when both its id and its stop number are present.
                    if (stopID != null) {
                        long id = Long.parseLong(stopID);
                        StopDTO stopDTO = new StopDTO(id);
                        String stopnumberString = line[13];
                        if (stopnumberString != null) {
                            stopDTO.setStopnumber(Integer.parseInt(stopnumberString));
                            dto.setStopDTO(stopDTO);
                        }
                    }
                    messages.add(dto);
                }
            } catch (Exception e) {
                // Any parsing or query failure ends the loop, and the tasks built so far are
                // returned.
                RaLog.e(TAG, e);
            }
        }

        return messages;
    }

    /**
     * Fetches contact from db by given absID
     * @param absID absID of contact to be fetched
     * @return the contact, or null if none was found or the query failed
     */
    public ContactDTO getContactByAbsID(long absID) {
        ContactDTO dto = null;
        try {
            QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("abssolute_id", absID);
            dto= queryBuilder.queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }

        return dto;
    }

    /**
     * Deletes contacts that have no transaction and an abssolute_id of -1, the same rows the count
     * methods leave out.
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

    /**
     * Counts the customer's contacts that block departure, have no transaction and an abssolute_id
     * other than -1. Each must also either have a non-zero follow-up date or not yet be viewed.
     */
    public long countNotRepliedBlockOnDepartMessages(long currentCustomerID)
    {
        long dataLen =0;

        try{
            QueryBuilder<ContactDTO, Long> queryBuilder = queryBuilder();
            Where<ContactDTO, Long> where= queryBuilder.where();

            // Both chains share one Where, and the or(...) call that follows joins them so a row
            // matching either one is counted once.
            Where where1 = where.eq ("customer_id", currentCustomerID).and().isNull("transactionDto_id").and().ne("abssolute_id", -1).and().ne("followUpDate", 0).and().eq("blockDepartureOnStop", true);
            Where where2 = where.eq ("customer_id", currentCustomerID).and().isNull("transactionDto_id").and().ne("abssolute_id", -1).and().eq("messageViewed", false).and().eq("blockDepartureOnStop", true);

            where.or(where1, where2);
            dataLen=queryBuilder.countOf();
        }
        catch(SQLException e)
        {
            RaLog.e(TAG, e);
        }
        return dataLen;
    }

}
