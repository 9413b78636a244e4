package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;

import backoffice.BackOfficeServer;

import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5: log in and download the device's routes, over SOAP and over REST. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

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
    public void loginOverSoapDownloadsRoutes() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false);
        List<RouteDTO> stored = DatabaseHelper.getInstance().getRouteDbMgr().queryForAll();
        assertEquals(2, stored.size());
        assertTrue(server.exportedRoutes("P1", "PDA1").containsAll(List.of(1001L, 1002L)));
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        assertEquals(1, abs.ra.RouteAssistantApp.getCurrentRoute().getRouteStatus());
    }

    @Test
    public void loginOverRestDownloadsRoutes() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        assertTrue(server.exportedRoutes("P1", "PDA1").containsAll(List.of(1001L, 1002L)));
    }

    @Test
    public void emptyUserNameIsRefused() throws Exception {
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), false);
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.CODE_LOGIN_EMPTY_USER), ShadowToast.getTextOfLatestToast());
        assertEquals(null, org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unknownUserGetsTheServersError() throws Exception {
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), false);
        ((EditText) login.findViewById(R.id.editUserName)).setText("NOBODY");
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        String invalid = login.getString(R.string.CODE_LOGIN_INVALID_SYS_USER);
        AppHost.waitFor("the server's error", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().isEmpty());
        assertTrue(server.exportedRoutes("P1", "PDA1").isEmpty());
    }
}
