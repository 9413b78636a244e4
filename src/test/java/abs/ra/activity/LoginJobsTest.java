/*
 * Robolectric tests that drive the login screen against a back-office server started fresh for
 * each test. They then check the local route table, what the server recorded as exported or
 * marked, the app's current user, and the toast or dialog shown. Each test reaches its starting
 * state through AppHost: a full login, a logout from the routes menu back to LogInActivity, or a
 * bare launch set to the server's port. The two private helpers type credentials and then wait for
 * a toast, because a refusal can show up only after the login request completes.
 */
package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;

import backoffice.BackOfficeServer;

import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J5: log in and download the device's routes, over SOAP and over REST; the server checks user and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test keeps exported routes and mark requests from one test out of the
        // next.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        // Stopping here frees the server even when the test's assertions fail.
        server.stop();
    }

    @Test
    public void loginOverSoapDownloadsRoutes() throws Exception {
        AppHost.loggedIn(server, false);
        // Both routes sent by the server must be stored locally after the download.
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        // The server must record routes 1001 and 1002 as exported to "P1"/"PDA1", which shows the
        // device confirmed the download.
        assertEquals(List.of(1001L, 1002L), server.exportedRoutes("P1", "PDA1"));
        assertEquals(11L, RouteAssistantApp.getCurrentSystemUserID());
    }

    /** PDA5 has ROUTEASSISTANTFIREBASE: the Firebase token travels with markRoutesAsExportedToPDA. */
    @Test
    public void loginOverRestDownloadsRoutesAndSendsTheFirebaseToken() throws Exception {
        AppHost.loggedIn(server, true, "PDA5");
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        assertEquals(List.of(1001L, 1002L), server.exportedRoutes("P1", "PDA5"));
        // The first mark request for PDA5 must carry the app's current Firebase token in its "FT"
        // field.
        assertEquals(RouteAssistantApp.getRaFirebaseToken(), server.markRequests("P1", "PDA5").get(0).get("FT").getAsString());
    }

    /** The server refuses a wrong password, and the password stored at the first login still opens the routes offline. */
    @Test
    public void wrongPasswordIsRefusedOverSoap() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false);
        AppHost.clickMenu(routes, R.id.action_logout);
        LogInActivity login = AppHost.next(routes, LogInActivity.class);
        typeAndLogin(login, "DRIVER1", "not-the-password");
        awaitToast(login, R.string.CODE_LOGIN_INVALID_SYS_USER);
        // No started activity means the refused login left the user on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        // With the right password the login goes through, yet the server still holds one mark
        // request, so this second login did not export the routes again.
        AppHost.login(login, "DRIVER1", "secret");
        assertEquals(1, server.markRequests("P1", "PDA1").size());
    }

    /** The server does not send the routes the device has already: the second user gets "no new information" and the routes. */
    @Test
    public void secondUserLogsInOnTheRoutesTheDeviceHolds() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false);
        AppHost.clickMenu(routes, R.id.action_logout);
        LogInActivity login = AppHost.next(routes, LogInActivity.class);
        AppHost.login(login, "DRIVER2", "secret2");
        String nothingNew = login.getString(R.string.msgNoNewInformationDownloaded);
        // Passes only if a SimpleMessageDialog fragment is showing whose message argument is the
        // "no new information" text.
        assertTrue(login.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SimpleMessageDialog
                && nothingNew.equals(f.getArguments().getString(SimpleMessageDialog.PARAM_MESSAGE))));
        assertEquals(2, DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().size());
        // The current user switches to DRIVER2's id, and the device data keeps DRIVER2's name
        // while the same two routes stay in place.
        assertEquals(12L, RouteAssistantApp.getCurrentSystemUserID());
        assertEquals("DRIVER2", DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getUserName());
    }

    /** PDA8 has SHOWREMEMBERMECREDENTIALS: the remembered password is kept encrypted and fills the field again. */
    @Test
    public void rememberedPasswordIsStoredEncrypted() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, false, "PDA8");
        AppHost.clickMenu(routes, R.id.action_logout);
        LogInActivity login = AppHost.next(routes, LogInActivity.class);
        // Ticking the remember box before this login is what makes the password get saved.
        AppHost.click(login.findViewById(R.id.saveLoginCheckBox));
        routes = AppHost.login(login, "DRIVER1", "secret");
        // Mode 0 is Context.MODE_PRIVATE, and the "" default makes a missing value fail the check
        // below.
        String stored = login.getSharedPreferences("loginPrefs", 0).getString("password", "");
        assertTrue(!stored.isEmpty() && !stored.equals("secret"));

        AppHost.clickMenu(routes, R.id.action_logout);
        login = AppHost.next(routes, LogInActivity.class);
        // After the next logout the password field is filled with the plain text again, so the
        // stored value is decrypted when the screen opens.
        assertEquals("secret", ((EditText) login.findViewById(R.id.editPassword)).getText().toString());
    }

    @Test
    public void wrongPasswordIsRefusedOverRest() throws Exception {
        // The screen is only configured with the server's port and the REST flag, with no prior
        // login, so the route table starts empty.
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), true);
        typeAndLogin(login, "DRIVER1", "not-the-password");
        awaitToast(login, R.string.CODE_LOGIN_INVALID_SYS_USER);
        // A refused REST login must neither store routes nor get any marked as exported on the
        // server.
        assertTrue(DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().isEmpty());
        assertTrue(server.exportedRoutes("P1", "PDA1").isEmpty());
    }

    @Test
    public void unknownUserIsRefusedOverRest() throws Exception {
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), true);
        typeAndLogin(login, "NOBODY", "secret");
        awaitToast(login, R.string.CODE_LOGIN_INVALID_SYS_USER);
        assertTrue(DatabaseHelper.getInstance().getRouteDbMgr().queryForAll().isEmpty());
    }

    @Test
    public void emptyPasswordIsRefused() throws Exception {
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), false);
        typeAndLogin(login, "DRIVER1", "");
        // The empty password is caught on the device with this literal message, and no next screen
        // starts.
        assertEquals("Enter your user name and password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Fills both fields and taps login; the result comes later as a toast or a started activity.
     */
    private static void typeAndLogin(LogInActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        AppHost.click(login.findViewById(R.id.btnLogin));
    }

    private static void awaitToast(LogInActivity login, int message) throws InterruptedException {
        // The text is resolved first so that the wait compares it against the latest toast on
        // every check.
        String text = login.getString(message);
        AppHost.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
