/*
 * Exercises the stop actions grid and the screens it opens through Robolectric, against a
 * back-office server started for each test after the app's database file is deleted. Each test
 * logs in as one device code through AppHost, opens a route's stop, taps grid buttons by their tag
 * names and drives the opened screens with clicks, simulated keyboard scans, camera results and
 * GPS fixes. Results are read back as transactions of a given type for the current stop, as stop,
 * carry unit and delivery records, and as the JSON the server received. Static helpers share the
 * scan, Yes-answer and signing steps; private helpers build the multi-screen paths to a stop that
 * is ready to depart or to route 2's second stop.
 */
package abs.ra.activity;

import static abs.ra.AppHost.click;
import static abs.ra.AppHost.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ConfirmDeliveryPickUpQtyDialog;
import abs.ra.fragment.ScanCleanMatDialog;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.activity.delivery.EnterPickedUpDeliverQtyActivity;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.activity.mattransport.ConfirmMatCarryUnitActivity;
import abs.ra.activity.mattransport.ScanMatCarryUnitActivity;
import abs.ra.activity.soilcount.SoilCountEntryActivity;
import abs.ra.activity.soilcount.SoilCountProductActivity;

import backoffice.BackOfficeServer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The stop actions grid, jobs J27–J37, on the shipped data: PDA1 (settlement on), PDA2 (settlement off, auto-sync),
 * PDA4 (mat transport), PDA5 (contact manager), PDA10 (as PDA2, GPS captured automatically). Route 1: Alpha Bakery,
 * Bravo Garage, Charlie Hotel; route 2: Bravo Garage (signature required, proof-of-visit barcode POV2004), Delta Dairy
 * (delivery/pick-up products, mat carry units, soil tickets).
 */
@RunWith(RobolectricTestRunner.class)
public class StopActionsJobsTest {

