/*
 * Sends contact-message transactions to the server and applies the reply. On an OK error code it
 * stores the returned follow-up notes and contacts, updates transaction status, and refreshes the
 * caller when that is a MessagesActivity. It then opens the route tasks screen with the contacts
 * and notes that the passed transactions did not match, or shows a no-new-messages toast. An
 * optional view model is told to return to the previous screen after a success, an HTTP error or a
 * transport failure.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.MessagesActivity;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.rest.ContactDataSyncRequest;
import abs.ra.dao.rest.ContactDataSyncResponse;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import retrofit2.Call;

public class ContactDataSyncRestProcess {

    private ContactDataSyncRestProcess() {
    }

    /**
     * contactTransactions is sent as the request's transaction list and is reused afterwards to
     * filter the reply. When showProgressDialog is false the message is null, which is never used
     * because no dialog is built then.
     */
    public static void callSynchronizeContactData(Context context, boolean showProgressDialog,
                                                  List<TransactionDTO> contactTransactions, Long routeControlID, GladViewModel gladViewModel) {
        var contactDataRequest = getContactDataRequest(context, contactTransactions, routeControlID);
        RetrofitClient.getApiRestService().synchronizeContactData(RouteAssistantApp.getWSPath(), contactDataRequest)
                .enqueue(new AbsRetrofitCallback<>(context, showProgressDialog ? context.getString(R.string.txtSyncContactData) : null, showProgressDialog) {
                    @Override
                    public void onSuccessResponse(ContactDataSyncResponse response) {
                        // Calling equals on the enum's code keeps a null error code in the reply
                        // from throwing here; such a reply falls to the generic error branch.
                        if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(response.getErrorCode())) {
                            DatabaseHelper.getInstance().getContactFollowUpNoteDBManager()
                                    .createOrUpdateListOfRecordsInBatch(response.getContactFollowUpNotes());

                            DatabaseHelper.getInstance().getTransactionDBManager()
                                    .updateStatusForUpdateContactMessageTransactions(2);
                            ContactDTO.saveContactList(null, response.getContacts());

                            if (context instanceof MessagesActivity) {
                                ((MessagesActivity) context).refreshData();
                            }

                            // Filtering runs after saving, so the database already holds the
                            // returned data when RouteTasksActivity opens.
                            setReceivedContactsData(response, contactTransactions, context);
                        } else {
                            ErrorCodes.checkAndShowGenericErrors(context, response.getErrorCode());
                        }

                        // Reached on both the OK branch and the error-code branch.
                        if (gladViewModel != null) {
                            gladViewModel.setReturnToPreviousScreen(true);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ContactDataSyncResponse> call, @NonNull Throwable throwable) {
                        // Calling super keeps the dialog dismissal and the connection-error
                        // display before the view model is signalled.
                        super.onFailure(call, throwable);

                        if (gladViewModel != null) {
                            gladViewModel.setReturnToPreviousScreen(true);
                        }
                    }

                    @Override
                    public void onHttpFailureResponse() {
                        super.onHttpFailureResponse();

                        if (gladViewModel != null) {
                            gladViewModel.setReturnToPreviousScreen(true);
                        }
                    }
                });
    }

    private static void setReceivedContactsData(ContactDataSyncResponse contactDataSyncResponse, List<TransactionDTO> contactTransactions,
                                                Context context) {
        List<Long> filteredLastModifiedContacts = getOnlyNewContactsIDs(contactTransactions, contactDataSyncResponse.getContacts());
        List<ContactFollowUpNoteDTO> filteredContactFollowUpNotes = getOnlyNewFollowUpNotes(contactTransactions, contactDataSyncResponse.getContactFollowUpNotes());
        // The route tasks screen opens only when the current route ID is not -1 and at least one
        // contact or note remains after filtering; otherwise the user gets only the toast.
        if (RouteAssistantApp.getCurrentRouteID() != -1 && (!filteredLastModifiedContacts.isEmpty()
                || !filteredContactFollowUpNotes.isEmpty())) {
            Intent dispatchIntent = new Intent(context, RouteTasksActivity.class);
            dispatchIntent.putExtra("calledAfterSync",true);
            // Both lists travel as Serializable extras, so ContactFollowUpNoteDTO must be
            // Serializable for the activity start to succeed.
            dispatchIntent.putExtra("contactsList", (ArrayList<Long>) filteredLastModifiedContacts);
            dispatchIntent.putExtra("contactFollowUpNotesList", (ArrayList) filteredContactFollowUpNotes);
            // Needed because context may be a non-Activity context, and starting an activity from
            // one requires a new-task flag.
            dispatchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dispatchIntent);
        } else {
            CustomToast.showLong(context, context.getString(R.string.msgSyncNoNewMessages));
        }
    }

    private static ContactDataSyncRequest getContactDataRequest(Context context, List<TransactionDTO> contactTransactions,
                                                                Long routeControlID) {
        var contactDataRequest = new ContactDataSyncRequest();
        contactDataRequest.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        contactDataRequest.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        contactDataRequest.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        contactDataRequest.setTransList(contactTransactions);
        contactDataRequest.setRouteControlID(routeControlID);
        return contactDataRequest;
    }

    /**
     * Returns a copy of the reply's notes minus those matched by the transactions; the input list
     * is not modified. A note is dropped when its text equals a transaction's string2. Every note
     * is dropped when any transaction has an empty string2 and a non-zero longDate1, because that
     * test ignores the note. Example: notes "a" and "b" with one transaction whose string2 is "a"
     * give ["b"]; a transaction with string2 "" and longDate1 5 gives []. A null or empty reply
     * list gives an empty list.
     */
    public static List<ContactFollowUpNoteDTO> getOnlyNewFollowUpNotes(List<TransactionDTO> notSuccessfullyUpdateContacts,
                                                            List<ContactFollowUpNoteDTO> currentContactFollowUpNotes) {
        List<ContactFollowUpNoteDTO> filteredContactFollowUpNotes = new ArrayList<>();

        if (!Utils.isEmptyList(currentContactFollowUpNotes)) {
            filteredContactFollowUpNotes = new ArrayList<>(currentContactFollowUpNotes);
            if (Utils.isEmptyList(notSuccessfullyUpdateContacts)) {
                return filteredContactFollowUpNotes;
            }

            for (var transaction : notSuccessfullyUpdateContacts) {
                for (var contactFollowUpNote : currentContactFollowUpNotes) {
                    if (transaction.getString2().equals(contactFollowUpNote.getNote())
                            || (transaction.getString2().isEmpty() && transaction.getLongDate1() != null && transaction.getLongDate1() != 0)) {
                        // Removes from the copy by equals while iterating the original, so the
                        // loop never changes the list it walks.
                        filteredContactFollowUpNotes.remove(contactFollowUpNote);
                    }

                }
            }
        }
        return filteredContactFollowUpNotes;
    }

    /**
     * Maps each returned contact to its ID, then drops any ID equal to a transaction's long5.
     * Example: contacts with IDs 10 and 11 and a transaction whose long5 is 11 give [10]. Null or
     * empty contacts give an empty list; empty transactions give all IDs.
     */
    public static List<Long> getOnlyNewContactsIDs(List<TransactionDTO> notSuccessfullyUpdateContacts,
                                                   List<ContactDTO> currentContactList) {
        List<Long> filteredLastModifiedContacts = new ArrayList<>();

       if (!Utils.isEmptyList(currentContactList)) {
           filteredLastModifiedContacts = currentContactList.stream()
                   .map(contactDTO -> contactDTO.getAbssoluteID())
                   .collect(Collectors.toList());

           if (Utils.isEmptyList(notSuccessfullyUpdateContacts)) {
               return filteredLastModifiedContacts;
           }

           for (var transaction : notSuccessfullyUpdateContacts) {
                for (var contact: currentContactList) {
                   if (transaction.getLong5() == contact.getAbssoluteID()) {
                       // Long.valueOf makes this remove one equal ID by value per matching pair;
                       // the loop walks currentContactList, not the list being changed.
                       filteredLastModifiedContacts.remove(Long.valueOf(contact.getAbssoluteID()));
                   }
                }
            }
       }
        return filteredLastModifiedContacts;
    }
}
