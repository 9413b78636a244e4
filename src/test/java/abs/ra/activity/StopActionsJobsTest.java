package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.activity.delivery.EnterPickedUpDeliverQtyActivity;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.activity.mattransport.ScanMatCarryUnitActivity;
import abs.ra.activity.soilcount.SoilCountEntryActivity;
import abs.ra.activity.soilcount.SoilCountProductActivity;

import backoffice.BackOfficeServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 8: the stop actions grid, jobs J27–J37. */
@RunWith(RobolectricTestRunner.class)
public class StopActionsJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Sets a downloaded configuration row (or adds it) for the logged-in device. */
    static void config(String name, String value) {
        ConfigurationDTO dto = RouteAssistantApp.getConfigurationObject(name);
        if (dto == null) {
            dto = new ConfigurationDTO();
            dto.setPropertyName(name);
            dto.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData());
        }
        dto.setPropertyValue(value);
        DatabaseHelper.getInstance().getConfigurationDbManager().createOrUpdate(dto);
    }

    /** From the routes screen: start route {@code route}, open stop {@code stop}, arrive: the grid. */
    static StopActionsActivity grid(RoutesActivity routes, int route, int stop, String... settings) throws Exception {
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(routes, route), "1200");
        for (int i = 0; i < settings.length; i += 2) {
            config(settings[i], settings[i + 1]);
        }
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(stop);
        StopDetailsActivity details = AppHost.next(stops, StopDetailsActivity.class);
        details.findViewById(R.id.btnArrive).performClick();
        return AppHost.next(details, StopActionsActivity.class);
    }

    /** Taps the grid button with the given code. */
    static void tap(StopActionsActivity actions, String code) {
        GridView grid = actions.findViewById(R.id.gridViewStopActions);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (code.equals(((StopActionsButton) grid.getAdapter().getItem(i)).getCode())) {
                grid.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(code + " is not on the grid");
    }

    static TransactionDTO stopTransaction(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentStopID(), type);
    }

    static StopDTO currentStop() {
        return DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
    }

    @Test
    public void departWithAutoSyncUploadsTheVisit() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        config("PDAAUTOSYNCSTOP", "true");
        StopActionsActivity actions = grid(routes, 0, 0);
        actions.findViewById(R.id.btnDepart).performClick();
        assertEquals(1, currentStop().getStatus());
        assertNotNull(stopTransaction(201));
        AppHost.waitFor("the upload", () -> server.uploadedTransactions("P1", "PDA1").stream()
                .anyMatch(t -> t.get("type").getAsInt() == 201));
        // the app marks what the server took as exported, then syncs the location pictures
        AppHost.waitFor("the export mark", () -> stopTransaction(201).getExportedTimestamp() != null
                && !RouteAssistantApp.isUploadWithAutosyncInProgress());
        long settle = System.currentTimeMillis() + 1500;
        AppHost.waitFor("the picture sync", () -> System.currentTimeMillis() > settle);
        assertNotNull(AppHost.next(actions, StopDetailsActivity.class));
    }

    @Test
    public void surveyIsMarkedDone() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 1, "CONTACTMANAGER", "true");
        tap(actions, "BTN_SURVEY");
        assertEquals(2, DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID()).getSatisfactionSurvey());
    }

    @Test
    public void infoAndOpeningHours() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 0);
        tap(actions, "BTN_INFO");
        InfoActivity info = AppHost.next(actions, InfoActivity.class);
        assertEquals("Alpha Bakery", ((TextView) info.findViewById(R.id.customerName)).getText().toString());
        tap(actions, "BTN_BSN_HOURS");
        BusinessHoursActivity hours = AppHost.next(actions, BusinessHoursActivity.class);
        assertEquals("06:00 - 14:00", ((TextView) hours.findViewById(R.id.txtMondayOpenHours)).getText().toString());
    }

    @Test
    public void proofOfVisitRefusesTheWrongBarcodeAndRecordsTheScannedOne() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 1);
        tap(actions, "BTN_PROOF_OF_VISIT");
        ProofOfVisitActivity pov = AppHost.next(actions, ProofOfVisitActivity.class);
        EditText barcode = pov.findViewById(R.id.editBarcodeProof);
        barcode.setText("POV9999");
        barcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        assertNotNull(pov.getSupportFragmentManager().findFragmentByTag(pov.getString(R.string.msgProofInvalidScanMessage)));
        pov.actionYes();
        assertEquals("", barcode.getText().toString());
        assertNull(stopTransaction(206));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pov.findViewById(R.id.btnScanBarcode).performClick();
        Intent scan = shadowOf(pov).getNextStartedActivityForResult().intent;
        shadowOf(pov).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "POV2002"));
        ShadowLooper.idleMainLooper();
        assertEquals("POV2002", stopTransaction(206).getString1());
    }

    @Test
    public void signatureIsRequiredBeforeItIsStored() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        config("SETTLEMENTACTIVE", "false");
        StopActionsActivity actions = grid(routes, 0, 0);
        StopDataDTO data = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
        data.setSignatureRequired(true);
        DatabaseHelper.getInstance().getStopDataDbMgr().update(data);
        tap(actions, "BTN_SIGN");
        SignActivity sign = AppHost.next(actions, SignActivity.class);
        ((EditText) sign.findViewById(R.id.editSignedBy)).setText("Ann Alpha");
        assertFalse(sign.findViewById(R.id.btnSignOk).isEnabled());

        View pad = sign.findViewById(R.id.signActivitySignaturePad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 160, 60, 0));
        assertTrue(sign.findViewById(R.id.btnSignOk).isEnabled());
        sign.findViewById(R.id.btnSignOk).performClick();
        TransactionDTO signed = stopTransaction(207);
        assertEquals("Ann Alpha", signed.getString1());
    }

    /** Types a code into a scan field as a keyboard-wedge scanner ends it: the editor action. */
    static void scan(EditText field, String code) {
        field.setText(code);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unloadTransportItemsAndScanReturnedContainers() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 0, "UNLOAD_ACTIVE", "1", "SCAN_CONTAINER_ACTIVE", "true");
        tap(actions, "BTN_UNLOAD");
        UnloadActivity unload = AppHost.next(actions, UnloadActivity.class);
        assertEquals(2, ((ListView) unload.findViewById(R.id.listIDCodesUnload)).getAdapter().getCount());
        scan(unload.findViewById(R.id.editBarcodeunload), "BAG4101");
        TransactionDTO unloaded = stopTransaction(212);
        assertEquals("BAG4101", unloaded.getString1());
        assertEquals(4101L, (long) unloaded.getLong2());
        assertEquals(1, ((ListView) unload.findViewById(R.id.listIDCodesUnload)).getAdapter().getCount());

        tap(actions, "BTN_SCAN_CONTAINERS");
        SelectContainerScanActionActivity select = AppHost.next(actions, SelectContainerScanActionActivity.class);
        assertTrue(((TextView) select.findViewById(R.id.btnDeliver)).getText().toString().endsWith(select.getString(R.string.lblDone) + " 1"));
        select.findViewById(R.id.btnPickUp).performClick();
        ScanReturnedContainersActivity returned = AppHost.next(select, ScanReturnedContainersActivity.class);
        scan(returned.findViewById(R.id.etIDCode), "CAGE4111");
        assertEquals("CAGE4111", stopTransaction(213).getString1());
        assertEquals("1", ((TextView) returned.findViewById(R.id.txtScannedQty)).getText().toString());
    }

    /** Route 2, stop 2 (Delta Dairy: delivery/pick-up products, mat carry units, soil tickets) with the given settings. */
    static StopActionsActivity delta(BackOfficeServer server, String... settings) throws Exception {
        return grid(AppHost.loggedIn(server, true), 1, 1, settings);
    }

    static List<TransactionDTO> stopTransactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(
                RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), type);
    }

    @Test
    public void confirmDeliveredAndPickedUpQuantities() throws Exception {
        StopActionsActivity actions = delta(server, "WISBASIS", "true", "PDADELIVERPICKUP", "true", "PDAEDITDELIVERQTY", "true");
        tap(actions, "BTN_DELIVERY_PICKUP");
        DeliveryProductActivity products = AppHost.next(actions, DeliveryProductActivity.class);
        ListView list = products.findViewById(R.id.listDelivPickProducts);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        EnterPickedUpDeliverQtyActivity qty = AppHost.next(products, EnterPickedUpDeliverQtyActivity.class);
        assertEquals("Roller towel", ((TextView) qty.findViewById(R.id.txtProdDescription)).getText().toString());
        assertEquals("6", ((EditText) qty.findViewById(R.id.editDeliveredQty)).getText().toString());
        qty.findViewById(R.id.btnMinusDeliveredQty).performClick();
        qty.findViewById(R.id.btnPlusPickedUpQty).performClick();
        qty.findViewById(R.id.btnNext).performClick();
        assertEquals("Floor mat 60x90", ((TextView) qty.findViewById(R.id.txtProdDescription)).getText().toString());
        ((EditText) qty.findViewById(R.id.editPickedUpQty)).setText("1");
        qty.findViewById(R.id.btnNext).performClick();
        assertNotNull(AppHost.next(qty, StopActionsActivity.class));

        List<TransactionDTO> confirmed = stopTransactions(400);
        assertEquals(2, confirmed.size());
        confirmed.sort(java.util.Comparator.comparing(TransactionDTO::getLong3));
        assertEquals(List.of(5L, 5L, 2L, 1L), List.of(confirmed.get(0).getLong4(), confirmed.get(0).getLong5(),
                confirmed.get(1).getLong4(), confirmed.get(1).getLong5()));
    }

    @Test
    public void gpsPositionIsCapturedAtTheCustomer() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 0, "CAPTUREGPSLOCATION", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(actions, "BTN_CAPTURE_GPS");
        // "are you at the customer?"
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // GPSTracker has asked the enabled GPS provider for updates on the main looper: a fix reaches it there
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7817213);
        here.setLongitude(-89.6501481);
        shadowOf(actions.getSystemService(LocationManager.class)).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        // GPSCapture reads the position when its 5-second timer fires and shows it
        AppHost.waitFor("the captured position", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("39.7817213"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("39.7817213", stopTransaction(209).getString1());
        assertEquals("-89.6501481", currentStop().getGpsLength());
    }

    @Test
    public void soilCountsPerSoilTicket() throws Exception {
        StopActionsActivity actions = delta(server);
        tap(actions, "BTN_SOILCOUNT_ENTRY");
        SoilCountProductActivity tickets = AppHost.next(actions, SoilCountProductActivity.class);
        ListView list = tickets.findViewById(R.id.listSoilCountProducts);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        SoilCountEntryActivity entry = AppHost.next(tickets, SoilCountEntryActivity.class);
        assertEquals("MAT1", ((TextView) entry.findViewById(R.id.txtProdCode)).getText().toString());
        ((EditText) entry.findViewById(R.id.editSoilCountQty)).setText("3");
        entry.findViewById(R.id.btnNext).performClick();
        assertEquals("TWL1", ((TextView) entry.findViewById(R.id.txtProdCode)).getText().toString());
        entry.findViewById(R.id.btnPlusSoilCountQty).performClick();
        entry.findViewById(R.id.btnPlusSoilCountQty).performClick();
        entry.findViewById(R.id.btnNext).performClick();
        assertNotNull(AppHost.next(entry, StopActionsActivity.class));

        List<TransactionDTO> counts = stopTransactions(403);
        counts.sort(java.util.Comparator.comparing(TransactionDTO::getLong1));
        assertEquals(List.of(4901L, 2L, 4902L, 3L), List.of(counts.get(0).getLong1(), counts.get(0).getLong2(),
                counts.get(1).getLong1(), counts.get(1).getLong2()));
    }

    /** A code scanned into a mat screen: validated on a worker thread, then the status banner's timer runs out. */
    static void scanMat(EditText field, String code, java.util.function.BooleanSupplier done) throws InterruptedException {
        scan(field, code);
        AppHost.waitFor(code, done);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void cleanMatsDeliveredFromAndSoilMatsTakenOntoCarryUnits() throws Exception {
        StopActionsActivity actions = delta(server, "WISBASIS", "true", "PDADELIVERPICKUP", "true", "MATTRANSPORT", "true");
        tap(actions, "BTN_DELIVERY_PICKUP");
        DeliveryProductActivity products = AppHost.next(actions, DeliveryProductActivity.class);
        EditText code = products.findViewById(R.id.etIDCode);
        scanMat(code, "MAT4711", () -> stopTransaction(423) != null);
        assertEquals("MCU4701", stopTransaction(423).getString1());
        scanMat(code, "MCU4702", () -> "MCU4702".equals(((TextView) products.findViewById(R.id.txtActiveSoilPallet)).getText().toString()));
        scanMat(code, "MAT4712", () -> stopTransaction(424) != null);
        assertEquals("MCU4702", stopTransaction(424).getString1());
        TransactionDTO mats = stopTransactions(400).get(0);
        assertEquals(List.of(1L, 1L), List.of(mats.getLong4(), mats.getLong5()));

        // scanning the delivered mat again undoes its delivery: it goes back onto a scanned carry unit
        scanMat(code, "MAT4711", () -> products.getSupportFragmentManager().findFragmentByTag(products.getString(R.string.msgAreYouSureYouWantToUndoDelivery)) != null);
        products.actionYes();
        ShadowLooper.idleMainLooper();
        android.app.Dialog undo = ((ScanCleanMatDialog) products.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        scanMat(undo.findViewById(R.id.etIDCode), "MCU4701", () -> ((TextView) undo.findViewById(R.id.txtScanningStatus)).getText().length() > 0);
        assertTrue(undo.findViewById(R.id.btnQYes).isEnabled());
        undo.findViewById(R.id.btnQYes).performClick();
        assertNull(stopTransaction(423));
        assertEquals(0L, (long) stopTransactions(400).get(0).getLong4());
        assertEquals(1, DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getMatCarryUnitContentListForMatCarryUnit(
                DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute("MCU4701").getId()).size());
    }

    static MatCarryUnitDTO carryUnit(String code) {
        return DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute(code);
    }

    @Test
    public void matCarryUnitStateChangesAtTheStop() throws Exception {
        StopActionsActivity actions = delta(server, "MATTRANSPORT", "true");
        tap(actions, "BTN_MATS");
        ScanMatCarryUnitActivity mats = AppHost.next(actions, ScanMatCarryUnitActivity.class);
        EditText code = mats.findViewById(R.id.etIDCode);
        TextView status = mats.findViewById(R.id.txtScanningStatus);
        scanMat(code, "MCU4799", () -> mats.getString(ScanStatusMessage.MESSAGE_NOT_FOUND.getMessageResourceID()).contentEquals(status.getText()));
        assertFalse(mats.findViewById(R.id.btnRegularContainer).isEnabled());

        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnMarkAsSoil).isEnabled());
        assertFalse(mats.findViewById(R.id.btnMarkAsClean).isEnabled());
        mats.findViewById(R.id.btnMarkAsSoil).performClick();
        assertEquals("MCU4702", stopTransaction(425).getString1());
        assertEquals(2, carryUnit("MCU4702").getUsage());
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnMarkAsClean).isEnabled());
        mats.findViewById(R.id.btnMarkAsClean).performClick();
        assertEquals(4702L, (long) stopTransaction(426).getLong2());
        assertEquals(1, carryUnit("MCU4702").getUsage());
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnRegularContainer).isEnabled());
        mats.findViewById(R.id.btnRegularContainer).performClick();
        assertNotNull(stopTransaction(427));
        assertEquals(3, carryUnit("MCU4702").getStatus());
        scanMat(code, "MCU4702", () -> mats.findViewById(R.id.btnMatCarryUnit).isEnabled());
        mats.findViewById(R.id.btnMatCarryUnit).performClick();
        assertNotNull(stopTransaction(428));
        assertEquals(List.of(2, 2, 1), List.of(carryUnit("MCU4702").getStatus(), carryUnit("MCU4702").getUsage(), carryUnit("MCU4702").getActiveLoading()));
    }

    @Test
    public void unscheduledItemsNeedAConfirmationAndUnknownContainersAreRefused() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 0, "UNLOAD_ACTIVE", "1", "SCAN_CONTAINER_ACTIVE", "true");
        tap(actions, "BTN_UNLOAD");
        UnloadActivity unload = AppHost.next(actions, UnloadActivity.class);
        EditText code = unload.findViewById(R.id.editBarcodeunload);
        scan(code, "BAG9999");
        assertNotNull(unload.getSupportFragmentManager().findFragmentByTag("UnloadUnscheduled"));
        assertNull(stopTransaction(212));
        unload.actionYes();
        assertNull(stopTransaction(212).getLong1());
        scan(code, "BAG9999");
        assertTrue(((TextView) unload.findViewById(R.id.txtScanningStatus)).getText().toString().startsWith("Already scanned at"));
        assertEquals(1, stopTransactions(212).size());

        tap(actions, "BTN_SCAN_CONTAINERS");
        SelectContainerScanActionActivity select = AppHost.next(actions, SelectContainerScanActionActivity.class);
        select.findViewById(R.id.btnPickUp).performClick();
        ScanReturnedContainersActivity returned = AppHost.next(select, ScanReturnedContainersActivity.class);
        scan(returned.findViewById(R.id.etIDCode), "CAGE0000");
        assertEquals(returned.getString(R.string.titleContainerIDNotFound), ((TextView) returned.findViewById(R.id.txtScanningStatus)).getText().toString());
        assertNull(stopTransaction(213));
    }

    @Test
    public void deviatingQuantitiesNeedAReasonWithMatTransport() throws Exception {
        StopActionsActivity actions = delta(server, "WISBASIS", "true", "PDADELIVERPICKUP", "true", "PDAEDITDELIVERQTY", "true", "MATTRANSPORT", "true");
        tap(actions, "BTN_DELIVERY_PICKUP");
        DeliveryProductActivity products = AppHost.next(actions, DeliveryProductActivity.class);
        shadowOf((ListView) products.findViewById(R.id.listDelivPickProducts)).performItemClick(0);
        EnterPickedUpDeliverQtyActivity qty = AppHost.next(products, EnterPickedUpDeliverQtyActivity.class);
        ((EditText) qty.findViewById(R.id.editDeliveredQty)).setText("3");
        qty.findViewById(R.id.btnNext).performClick();
        ((EditText) qty.findViewById(R.id.editDeliveredQty)).setText("2");
        ((EditText) qty.findViewById(R.id.editPickedUpQty)).setText("2");
        qty.findViewById(R.id.btnNext).performClick();
        assertTrue(qty.isFinishing());

        products.refreshData();
        shadowOf(products).clickMenuItem(R.id.action_confirmAll);
        ShadowLooper.idleMainLooper();
        ConfirmDeliveryPickUpQtyDialog reason = (ConfirmDeliveryPickUpQtyDialog) products.getSupportFragmentManager().findFragmentByTag("confirmDeliveryPickUpQtyDialog");
        reason.getDialog().findViewById(R.id.btnCompleteYes).performClick();
        ShadowLooper.idleMainLooper();
        TransactionDTO towels = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryPickupTransForProduct(RouteAssistantApp.getCurrentStopID(), 1);
        assertEquals(4011L, towels.getReasonCodeDTO().getReasonCodeID());
        assertEquals(3L, (long) towels.getLong4());
        assertNotNull(AppHost.next(products, StopActionsActivity.class));
    }

    @Test
    public void aSoilCountAboveTheInventoryIsConfirmedOrReset() throws Exception {
        StopActionsActivity actions = delta(server);
        tap(actions, "BTN_SOILCOUNT_ENTRY");
        SoilCountProductActivity tickets = AppHost.next(actions, SoilCountProductActivity.class);
        shadowOf((ListView) tickets.findViewById(R.id.listSoilCountProducts)).performItemClick(1);
        SoilCountEntryActivity entry = AppHost.next(tickets, SoilCountEntryActivity.class);
        EditText soil = entry.findViewById(R.id.editSoilCountQty);
        soil.setText("12");
        entry.findViewById(R.id.btnNext).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0", soil.getText().toString());
        assertNull(stopTransaction(403));
        soil.setText("12");
        entry.findViewById(R.id.btnNext).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(12L, (long) stopTransaction(403).getLong2());
    }

    @Test
    public void gpsCaptureWithoutAFixCanBeSkipped() throws Exception {
        StopActionsActivity actions = grid(AppHost.loggedIn(server, true), 0, 0, "CAPTUREGPSLOCATION", "1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(actions, "BTN_CAPTURE_GPS");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String notRetrieved = actions.getString(R.string.msgLocationNotRetrieved);
        AppHost.waitFor("the recapture question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && notRetrieved.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(currentStop().isGpsCoordinatesSkipped());
        assertNull(stopTransaction(209));
    }
}
