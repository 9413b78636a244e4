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
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Issue 8: the stop actions grid, jobs J27–J37. */
@RunWith(RobolectricTestRunner.class)
public class StopActionsJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // ORMLite's object cache is static: a new process would not see the previous test's routes and stops
        com.j256.ormlite.dao.BaseDaoImpl.clearAllInternalObjectCaches();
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
        assertTrue(((TextView) select.findViewById(R.id.btnDeliver)).getText().toString().contains("1"));
        select.findViewById(R.id.btnPickUp).performClick();
        ScanReturnedContainersActivity returned = AppHost.next(select, ScanReturnedContainersActivity.class);
        scan(returned.findViewById(R.id.etIDCode), "CAGE4111");
        assertEquals("CAGE4111", stopTransaction(213).getString1());
        assertEquals("1", ((TextView) returned.findViewById(R.id.txtScannedQty)).getText().toString());
    }
}
