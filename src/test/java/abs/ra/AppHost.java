package abs.ra;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import abs.ra.activity.LogInActivity;
import abs.ra.activity.MessageDetailsActivity;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.SettingsActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.activity.mattransport.ConfirmMatCarryUnitActivity;
import abs.ra.db.DatabaseHelper;

import android.view.View;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backoffice.BackOfficeServer;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does (manifest providers, then the launcher) and waits on its background work. */
public final class AppHost {

    private AppHost() {
    }

    /** Robolectric keeps the app's static state between tests; a new process starts without it. */
    private static void newProcess() throws Exception {
        if (System.getProperty("ra.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        java.lang.reflect.Field helper = DatabaseHelper.class.getDeclaredField("helperInstance");
        helper.setAccessible(true);
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
            helper.set(null, null);
        }
        RouteAssistantApp.resetParams();
        com.j256.ormlite.dao.BaseDaoImpl.clearAllInternalObjectCaches();
        com.j256.ormlite.dao.DaoManager.clearCache();
        // The AccessRestricted* views debounce typing on RxJava's computation threads; left running, a debounce from an
        // earlier test writes to the next test's database. Here it runs only when a test advances its own scheduler.
        if (rx.plugins.RxJavaHooks.getOnComputationScheduler() == null) {
            rx.schedulers.TestScheduler debounce = new rx.schedulers.TestScheduler();
            rx.plugins.RxJavaHooks.setOnComputationScheduler(scheduler -> debounce);
        }
        // On a device Retrofit sees the Dalvik VM and calls back on the main thread; under the JVM it would call back on
        // OkHttp's threads, where the app's callbacks cannot show dialogs. Retrofit reads this once.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform", true, AppHost.class.getClassLoader());
        System.setProperty("java.vm.name", vm);
    }

    /** Robolectric creates the Application but not the manifest's content providers (Firebase's init provider among them). */
    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("abs.ra", PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** The launcher activity of the manifest, created, started and resumed. */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws Exception {
        newProcess();
        installProviders();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("abs.ra");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (background tasks post their results to it). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; last toast: "
                        + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The stand-in back-office server on a free loopback port, with a fresh state file. */
    public static BackOfficeServer startServer() throws Exception {
        Path state = Files.createTempFile("backoffice", ".state.json");
        Files.delete(state);
        return BackOfficeServer.start(0, Paths.get("stubs/backoffice/data.json"), state);
    }

    /** The next activity the given one started, created from its intent and brought up. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        T next = Robolectric.buildActivity(expected, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** J1 through the login screen's Settings button: the server's host, port and transport, plant P1, device PDA1. */
    public static LogInActivity configure(LogInActivity login, int port, boolean rest) {
        return configure(login, port, rest, "PDA1");
    }

    /** J1 as above for the given device of plant P1 (the stand-in's README says which device opens which jobs). */
    public static LogInActivity configure(LogInActivity login, int port, boolean rest, String device) {
        click(login.findViewById(R.id.btnSettings));
        SettingsActivity settings = next(login, SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.editHostIP)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.editPort)).setText(String.valueOf(port));
        ((EditText) settings.findViewById(R.id.editPlantCode)).setText("P1");
        ((EditText) settings.findViewById(R.id.editPDACode)).setText(device);
        ((MaterialSwitch) settings.findViewById(R.id.switchMobileRestServices)).setChecked(rest);
        clickMenu(settings, R.id.action_saveSettings);
        return next(settings, LogInActivity.class);
    }

    /** J5: user name and password typed on the login screen; returns the routes screen the login opens. */
    public static RoutesActivity login(LogInActivity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.editUserName)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        click(login.findViewById(R.id.btnLogin));
        Intent[] started = new Intent[1];
        waitFor("the routes screen", () -> (started[0] = shadowOf(login).peekNextStartedActivity()) != null);
        return next(login, RoutesActivity.class);
    }

    /** Launch, configure against the server, log in as DRIVER1 on PDA1: the routes screen. */
    public static RoutesActivity loggedIn(BackOfficeServer server, boolean rest) throws Exception {
        return loggedIn(server, rest, "PDA1");
    }

    /** Launch, configure against the server for the given device, log in as DRIVER1: the routes screen. */
    public static RoutesActivity loggedIn(BackOfficeServer server, boolean rest, String device) throws Exception {
        LogInActivity login = configure((LogInActivity) launch(), server.getPort(), rest, device);
        return login(login, "DRIVER1", "secret");
    }

    /** J8 and J10: taps the route at the given row of the routes screen and opens its route screen. */
    public static RouteDetailsActivity openRoute(RoutesActivity routes, int row) {
        return routeScreen(routes, row).get();
    }

    /** As openRoute, keeping the route screen's controller, so that it can come back to the front (backFromStops). */
    public static ActivityController<RouteDetailsActivity> routeScreen(RoutesActivity routes, int row) {
        shadowOf((ListView) routes.findViewById(R.id.listRoute)).performItemClick(row);
        return controller(routes, RouteDetailsActivity.class);
    }

    /** The started route's stops came up over the route screen; the driver goes back to the route screen. */
    public static void backFromStops(ActivityController<RouteDetailsActivity> route, StopsActivity stops) {
        route.pause().stop();
        stops.getOnBackPressedDispatcher().onBackPressed();
        backTo(route);
    }