    /**
     * Started before each test and stopped after it; tests that check uploads read the
     * transactions it received per plant and device code.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // The server starts before the database file is deleted, so each test's login begins on a
        // device with no stored data.
        server = AppHost.startServer();
        // Robolectric keeps the database file between the tests of a class; a fresh device has none.
        RuntimeEnvironment.getApplication().deleteDatabase(DatabaseHelper.DATABASE_NAME);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Scoped to RouteAssistantApp's current stop, so it is meaningful only after a test has opened
     * a stop; tests expect null when no transaction of that type exists.
     */
    static TransactionDTO stopTransaction(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentStopID(), type);
    }

    /**
     * Unlike stopTransaction it returns every match, scoped by current route and stop, for types
     * written once per product or per scan.
     */
    static List<TransactionDTO> stopTransactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(
                RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), type);
    }

    /**
     * Read fresh from the database each call, so status and flags written by the screens are seen.
     */
    static StopDTO currentStop() {
        return DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
    }

    /**
     * Looks the unit up by its ID code on the current route; the mat tests re-read it after each
     * action to see status and usage change.
     */
    static MatCarryUnitDTO carryUnit(String code) {
        return DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute(code);
    }

    /** Answers Yes in the app's yes/no question shown under the given tag. */
    static void yes(AppCompatActivity screen, String tag) {
        // Several tests pass a message string as the tag, because the app registers its question
        // under that text.
        DialogFragment question = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the assertion message, naming which question was missing.
        assertNotNull(tag, question);
        // Clicks the Yes button inside the fragment's dialog, which exists only once the fragment
        // has been shown.
        click(question.getDialog().findViewById(R.id.btnY));
    }

    /** Types a code into a scan field as a keyboard-wedge scanner ends it: the editor action. */
    static void scan(EditText field, String code) {
        field.setText(code);
        // IME_ACTION_DONE runs the field's editor-action handler as a scanner's end key would;
        // text alone would not trigger the lookup.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Runs whatever the handler posted to the main looper before the caller reads the result.
        ShadowLooper.idleMainLooper();
    }

    /** A code scanned into a mat screen: validated on a worker thread, then the status banner's timer runs out. */
    static void scanMat(EditText field, String code, java.util.function.BooleanSupplier done) throws InterruptedException {
        scan(field, code);
        // The caller's condition says when the worker thread's result has landed; it is polled
        // because it arrives off the main looper.
        AppHost.waitFor(code, done);
        // Advancing the main looper by 5 seconds lets the status banner's timer expire, so the
        // next scan starts from a cleared banner.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** GPSCapture without a fix: after its 5-second timer it asks to try again; the user skips. */
    private static void skipGpsCapture(StopActionsActivity actions) throws InterruptedException {
        // Granted first so tapping capture starts the location request rather than a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.tapGridButton(actions, "BTN_CAPTURE_GPS");
        // Answers the first question with the positive button; no fix is ever simulated here.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        String notRetrieved = actions.getString(R.string.msgLocationNotRetrieved);
        // Polled because the timer and the follow-up dialog arrive later; the dialog is matched by
        // its alertTitle text.
        AppHost.waitFor("the recapture question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && notRetrieved.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText()));
        // The negative button declines the retry, which marks the stop as having skipped its GPS
        // capture.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
    }

    /**
     * Charlie Hotel's grid on PDA2 or PDA10 (settlement off, PDAAUTOSYNCSTOP), its GPS capture skipped, its delivery scan
     * (garments announced, J39) completed without the scanner and the signature it requires given.
     */
    private static StopActionsActivity charlieReadyToDepart(ActivityController<StopActionsActivity> grid) throws Exception {
        StopActionsActivity actions = grid.get();
        // Depart starts disabled; it is clicked only after the skip, the delivery scan and the
        // signature below.
        assertFalse(actions.findViewById(R.id.btnDepart).isEnabled());
        skipGpsCapture(actions);
        assertTrue(currentStop().isGpsCoordinatesSkipped());
        // Type 209 is the transaction j28 fills with the captured latitude; a skip writes none.
        assertNull(stopTransaction(209));
        deliveredWithoutScanner(grid);
        sign(grid, "Cat Charlie");
        return actions;
    }

    /** The grid's scan actions, Delivery: completed without the scanner (its only reason, 4012); back to the grid. */
    private static void deliveredWithoutScanner(ActivityController<StopActionsActivity> grid) {
        AppHost.tapGridButton(grid.get(), "BTN_SCAN_ACTIONS");
        // openOver keeps the grid's controller alive beneath the new screen so backTo can bring it
        // forward again.
        SelectScanActionActivity scanActions = AppHost.openOver(grid, SelectScanActionActivity.class);
        click(scanActions.findViewById(R.id.btnDelivery));
        Activity scan = AppHost.next(scanActions, abs.ra.activity.deliveryscan.DeliveryScanSingleReadActivity.class);
        // The no-barcode menu item shows a reason dialog; its OK confirms the one reason and ends
        // the scan screen.
        clickMenu(scan, R.id.action_no_scan_barcode);
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        // The scan screen finishing is what shows the delivery was completed.
        assertTrue(scan.isFinishing());
        // Backing out of the scan action list is needed before AppHost.backTo can return the grid
        // to the front.
        scanActions.getOnBackPressedDispatcher().onBackPressed();
        AppHost.backTo(grid);
    }

    /** The grid's Sign: the given name and one stroke, OK; the grid comes back to the front. */
    private static void sign(ActivityController<StopActionsActivity> grid, String name) {
        AppHost.tapGridButton(grid.get(), "BTN_SIGN");
        // Opened over the grid, like the scan actions, so the same controller returns afterwards.
        SignActivity sign = AppHost.openOver(grid, SignActivity.class);
        ((EditText) sign.findViewById(R.id.editSignedBy)).setText(name);
        // The OK button stays disabled until the pad has a stroke, so draw must come before the
        // click.
        draw(sign.findViewById(R.id.signActivitySignaturePad));
        click(sign.findViewById(R.id.btnSignOk));
        AppHost.backTo(grid);
    }

    /** A GPS fix reaching the app's location listeners, which listen on the main looper. */
    private static void fix(Activity screen, double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The shadow LocationManager hands the fix to listeners registered with it.
        shadowOf(screen.getSystemService(LocationManager.class)).simulateLocation(here);
        // Listeners run on the main looper, so it is idled for the fix to arrive before the caller
        // checks anything.
        ShadowLooper.idleMainLooper();
    }

    /** Draws one stroke on a signature pad. */
    private static void draw(View pad) {
        // All events share one down time; each move is stamped 20 ms after the last.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Each step moves 15 px right and 5 px down, so i = 10 ends at (160, 60) at 200 ms,
            // where the up event lands at 300 ms.
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 160, 60, 0));
    }

    /** PDA2: at Charlie Hotel, once its GPS capture is skipped and it is signed for, depart uploads the visit. */
    @Test
    public void j27DepartWithAutoSyncUploadsTheVisit() throws Exception {
        // Route index 0, stop index 2, logged in over REST as PDA2.
        StopActionsActivity actions = charlieReadyToDepart(AppHost.stopActions(AppHost.loggedIn(server, true, "PDA2"), 0, 2));
        View depart = actions.findViewById(R.id.btnDepart);

        click(depart);
        // Depart sets the stop's status to 1 and writes the type 201 transaction at once, before
        // any upload.
        assertEquals(1, currentStop().getStatus());
        assertNotNull(stopTransaction(201));
        // Polls the server until a type 201 transaction from PDA2 has arrived.
        AppHost.waitFor("the upload", () -> server.uploadedTransactions("P1", "PDA2").stream()
                .anyMatch(t -> t.get("type").getAsInt() == 201));
        // the app marks what the server took as exported, then syncs the location pictures
        AppHost.waitFor("the export mark", () -> stopTransaction(201).getExportedTimestamp() != null
                && !RouteAssistantApp.isUploadWithAutosyncInProgress());
        // The condition only turns true after 1.5 seconds, so this is a wait that gives the
        // picture sync time before the next screen is checked and the server stops.
        long settle = System.currentTimeMillis() + 1500;
        AppHost.waitFor("the picture sync", () -> System.currentTimeMillis() > settle);
        // After departing, the app shows the stop details screen.
        assertNotNull(AppHost.next(actions, StopDetailsActivity.class));
    }

    /** PDA2: the server cannot be reached at the departure; the visit is kept to upload later, the driver is told. */
    @Test
    public void departWithTheServerUnreachableKeepsTheVisitToUpload() throws Exception {
        StopActionsActivity actions = charlieReadyToDepart(AppHost.stopActions(AppHost.loggedIn(server, true, "PDA2"), 0, 2));
        // Stopped after the stop is prepared and before departing, so only the departure's upload
        // meets an unreachable server.
        server.stop();
        click(actions.findViewById(R.id.btnDepart));
        // The driver is told by a toast carrying the connectivity message.
        AppHost.waitFor("the connection message", () -> actions.getString(R.string.CODE_DEVICE_CONNECTIVITY).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, currentStop().getStatus());
        // The stop and its 201 transaction keep status 1 and no exported timestamp, which the
        // reachable case sets once the server has taken it.
        assertEquals(1, (int) stopTransaction(201).getStatus());
        assertNull(stopTransaction(201).getExportedTimestamp());
        // The departure still moves on to the stop details screen.
        assertNotNull(AppHost.next(actions, StopDetailsActivity.class));
    }

    /** PDA2: at Charlie Hotel a lost garment of wearer 7701 is charged; the departure uploads the charge naming its invoice. */
    @Test
    public void departUploadsALossChargeWithTheInvoiceOfItsLine() throws Exception {
        // The controller is kept because the wearers screens open over the grid and backTo must
        // return to it.
        ActivityController<StopActionsActivity> grid = AppHost.stopActions(AppHost.loggedIn(server, true, "PDA2"), 0, 2);
        StopActionsActivity actions = charlieReadyToDepart(grid);
        AppHost.tapGridButton(actions, "BTN_WEARERS");
        WearersActivity wearers = AppHost.openOver(grid, WearersActivity.class);
        // The list is keyed by database id, not wearer number, so the id of wearer 7701 is looked
        // up first.
        long wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerID", 7701L).get(0).getId();
        ListView list = wearers.findViewById(R.id.listWearers);
        // Finds the row whose item id matches; getAsInt throws if the wearer is not in the list.
        shadowOf(list).performItemClick(java.util.stream.IntStream.range(0, list.getAdapter().getCount())
                .filter(i -> list.getAdapter().getItemId(i) == wearer).findFirst().getAsInt());
        WearerInventoryActivity inventory = AppHost.next(wearers, WearerInventoryActivity.class);
        long line = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForEq("wearerInventoryID", 7711L).get(0).getId();
        ListView lines = inventory.findViewById(R.id.listWearerInventory);
        shadowOf(lines).performItemClick(java.util.stream.IntStream.range(0, lines.getAdapter().getCount())
                .filter(i -> lines.getAdapter().getItemId(i) == line).findFirst().getAsInt());
        ViewWearerProductActivity garment = AppHost.next(inventory, ViewWearerProductActivity.class);
        click(garment.findViewById(R.id.btnReplaceLoss));
        // Lets the loss dialog show before it is read as the latest dialog.
        ShadowLooper.idleMainLooper();
        android.app.Dialog loss = ShadowDialog.getLatestDialog();
        ((EditText) loss.findViewById(R.id.editLoss)).setText("1");
        // A loss of 1 confirmed; the garment screen then returns to the inventory list.
        click(loss.findViewById(R.id.btnLossOk));
        AppHost.next(garment, WearerInventoryActivity.class);
        AppHost.backTo(grid);
        // Read before departing so its invoice and invoice line ids can be compared with the
        // uploaded JSON.
        TransactionDTO charge = stopTransaction(706);

        click(actions.findViewById(R.id.btnDepart));
        AppHost.waitFor("the upload", () -> server.uploadedTransactions("P1", "PDA2").stream()
                .anyMatch(t -> t.get("type").getAsInt() == 706));
        com.google.gson.JsonObject sent = server.uploadedTransactions("P1", "PDA2").stream()
                .filter(t -> t.get("type").getAsInt() == 706).findFirst().get();
        // The server receives the charge with ivdID and ildID equal to the device's invoice and
        // invoice line ids.
        assertEquals(charge.getInvoiceDTO().getId(), sent.get("ivdID").getAsLong());
        assertEquals(charge.getInvoiceLineDTO().getId(), sent.get("ildID").getAsLong());
        // Waits for the auto-sync upload to finish before the fixed settle wait and teardown.
        AppHost.waitFor("the export mark", () -> !RouteAssistantApp.isUploadWithAutosyncInProgress());
        long settle = System.currentTimeMillis() + 1500;
        AppHost.waitFor("the picture sync", () -> System.currentTimeMillis() > settle);
    }

    /** PDA10 (as PDA2, CAPTUREGPSLOCATION 2): at Charlie Hotel the departure takes the position without asking and uploads it. */
    @Test
    public void j27DepartureCapturesThePositionAutomatically() throws Exception {
        // Granted before the route start so the arrival's and the departure's automatic captures
        // can request locations.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true, "PDA10"), 0), "1200");
        // Row 2 of the stop list; the grid is reached through the arrive button instead of
        // AppHost.stopActions.
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(2);
        StopDetailsActivity details = AppHost.next(stops, StopDetailsActivity.class);
        click(details.findViewById(R.id.btnArrive));
        // the arrival's capture gets no fix: after its 5 seconds the grid opens all the same
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // AppHost.controller wraps the grid the details screen started, so charlieReadyToDepart
        // can drive it.
        StopActionsActivity actions = charlieReadyToDepart(AppHost.controller(details, StopActionsActivity.class));

        click(actions.findViewById(R.id.btnDepart));
        // Right after the click no 201 exists yet: the departure waits for a position.
        assertNull(stopTransaction(201));
        fix(actions, 39.4064, -88.7901);
        // The capture's 5-second timer fires with the fix in hand and writes the 201 transaction.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The latitude and longitude are stored as strings in string1 and string2.
        assertEquals(List.of("39.4064", "-88.7901"), List.of(stopTransaction(201).getString1(), stopTransaction(201).getString2()));
        AppHost.waitFor("the upload", () -> server.uploadedTransactions("P1", "PDA10").stream()
                .anyMatch(t -> t.get("type").getAsInt() == 201 && t.has("s1") && "39.4064".equals(t.get("s1").getAsString())));
        AppHost.waitFor("the export mark", () -> stopTransaction(201).getExportedTimestamp() != null
                && !RouteAssistantApp.isUploadWithAutosyncInProgress());
        long settle = System.currentTimeMillis() + 1500;
        AppHost.waitFor("the picture sync", () -> System.currentTimeMillis() > settle);
    }

    @Test
    public void j28GpsPositionIsCapturedAtTheCustomer() throws Exception {
        // Route 0, stop 0, with the device code AppHost.loggedIn uses by default.
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 0);
        // Granted after the grid opens and before the capture is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.tapGridButton(actions, "BTN_CAPTURE_GPS");
        // "are you at the customer?"
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // GPSTracker has asked the enabled GPS provider for updates on the main looper: a fix reaches it there
        fix(actions, 39.7817213, -89.6501481);
        // GPSCapture reads the position when its 5-second timer fires and shows it
        AppHost.waitFor("the captured position", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("39.7817213"));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The latitude lands in the 209 transaction's string1 and the longitude on the stop, read
        // through getGpsLength.
        assertEquals("39.7817213", stopTransaction(209).getString1());
        assertEquals("-89.6501481", currentStop().getGpsLength());
    }

    /** PDA5 (CONTACTMANAGER): the route start shows the route tasks first (AppHost reads them); Bravo Garage offers the survey. */
    @Test
    public void j29SurveyIsMarkedDone() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true, "PDA5"), 0, 1);
        // Tapping the survey opens no screen that is checked; only the stored survey value is.
        AppHost.tapGridButton(actions, "BTN_SURVEY");
        // The stop data's satisfaction survey reads 2 after one tap.
        assertEquals(2, DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID()).getSatisfactionSurvey());
    }

    @Test
    public void j30InfoAndOpeningHours() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 0);
        AppHost.tapGridButton(actions, "BTN_INFO");
        // The info screen shows the stop's customer name.
        InfoActivity info = AppHost.next(actions, InfoActivity.class);
        assertEquals("Alpha Bakery", ((TextView) info.findViewById(R.id.customerName)).getText().toString());
        // The grid is tapped again while the info screen is open; AppHost.next takes the next
        // activity the grid started.
        AppHost.tapGridButton(actions, "BTN_BSN_HOURS");
        BusinessHoursActivity hours = AppHost.next(actions, BusinessHoursActivity.class);
        // Monday's hours are shown as one "open - close" string.
        assertEquals("06:00 - 14:00", ((TextView) hours.findViewById(R.id.txtMondayOpenHours)).getText().toString());
    }

    @Test
    public void j31ProofOfVisitRefusesTheWrongBarcodeAndRecordsTheScannedOne() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 1);
        AppHost.tapGridButton(actions, "BTN_PROOF_OF_VISIT");
        ProofOfVisitActivity pov = AppHost.next(actions, ProofOfVisitActivity.class);
        EditText barcode = pov.findViewById(R.id.editBarcodeProof);
        // A code not matching the stop's proof-of-visit barcode raises a yes/no question
        // registered under the invalid-scan message.
        scan(barcode, "POV9999");
        yes(pov, pov.getString(R.string.msgProofInvalidScanMessage));
        // Answering Yes clears the field and stores no 206 transaction.
        assertEquals("", barcode.getText().toString());
        assertNull(stopTransaction(206));

        // The camera feature and permission are both set, so the scan button starts an activity
        // for result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(pov.findViewById(R.id.btnScanBarcode));
        Intent scan = shadowOf(pov).getNextStartedActivityForResult().intent;
        // The started intent is answered with RESULT_OK and a SCAN_RESULT extra holding the
        // scanned code.
        shadowOf(pov).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "POV2002"));
        // Delivers the posted result handling before the stored transaction is read.
        ShadowLooper.idleMainLooper();
        // The code from the camera result is accepted and stored in the 206 transaction.
        assertEquals("POV2002", stopTransaction(206).getString1());
    }

    /** PDA2 (settlement off shows Sign): route 2's Bravo Garage stop requires a signature. */
    @Test
    public void j32SignatureIsRequiredBeforeItIsStored() throws Exception {
        // Route index 1, stop index 0, on PDA2.
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true, "PDA2"), 1, 0);
        AppHost.tapGridButton(actions, "BTN_SIGN");
        SignActivity sign = AppHost.next(actions, SignActivity.class);
        // no containers delivered or picked up at the stop: no container list
        assertFalse(sign.findViewById(R.id.layoutHeaderContainers).isShown());
        ((EditText) sign.findViewById(R.id.editSignedBy)).setText("Bob Bravo");
        // A name without a stroke keeps OK disabled.
        assertFalse(sign.findViewById(R.id.btnSignOk).isEnabled());

        draw(sign.findViewById(R.id.signActivitySignaturePad));
        EditText signedBy = sign.findViewById(R.id.editSignedBy);
        signedBy.setText(" ");
        // A whitespace-only name disables OK again even with a stroke drawn.
        assertFalse(sign.findViewById(R.id.btnSignOk).isEnabled());
        signedBy.setText("Bob Bravo");
        click(sign.findViewById(R.id.btnSignOk));
        // The signer's name is stored as string1 of the 207 transaction.
        assertEquals("Bob Bravo", stopTransaction(207).getString1());
    }

    /** PDA2: route 2's Bravo Garage requires a signature and has a proof-of-visit barcode; "no signature" takes its scan instead. */
    @Test
    public void j32NoSignatureTakesTheProofOfVisitScan() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true, "PDA2"), 1, 0);
        AppHost.tapGridButton(actions, "BTN_SIGN");
        SignActivity sign = AppHost.next(actions, SignActivity.class);
        clickMenu(sign, R.id.action_noSignature);
        // The no-signature menu item finishes the sign screen and opens proof of visit in its
        // place.
        assertTrue(sign.isFinishing());
        ProofOfVisitActivity pov = AppHost.next(sign, ProofOfVisitActivity.class);
        // The stop's own barcode is accepted without any question.
        scan(pov.findViewById(R.id.editBarcodeProof), "POV2004");
        assertEquals("POV2004", stopTransaction(206).getString1());
        // No 207 transaction is written when the signature is declined.
        assertNull(stopTransaction(207));
        // the grid counts the scan as the stop's signature
        assertTrue(DatabaseHelper.getInstance().getTransactionDBManager().exitsTransactionSignForStop(currentStop()));
    }

    @Test
    public void j33UnloadTransportItemsAndScanReturnedContainers() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 0);
        AppHost.tapGridButton(actions, "BTN_UNLOAD");
        // The unload screen lists the two ID codes expected at this stop.
        UnloadActivity unload = AppHost.next(actions, UnloadActivity.class);
        assertEquals(2, ((ListView) unload.findViewById(R.id.listIDCodesUnload)).getAdapter().getCount());
        scan(unload.findViewById(R.id.editBarcodeunload), "BAG4101");
        // Scanning a listed code writes a 212 transaction holding the code and, in long2, the
        // number 4101.
        TransactionDTO unloaded = stopTransaction(212);
        assertEquals("BAG4101", unloaded.getString1());
        assertEquals(4101L, (long) unloaded.getLong2());
        // The scanned code leaves the list, leaving one.
        assertEquals(1, ((ListView) unload.findViewById(R.id.listIDCodesUnload)).getAdapter().getCount());

        AppHost.tapGridButton(actions, "BTN_SCAN_CONTAINERS");
        SelectContainerScanActionActivity select = AppHost.next(actions, SelectContainerScanActionActivity.class);
        // The Deliver button's label ends with the done label and a count of 1 after that unload.
        assertTrue(((TextView) select.findViewById(R.id.btnDeliver)).getText().toString().endsWith(select.getString(R.string.lblDone) + " 1"));
        click(select.findViewById(R.id.btnPickUp));
        ScanReturnedContainersActivity returned = AppHost.next(select, ScanReturnedContainersActivity.class);
        scan(returned.findViewById(R.id.etIDCode), "CAGE4111");
        // A returned container writes a 213 transaction with its code, and the scanned count shows
        // 1.
        assertEquals("CAGE4111", stopTransaction(213).getString1());
        assertEquals("1", ((TextView) returned.findViewById(R.id.txtScannedQty)).getText().toString());
    }

    @Test
    public void unscheduledItemsNeedAConfirmationAndUnknownContainersAreRefused() throws Exception {
        StopActionsActivity actions = AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 0);
        AppHost.tapGridButton(actions, "BTN_UNLOAD");
        UnloadActivity unload = AppHost.next(actions, UnloadActivity.class);
        EditText code = unload.findViewById(R.id.editBarcodeunload);
        // An unlisted code writes nothing until the question is answered.
        scan(code, "BAG9999");
        assertNull(stopTransaction(212));
        // This question is registered under the fixed tag "UnloadUnscheduled", not a message
        // string.
        DialogFragment question = (DialogFragment) unload.getSupportFragmentManager().findFragmentByTag("UnloadUnscheduled");
        assertEquals("Are you sure you want to unload mat carry unit BAG9999?",
                ((TextView) question.getDialog().findViewById(R.id.txtMessageYesNo)).getText().toString());
        yes(unload, "UnloadUnscheduled");
        // After Yes a 212 transaction exists with no long1 value.
        assertNull(stopTransaction(212).getLong1());
        // The same code scanned again is refused with an "Already scanned at" status and no second
        // 212.
        scan(code, "BAG9999");
        assertTrue(((TextView) unload.findViewById(R.id.txtScanningStatus)).getText().toString().startsWith("Already scanned at"));
        assertEquals(1, stopTransactions(212).size());

        AppHost.tapGridButton(actions, "BTN_SCAN_CONTAINERS");
        SelectContainerScanActionActivity select = AppHost.next(actions, SelectContainerScanActionActivity.class);
        click(select.findViewById(R.id.btnPickUp));
        ScanReturnedContainersActivity returned = AppHost.next(select, ScanReturnedContainersActivity.class);
        // An unknown container code shows the not-found status and writes no 213.
        scan(returned.findViewById(R.id.etIDCode), "CAGE0000");
        assertEquals(returned.getString(R.string.titleContainerIDNotFound), ((TextView) returned.findViewById(R.id.txtScanningStatus)).getText().toString());
        assertNull(stopTransaction(213));
    }

    /** PDA1, route 2, Delta Dairy (delivery/pick-up products, soil tickets). */
    private StopActionsActivity delta() throws Exception {
        // Route index 1, stop index 1, with the default device code.
        return AppHost.openStopActions(AppHost.loggedIn(server, true), 1, 1);
    }

    /**
     * PDA4 (MATTRANSPORT, PDAEDITDELIVERQTY): a tap on route 2 opens the carry unit confirmation (J14); its units are
     * on the truck already, so the confirmation leads to the route screen; then Delta Dairy's grid.
     */
    /** Delta Dairy's grid BTN_SOILCOUNT_ENTRY, then the soil ticket product at the given row: its count entry screen. */
    private SoilCountEntryActivity soilCountEntry(int row) throws Exception {
        // Opens route 2's second stop grid and its soil ticket list, then the product at the given
        // row.
        StopActionsActivity actions = delta();
        AppHost.tapGridButton(actions, "BTN_SOILCOUNT_ENTRY");
        SoilCountProductActivity tickets = AppHost.next(actions, SoilCountProductActivity.class);
        shadowOf((ListView) tickets.findViewById(R.id.listSoilCountProducts)).performItemClick(row);
        return AppHost.next(tickets, SoilCountEntryActivity.class);
    }

    private StopActionsActivity deltaWithMatTransport() throws Exception {
        // Logged in over REST as PDA4.
        RoutesActivity routes = AppHost.loggedIn(server, true, "PDA4");
        // Tapping route row 1 opens the carry unit confirmation, not the route details.
        shadowOf((ListView) routes.findViewById(R.id.listRoute)).performItemClick(1);
        ConfirmMatCarryUnitActivity confirm = AppHost.next(routes, ConfirmMatCarryUnitActivity.class);
        // The confirm menu item leads on to the route details, where the route is started with
        // "1200".
        clickMenu(confirm, R.id.action_confirm_mat_carry_unit_reason_code);
        StopsActivity stops = AppHost.startRoute(AppHost.next(confirm, RouteDetailsActivity.class), "1200");
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(1);
        StopDetailsActivity details = AppHost.next(stops, StopDetailsActivity.class);
        // Arriving opens the grid for stop row 1.
        click(details.findViewById(R.id.btnArrive));
        return AppHost.next(details, StopActionsActivity.class);
    }

    @Test
    public void j34ConfirmDeliveredAndPickedUpQuantities() throws Exception {
        StopActionsActivity actions = delta();
        AppHost.tapGridButton(actions, "BTN_DELIVERY_PICKUP");
        DeliveryProductActivity products = AppHost.next(actions, DeliveryProductActivity.class);
        ListView list = products.findViewById(R.id.listDelivPickProducts);
        // The delivery and pick-up list holds two products.
        assertEquals(2, list.getAdapter().getCount());
        // without MATTRANSPORT the mat scan area stays hidden
        assertFalse(products.findViewById(R.id.etIDCode).isShown());
        // The first row opens the quantity screen, which then steps through the products in order.
        shadowOf(list).performItemClick(0);
        EnterPickedUpDeliverQtyActivity qty = AppHost.next(products, EnterPickedUpDeliverQtyActivity.class);
        assertEquals("Roller towel", ((TextView) qty.findViewById(R.id.txtProdDescription)).getText().toString());
        // The picked-up quantity starts at 4; the plus button makes it 5.
        assertEquals("4", ((EditText) qty.findViewById(R.id.editPickedUpQty)).getText().toString());
        click(qty.findViewById(R.id.btnPlusPickedUpQty));
        // Next saves and shows the second product on the same screen.
        click(qty.findViewById(R.id.btnNext));
        assertEquals("Floor mat 60x90", ((TextView) qty.findViewById(R.id.txtProdDescription)).getText().toString());
        ((EditText) qty.findViewById(R.id.editPickedUpQty)).setText("1");
        // Next on the last product returns to the grid.
        click(qty.findViewById(R.id.btnNext));
        assertNotNull(AppHost.next(qty, StopActionsActivity.class));

        List<TransactionDTO> confirmed = stopTransactions(400);
        assertEquals(2, confirmed.size());
        // Sorted by long3 because the query's order is not relied on.
        confirmed.sort(java.util.Comparator.comparing(TransactionDTO::getLong3));
        // Long5 holds the picked-up quantities: 5 (4 plus one) and the 1 typed.
        assertEquals(List.of(5L, 1L), List.of(confirmed.get(0).getLong5(), confirmed.get(1).getLong5()));
        // PDA1 does not edit delivered quantities (PDAEDITDELIVERQTY is off): none is recorded
        assertNull(confirmed.get(0).getLong4());
    }

    @Test
    public void j35CleanMatsDeliveredFromAndSoilMatsTakenOntoCarryUnits() throws Exception {
        StopActionsActivity actions = deltaWithMatTransport();
        AppHost.tapGridButton(actions, "BTN_DELIVERY_PICKUP");
        DeliveryProductActivity products = AppHost.next(actions, DeliveryProductActivity.class);
        EditText code = products.findViewById(R.id.etIDCode);
        // With PDA4 the mat scan field is shown and the status banner stays hidden until a scan.
        assertTrue(code.isShown());
        assertFalse(products.findViewById(R.id.txtScanningStatus).isShown());
        // Delivering clean mat MAT4711 writes a 423 transaction naming the carry unit it came
        // from.
        scanMat(code, "MAT4711", () -> stopTransaction(423) != null);
        assertEquals("MCU4701", stopTransaction(423).getString1());
        // Scanning carry unit MCU4702 makes it the active soil pallet.
        scanMat(code, "MCU4702", () -> "MCU4702".equals(((TextView) products.findViewById(R.id.txtActiveSoilPallet)).getText().toString()));
        // Soil mat MAT4712 goes onto the active pallet; its 424 transaction names MCU4702.
        scanMat(code, "MAT4712", () -> stopTransaction(424) != null);
        assertEquals("MCU4702", stopTransaction(424).getString1());
        TransactionDTO mats = stopTransactions(400).get(0);
        // The product's 400 transaction counts 1 delivered (long4) and 1 picked up (long5).
        assertEquals(List.of(1L, 1L), List.of(mats.getLong4(), mats.getLong5()));

        // scanning the delivered mat again undoes its delivery: it goes back onto a scanned carry unit
        scanMat(code, "MAT4711", () -> products.getSupportFragmentManager().findFragmentByTag(products.getString(R.string.msgAreYouSureYouWantToUndoDelivery)) != null);
        // Answering Yes opens the scan dialog where the mat's carry unit is chosen.
        yes(products, products.getString(R.string.msgAreYouSureYouWantToUndoDelivery));
        android.app.Dialog undo = ((ScanCleanMatDialog) products.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The dialog's status line stays hidden until a unit is scanned into it.
        assertFalse(undo.findViewById(R.id.txtScanningStatus).isShown());
        // Waits until the dialog's status line has text, showing the scanned unit was checked.
        scanMat(undo.findViewById(R.id.etIDCode), "MCU4701", () -> ((TextView) undo.findViewById(R.id.txtScanningStatus)).getText().length() > 0);
        click(undo.findViewById(R.id.btnQYes));
        // The undo removes the 423 transaction, sets the delivered count back to 0 and puts one
        // content entry on MCU4701.
        assertNull(stopTransaction(423));
        assertEquals(0L, (long) stopTransactions(400).get(0).getLong4());
        assertEquals(1, DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getMatCarryUnitContentListForMatCarryUnit(
                carryUnit("MCU4701").getId()).size());
    }

    @Test
    public void anEmptiedPickedUpCountIsFilledWithTheSoilMatsTakenOnCarryUnits() throws Exception {
        StopActionsActivity actions = deltaWithMatTransport();
        AppHost.tapGridButton(actions, "BTN_DELIVERY_PICKUP");
        DeliveryProductActivity products = AppHost.next(actions, DeliveryProductActivity.class);
        EditText code = products.findViewById(R.id.etIDCode);
        // Only the soil side is scanned: pallet MCU4702 and mat MAT4712, no delivery.
        scanMat(code, "MCU4702", () -> "MCU4702".equals(((TextView) products.findViewById(R.id.txtActiveSoilPallet)).getText().toString()));
        scanMat(code, "MAT4712", () -> stopTransaction(424) != null);
        assertNull(stopTransaction(423));
        // Row 1 opens the quantity screen on the product the soil mat was counted for.
        shadowOf((ListView) products.findViewById(R.id.listDelivPickProducts)).performItemClick(1);
        EnterPickedUpDeliverQtyActivity qty = AppHost.next(products, EnterPickedUpDeliverQtyActivity.class);
        EditText pickedUp = qty.findViewById(R.id.editPickedUpQty);
        // Its picked-up field starts at 1, the one mat taken onto a carry unit.
        assertEquals("1", pickedUp.getText().toString());
        pickedUp.setText("");
        click(qty.findViewById(R.id.btnNext));
        // Next with an empty field refills it with 1, and the stored picked-up count stays 1.
        assertEquals("1", pickedUp.getText().toString());
        assertEquals(1L, (long) stopTransactions(400).get(0).getLong5());
    }

    @Test
    public void j36MatCarryUnitStateChangesAtTheStop() throws Exception {
        StopActionsActivity actions = deltaWithMatTransport();
        AppHost.tapGridButton(actions, "BTN_MATS");
        ScanMatCarryUnitActivity mats = AppHost.next(actions, ScanMatCarryUnitActivity.class);
        EditText code = mats.findViewById(R.id.etIDCode);
        TextView status = mats.findViewById(R.id.txtScanningStatus);
        // An unknown unit shows the not-found message and the regular container button stays
        // disabled.
        scanMat(code, "MCU4799", () -> mats.getString(ScanStatusMessage.MESSAGE_NOT_FOUND.getMessageResourceID()).contentEquals(status.getText()));
        assertFalse(mats.findViewById(R.id.btnRegularContainer).isEnabled());

        // For MCU4702 mark-as-soil is enabled and mark-as-clean disabled.
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnMarkAsSoil).isEnabled());
        assertFalse(mats.findViewById(R.id.btnMarkAsClean).isEnabled());
        click(mats.findViewById(R.id.btnMarkAsSoil));
        // Marking soil writes a 425 transaction and sets usage to 2.
        assertEquals("MCU4702", stopTransaction(425).getString1());
        assertEquals(2, carryUnit("MCU4702").getUsage());
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnMarkAsClean).isEnabled());
        click(mats.findViewById(R.id.btnMarkAsClean));
        // Marking clean writes a 426 transaction with 4702 in long2 and sets usage back to 1.
        assertEquals(4702L, (long) stopTransaction(426).getLong2());
        assertEquals(1, carryUnit("MCU4702").getUsage());
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnRegularContainer).isEnabled());
        click(mats.findViewById(R.id.btnRegularContainer));
        // The regular container action writes a 427 transaction and sets status 3.
        assertNotNull(stopTransaction(427));
        assertEquals(3, carryUnit("MCU4702").getStatus());
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnMatCarryUnit).isEnabled());
        click(mats.findViewById(R.id.btnMatCarryUnit));
        assertNotNull(stopTransaction(428));
        // The carry unit action writes a 428 transaction and leaves status 2, usage 2 and active
        // loading 1.
        assertEquals(List.of(2, 2, 1), List.of(carryUnit("MCU4702").getStatus(), carryUnit("MCU4702").getUsage(), carryUnit("MCU4702").getActiveLoading()));
    }

    @Test
    public void deviatingQuantitiesNeedAReasonWithMatTransport() throws Exception {
        StopActionsActivity actions = deltaWithMatTransport();
        AppHost.tapGridButton(actions, "BTN_DELIVERY_PICKUP");
        // Built by hand from the intent the grid started, so the test holds the product screen's
        // controller for the pause, stop and restart below.
        ActivityController<DeliveryProductActivity> products = Robolectric.buildActivity(DeliveryProductActivity.class,
                shadowOf(actions).getNextStartedActivity()).setup();
        shadowOf((ListView) products.get().findViewById(R.id.listDelivPickProducts)).performItemClick(0);
        // Paused and stopped as when the quantity screen covers it.
        products.pause().stop();
        EnterPickedUpDeliverQtyActivity qty = AppHost.next(products.get(), EnterPickedUpDeliverQtyActivity.class);
        ((EditText) qty.findViewById(R.id.editDeliveredQty)).setText("3");
        // Next with 3 delivered moves on to the second product.
        click(qty.findViewById(R.id.btnNext));
        ((EditText) qty.findViewById(R.id.editDeliveredQty)).setText("2");
        ((EditText) qty.findViewById(R.id.editPickedUpQty)).setText("2");
        click(qty.findViewById(R.id.btnNext));
        // Next on the last product finishes the quantity screen.
        assertTrue(qty.isFinishing());

        // Brings the product screen back to the front, as on return from the quantity screen.
        products.restart().resume();
        clickMenu(products.get(), R.id.action_confirmAll);
        ConfirmDeliveryPickUpQtyDialog reason = (ConfirmDeliveryPickUpQtyDialog) products.get().getSupportFragmentManager().findFragmentByTag("confirmDeliveryPickUpQtyDialog");
        // The confirm-all dialog shows a reason code spinner.
        assertTrue(reason.getDialog().findViewById(R.id.spinnerReasonCode).isShown());
        click(reason.getDialog().findViewById(R.id.btnCompleteYes));
        // Finds the delivery record for stop original id 4001 and product id 12 to reach its
        // transaction.
        long towelRecord = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().queryForAll().stream()
                .filter(d -> d.getStopOriginalID() == 4001 && d.getProduct().getId() == 12).findFirst().get().getId();
        TransactionDTO towels = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryPickupTransForProduct(RouteAssistantApp.getCurrentStopID(), towelRecord);
        // The confirmed transaction carries reason code 4011 and the delivered 3 in long4.
        assertEquals(4011L, towels.getReasonCodeDTO().getReasonCodeID());
        assertEquals(3L, (long) towels.getLong4());
        // Confirming returns to the grid.
        assertNotNull(AppHost.next(products.get(), StopActionsActivity.class));
    }

    @Test
    public void j37SoilCountsPerSoilTicket() throws Exception {
        StopActionsActivity actions = delta();
        AppHost.tapGridButton(actions, "BTN_SOILCOUNT_ENTRY");
        SoilCountProductActivity tickets = AppHost.next(actions, SoilCountProductActivity.class);
        ListView list = tickets.findViewById(R.id.listSoilCountProducts);
        // Two soil ticket products; the first row is MAT1.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        SoilCountEntryActivity entry = AppHost.next(tickets, SoilCountEntryActivity.class);
        assertEquals("MAT1", ((TextView) entry.findViewById(R.id.txtProdCode)).getText().toString());
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("3");
        // Next with 3 stores the count and shows TWL1.
        click(entry.findViewById(R.id.btnNext));
        assertEquals("TWL1", ((TextView) entry.findViewById(R.id.txtProdCode)).getText().toString());
        click(entry.findViewById(R.id.btnPlusSoilCountQty));
        // Two plus clicks raise TWL1's count before Next returns to the grid.
        click(entry.findViewById(R.id.btnPlusSoilCountQty));
        click(entry.findViewById(R.id.btnNext));
        assertNotNull(AppHost.next(entry, StopActionsActivity.class));

        List<TransactionDTO> counts = stopTransactions(403);
        // Sorted by long1 so the expected order does not depend on the query's order.
        counts.sort(java.util.Comparator.comparing(TransactionDTO::getLong1));
        assertEquals(List.of(4901L, 2L, 4902L, 3L), List.of(counts.get(0).getLong1(), counts.get(0).getLong2(),
                counts.get(1).getLong1(), counts.get(1).getLong2()));
    }

    @Test
    public void aClearedSoilCountStaysClearedWhenTheProductIsShownAgain() throws Exception {
        SoilCountEntryActivity entry = soilCountEntry(0);
        EditText soil = entry.findViewById(R.id.editSoilCountQty);
        soil.setText("3");
        click(entry.findViewById(R.id.btnNext));
        click(entry.findViewById(R.id.btnPrevious));
        // Going back shows the stored 3.
        assertEquals("3", soil.getText().toString());
        soil.setText("");
        click(entry.findViewById(R.id.btnNext));
        // Clearing the count and pressing Next leaves no 403 transaction.
        assertNull(stopTransaction(403));
        click(entry.findViewById(R.id.btnPrevious));
        // Going back again shows an empty field, not the old 3 or a 0.
        assertEquals("", soil.getText().toString());
    }

    @Test
    public void aSoilCountAboveTheInventoryIsConfirmedOrReset() throws Exception {
        SoilCountEntryActivity entry = soilCountEntry(1);
        EditText soil = entry.findViewById(R.id.editSoilCountQty);
        soil.setText("12");
        // A count of 12 for the second ticket raises a confirmation dialog.
        click(entry.findViewById(R.id.btnNext));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button resets the field to 0 and stores nothing.
        assertEquals("0", soil.getText().toString());
        assertNull(stopTransaction(403));
        soil.setText("12");
        click(entry.findViewById(R.id.btnNext));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button keeps 12, stored as long2 of the 403 transaction.
        assertEquals(12L, (long) stopTransaction(403).getLong2());
    }
}
