package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.time.LocalDate;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 14: messages and contacts, jobs J73–J76 and J78. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static ContactDTO contact(long absId) {
        return DatabaseHelper.getInstance().getContactDBManager().getContactByAbsID(absId);
    }

    /** The screen comes back to the front (after the one it started has finished). */
    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the route task row whose text is the given message title. */
    static void tapTask(RouteTasksActivity tasks, String title) {
        RecyclerView list = tasks.findViewById(R.id.rvRouteTasks);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) row.findViewById(R.id.txtMessage)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no route task " + title);
    }

    @Test
    public void routeTasksAreCheckedAtRouteStartAndReadFromTheStopsScreen() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        StopActionsJobsTest.config("CONTACTMANAGER", "true");
        RouteDetailsActivity route = AppHost.openRoute(routes, 0);
        route.findViewById(R.id.btnStartRoute).performClick();
        ShadowLooper.idleMainLooper();
        Dialog mileage = ShadowDialog.getLatestDialog();
        ((EditText) mileage.findViewById(R.id.editStartMileage)).setText("1200");
        mileage.findViewById(R.id.btnOK).performClick();
        ShadowLooper.idleMainLooper();
        RouteTasksActivity tasks = AppHost.next(route, RouteTasksActivity.class);
        View reviewed = tasks.findViewById(R.id.btnAllTasksReviewed);
        assertFalse("a task to check before the start is still unread", reviewed.isEnabled());

        tapTask(tasks, "Gate code changed");
        MessageDetailsActivity details = AppHost.next(tasks, MessageDetailsActivity.class);
        assertEquals("The gate code is now 4711", ((TextView) details.findViewById(R.id.message)).getText().toString());
        assertEquals("Bravo Garage", ((TextView) details.findViewById(R.id.txtCustomerName)).getText().toString());
        details.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(contact(5701).isMessageViewed());
        assertFalse(contact(5701).isCheckBeforeRouteStart());

        resume(tasks);
        assertTrue(reviewed.isEnabled());
        reviewed.performClick();
        assertFalse(RouteAssistantApp.isShowRouteTasks());
        StopsActivity stops = AppHost.next(tasks, StopsActivity.class);

        shadowOf(stops).clickMenuItem(R.id.action_messages);
        RouteTasksActivity fromStops = AppHost.next(stops, RouteTasksActivity.class);
        assertEquals(View.INVISIBLE, fromStops.findViewById(R.id.btnAllTasksReviewed).getVisibility());
        assertEquals(2, ((RecyclerView) fromStops.findViewById(R.id.rvRouteTasks)).getAdapter().getItemCount());
    }

    /** J74 up to the reply: grid of stop 1 (Alpha Bakery), messages, the office's message 701, reply; back on the messages. */
    static MessagesActivity reply(RoutesActivity routes, String text) throws Exception {
        StopActionsActivity actions = StopActionsJobsTest.grid(routes, 0, 0, "CONTACTMANAGER", "true");
        StopActionsJobsTest.tap(actions, "BTN_MESG");
        MessagesActivity messages = AppHost.next(actions, MessagesActivity.class);
        ListView list = messages.findViewById(R.id.listMessages);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        MessageDetailsActivity details = AppHost.next(messages, MessageDetailsActivity.class);
        assertEquals("Delivery time", ((TextView) details.findViewById(R.id.txtTitle)).getText().toString());
        shadowOf(details).clickMenuItem(R.id.action_replymessage);
        ReplyMessageActivity reply = AppHost.next(details, ReplyMessageActivity.class);
        ((EditText) reply.findViewById(R.id.replyMessage)).setText(text);
        shadowOf(reply).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
        // the office allows completing it here: the driver is asked whether to leave it open, and does
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        return AppHost.next(reply, MessagesActivity.class);
    }

    @Test
    public void customerMessagesAreReadRepliedAndWritten() throws Exception {
        MessagesActivity messages = reply(AppHost.loggedIn(server, true), "Delivered at 8");
        TransactionDTO replied = contact(701).getTransaction();
        assertEquals(205, replied.getType().intValue());
        assertEquals("Delivered at 8", replied.getString2());
        assertEquals(701L, replied.getLong5().longValue());
        assertEquals(3, contact(701).getStatus());

        shadowOf(messages).clickMenuItem(R.id.action_createmessage);
        CreateMessageActivity create = AppHost.next(messages, CreateMessageActivity.class);
        shadowOf(create).clickMenuItem(R.id.action_phrase);
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        PhrasesActivity phrases = Robolectric.buildActivity(PhrasesActivity.class, pick).setup().get();
        shadowOf((ListView) phrases.findViewById(R.id.listPhrases)).performItemClick(0);
        ShadowActivity picked = shadowOf(phrases);
        shadowOf(create).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        EditText text = create.findViewById(R.id.editMessage);
        text.append("Gate is locked.");
        ((Spinner) create.findViewById(R.id.spinnerContactPerson)).setSelection(2);
        ((Spinner) create.findViewById(R.id.spinnerCategory)).setSelection(1);
        create.findViewById(R.id.btnSelectFollowUpDate).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate due = LocalDate.now().plusDays(2);
        picker.updateDate(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertTrue(create.isFinishing());

        ContactDTO written = contact(-1);
        assertEquals("Please call the office. Gate is locked.", written.getContactNotes());
        TransactionDTO t204 = written.getTransaction();
        assertEquals(204, t204.getType().intValue());
        assertEquals(written.getContactNotes(), t204.getString1());
        assertEquals("Al Alpha", written.getContactPerson().getName());
        assertEquals(5801L, t204.getLong2().longValue());
        assertEquals(due.getYear() * 10000L + due.getMonthValue() * 100L + due.getDayOfMonth(), t204.getLongDate1().longValue());
    }

    @Test
    public void aMessageWithoutTextIsRefused() throws Exception {
        StopActionsActivity actions = StopActionsJobsTest.grid(AppHost.loggedIn(server, true), 0, 0, "CONTACTMANAGER", "true");
        StopActionsJobsTest.tap(actions, "BTN_MESG");
        MessagesActivity messages = AppHost.next(actions, MessagesActivity.class);
        shadowOf(messages).clickMenuItem(R.id.action_createmessage);
        CreateMessageActivity create = AppHost.next(messages, CreateMessageActivity.class);
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertFalse(create.isFinishing());
        assertEquals(create.getString(R.string.msgEmptyMessage), String.valueOf(((EditText) create.findViewById(R.id.editMessage)).getError()));
        assertEquals(null, contact(-1));

        shadowOf((ListView) messages.findViewById(R.id.listMessages)).performItemClick(0);
        MessageDetailsActivity details = AppHost.next(messages, MessageDetailsActivity.class);
        shadowOf(details).clickMenuItem(R.id.action_replymessage);
        ReplyMessageActivity reply = AppHost.next(details, ReplyMessageActivity.class);
        shadowOf(reply).clickMenuItem(R.id.action_save);
        assertEquals(reply.getString(R.string.msgEmptyFolowUpNotes), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, contact(701).getTransaction());
    }

    @Test
    public void noMessageForACustomerWithoutContactPersons() throws Exception {
        StopActionsActivity actions = StopActionsJobsTest.grid(AppHost.loggedIn(server, true), 0, 1, "CONTACTMANAGER", "true");
        StopActionsJobsTest.tap(actions, "BTN_MESG");
        MessagesActivity messages = AppHost.next(actions, MessagesActivity.class);
        shadowOf(messages).clickMenuItem(R.id.action_createmessage);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(messages).getNextStartedActivity());
        assertTrue(messages.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SimpleMessageDialog
                && messages.getString(R.string.msgNoContactPersonsDefined).equals(f.getArguments().getString("PARAM_MESSAGE"))));
    }

    @Test
    public void contactMessagesSyncWithTheOffice() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        StopActionsJobsTest.config("ROUTEASSISTANTCONTACTSYNC", "true");
        MessagesActivity messages = reply(routes, "Delivered at 8");
        TransactionDTO replied = contact(701).getTransaction();
        shadowOf(messages).clickMenuItem(R.id.action_synccontactmessages);
        AppHost.waitFor("the sync", () -> shadowOf(messages).peekNextStartedActivity() != null);

        assertEquals(1, server.contactNotes().size());
        assertEquals("Delivered at 8", server.contactNotes().get(0).get("NO").getAsString());
        assertEquals(701, server.contactNotes().get(0).get("CI").getAsLong());
        assertEquals(2, DatabaseHelper.getInstance().getTransactionDBManager().queryForId(replied.getId()).getStatus().intValue());
        assertTrue(DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().getFollowUpNotes(701).stream()
                .anyMatch(n -> "Delivered at 8".equals(n.getNote()) && "Driver One".equals(n.getUserFullName())));
        RouteTasksActivity news = AppHost.next(messages, RouteTasksActivity.class);
        assertTrue(news.getIntent().getBooleanExtra("calledAfterSync", false));
        assertTrue(((java.util.List<?>) news.getIntent().getSerializableExtra("contactsList")).contains(5701L));
    }

    /** Looks up a contact person row of the contacts screen by name. */
    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((ContactPersonDTO) list.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError("no contact person " + name);
    }

    static ContactPersonDTO person(long id) {
        return DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(id);
    }

    @Test
    public void contactPersonsAreAddedViewedEditedReplacedAndDeleted() throws Exception {
        StopActionsActivity actions = StopActionsJobsTest.grid(AppHost.loggedIn(server, true), 0, 0);
        StopActionsJobsTest.tap(actions, "BTN_CONTACTS");
        ContactsActivity contacts = AppHost.next(actions, ContactsActivity.class);
        ListView list = contacts.findViewById(R.id.listContacts);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(contacts).clickMenuItem(R.id.action_create);
        CreateContactPersonActivity create = AppHost.next(contacts, CreateContactPersonActivity.class);
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertEquals(create.getString(R.string.msgContactPersonName), String.valueOf(((EditText) create.findViewById(R.id.editName)).getError()));
        ((EditText) create.findViewById(R.id.editName)).setText("Amy Alpha");
        ((EditText) create.findViewById(R.id.editWorkPhone)).setText("555-0121");
        shadowOf(create).clickMenuItem(R.id.action_save);
        assertTrue(create.isFinishing());
        resume(contacts);
        ContactPersonDTO amy = (ContactPersonDTO) list.getAdapter().getItem(row(list, "Amy Alpha"));
        assertEquals(214, amy.getTransaction().getType().intValue());
        assertEquals("Amy Alpha", amy.getTransaction().getString1());

        shadowOf(list).performItemClick(row(list, "Al Alpha"));
        ViewContactPersonActivity view = AppHost.next(contacts, ViewContactPersonActivity.class);
        assertEquals("Manager", ((TextView) view.findViewById(R.id.function)).getText().toString());
        assertEquals("555-0112", ((TextView) view.findViewById(R.id.mobilePhone)).getText().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        view.findViewById(R.id.callMobilePhone).performClick();
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0112", call.getDataString());
        shadowOf(view).clickMenuItem(R.id.action_edit);
        CreateContactPersonActivity edit = AppHost.next(view, CreateContactPersonActivity.class);
        assertEquals("Al Alpha", ((EditText) edit.findViewById(R.id.editName)).getText().toString());
        ((EditText) edit.findViewById(R.id.editMobilePhone)).setText("555-0199");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        ContactPersonDTO al = person(RouteAssistantApp.getCurrentContactPersonID());
        assertEquals("555-0199", al.getMobileNumber());
        assertEquals(215, al.getTransaction().getType().intValue());
        assertEquals("555-0112", al.getTransaction().getString7());

        resume(contacts);
        shadowOf(list).performItemClick(row(list, "Ann Alpha"));
        ViewContactPersonActivity ann = AppHost.next(contacts, ViewContactPersonActivity.class);
        shadowOf(ann).clickMenuItem(R.id.action_replace);
        ShadowLooper.idleMainLooper();
        Dialog replace = ShadowDialog.getLatestDialog();
        Spinner by = replace.findViewById(R.id.spinnerContactPerson);
        by.setSelection(row(list, "Al Alpha") < row(list, "Amy Alpha") ? 0 : 1);
        replace.findViewById(R.id.btnY).performClick();
        TransactionDTO t216 = person(RouteAssistantApp.getCurrentContactPersonID()).getTransaction();
        assertEquals(216, t216.getType().intValue());
        assertEquals(8851L, t216.getLong1().longValue());
        assertEquals(5851L, t216.getLong3().longValue());

        resume(contacts);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(list, "Amy Alpha"), 0);
        ShadowLooper.idleMainLooper();
        contacts.actionYes();
        assertEquals(null, person(amy.getId()));
        assertEquals(null, DatabaseHelper.getInstance().getTransactionDBManager().queryForId(amy.getTransaction().getId()));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void pushMessageRunsTheContactSync() throws Exception {
        AppHost.loggedIn(server, true);
        StopActionsJobsTest.config("ROUTEASSISTANTFIREBASE", "true");
        StopActionsJobsTest.config("ROUTEASSISTANTCONTACTSYNC", "true");
        // the office's messages are not on the device yet
        DatabaseHelper.getInstance().getContactDBManager().delete(DatabaseHelper.getInstance().getContactDBManager().queryForAll());
        RAFirebaseMessagingService service = Robolectric.buildService(RAFirebaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("id", "42");
        service.onMessageReceived(new RemoteMessage(data));
        AppHost.waitFor("the office's messages", () -> contact(701) != null && contact(5701) != null);
        assertEquals("Gate code changed", contact(5701).getTitles());
        assertNotNull(DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().getFollowUpNotes(701).get(0));
    }
}