    /** J10: starts the open route with the given start mileage; returns the stops screen it leads to. */
    public static StopsActivity startRoute(RouteDetailsActivity route, String mileage) {
        click(route.findViewById(R.id.btnStartRoute));
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editStartMileage)).setText(mileage);
        click(dialog.findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(route).peekNextStartedActivity();
        if (started != null && RouteTasksActivity.class.getName().equals(started.getComponent().getClassName())) {
            return reviewRouteTasks(controller(route, RouteTasksActivity.class));
        }
        return next(route, StopsActivity.class);
    }

    /** J73 (CONTACTMANAGER): the route tasks shown at the route start; reads each one to check, then "all tasks reviewed". */
    public static StopsActivity reviewRouteTasks(ActivityController<RouteTasksActivity> tasks) {
        RecyclerView list = tasks.get().findViewById(R.id.rvRouteTasks);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = routeTask(list, i);
            if (row.findViewById(R.id.txtBlockDeparture).getVisibility() == View.VISIBLE) {
                click(row);
                MessageDetailsActivity details = openOver(tasks, MessageDetailsActivity.class);
                details.getOnBackPressedDispatcher().onBackPressed();
                backTo(tasks);
            }
        }
        scrollToLastTask(tasks.get());
        View reviewed = tasks.get().findViewById(R.id.btnAllTasksReviewed);
        if (!reviewed.isEnabled()) {
            throw new AssertionError("all tasks read, but \"all tasks reviewed\" is disabled");
        }
        click(reviewed);
        return next(tasks.get(), StopsActivity.class);
    }

    /** The route tasks list's row at the given position, laid out on a phone-sized screen. */
    /** The driver scrolls the route tasks to the last one: "all tasks reviewed" waits for the list's end. */
    public static void scrollToLastTask(RouteTasksActivity tasks) {
        ((RecyclerView) tasks.findViewById(R.id.rvRouteTasks)).scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
    }

    public static View routeTask(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Like next, but keeps the new screen's controller, so that it can come back to the front later (backTo). */
    public static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        ActivityController<T> next = Robolectric.buildActivity(expected, intent).setup();
        ShadowLooper.idleMainLooper();
        return next;
    }

    /** The screen {@code below} started comes up over it, as Android does: {@code below} is paused, then stopped. */
    public static <T extends Activity> T openOver(ActivityController<?> below, Class<T> expected) {
        below.pause();
        T next = next(below.get(), expected);
        below.stop();
        return next;
    }

    /** The screen above has finished: Android brings {@code below} back to the front (restart, start, resume). */
    public static void backTo(ActivityController<?> below) {
        below.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * J14 on a device with MATTRANSPORT (PDA4), where a tap on a route not started opens the confirmation first: the
     * given carry units are scanned as loaded on the truck, the others are confirmed missing with the first reason
     * code. Returns the route screen the confirmation then opens.
     */
    public static RouteDetailsActivity confirmMatCarryUnits(ConfirmMatCarryUnitActivity confirm, String... scanned) throws Exception {
        for (String code : scanned) {
            ((EditText) confirm.findViewById(R.id.etIDCode)).setText(code + "\n");
            waitFor("carry unit " + code + " on the truck", () -> DatabaseHelper.getInstance().getTransactionDBManager()
                    .queryForAll().stream().anyMatch(t -> t.getType() == 420 && code.equals(t.getString1())));
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        clickMenu(confirm, R.id.action_confirm_mat_carry_unit_reason_code);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 10 && shadowOf(confirm).peekNextStartedActivity() == null; i++) {
            click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCompleteYes));
            ShadowLooper.idleMainLooper();
        }
        return next(confirm, RouteDetailsActivity.class);
    }

    /** From the routes screen: start route {@code route}, open stop {@code stop}, arrive: the stop actions grid. */
    public static StopActionsActivity openStopActions(RoutesActivity routes, int route, int stop) {
        return stopActions(routes, route, stop).get();
    }

    /** As openStopActions, keeping the grid's controller, so that the grid can come back to the front (backTo). */
    public static ActivityController<StopActionsActivity> stopActions(RoutesActivity routes, int route, int stop) {
        StopsActivity stops = startRoute(openRoute(routes, route), "1200");
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(stop);
        StopDetailsActivity details = next(stops, StopDetailsActivity.class);
        click(details.findViewById(R.id.btnArrive));
        return controller(details, StopActionsActivity.class);
    }

    /** Clicks a control the user can click: shown and enabled. */
    public static void click(View view) {
        assertTrue("shown", view.isShown());
        assertTrue("enabled", view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the screen's menu item (its toolbar's, else its options menu's), which must be shown and enabled. */
    public static void clickMenu(Activity screen, int id) {
        ShadowLooper.idleMainLooper();
        Toolbar bar = screen.findViewById(R.id.toolbar);
        Menu menu = bar != null ? bar.getMenu() : shadowOf(screen).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " shown and enabled", item.isVisible() && item.isEnabled());
        menu.performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the stop actions grid button with the given code (the grid lists only the buttons the stop offers). */
    public static void tapGridButton(StopActionsActivity actions, String code) {
        GridView grid = actions.findViewById(R.id.gridViewStopActions);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (code.equals(((StopActionsButton) grid.getAdapter().getItem(i)).getCode())) {
                if (((StopActionsButton) grid.getAdapter().getItem(i)).getStatus() == StopActionsButton.DISABLED) {
                    throw new AssertionError(code + " is shown disabled");
                }
                grid.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(code + " is not on the grid");
    }
}
