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
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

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

/** J6 log out, J7 synchronise (over SOAP and REST), J9 delete a route: the routes screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class RoutesJobsTest {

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
        menu(routes, R.id.action_logout);
        Intent started = shadowOf(routes).peekNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppHost.next(routes, LogInActivity.class);
        assertNull(RouteAssistantApp.getCurrentUserName());
        assertEquals(-1L, RouteAssistantApp.getCurrentMobileDeviceID());
    }

    @Test
    public void synchroniseOverSoapUploadsThenDownloads() throws Exception {
        synchronise(false);
    }

    @Test
    public void synchroniseOverRestUploadsThenDownloads() throws Exception {
        synchronise(true);
    }

    private void synchronise(boolean rest) throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, rest);
        AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        List<TransactionDTO> pending = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransForRoutesReadyToExport();
        assertEquals(1, pending.size());
        assertEquals(100, (int) pending.get(0).getType());
        // A route the device lost comes back with the download that follows the upload.
        RouteDTO second = DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().get(1);
        DatabaseHelper.getInstance().getRouteDbMgr().delete(second);
        routes.refreshScreenData(RouteAssistantApp.getCurrentMobileDeviceID());
        ListView list = routes.findViewById(R.id.listRoute);
        assertEquals(1, list.getAdapter().getCount());

        menu(routes, R.id.action_synchronise);
        AppHost.waitFor("the upload and download", () -> !RouteAssistantApp.isDownloadInProgress()
                && DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size() == 2 && list.getAdapter().getCount() == 2);

        List<JsonObject> uploaded = server.uploadedTransactions("P1", "PDA1");
        assertEquals(1, uploaded.size());
        assertEquals("100", uploaded.get(0).get("type").getAsString());
        assertEquals(1200.0, uploaded.get(0).get("d1").getAsDouble(), 0.0);
        assertFalse(DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionsReadyToUpload());
    }

    @Test
    public void deleteLongPressedRoute() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false);
        ListView list = routes.findViewById(R.id.listRoute);
        ShadowLooper.idleMainLooper();
        long id = list.getAdapter().getItemId(1);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, id);
        menu(routes, R.id.action_delete);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        AppHost.waitFor("the route deleted", () -> list.getAdapter().getCount() == 1);
        assertNull(DatabaseHelper.getInstance().getRouteDbMgr().queryForId(id));
        assertEquals(1, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
    }

    /** The toolbar's own menu item (Robolectric's clickMenuItem hands the activity an item without the icon it dims). */
    private static void menu(RoutesActivity routes, int id) {
        assertTrue(((Toolbar) routes.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
    }
}
