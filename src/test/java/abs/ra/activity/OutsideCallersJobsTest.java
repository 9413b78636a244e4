/*
 * Robolectric tests of how the app answers other apps that open it with intent extras. These are a
 * login request that should return the route list, a stop delivery that should return the stop's
 * status or an error code, and a deep link to the stops screen. Each test gets its own back office
 * server, started before and stopped after it. Robolectric records started activities but does not
 * run them, so the tests build each next screen from the recorded intent. They hand its result
 * back with receiveResult, and clearTop copies Android's CLEAR_TOP handling when a screen returns
 * to one below it.
 */
package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static abs.ra.AppHost.click;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.fragment.SimpleMessageDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListView;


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

/** Other apps that open the app: J79 the Glad app asks for the route list, J80 it has a stop delivered, J82 a deep link to the stops screen. */
@RunWith(RobolectricTestRunner.class)
public class OutsideCallersJobsTest {

    /**
     * Replaced before every test and stopped after it, so no test sees data another test left on
     * the server.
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

    /**
     * Builds an explicit intent for the given screen carrying one extra. A Boolean value goes in
     * as a boolean extra and any other value is cast to String, so the value must be one of these
     * two types or the cast throws.
     */
    private static Intent open(Class<? extends Activity> screen, String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        } else {
            intent.putExtra(extra, (String) value);
        }
        return intent;
    }

    @Test
    public void gladGetsTheRouteListAfterLogin() throws Exception {
        // The first launch only points the app at this test's server port. The started-activity
        // queue is then cleared so the lookup below sees only what the second login screen starts.
        AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), true);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // A second login screen is opened the way the calling app opens it, with the OPEN_LOGIN
        // action.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class,
                open(LogInActivity.class, "GLAD_RASA_ACTION", "OPEN_LOGIN")).setup().get();
        ((EditText) login.findViewById(R.id.editUserName)).setText("DRIVER1");
        ((EditText) login.findViewById(R.id.editPassword)).setText("secret");
        click(login.findViewById(R.id.btnLogin));
        // A one-element array holds the captured request because the lambda can only capture
        // effectively final locals.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        // Login finishes asynchronously, so the test polls until the routes screen has been
        // started for a result.
        AppHost.waitFor("the routes screen", () -> (asked[0] = shadowOf(login).getNextStartedActivityForResult()) != null);
        assertTrue(asked[0].intent.getBooleanExtra("OPENED_FROM_GLAD", false));

        // The routes screen is built from the recorded intent. Pressing back on it gives
        // RESULT_OK, and that result is passed to login by hand before the main looper runs
        // login's handling of it.
        RoutesActivity routes = Robolectric.buildActivity(RoutesActivity.class, asked[0].intent).setup().get();
        routes.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(routes).getResultCode());
        shadowOf(login).receiveResult(asked[0].intent, Activity.RESULT_OK, shadowOf(routes).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String routeList = shadowOf(login).getResultIntent().getStringExtra("GLAD_RASA_RESULT");
        // The returned route list must name both routes, 1001 and 1002, and login must then finish
        // so control goes back to the caller.
        assertTrue(routeList, routeList.contains("1001") && routeList.contains("1002"));
        assertTrue(login.isFinishing());
    }

    /**
     * Builds the stop-delivery request. For example, deliver(1001, 2001) carries the action
     * DELIVER_STOP and the data {"routeID":1001,"stopID":2001}.
     */
    private static Intent deliver(long route, long stop) {
        return open(StopDetailsActivity.class, "GLAD_RASA_ACTION", "DELIVER_STOP")
                .putExtra("GLAD_RASA_DATA", "{\"routeID\":" + route + ",\"stopID\":" + stop + "}");
    }

    /**
     * Android's answer to a CLEAR_TOP start of an activity already in the task: the screens above it finish; the activity
     * itself gets the intent (pause, onNewIntent, resume) when it is single-top by its manifest entry or by the intent's
     * flag, and is otherwise finished and created anew from the intent.
     */
    private static <T extends Activity> ActivityController<T> clearTop(Intent intent, ActivityController<T> existing, Activity... above)
            throws Exception {
        // The helper only models CLEAR_TOP starts, so an intent without that flag fails the test
        // here.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The screens above the target are finished in the order given.
        for (Activity screen : above) {
            screen.finish();
        }
        // The launch mode comes from the manifest entry of the intent's component, which is the
        // same check Android applies.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            // Single-top path: the same instance is kept and the controller returned is the
            // existing one.
            return existing.pause().newIntent(intent).resume();
        }
        // Otherwise the old instance is finished and taken down to destroy, and a new one of the
        // same class is built from the intent. Callers must then use the returned controller, not
        // the old one.
        existing.get().finish();
        existing.pause().stop().destroy();
        // The cast holds because the existing activity is an instance of T.
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) existing.get().getClass();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void gladDeliversAStopAndGetsItsStatus() throws Exception {
        // The delivery needs a started route. Route 1001 is opened and started with mileage 1200
        // first, and the queue is cleared afterwards.
        RoutesActivity routes = AppHost.loggedIn(server, true);
        AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<StopDetailsActivity> stop = Robolectric.buildActivity(StopDetailsActivity.class, deliver(1001, 2001)).setup();
        click(stop.get().findViewById(R.id.btnArrive));
        // Arrive opens the stop's action grid for a result, and the grid intent is marked as
        // coming from the outside caller.
        ShadowActivity.IntentForResult grid = shadowOf(stop.get()).getNextStartedActivityForResult();
        assertTrue(grid.intent.getBooleanExtra("OPENED_FROM_GLAD", false));

        ActivityController<StopActionsActivity> gridScreen = Robolectric.buildActivity(StopActionsActivity.class, grid.intent).setup();
        StopActionsActivity actions = gridScreen.get();
        // the stop's required action first (J33): its two bags unloaded, which enables Depart
        AppHost.tapGridButton(actions, "BTN_UNLOAD");
        // Each bag code is typed and confirmed with the IME done action, the same way a scanner's
        // entry ends.
        UnloadActivity unload = AppHost.openOver(gridScreen, UnloadActivity.class);
        EditText code = unload.findViewById(R.id.editBarcodeunload);
        for (String bag : new String[] {"BAG4101", "BAG4102"}) {
            code.setText(bag);
            code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        }
        unload.getOnBackPressedDispatcher().onBackPressed();
        AppHost.backTo(gridScreen);
        // Depart starts the stop details screen again. The CLEAR_TOP handling finishes the grid
        // and hands the intent to the stop screen, which then answers the caller.
        click(actions.findViewById(R.id.btnDepart));
        Intent back = shadowOf(actions).getNextStartedActivity();
        assertEquals(StopDetailsActivity.class.getName(), back.getComponent().getClassName());
        clearTop(back, stop, actions);

        assertEquals(Activity.RESULT_OK, shadowOf(stop.get()).getResultCode());
        String delivered = shadowOf(stop.get()).getResultIntent().getStringExtra("GLAD_RASA_DATA");
        // The reply is exact JSON: stop 2001, status VISITED, and an empty reason.
        assertEquals("{\"stopID\":2001,\"status\":\"VISITED\",\"reason\":\"\"}", delivered);
        assertTrue(stop.get().isFinishing());
    }

    /** J80: on the stop Glad asks for (Alpha Bakery, which has a delivery point) the driver opens the location pictures. */
    @Test
    public void gladStopOpensItsLocationPictures() throws Exception {
        // The route is started first, since a stop on a route that is not started is refused.
        AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true), 0), "1200");
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        StopDetailsActivity stop = Robolectric.buildActivity(StopDetailsActivity.class, deliver(1001, 2001)).setup().get();
        click(stop.findViewById(R.id.btnLocationPictures));
        // Location pictures are opened for a result from the delivered stop.
        Intent pictures = shadowOf(stop).getNextStartedActivityForResult().intent;
        assertEquals(LocationPicturesActivity.class.getName(), pictures.getComponent().getClassName());
    }

    /** Each refusal comes back as RESULT_OK with its error code: before login, a route not started, an unknown stop. */
    @Test
    public void gladGetsTheErrorCodeOfItsRequest() throws Exception {
        // Only the app's server is configured and nobody is logged in. create() alone is enough,
        // because the result and the finishing are already set when it returns.
        LogInActivity login = AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), true);
        StopDetailsActivity early = Robolectric.buildActivity(StopDetailsActivity.class, deliver(1001, 2001)).create().get();
        assertEquals("USER_NOT_LOGGED_IN", shadowOf(early).getResultIntent().getStringExtra("GLAD_RASA_ERROR"));
        assertTrue(early.isFinishing());

        // After login, the same request is refused because route 1001 has not been started yet.
        RoutesActivity routes = AppHost.login(login, "DRIVER1", "secret");
        StopDetailsActivity notStarted = Robolectric.buildActivity(StopDetailsActivity.class, deliver(1001, 2001)).create().get();
        assertEquals("ROUTE_NOT_STARTED", shadowOf(notStarted).getResultIntent().getStringExtra("GLAD_RASA_ERROR"));
        AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        // With the route started, stop 9999 does not exist, so the request gets STOP_NOT_FOUND,
        // still under RESULT_OK.
        StopDetailsActivity unknown = Robolectric.buildActivity(StopDetailsActivity.class, deliver(1001, 9999)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(unknown).getResultCode());
        assertEquals("STOP_NOT_FOUND", shadowOf(unknown).getResultIntent().getStringExtra("GLAD_RASA_ERROR"));
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void deepLinkOpensTheStopsOfTheOnlyStartedRoute() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        // the driver deletes the other route: a long press on it, then the menu's delete
        ListView list = routes.findViewById(R.id.listRoute);
        // Long-pressing row 1 selects the second route for the menu's delete action, and btnY
        // confirms it. The wait ends when the list holds a single row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        AppHost.clickMenu(routes, R.id.action_delete);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        AppHost.waitFor("the route deleted", () -> list.getAdapter().getCount() == 1);

        // The deep link is a login screen opened with STOPS_ACTIVITY set to true. Because a
        // started route is present, it forwards to the stops screen with the same flag.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, open(LogInActivity.class, "STOPS_ACTIVITY", true))
                .setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(StopsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("STOPS_ACTIVITY", false));
    }

    @Test
    public void deepLinkWithoutLoginAsksToLogInFirst() throws Exception {
        // The app is configured but not logged in.
        AppHost.configure((LogInActivity) AppHost.launch(), server.getPort(), true);
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, open(LogInActivity.class, "STOPS_ACTIVITY", true))
                .setup().get();
        // The message dialog is a fragment added through the main looper, so the looper runs
        // before the fragments are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(login.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SimpleMessageDialog));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
