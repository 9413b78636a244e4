package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.dao.ContactDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
}
