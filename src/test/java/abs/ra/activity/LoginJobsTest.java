package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import abs.ra.AppHost;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;

import backoffice.BackOfficeServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
