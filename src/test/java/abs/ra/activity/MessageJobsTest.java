/*
 * Robolectric tests that walk the route tasks, customer messages and contact person screens after
 * a login against a back-office server started for each test. They check the contacts, contact
 * persons and transactions in the local database and what the server received. Static helpers hold
 * shared steps, from opening a stop's messages and replying to message 701 to finding list rows
 * and starting the messaging service, and later tests chain them. Many steps idle the main looper
 * before reading a dialog, a menu item or a list, since those change only after queued main-thread
 * work runs.
 */
package abs.ra.activity;

import static abs.ra.AppHost.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.RAFirebaseMessagingService;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FcmBroadcastProcessor;

import java.time.LocalDate;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Messages and contacts, jobs J73–J76 and J78: device PDA5 (CONTACTMANAGER, ROUTEASSISTANTCONTACTSYNC, ROUTEASSISTANTFIREBASE), J76 on PDA1. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test keeps contact notes and routes from leaking between tests.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static ContactDTO contact(long absId) {
        // Looks the contact up by its office id; the tests rely on getting null once the contact
        // has been deleted.
        return DatabaseHelper.getInstance().getContactDBManager().getContactByAbsID(absId);
    }

    /** The toolbar menu's item as the screen shows it now. */
    static MenuItem menuItem(Activity activity, int id) {
        // Running pending main-thread work first lets a queued menu refresh set the item's enabled
        // and visible state before it is read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Taps the route task row whose text is the given message title. */
    static void tapTask(RouteTasksActivity tasks, String title) {
        RecyclerView list = tasks.findViewById(R.id.rvRouteTasks);
        // Walks every adapter position and binds each row through AppHost to read its message
        // text; the first match is clicked and the search stops.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = AppHost.routeTask(list, i);
            if (title.equals(((TextView) row.findViewById(R.id.txtMessage)).getText().toString())) {
                AppHost.click(row);
                return;
            }
        }
        // Reaching here means no row had the title, so the test fails and names the missing task.
        throw new AssertionError("no route task " + title);
    }

    @Test
    public void routeTasksAreCheckedAtRouteStartAndReadFromTheStopsScreen() throws Exception {
        // Logs in over REST as PDA5 and opens the first route on the routes list.
        RouteDetailsActivity route = AppHost.openRoute(AppHost.loggedIn(server, true, "PDA5"), 0);
        AppHost.click(route.findViewById(R.id.btnStartRoute));
        ShadowLooper.idleMainLooper();
        // The latest dialog after the start tap is the start-mileage prompt.
        Dialog mileage = ShadowDialog.getLatestDialog();
        ((EditText) mileage.findViewById(R.id.editStartMileage)).setText("1200");
        AppHost.click(mileage.findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        ActivityController<RouteTasksActivity> tasks = AppHost.controller(route, RouteTasksActivity.class);
        View reviewed = tasks.get().findViewById(R.id.btnAllTasksReviewed);
        // The reviewed button stays disabled while any task flagged for checking before the start
        // is unread.
        assertFalse("a task to check before the start is still unread", reviewed.isEnabled());

        tapTask(tasks.get(), "Gate code changed");
        MessageDetailsActivity details = AppHost.openOver(tasks, MessageDetailsActivity.class);
        assertEquals("The gate code is now 4711", ((TextView) details.findViewById(R.id.message)).getText().toString());
        assertEquals("Bravo Garage", ((TextView) details.findViewById(R.id.txtCustomerName)).getText().toString());
        details.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(details.isFinishing());
        // Reading the message and going back marks contact 5701 viewed and clears its
        // check-before-start flag.
        assertTrue(contact(5701).isMessageViewed());
        assertFalse(contact(5701).isCheckBeforeRouteStart());

        AppHost.backTo(tasks);
        // The button is asserted enabled only after the list has been scrolled to its last task.
        AppHost.scrollToLastTask(tasks.get());
        assertTrue(reviewed.isEnabled());
        AppHost.click(reviewed);
        // Confirming the review clears the app-wide flag to show route tasks and moves on to the
        // stops screen.
        assertFalse(RouteAssistantApp.isShowRouteTasks());
        StopsActivity stops = AppHost.next(tasks.get(), StopsActivity.class);

        clickMenu(stops, R.id.action_messages);
        RouteTasksActivity fromStops = AppHost.next(stops, RouteTasksActivity.class);
        // Opened from the stops menu, the tasks screen hides the reviewed button but still lists
        // both tasks.
        assertEquals(View.INVISIBLE, fromStops.findViewById(R.id.btnAllTasksReviewed).getVisibility());
        assertEquals(2, ((RecyclerView) fromStops.findViewById(R.id.rvRouteTasks)).getAdapter().getItemCount());
    }

    /** Stop 1 (Alpha Bakery) of route 1: the grid's messages button opens the customer's messages. */
    static ActivityController<MessagesActivity> messages(RoutesActivity routes) {
        // Route index 0 and stop index 0 select Alpha Bakery, and the grid button "BTN_MESG" opens
        // its messages.
        StopActionsActivity actions = AppHost.openStopActions(routes, 0, 0);
        AppHost.tapGridButton(actions, "BTN_MESG");
        return AppHost.controller(actions, MessagesActivity.class);
    }

    /**
     * J74 up to the reply: the office's message 701, reply. The reply goes back to the messages with CLEAR_TOP: Android
     * finishes the screens above them and, for a standard activity, the messages screen too, and starts it anew.
     */
    static ActivityController<MessagesActivity> reply(ActivityController<MessagesActivity> messages, String text) throws Exception {
        ListView list = messages.get().findViewById(R.id.listMessages);
        // The customer must have exactly one message, so position 0 is message 701.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        MessageDetailsActivity details = AppHost.openOver(messages, MessageDetailsActivity.class);
        assertEquals("Delivery time", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        clickMenu(details, R.id.action_replymessage);
        ReplyMessageActivity reply = AppHost.next(details, ReplyMessageActivity.class);
        ((EditText) reply.findViewById(R.id.replyMessage)).setText(text);
        clickMenu(reply, R.id.action_save);
        // the office allows completing it here: the driver is asked whether to leave it open, and does
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        ShadowLooper.idleMainLooper();
        // The old messages controller is destroyed to match what CLEAR_TOP does to a standard
        // activity before it starts anew.
        messages.destroy();
        ActivityController<MessagesActivity> again = AppHost.controller(reply, MessagesActivity.class);
        // Masking tests only the CLEAR_TOP bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, again.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return again;
    }

    @Test
    public void customerMessagesAreReadRepliedAndWritten() throws Exception {
        ActivityController<MessagesActivity> controller = reply(messages(AppHost.loggedIn(server, true, "PDA5")), "Delivered at 8");
        TransactionDTO replied = contact(701).getTransaction();
        // The reply is stored as a transaction of type 205 on contact 701, with the text in
        // string2 and 701 in long5; the contact's status is then 3.
        assertEquals(205, replied.getType().intValue());
        assertEquals("Delivered at 8", replied.getString2());
        assertEquals(701L, replied.getLong5().longValue());
        assertEquals(3, contact(701).getStatus());

        MessagesActivity messages = controller.get();
        clickMenu(messages, R.id.action_createmessage);
        CreateMessageActivity create = AppHost.openOver(controller, CreateMessageActivity.class);
        clickMenu(create, R.id.action_phrase);
        // The phrase picker is started for a result, so its intent is captured and used to build
        // PhrasesActivity by hand.
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        PhrasesActivity phrases = Robolectric.buildActivity(PhrasesActivity.class, pick).setup().get();
        shadowOf((ListView) phrases.findViewById(R.id.listPhrases)).performItemClick(0);
        ShadowActivity picked = shadowOf(phrases);
        assertTrue(phrases.isFinishing());
        // The picker's result code and intent are handed back to the create screen so that it
        // inserts the picked phrase.
        shadowOf(create).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        EditText text = create.findViewById(R.id.editMessage);
        // append keeps the phrase already in the field, giving the combined notes asserted below.
        text.append("Gate is locked.");
        ((Spinner) create.findViewById(R.id.spinnerContactPerson)).setSelection(2);
        ((Spinner) create.findViewById(R.id.spinnerCategory)).setSelection(1);
        AppHost.click(create.findViewById(R.id.btnSelectFollowUpDate));
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate due = LocalDate.now().plusDays(2);
        // DatePickerDialog months run from 0, hence the minus one on the month.
        picker.updateDate(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
        AppHost.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        clickMenu(create, R.id.action_save);
        assertTrue(create.isFinishing());

        // The new message has no office id yet and is stored under -1 until a sync assigns one.
        ContactDTO written = contact(-1);
        assertEquals("Please call the office. Gate is locked.", written.getContactNotes());
        TransactionDTO t204 = written.getTransaction();
        assertEquals(204, t204.getType().intValue());
        assertEquals(written.getContactNotes(), t204.getString1());
        assertEquals("Al Alpha", written.getContactPerson().getName());
        assertEquals(5801L, t204.getLong2().longValue());
        // The follow-up date is stored as a yyyymmdd number, year times 10000 plus month times 100
        // plus day, so a date two days ahead must match exactly.
        assertEquals(due.getYear() * 10000L + due.getMonthValue() * 100L + due.getDayOfMonth(), t204.getLongDate1().longValue());

        // a long press undoes the reply and deletes the new message
        AppHost.backTo(controller);
        // Undoing the reply removes contact 701's transaction and its row, but contact 701 itself
        // stays.
        undo(messages, 701);
        assertNull(contact(701).getTransaction());
        assertNull(DatabaseHelper.getInstance().getTransactionDBManager().queryForId(replied.getId()));
        // Undoing the new message deletes the contact and its type 204 transaction, leaving only
        // message 701 in the list.
        undo(messages, -1);
        assertNull(contact(-1));
        assertNull(DatabaseHelper.getInstance().getTransactionDBManager().queryForId(t204.getId()));
        assertEquals(1, ((ListView) messages.findViewById(R.id.listMessages)).getAdapter().getCount());
    }

    /** A long press on the message with the given office id, and yes to the question it asks. */
    static void undo(MessagesActivity messages, long absId) {
        ListView list = messages.findViewById(R.id.listMessages);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by office id through getAbssoluteID, so -1 finds the message
            // written on the device.
            if (((ContactDTO) list.getAdapter().getItem(i)).getAbssoluteID() == absId) {
                // Calls the long-click listener directly with the row's view, position and id, as
                // a real long press would.
                list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                // The confirmation dialog appears only after the looper idles, and btnY accepts
                // the undo.
                AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // No row with that office id fails the test and names the id.
        throw new AssertionError("no message " + absId);
    }

    @Test
    public void aMessageWithoutTextIsRefused() throws Exception {
        ActivityController<MessagesActivity> controller = messages(AppHost.loggedIn(server, false, "PDA5"));
        MessagesActivity messages = controller.get();
        // With the flag false the sync item is hidden, since the contact sync works only over
        // REST.
        assertFalse("the office sync is REST only", menuItem(messages, R.id.action_synccontactmessages).isVisible());
        clickMenu(messages, R.id.action_createmessage);
        CreateMessageActivity create = AppHost.next(messages, CreateMessageActivity.class);
        ((Spinner) create.findViewById(R.id.spinnerContactPerson)).setSelection(2);
        AppHost.click(create.findViewById(R.id.btnSelectFollowUpDate));
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        picker.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        AppHost.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        // A past follow-up date is refused with a toast and is not kept.
        assertEquals(create.getString(R.string.msgDateCanotBeInThePast), ShadowToast.getTextOfLatestToast());
        EditText text = create.findViewById(R.id.editMessage);
        text.setText("Gate is locked.");
        // Save stays disabled because the refused past date left no follow-up date, even though
        // text is present.
        assertFalse("no follow-up date", menuItem(create, R.id.action_save).isEnabled());
        AppHost.click(create.findViewById(R.id.btnSelectFollowUpDate));
        ShadowLooper.idleMainLooper();
        // Accepting the picker without changing it sets an allowed date, which together with the
        // text enables save.
        AppHost.click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertTrue(menuItem(create, R.id.action_save).isEnabled());
        text.setText("");
        // Clearing the text disables save again, so save needs both text and a date.
        assertFalse("no text", menuItem(create, R.id.action_save).isEnabled());

        shadowOf((ListView) messages.findViewById(R.id.listMessages)).performItemClick(0);
        MessageDetailsActivity details = AppHost.next(messages, MessageDetailsActivity.class);
        clickMenu(details, R.id.action_replymessage);
        ReplyMessageActivity reply = AppHost.next(details, ReplyMessageActivity.class);
        View completed = reply.findViewById(R.id.cbMarkAsCompleted);
        AppHost.click(completed);
        // Once the message is marked completed, save waits for reply text and is enabled as soon
        // as there is some.
        assertFalse("no reply text", menuItem(reply, R.id.action_save).isEnabled());
        ((EditText) reply.findViewById(R.id.replyMessage)).setText("Done");
        assertTrue(menuItem(reply, R.id.action_save).isEnabled());
    }

    @Test
    public void noMessageForACustomerWithoutContactPersons() throws Exception {
        // Stop index 1 of the first route belongs to a customer with no contact persons.
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true, "PDA5"), 0, 1);
        AppHost.tapGridButton(actions, "BTN_MESG");
        MessagesActivity messages = AppHost.next(actions, MessagesActivity.class);
        clickMenu(messages, R.id.action_createmessage);
        // Creating a message is blocked: no activity starts, and a dialog explains that no contact
        // persons are defined.
        assertNull(shadowOf(messages).getNextStartedActivity());
        assertTrue(messages.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SimpleMessageDialog
                && messages.getString(R.string.msgNoContactPersonsDefined).equals(f.getArguments().getString("PARAM_MESSAGE"))));
    }

    /** What the office has after a sync that carried the reply to 701, and what the app then shows. */
    static void assertReplySynced(BackOfficeServer server, TransactionDTO replied) throws Exception {
        // The loop alone would pass on an empty list, so this check first makes sure a note
        // actually reached the office.
        assertFalse(server.contactNotes().isEmpty());
        for (com.google.gson.JsonObject note : server.contactNotes()) {
            assertEquals("Delivered at 8", note.get("NO").getAsString());
            assertEquals(701, note.get("CI").getAsLong());
        }
        // After the sync the reply's transaction has status 2, and contact 701 appears once, so
        // the sync did not duplicate it.
        assertEquals(2, DatabaseHelper.getInstance().getTransactionDBManager().queryForId(replied.getId()).getStatus().intValue());
        assertEquals(1, DatabaseHelper.getInstance().getContactDBManager().queryForAll().stream().filter(c -> c.getAbssoluteID() == 701).count());
        // The sync brings back a follow-up note with the reply text and Driver One as its author.
        assertTrue(DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().getFollowUpNotes(701).stream()
                .anyMatch(n -> "Delivered at 8".equals(n.getNote()) && "Driver One".equals(n.getUserFullName())));
    }

    @Test
    public void contactMessagesSyncWithTheOffice() throws Exception {
        MessagesActivity messages = reply(messages(AppHost.loggedIn(server, true, "PDA5")), "Delivered at 8").get();
        TransactionDTO replied = contact(701).getTransaction();
        clickMenu(messages, R.id.action_synccontactmessages);
        // The sync opens the next screen when it finishes, so waiting for a started activity waits
        // for the sync.
        AppHost.waitFor("the sync", () -> shadowOf(messages).peekNextStartedActivity() != null);

        assertReplySynced(server, replied);
        // Exactly one note was sent for the single reply.
        assertEquals(1, server.contactNotes().size());
        assertEquals("one row for the message", 1, ((ListView) messages.findViewById(R.id.listMessages)).getAdapter().getCount());
        RouteTasksActivity news = AppHost.next(messages, RouteTasksActivity.class);
        assertTrue(news.getIntent().getBooleanExtra("calledAfterSync", false));
        // The route tasks screen is told it follows a sync, and its contacts list includes contact
        // 5701.
        assertTrue(((java.util.List<?>) news.getIntent().getSerializableExtra("contactsList")).contains(5701L));
    }

    /** Looks up a contact person row of the contacts screen by name. */
    static int row(ListView list, String name) {
        // Scans the adapter for the first person with that name and returns the position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactPersonDTO) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        // A missing name fails the test and names the person.
        throw new AssertionError("no contact person " + name);
    }

    static ContactPersonDTO person(long id) {
        return DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(id);
    }

    @Test
    public void contactPersonsAreAddedViewedEditedReplacedAndDeleted() throws Exception {
        // Logs in over REST on the default device; Alpha Bakery starts with two contact persons.
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 0);
        AppHost.tapGridButton(actions, "BTN_CONTACTS");
        ActivityController<ContactsActivity> controller = AppHost.controller(actions, ContactsActivity.class);
        ContactsActivity contacts = controller.get();
        ListView list = contacts.findViewById(R.id.listContacts);
        assertEquals(2, list.getAdapter().getCount());

        clickMenu(contacts, R.id.action_create);
        CreateContactPersonActivity create = AppHost.openOver(controller, CreateContactPersonActivity.class);
        EditText name = create.findViewById(R.id.editName);
        // Typing a name and clearing it leaves the field empty, so save must stay on the screen
        // and set the field's error.
        name.setText("Amy");
        name.setText("");
        clickMenu(create, R.id.action_save);
        assertFalse(create.isFinishing());
        assertEquals(create.getString(R.string.msgContactPersonName), String.valueOf(name.getError()));
        name.setText("Amy Alpha");
        ((EditText) create.findViewById(R.id.editWorkPhone)).setText("555-0121");
        clickMenu(create, R.id.action_save);
        assertTrue(create.isFinishing());
        AppHost.backTo(controller);
        ContactPersonDTO amy = (ContactPersonDTO) list.getAdapter().getItem(row(list, "Amy Alpha"));
        // A new person gets a type 214 transaction that carries the name in string1.
        assertEquals(214, amy.getTransaction().getType().intValue());
        assertEquals("Amy Alpha", amy.getTransaction().getString1());

        shadowOf(list).performItemClick(row(list, "Al Alpha"));
        ViewContactPersonActivity view = AppHost.openOver(controller, ViewContactPersonActivity.class);
        assertEquals("Manager", ((TextView) view.findViewById(R.id.function)).getText().toString());
        assertEquals("555-0112", ((TextView) view.findViewById(R.id.mobilePhone)).getText().toString());
        // Granting CALL_PHONE lets the call button start ACTION_CALL with the number directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppHost.click(view.findViewById(R.id.callMobilePhone));
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0112", call.getDataString());
        clickMenu(view, R.id.action_edit);
        CreateContactPersonActivity edit = AppHost.next(view, CreateContactPersonActivity.class);
        assertEquals("Al Alpha", ((EditText) edit.findViewById(R.id.editName)).getText().toString());
        ((EditText) edit.findViewById(R.id.editMobilePhone)).setText("555-0199");
        clickMenu(edit, R.id.action_save);
        assertTrue(edit.isFinishing());
        // The view screen sets the current contact person id, and that id is used here to reread
        // Al Alpha.
        ContactPersonDTO al = person(RouteAssistantApp.getCurrentContactPersonID());
        assertEquals("555-0199", al.getMobileNumber());
        assertEquals(215, al.getTransaction().getType().intValue());
        // The type 215 edit transaction keeps the old mobile number in string7, which an undo can
        // later restore.
        assertEquals("555-0112", al.getTransaction().getString7());
        view.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(view.isFinishing());

        AppHost.backTo(controller);
        shadowOf(list).performItemClick(row(list, "Ann Alpha"));
        ViewContactPersonActivity ann = AppHost.openOver(controller, ViewContactPersonActivity.class);
        clickMenu(ann, R.id.action_replace);
        Dialog replace = ShadowDialog.getLatestDialog();
        Spinner by = replace.findViewById(R.id.spinnerContactPerson);
        by.setSelection(row(list, "Al Alpha") < row(list, "Amy Alpha") ? 0 : 1);
        AppHost.click(replace.findViewById(R.id.btnY));
        assertTrue(ann.isFinishing());
        // Replacing stores a type 216 transaction on the current person, with 8851 in long1 and
        // 5851 in long3.
        TransactionDTO t216 = person(RouteAssistantApp.getCurrentContactPersonID()).getTransaction();
        assertEquals(216, t216.getType().intValue());
        assertEquals(8851L, t216.getLong1().longValue());
        assertEquals(5851L, t216.getLong3().longValue());

        AppHost.backTo(controller);
        // Passes a null view and id 0, relying on the listener to use only the position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Amy Alpha"), 0);
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        // Deleting the new person also deletes its 214 transaction, and the list is back to two
        // rows.
        assertEquals(null, person(amy.getId()));
        assertEquals(null, DatabaseHelper.getInstance().getTransactionDBManager().queryForId(amy.getTransaction().getId()));
        assertEquals(2, list.getAdapter().getCount());
    }

    /** J76: Al Alpha's mobile edited twice: the edit keeps his values from before the first edit, and the undo brings them back. */
    @Test
    public void contactPersonEditedTwiceIsUndoneToItsFirstValues() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 0);
        AppHost.tapGridButton(actions, "BTN_CONTACTS");
        ActivityController<ContactsActivity> controller = AppHost.controller(actions, ContactsActivity.class);
        ListView list = controller.get().findViewById(R.id.listContacts);
        // Two rounds of open, edit and save, each returning to the contacts list.
        for (String mobile : new String[] {"555-0199", "555-0198"}) {
            shadowOf(list).performItemClick(row(list, "Al Alpha"));
            ViewContactPersonActivity view = AppHost.openOver(controller, ViewContactPersonActivity.class);
            clickMenu(view, R.id.action_edit);
            CreateContactPersonActivity edit = AppHost.next(view, CreateContactPersonActivity.class);
            ((EditText) edit.findViewById(R.id.editMobilePhone)).setText(mobile);
            clickMenu(edit, R.id.action_save);
            assertTrue(edit.isFinishing());
            view.getOnBackPressedDispatcher().onBackPressed();
            AppHost.backTo(controller);
        }
        long al = RouteAssistantApp.getCurrentContactPersonID();
        assertEquals("555-0198", person(al).getMobileNumber());
        // After two edits string7 still holds the number from before the first edit, not the first
        // edit's value.
        assertEquals("555-0112", person(al).getTransaction().getString7());

        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Al Alpha"), 0);
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        // Undoing restores that first number and removes the person's transaction.
        assertEquals("555-0112", person(al).getMobileNumber());
        assertNull(person(al).getTransaction());
    }

    /**
     * Android runs the app's messaging service as Firebase started it. Firebase hands each message (a push that Google
     * Play services broadcasts to Firebase's receiver, or a new token) to its broadcast processor, which queues it and
     * starts the service, or binds to it; the tests mark the message high-priority (FLAG_RECEIVER_FOREGROUND), which
     * takes the start, as Robolectric does not bind to the app's own services.
     */
    static void runMessagingService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The lambda stores into a one-element array because it can only capture effectively final
        // locals; the wait polls until a started service appears.
        AppHost.waitFor("the messaging service's start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Creates the service from the captured intent and runs onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(RAFirebaseMessagingService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void pushMessageRunsTheContactSync() throws Exception {
        // The screen is set up for PDA5 over REST before any login, so the token arrives before
        // credentials are entered.
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), true, "PDA5");
        // Firebase's new registration token for the device
        new FcmBroadcastProcessor(RuntimeEnvironment.getApplication()).process(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                .putExtra("token", "fcm-token-5").addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        runMessagingService();
        // The service hands the new token to the app, and login then stores it in the
        // "firebaseToken" global property.
        AppHost.waitFor("the new token", () -> "fcm-token-5".equals(RouteAssistantApp.getRaFirebaseToken()));
        RoutesActivity routes = AppHost.login(login, "DRIVER1", "secret");
        assertEquals("fcm-token-5", DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("firebaseToken").getPropertyValue());

        reply(messages(routes), "Delivered at 8");
        TransactionDTO replied = contact(701).getTransaction();
        // Google Play services delivers the office's push to Firebase's receiver in the app
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage("abs.ra")
                .putExtra("google.message_id", "0:42").putExtra("id", "42").addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        runMessagingService();
        // the service syncs each route on the device; route 1 (Alpha Bakery's) brings the reply back from the office
        AppHost.waitFor("the reply back from the office", () -> DatabaseHelper.getInstance().getContactFollowUpNoteDBManager()
                .getFollowUpNotes(701).stream().anyMatch(n -> "Delivered at 8".equals(n.getNote())));
        assertReplySynced(server, replied);
        // When the sync ends it starts RouteTasksActivity marked as called after a sync.
        Intent news = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RouteTasksActivity.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getBooleanExtra("calledAfterSync", false));
    }
}
