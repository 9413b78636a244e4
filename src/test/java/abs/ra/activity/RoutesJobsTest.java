/*
 * Drives the routes screen's menu through Robolectric against a back-office server started before
 * each test and stopped after it. Each test logs in through AppHost, acts on the RoutesActivity
 * menu or route list, then checks the app's static session state, the device database and what the
 * server received. The synchronise and delete tests share deleteRoute, which returns only after
 * the list has shrunk, so later assertions see the reloaded adapter.
 */
package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.widget.ListView;


import backoffice.BackOfficeServer;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J6 log out, J7 synchronise (over SOAP and REST), J9 delete a route: the routes screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class RoutesJobsTest {

    /**
     * Assigned anew before each test and stopped after it, so each test logs in against the server
     * it started.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false);
        AppHost.clickMenu(routes, R.id.action_logout);
        Intent started = shadowOf(routes).peekNextStartedActivity();
        // Tested with a bit mask because the intent may carry other flags besides
        // FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppHost.next(routes, LogInActivity.class);
        // After logout the session holds no user name and the device id falls back to -1.
        assertNull(RouteAssistantApp.getCurrentUserName());
        assertEquals(-1L, RouteAssistantApp.getCurrentMobileDeviceID());
    }

    @Test
    public void synchroniseOverSoapUploadsThenDownloads() throws Exception {
        // Same scenario as the REST test; the boolean passed to AppHost.loggedIn picks SOAP
        // (false) or REST (true).
        synchronise(false);
    }

    @Test
    public void synchroniseOverRestUploadsThenDownloads() throws Exception {
        synchronise(true);
    }

    /** A route the driver started stays started, and a route deleted on the device (J9) stays deleted: the server sends neither again. */
    private void synchronise(boolean rest) throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, rest);
        // Route 0 is opened and started with "1200"; that value comes back later as the uploaded
        // transaction's d1.
        AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        long started = RouteAssistantApp.getCurrentRoute().getId();
        // Route 1 is deleted before syncing, so the sync must neither restore it nor touch the
        // started route.
        ListView list = deleteRoute(routes, 1);

        AppHost.clickMenu(routes, R.id.action_synchronise);
        // Both conditions are needed: no download running, and the server holding at least one
        // transaction for plant P1, device PDA1.
        AppHost.waitFor("the upload and download", () -> !RouteAssistantApp.isDownloadInProgress()
                && !server.uploadedTransactions("P1", "PDA1").isEmpty());
        String nothingNew = routes.getString(R.string.CODE_ROUTE_STATUS_NODATAFOUND);
        // The sync is judged finished only once the latest toast reads the no-data-found text; the
        // database and list checks below run after it.
        AppHost.waitFor("the answer to the download", () -> nothingNew.equals(ShadowToast.getTextOfLatestToast()));

        List<JsonObject> uploaded = server.uploadedTransactions("P1", "PDA1");
        // Exactly one transaction went up, of type "100", with d1 equal to the 1200 typed at the
        // route start.
        assertEquals(1, uploaded.size());
        assertEquals("100", uploaded.get(0).get("type").getAsString());
        assertEquals(1200.0, uploaded.get(0).get("d1").getAsDouble(), 0.0);
        // Nothing is left queued on the device once the upload has gone through.
        assertFalse(DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionsReadyToUpload());
        List<RouteDTO> stored = DatabaseHelper.getInstance().getRouteDbMgr().queryForAll();
        // Of the two routes only the started one remains, with its id and route status 1
        // unchanged.
        assertEquals(1, stored.size());
        assertEquals(started, stored.get(0).getId());
        assertEquals(1, stored.get(0).getRouteStatus());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void deleteLongPressedRoute() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false);
        // The id is read before deleting because the row is gone from the adapter afterwards.
        long id = ((ListView) routes.findViewById(R.id.listRoute)).getAdapter().getItemId(1);
        deleteRoute(routes, 1);
        assertNull(DatabaseHelper.getInstance().getRouteDbMgr().queryForId(id));
        assertEquals(1, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
    }

    /** J9: long-press the row, menu Delete, confirm; returns the route list once the row is gone. */
    private static ListView deleteRoute(RoutesActivity routes, int row) throws Exception {
        ListView list = routes.findViewById(R.id.listRoute);
        // the driver waits until "Preparing routes" has gone: its reload would hide Delete again
        AppHost.waitFor("the routes prepared", () -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
        // Remembered so the wait below can tell when exactly one row has gone.
        int before = list.getAdapter().getCount();
        // Calls the list's long-click listener directly with the row's view, position and id, as a
        // long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
        AppHost.clickMenu(routes, R.id.action_delete);
        // Lets the confirmation dialog show before its Yes button is looked up.
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        // Deletion finishes asynchronously; returning only when the count is one lower keeps
        // callers from reading a stale adapter.
        AppHost.waitFor("the route deleted", () -> list.getAdapter().getCount() == before - 1);
        return list;
    }
}
