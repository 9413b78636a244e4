/*
 * Robolectric tests of a driver's work on one route against a fresh back office server. They cover
 * opening, previewing and starting the route, start and end mileage checks, safety checks and
 * remarks, expenses, accountability, mat carry units, clean return mats, and ending and uploading.
 * Most tests drive the screens through AppHost helpers and the dialogs those screens show. They
 * check the outcome in the transactions stored in the app database for the current route, picked
 * by the type number each assertion uses. routeTransactions reads the current route ID at call
 * time, so it follows whichever route the app has made current. Started activities are built by
 * hand from their recorded intents, and their results are passed back with receiveResult.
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
import abs.ra.activity.mattransport.ConfirmMatCarryUnitActivity;
import abs.ra.activity.mattransport.LoadCleanReturnMatsActivity;
import abs.ra.activity.weareraccountability.RouteAccountabilityActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J8, J10–J16: open, start, check, end and upload a route. */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {

    /**
     * Replaced before every test and stopped after it, so uploads and loaded units recorded by the
     * server belong to one test only.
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
     * Returns every stored transaction of the given type for the app's current route at the moment
     * of the call.
     */
    private static List<TransactionDTO> routeTransactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager()
                .getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), type, -1);
    }

    /**
     * Returns the first match, or null when there is none. Tests use null to assert that nothing
     * of that type was saved.
     */
    private static TransactionDTO routeTransaction(int type) {
        List<TransactionDTO> found = routeTransactions(type);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The main looper is run first so a dialog the last click requested is actually shown. The
     * latest dialog is then taken and the text typed into the field with the given ID.
     */
    private static Dialog typeInDialog(int field, String text) {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(text);
        return dialog;
    }

    /** The first route's screen, back from the stops after the route was started with the given mileage. */
    private RouteDetailsActivity startedRoute(String startMileage) throws Exception {
        // Logs in, opens route 0, starts it with the given mileage, and comes back from the stops
        // screen that starting opens. The route screen is then ready for menu actions.
        ActivityController<RouteDetailsActivity> screen = AppHost.routeScreen(AppHost.loggedIn(server, true), 0);
        RouteDetailsActivity route = screen.get();
        AppHost.backFromStops(screen, AppHost.startRoute(route, startMileage));
        return route;
    }

    /**
     * Opens the end-mileage dialog, types the value, and presses OK. The main looper then runs so
     * any follow-up alert or saved transaction is in place.
     */
    private static void endMileage(RouteDetailsActivity route, String mileage) {
        AppHost.clickMenu(route, R.id.action_endMileage);
        AppHost.click(typeInDialog(R.id.editEndMileage, mileage).findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
    }

    /** Scanners end the code with a new line; the screens check it on a worker thread and show the result for a while. */
    private static void scan(View field, String code, int expectedType) throws Exception {
        ((EditText) field).setText(code + "\n");
        // The screen handles the code on a worker thread, so the test polls until a transaction of
        // the expected type appears. It then advances the main looper five seconds so the result
        // shown on screen has timed out.
        AppHost.waitFor("transaction " + expectedType, () -> routeTransaction(expectedType) != null);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @Test
    public void pickRouteShowsRouteScreen() throws Exception {
        // Route index 1 is the second route, "Route 2 South", on truck T2, not started, with two
        // stops both still to visit.
        RouteDetailsActivity route = AppHost.openRoute(AppHost.loggedIn(server, false), 1);
        assertEquals("Route 2 South", ((TextView) route.findViewById(R.id.txtRouteDescription)).getText().toString());
        assertEquals("2", ((TextView) route.findViewById(R.id.txtRouteNumber)).getText().toString());
        assertEquals("T2", ((TextView) route.findViewById(R.id.txtTruckCode)).getText().toString());
        assertEquals(route.getString(R.string.routeStatusNotStarted), ((TextView) route.findViewById(R.id.txtRouteStatus)).getText().toString());
        assertEquals(View.VISIBLE, route.findViewById(R.id.btnPreviewRoute).getVisibility());
        assertEquals("2", ((TextView) route.findViewById(R.id.txtStops)).getText().toString());
        assertEquals("2", ((TextView) route.findViewById(R.id.txtToBeVisitedValue)).getText().toString());
    }

    @Test
    public void previewShowsStopsWithoutStarting() throws Exception {
        RouteDetailsActivity route = AppHost.openRoute(AppHost.loggedIn(server, true), 0);
        AppHost.click(route.findViewById(R.id.btnPreviewRoute));
        // Preview moves on to the stops screen and sets the global previewRouteMode property, but
        // it saves no type 100 transaction and leaves the route status at 0.
        AppHost.next(route, StopsActivity.class);
        assertTrue(RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode"));
        assertNull(routeTransaction(100));
        assertEquals(0, RouteAssistantApp.getCurrentRoute().getRouteStatus());
    }

    /** PDA6: relief driver question, start mileage with a driving date, then the truck. */
    @Test
    public void startWithReliefDriverDrivingDateAndTruck() throws Exception {
        // Device PDA6 asks the relief driver question when starting.
        ActivityController<RouteDetailsActivity> screen = AppHost.routeScreen(AppHost.loggedIn(server, true, "PDA6"), 0);
        RouteDetailsActivity route = screen.get();
        AppHost.click(route.findViewById(R.id.btnStartRoute));
        ShadowLooper.idleMainLooper();
        // Answering No on the question opens the relief driver list for a result. The first driver
        // is picked and the list's result is handed back to the route screen.
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnN));
        ShadowActivity.IntentForResult request = shadowOf(route).getNextStartedActivityForResult();
        SelectReliefDriverActivity drivers = Robolectric.buildActivity(SelectReliefDriverActivity.class, request.intent).setup().get();
        shadowOf((ListView) drivers.findViewById(R.id.listReliefDrivers)).performItemClick(0);
        shadowOf(route).receiveResult(request.intent, shadowOf(drivers).getResultCode(), shadowOf(drivers).getResultIntent());

        Dialog startMileage = typeInDialog(R.id.editStartMileage, "1200");
        AppHost.click(startMileage.findViewById(R.id.btnSelectRouteDateDialog));
        ShadowLooper.idleMainLooper();
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so the month from LocalDate is reduced by one.
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        AppHost.click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.click(startMileage.findViewById(R.id.btnOK));
        // The truck code is typed in lower case. The assertions below expect it stored as "T2".
        AppHost.click(typeInDialog(R.id.editTruckCode, "t2").findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        AppHost.backFromStops(screen, AppHost.next(route, StopsActivity.class));
        // The start transaction holds the mileage in double1, the truck in string2, and the chosen
        // date in longDate2. The route itself keeps the same date as its driving date.
        TransactionDTO start = routeTransaction(100);
        assertEquals(1200.0, start.getDouble1(), 0.0);
        assertEquals("T2", start.getString2());
        assertEquals(ABSDateUtils.fromLocalDateToLong(tomorrow), (long) start.getLongDate2());
        RouteDTO current = RouteAssistantApp.getCurrentRoute();
        assertEquals(ABSDateUtils.fromLocalDateToLong(tomorrow), current.getDrivingDate());
        assertEquals(1, current.getRouteStatus());
        assertEquals("T2", current.getTruckCode());
        assertEquals(21L, current.getReliefDriver().getOriginalID());

        // The end transaction carries the relief driver's original ID, 21, in long1.
        endMileage(route, "1300");
        TransactionDTO end = routeTransaction(101);
        assertEquals(21L, (long) end.getLong1());
        assertEquals(7L, (long) end.getLong2());
    }

    @Test
    public void unknownTruckIsRefused() throws Exception {
        RouteDetailsActivity route = AppHost.openRoute(AppHost.loggedIn(server, true, "PDA6"), 0);
        AppHost.click(route.findViewById(R.id.btnStartRoute));
        ShadowLooper.idleMainLooper();
        // btnY on the relief driver question goes straight on to the start mileage dialog.
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        AppHost.click(typeInDialog(R.id.editStartMileage, "1200").findViewById(R.id.btnOK));
        AppHost.click(typeInDialog(R.id.editTruckCode, "T9").findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        // T9 is not a known truck, so the app asks again with the invalid-truck message.
        assertEquals(route.getString(R.string.msgInvalidTruckCodePlsTry),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessageYesNo)).getText().toString());
        // The type 100 transaction already exists with no truck, and the route stays not started.
        assertNull(routeTransaction(100).getString2());
        assertEquals(0, RouteAssistantApp.getCurrentRoute().getRouteStatus());
    }

    @Test
    public void emptyStartMileageCountsAsZeroAndEndMileageRules() throws Exception {
        // An empty start mileage is stored as 0.0. Edit mileage then replaces it with 1200 in the
        // same transaction.
        RouteDetailsActivity route = startedRoute("");
        assertEquals(0.0, routeTransaction(100).getDouble1(), 0.0);
        AppHost.click(route.findViewById(R.id.btnEditMileage));
        AppHost.click(typeInDialog(R.id.editStartMileage, "1200").findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        assertEquals(1200.0, routeTransaction(100).getDouble1(), 0.0);

        // An empty end mileage is refused with an alert, and nothing of type 101 is saved.
        endMileage(route, "");
        assertEquals(route.getString(R.string.endMileAgeShouldBeMore), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(routeTransaction(101));

        // 1800 is 600 above the start mileage of 1200 and brings up the threshold warning. Saving
        // happens only after the positive button is pressed.
        endMileage(route, "1800");
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(route.getString(R.string.msgMileageThresholdError), shadowOf(warning).getMessage());
        AppHost.click(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertEquals(1800.0, routeTransaction(101).getDouble1(), 0.0);

        // 1250 is only 50 above the start and is saved with no confirmation. It replaces the
        // earlier end value, so one type 101 transaction remains.
        endMileage(route, "1250");
        assertEquals(1, routeTransactions(101).size());
        assertEquals(1250.0, routeTransaction(101).getDouble1(), 0.0);
    }

    @Test
    public void minusTypedAfterEndMileageDigitsIsRefused() throws Exception {
        RouteDetailsActivity route = startedRoute("1200");
        AppHost.clickMenu(route, R.id.action_endMileage);
        Dialog dialog = typeInDialog(R.id.editEndMileage, "1250");
        ((EditText) dialog.findViewById(R.id.editEndMileage)).append("-");
        assertEquals("1250", ((EditText) dialog.findViewById(R.id.editEndMileage)).getText().toString());
        AppHost.click(dialog.findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        assertEquals(1250.0, routeTransaction(101).getDouble1(), 0.0);
    }

    @Test
    public void reopenedEndMileageShowsTheTotal() throws Exception {
        RouteDetailsActivity route = startedRoute("1200");
        endMileage(route, "1250");
        AppHost.clickMenu(route, R.id.action_endMileage);
        ShadowLooper.idleMainLooper();
        // Reopened after saving, the dialog shows the distance driven: 1250 minus 1200 gives
        // "50.0".
        assertEquals("50.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.totalMileage)).getText().toString());
    }

    @Test
    public void safetyChecksAndRemarks() throws Exception {
        // Here route index 1 is started, and ending it is blocked with a toast until the safety
        // checks are done.
        ActivityController<RouteDetailsActivity> screen = AppHost.routeScreen(AppHost.loggedIn(server, false), 1);
        RouteDetailsActivity route = screen.get();
        AppHost.backFromStops(screen, AppHost.startRoute(route, "500"));
        AppHost.clickMenu(route, R.id.action_endMileage);
        assertEquals(route.getString(R.string.msgSafetyChecksMustBeDoneBeforeComplete), ShadowToast.getTextOfLatestToast());

        AppHost.clickMenu(route, R.id.action_safety);
        SafetyChecksActivity safety = AppHost.openOver(screen, SafetyChecksActivity.class);
        assertEquals(safety.getString(R.string.performSafetyCheck), ((TextView) safety.findViewById(R.id.txtTitle)).getText().toString());
        ListView checks = safety.findViewById(R.id.listSafetyChecks);
        // The first row is marked OK and the second is marked for maintenance. Submitting saves
        // one type 102 transaction per checked row and finishes the screen.
        View brakes = checks.getAdapter().getView(0, null, checks);
        ((CheckBox) brakes.findViewById(R.id.chkSafetyOk)).setChecked(true);
        View tyres = checks.getAdapter().getView(1, null, checks);
        ((CheckBox) tyres.findViewById(R.id.chkSafetyMaintenance)).setChecked(true);
        AppHost.clickMenu(safety, R.id.action_submit);
        assertTrue(safety.isFinishing());
        AppHost.backTo(screen);
        List<TransactionDTO> safetyChecks = routeTransactions(102);
        assertEquals(2, safetyChecks.size());
        // The two checks may come back in either order, so the brake check is found by its code
        // "BRK".
        TransactionDTO brakeCheck = "BRK".equals(safetyChecks.get(0).getString1()) ? safetyChecks.get(0) : safetyChecks.get(1);
        assertEquals(1L, (long) brakeCheck.getLong1());
        assertEquals(0L, (long) brakeCheck.getLong2());

        AppHost.clickMenu(route, R.id.action_remarks);
        // The remarks dialog reuses the start mileage field ID for its text box.
        AppHost.click(typeInDialog(R.id.editStartMileage, "Flat tyre on the way back").findViewById(R.id.btnOK));
        assertEquals("Flat tyre on the way back", routeTransaction(103).getString1());
    }

    @Test
    public void expensesSavedOnRouteAndReadOnlyAfterEnd() throws Exception {
        ActivityController<RouteDetailsActivity> screen = AppHost.routeScreen(AppHost.loggedIn(server, true), 0);
        RouteDetailsActivity route = screen.get();
        AppHost.backFromStops(screen, AppHost.startRoute(route, "1200"));
        AppHost.click(route.findViewById(R.id.btnSeeExpenses));
        ExpensesActivity expenses = AppHost.openOver(screen, ExpensesActivity.class);
        ((EditText) expenses.findViewById(R.id.editParking)).setText("12.5");
        ((EditText) expenses.findViewById(R.id.editFuel)).setText("30");
        // Saving writes parking and fuel straight onto the current route.
        AppHost.clickMenu(expenses, R.id.action_save);
        RouteDTO saved = RouteAssistantApp.getCurrentRoute();
        assertEquals(12.5, saved.getParking(), 0.0);
        assertEquals(30.0, saved.getFuel(), 0.0);
        AppHost.backTo(screen);

        endMileage(route, "1300");
        // Ending the route copies the parking amount, 12.5, into double2 of the end transaction.
        assertEquals(12.5, routeTransaction(101).getDouble2(), 0.0);
        AppHost.click(route.findViewById(R.id.btnSeeExpenses));
        // Once the route has ended, the expenses screen opens read-only and shows parking with two
        // decimals, "12.50".
        ExpensesActivity readOnly = AppHost.next(route, ExpensesActivity.class);
        assertEquals("12.50", ((EditText) readOnly.findViewById(R.id.editParking)).getText().toString());
        assertFalse(readOnly.findViewById(R.id.editParking).isEnabled());
    }

    @Test
    public void routeAccountabilityOpensFromMenu() throws Exception {
        RouteDetailsActivity route = AppHost.openRoute(AppHost.loggedIn(server, true), 0);
        AppHost.clickMenu(route, R.id.action_route_accountability);
        RouteAccountabilityActivity accountability = AppHost.next(route, RouteAccountabilityActivity.class);
        // The first route lists one customer, Alpha Bakery, with 3 in and 4 out.
        assertEquals("Route 1 North", ((TextView) accountability.findViewById(R.id.txtRouteDesc)).getText().toString());
        ListView customers = accountability.findViewById(R.id.listCustomers);
        assertEquals(1, customers.getAdapter().getCount());
        View row = customers.getAdapter().getView(0, null, customers);
        assertEquals("Alpha Bakery", ((TextView) row.findViewById(R.id.txtCustomerName)).getText().toString());
        assertEquals("3", ((TextView) row.findViewById(R.id.txtIn)).getText().toString());
        assertEquals("4", ((TextView) row.findViewById(R.id.txtOut)).getText().toString());
    }

    /** PDA4 (MATTRANSPORT): a tap on the route not started opens the carry unit confirmation first. */
    @Test
    public void confirmMatCarryUnitsBeforeRoute() throws Exception {
        // On device PDA4, a tap on a route that is not started opens the carry unit confirmation
        // instead of the route screen.
        RoutesActivity routes = AppHost.loggedIn(server, true, "PDA4");
        shadowOf((ListView) routes.findViewById(R.id.listRoute)).performItemClick(0);
        ConfirmMatCarryUnitActivity confirm = AppHost.next(routes, ConfirmMatCarryUnitActivity.class);
        scan(confirm.findViewById(R.id.etIDCode), "MCU0011", 420);
        assertEquals("MCU0011", routeTransaction(420).getString1());

        ((EditText) confirm.findViewById(R.id.etIDCode)).setText("MCU0001\n");
        AppHost.waitFor("the extra unit question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnY) != null);
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        AppHost.waitFor("the extra unit", () -> routeTransaction(421) != null);
        assertEquals("MCU0001", routeTransaction(421).getString1());
        assertEquals(1, server.loadedMatCarryUnits("P1", "PDA4").size());
        // The looper is advanced so the scan result times out before the confirmation completes.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        // Confirming saves MCU0012 as type 429 and opens the route screen. Starting the route sets
        // the status of the type 420 transaction to 1.
        RouteDetailsActivity route = AppHost.confirmMatCarryUnits(confirm);
        assertEquals("MCU0012", routeTransaction(429).getString1());
        AppHost.startRoute(route, "1200");
        assertEquals(1, (int) routeTransaction(420).getStatus());
    }

    /** PDA4: MCU0011 confirmed on the truck (J14), stop 1 undeliverable so its mat MAT0012 came back; MAT0011 is a clean return. */
    @Test
    public void loadCleanReturnMats() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true, "PDA4");
        shadowOf((ListView) routes.findViewById(R.id.listRoute)).performItemClick(0);
        StopsActivity stops = AppHost.startRoute(AppHost.confirmMatCarryUnits(
                AppHost.next(routes, ConfirmMatCarryUnitActivity.class), "MCU0011"), "1200");
        // The first stop is marked undeliverable and the dialog is confirmed with OK. The app
        // reports one mat already at the stop, and yes takes it back before returning to the stops
        // list.
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(0);
        StopDetailsActivity stop = AppHost.next(stops, StopDetailsActivity.class);
        AppHost.clickMenu(stop, R.id.action_undeliverable);
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        AppHost.waitFor("the mats to take back", () -> ShadowDialog.getLatestDialog().findViewById(R.id.txtMessageYesNo) != null);
        assertEquals(stop.getString(R.string.msgUndeliverableExistingMats, 1),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessageYesNo)).getText().toString());
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        AppHost.next(stop, StopsActivity.class);

        // back on the routes list, the started route opens its route screen
        RouteDetailsActivity route = AppHost.openRoute(routes, 0);
        assertEquals(View.VISIBLE, route.findViewById(R.id.btnMatCarryUnits).getVisibility());
        assertEquals(View.VISIBLE, route.findViewById(R.id.btnMatsExclamationMarkLeftTop).getVisibility());
        AppHost.click(route.findViewById(R.id.btnMatCarryUnits));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View yes = dialog.findViewById(R.id.btnQYes);
        TextView status = dialog.findViewById(R.id.txtScanningStatus);
        // Yes stays disabled and the status line stays hidden until a carry unit is accepted.
        assertFalse(yes.isEnabled());
        assertEquals(View.GONE, status.getVisibility());
        ((EditText) dialog.findViewById(R.id.etIDCode)).setText("MCU0099\n");
        // An unknown unit shows its message but leaves yes disabled, even after the message times
        // out.
        AppHost.waitFor("the unknown unit message", () -> status.getVisibility() == View.VISIBLE);
        assertEquals(route.getString(R.string.msgMatCarryUnknown), status.getText().toString());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(yes.isEnabled());
        ((EditText) dialog.findViewById(R.id.etIDCode)).setText("MCU0011\n");
        // MCU0011, confirmed on the truck earlier, is accepted, and that enables yes.
        AppHost.waitFor("the carry unit check", () -> status.getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(yes.isEnabled());
        AppHost.click(yes);

        // Yes opens the clean return mats screen for a result, which is built here from the
        // recorded intent.
        ShadowActivity.IntentForResult request = shadowOf(route).getNextStartedActivityForResult();
        LoadCleanReturnMatsActivity load = Robolectric.buildActivity(LoadCleanReturnMatsActivity.class, request.intent).setup().get();
        // The scan saves type 430 with the carry unit in string1 and the mat in string2.
        scan(load.findViewById(R.id.etIDCode), "MAT0011", 430);
        assertEquals("MCU0011", routeTransaction(430).getString1());
        assertEquals("MAT0011", routeTransaction(430).getString2());
        // Saving asks a question, and yes stores the mat taken back at the undeliverable stop,
        // MAT0012, as type 431.
        AppHost.clickMenu(load, R.id.btnSaveCleanReturnMats);
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        assertEquals("MAT0012", routeTransaction(431).getString1());
        // Once the result is handed back, the type 430 transaction has status 1.
        shadowOf(route).receiveResult(request.intent, shadowOf(load).getResultCode(), null);
        assertEquals(1, (int) routeTransaction(430).getStatus());
    }

    /** PDA4, route started: a clean return mat typed in and sent with the Enter key (press and release) is loaded once. */
    @Test
    public void loadCleanReturnMatSentWithEnterKeyIsScannedOnce() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true, "PDA4");
        shadowOf((ListView) routes.findViewById(R.id.listRoute)).performItemClick(0);
        AppHost.startRoute(AppHost.confirmMatCarryUnits(AppHost.next(routes, ConfirmMatCarryUnitActivity.class), "MCU0011"), "1200");
        RouteDetailsActivity route = AppHost.openRoute(routes, 0);
        AppHost.click(route.findViewById(R.id.btnMatCarryUnits));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etIDCode)).setText("MCU0011\n");
        AppHost.waitFor("the carry unit check", () -> dialog.findViewById(R.id.txtScanningStatus).getVisibility() == View.VISIBLE);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        AppHost.click(dialog.findViewById(R.id.btnQYes));

        LoadCleanReturnMatsActivity load = Robolectric.buildActivity(LoadCleanReturnMatsActivity.class,
                shadowOf(route).getNextStartedActivityForResult().intent).setup().get();
        EditText code = load.findViewById(R.id.etIDCode);
        code.setText("MAT0011");
        // The cursor is moved to the end so the Enter key events act after the typed code.
        code.setSelection(code.length());
        // Both the press and the release of Enter are sent. Exactly one type 430 transaction must
        // result, and no dialog fragment may appear.
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppHost.waitFor("transaction 430", () -> routeTransaction(430) != null);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, routeTransactions(430).size());
        // no undo question for the mat just loaded
        assertTrue(load.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void endRouteAndUpload() throws Exception {
        RouteDetailsActivity route = startedRoute("1200");
        // Ending the route with mileage 1300 saves the end transaction and sets the route status
        // to 2.
        endMileage(route, "1300");
        assertEquals(1300.0, routeTransaction(101).getDouble1(), 0.0);
        assertEquals(2, RouteAssistantApp.getCurrentRoute().getRouteStatus());

        AppHost.clickMenu(route, R.id.action_upload);
        // The upload runs in the background, so the test polls the server for a type 101
        // transaction from P1 and PDA1.
        AppHost.waitFor("the upload", () -> server.uploadedTransactions("P1", "PDA1").stream()
                .anyMatch(t -> t.get("type").getAsInt() == 101));
        JsonObject end = server.uploadedTransactions("P1", "PDA1").stream().filter(t -> t.get("type").getAsInt() == 101).findFirst().get();
        // The uploaded end transaction names route 1001 and mileage 1300, and the start
        // transaction is uploaded as well.
        assertEquals(1001L, end.get("rID").getAsLong());
        assertEquals(1300.0, end.get("d1").getAsDouble(), 0.0);
        assertTrue(server.uploadedTransactions("P1", "PDA1").stream().anyMatch(t -> t.get("type").getAsInt() == 100));
        // After the upload, the route is marked exported in the local database, checked by
        // polling.
        AppHost.waitFor("the route marked exported", () -> DatabaseHelper.getInstance().getRouteDbMgr()
                .isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID()));
    }
}
