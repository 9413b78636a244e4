/*
 * Drives garment scanning and the RFID reader through the app's real activities under Robolectric,
 * against a back-office server and an emptied database that each test gets fresh. Most tests log
 * in with settlement on, open stop 3 of route 1 through grid(), and move screen by screen with
 * AppHost.next. They feed codes through scan or deliveryScan, then read the resulting transactions
 * back from the database by numeric type. The reader tests first configure a bonded Bluetooth
 * reader in Settings, then build the scan activity themselves so they can drive its lifecycle to
 * destroy. The helpers wait for background work with AppHost.waitFor and drain the main looper, so
 * dialogs and status texts exist before assertions read them.
 */
package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static abs.ra.AppHost.click;
import static abs.ra.AppHost.clickMenu;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Garment scanning and the RFID reader, jobs J2 and J38–J44 (stop 3, Charlie Hotel, wearers 7701/7702). */
@RunWith(RobolectricTestRunner.class)
public class GarmentJobsTest {

    /**
     * A new server is started before each test and stopped after it; it is handed to
     * AppHost.loggedIn so the app logs in against it.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
        // Robolectric keeps the database file between the tests of a class; a fresh device has none.
        org.robolectric.RuntimeEnvironment.getApplication().deleteDatabase(DatabaseHelper.DATABASE_NAME);
    }

    @After
    public void stopServer() {
        // JUnit runs @After even when a test fails, so every server started in @Before is stopped.
        server.stop();
    }

    /** PDA1 (settlement on): login, route 1 started, stop 3 (Charlie Hotel) arrived: the stop's grid. */
    private StopActionsActivity grid() throws Exception {
        // The indices 0 and 2 are zero-based: they select route 1 and stop 3 from the comment
        // above.
        return AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 2);
    }

    private SelectScanActionActivity scanActions() throws Exception {
        StopActionsActivity grid = grid();
        // Tapping a grid button only starts the next activity; AppHost.next returns the activity
        // the grid started, typed as the class given.
        AppHost.tapGridButton(grid, "BTN_SCAN_ACTIONS");
        return AppHost.next(grid, SelectScanActionActivity.class);
    }

    /** Types a code as the keyboard-wedge scanner does (ending in a new line) and waits for the scan thread. */
    /** Wearer 7701 (Walter) quits, his garments to come back later; the stop's return items screen opens. */
    private static abs.ra.activity.returntostock.ReturnItemsActivity walterQuitsReturnLater(StopActionsActivity grid) throws Exception {
        AppHost.tapGridButton(grid, "BTN_WEARERS");
        WearersActivity wearers = AppHost.next(grid, WearersActivity.class);
        // The list's item ids are database row ids, so Walter's wearerID 7701 is first turned into
        // his row id from the wearer table.
        long walter = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerID", 7701L).get(0).getId();
        ListView list = wearers.findViewById(R.id.listWearers);
        // The whole adapter is walked, and the row whose item id equals Walter's row id is
        // clicked, which opens his inventory.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == walter) {
                shadowOf(list).performItemClick(i);
            }
        }
        WearerInventoryActivity inventory = AppHost.next(wearers, WearerInventoryActivity.class);
        // Quitting the wearer asks for a reason in a dialog. The return-later choice is what
        // leaves his garments due for return at this stop.
        clickMenu(inventory, R.id.action_quit_wearer);
        click(dialog().findViewById(R.id.btnReasonCodeReturnLater));
        // The tap goes back to the stop's grid, which the caller still holds, to open the return
        // items screen that now lists Walter's garments.
        AppHost.tapGridButton(grid, "BTN_RETURN_ITEMS");
        return AppHost.next(grid, abs.ra.activity.returntostock.ReturnItemsActivity.class);
    }

    /**
     * The last-scanned field is cleared first, so the wait below cannot succeed on stale text. In
     * j38, the second G7001 would otherwise match the text left by the first scan at once.
     */
    private static void scan(ScanItemActivity screen, String code) throws Exception {
        ((TextView) screen.findViewById(R.id.txtLastScannedIDValue)).setText(null);
        ((EditText) screen.findViewById(R.id.etIDCode)).setText(code + "\n");
        // The trailing new line, as a wedge scanner sends it, triggers the screen's scan handling.
        // The wait ends once the screen echoes the code as last scanned.
        AppHost.waitFor("the scan of " + code, () -> code.equals(((TextView) screen.findViewById(R.id.txtLastScannedIDValue)).getText().toString()));
        // Idling the main looper afterwards lets status updates and dialogs posted by the scan
        // appear before the caller reads them.
        ShadowLooper.idleMainLooper();
    }

    private static String status(ScanItemActivity screen) {
        return ((TextView) screen.findViewById(R.id.txtScanningStatus)).getText().toString();
    }

    /**
     * Every assertion on what a scan wrote goes through here, keyed by the type the test expects:
     * for example 803 after a soil scan, or 804 after a return scan.
     */
    private static List<TransactionDTO> transactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getScannedGarmentsForTransactionType(type, false);
    }

    private static ScanItemActivity pick(android.app.Activity list, int row) {
        // The flag picker and the reason-code picker use different list ids, so the id is chosen
        // by the activity's class. The row is zero-based, so 1 is the second entry.
        shadowOf((ListView) list.findViewById(list instanceof SelectFlagActivity ? R.id.listFlags : R.id.listReasonCodes)).performItemClick(row);
        return AppHost.next(list, ScanItemActivity.class);
    }

    private static android.app.Dialog dialog() {
        // Draining the main looper first lets a pending dialog show run. getLatestDialog then
        // returns the most recent dialog shown, which could be an older one if nothing new
        // appeared.
        ShadowLooper.idleMainLooper();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void j38SoilScanSingleRead() throws Exception {
        SelectScanActionActivity actions = scanActions();
        click(actions.findViewById(R.id.btnScanSoil));
        ScanItemActivity screen = AppHost.next(actions, ScanItemActivity.class);
        // The same code is scanned twice; the second scan must be refused without adding a
        // transaction.
        scan(screen, "G7001");
        scan(screen, "G7001");
        // The message is formatted with the marker X in place of its time argument and cut at X.
        // The text before the time is left, and the real status must start with it whatever time
        // it shows.
        assertTrue(status(screen), status(screen).startsWith(screen.getString(R.string.msgAlreadyScannedWithTime, "X").split("X")[0]));
        List<TransactionDTO> soil = transactions(803);
        // Exactly one soil transaction, for G7001 and wearer 7701, shows that the repeat was not
        // recorded.
        assertEquals(1, soil.size());
        assertEquals("G7001", soil.get(0).getString1());
        assertEquals(Long.valueOf(7701), soil.get(0).getWearerID());
    }

    @Test
    public void j40FlagGarmentWithRemark() throws Exception {
        SelectScanActionActivity actions = scanActions();
        click(actions.findViewById(R.id.btnFlag));
        ScanItemActivity screen = pick(AppHost.next(actions, SelectFlagActivity.class), 1);
        // An unknown code shows msgNotFound and writes nothing, so the first type-800 transaction
        // read below belongs to G7003.
        scan(screen, "G9999");
        assertEquals(screen.getString(R.string.msgNotFound), status(screen));
        scan(screen, "G7003");
        TransactionDTO flag = transactions(800).get(0);
        // The flag picked from row 1 is expected in long1 as 7732.
        assertEquals(Long.valueOf(7732), flag.getLong1());
        // Clicking the recorded flag in the screen's list opens the remark dialog. The remark
        // saved with OK is read back from the database as string2 of the same transaction.
        shadowOf((ListView) screen.findViewById(R.id.flagTransactionsList)).performItemClick(0);
        android.app.Dialog remarks = dialog();
        ((EditText) remarks.findViewById(R.id.editFLagRemark)).setText("Left cuff");
        click(remarks.findViewById(R.id.btnOK));
        assertEquals("Left cuff", DatabaseHelper.getInstance().getTransactionDBManager().queryForId(flag.getId()).getString2());
    }

    @Test
    public void j41MarkForReplacement() throws Exception {
        SelectScanActionActivity actions = scanActions();
        click(actions.findViewById(R.id.btnReplace));
        ScanItemActivity screen = pick(AppHost.next(actions, SelectReasonCodeActivity.class), 1);
        scan(screen, "G7001");
        // A replacement scan asks for a remark in a dialog. The looper is idled after OK so the
        // transaction is stored before it is read.
        android.app.Dialog replacement = dialog();
        ((EditText) replacement.findViewById(R.id.etRemark)).setText("Too small");
        click(replacement.findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        TransactionDTO replace = transactions(801).get(0);
        assertEquals("G7001", replace.getString1());
        assertEquals("Too small", replace.getString2());
        // Row 1 of the reason-code list is expected to be reason code 7742.
        assertEquals(7742, replace.getReasonCodeDTO().getReasonCodeID());
    }

    @Test
    public void replacementRefusesGarmentToBeReturnedAndRepeatedScan() throws Exception {
        SelectScanActionActivity actions = scanActions();
        click(actions.findViewById(R.id.btnReplace));
        ScanItemActivity screen = pick(AppHost.next(actions, SelectReasonCodeActivity.class), 0);
        // G7004 is a garment already due for return, so it is refused outright with no dialog.
        scan(screen, "G7004");
        assertEquals(screen.getString(R.string.msgScanNotAllowedForGarmentToBeReturned), status(screen));
        scan(screen, "G7001");
        // G7001 passes, so its remark dialog is confirmed to store the replacement.
        click(dialog().findViewById(R.id.btnOK));
        // A second scan of G7001 is refused as a duplicate, leaving exactly one type-801
        // transaction.
        scan(screen, "G7001");
        assertEquals(screen.getString(R.string.msgReplTransAlreadyExists), status(screen));
        assertEquals(1, transactions(801).size());
    }

    @Test
    public void j42BillDamagedGarmentNow() throws Exception {
        SelectScanActionActivity actions = scanActions();
        // The test requires the bill-now button to be enabled on this settlement-on login before
        // clicking it.
        assertTrue(actions.findViewById(R.id.btnAbuseBillNow).isEnabled());
        click(actions.findViewById(R.id.btnAbuseBillNow));
        ScanItemActivity screen = AppHost.next(actions, ScanItemActivity.class);
        scan(screen, "G7002");
        click(dialog().findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        TransactionDTO abuse = transactions(806).get(0);
        assertEquals("G7002", abuse.getString1());
        // Billing now attaches an invoice line to the transaction, and the screen shows the
        // charge, $ 25.00, in its damage field.
        assertTrue(abuse.getInvoiceLineDTO() != null);
        assertEquals("$ 25.00", ((TextView) screen.findViewById(R.id.txtScanDamageItemNumber)).getText().toString());
    }

    @Test
    public void j43ScanReturnedGarmentsAndSmartBarcode() throws Exception {
        SelectScanActionActivity actions = scanActions();
        click(actions.findViewById(R.id.btnReturnItems));
        ScanItemActivity screen = AppHost.next(actions, abs.ra.activity.returntostock.ScanReturnedItemsActivity.class);
        scan(screen, "G9999");
        assertEquals(screen.getString(R.string.msgNotFound), status(screen));
        scan(screen, "G7003");
        // A plain garment code and a barcode of digits are both accepted. The digit code is
        // expected to resolve to wearer inventory 7711, which the filter over the two type-804
        // transactions checks.
        scan(screen, "0000012301");
        assertEquals(screen.getString(R.string.msgOkay), status(screen));
        List<TransactionDTO> returned = transactions(804);
        assertEquals(2, returned.size());
        assertEquals(7711, returned.stream().filter(t -> "0000012301".equals(t.getString1())).findFirst().get().getWearerInvID().longValue());
    }

    /** Garments become due for return when a wearer quits (J56, returned later); stop 2003 may charge their loss. */
    @Test
    public void j44BillItemsNotReturnedForLoss() throws Exception {
        StopActionsActivity grid = grid();
        abs.ra.activity.returntostock.ReturnItemsActivity returns = walterQuitsReturnLater(grid);
        // Walter's quit leaves exactly one row on the return items screen.
        assertEquals(1, ((ListView) returns.findViewById(R.id.listReturnItems)).getAdapter().getCount());
        // btnAmount is clicked before billing. The bill-for-loss button is then pressed, and its
        // confirmation is accepted through the dialog's positive button.
        click(returns.findViewById(R.id.btnAmount));
        click(returns.findViewById(R.id.btnScanReturnsRTS));
        click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The loss charge is a type-703 transaction on wearer inventory 7711.
        TransactionDTO loss = DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", 703).get(0);
        assertEquals(7711, loss.getWearerInvID().longValue());
        // Walter's eleven garments in circulation at 25.00 each
        assertEquals("275.00", ((TextView) returns.findViewById(R.id.txtReturnedAmountRTS)).getText().toString());

        // The same button now carries the undo label. Undoing with confirmation deletes every
        // type-703 transaction and restores the bill label.
        Button undo = returns.findViewById(R.id.btnScanReturnsRTS);
        assertEquals(returns.getString(R.string.btnUndoBillAllForLoss), undo.getText().toString());
        click(undo);
        click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        assertTrue(DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", 703).isEmpty());
        assertEquals(returns.getString(R.string.btnBillAllForLoss), undo.getText().toString());
    }

    /** J43 after J44: a garment of Walter's billed for loss, then scanned as returned, is recorded on the loss charge line. */
    @Test
    public void j43ReturnedGarmentBilledForLossKeepsItsLossLine() throws Exception {
        StopActionsActivity grid = grid();
        abs.ra.activity.returntostock.ReturnItemsActivity returns = walterQuitsReturnLater(grid);
        click(returns.findViewById(R.id.btnAmount));
        click(returns.findViewById(R.id.btnScanReturnsRTS));
        click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // The loss transaction is kept so its invoice line id can be compared after the return
        // scan.
        TransactionDTO loss = DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", 703).get(0);

        // The grid from grid() is reused, so the return scan runs at the same stop where the loss
        // was just billed.
        AppHost.tapGridButton(grid, "BTN_SCAN_ACTIONS");
        SelectScanActionActivity actions = AppHost.next(grid, SelectScanActionActivity.class);
        click(actions.findViewById(R.id.btnReturnItems));
        ScanItemActivity screen = AppHost.next(actions, abs.ra.activity.returntostock.ScanReturnedItemsActivity.class);
        scan(screen, "G7001");
        TransactionDTO returned = transactions(804).get(0);
        assertTrue("scan linked to an invoice line", returned.getInvoiceLineDTO() != null);
        // Equal ids show that the return scan reused the loss charge's invoice line rather than
        // getting another.
        assertEquals(loss.getInvoiceLineDTO().getId(), returned.getInvoiceLineDTO().getId());
    }

    /**
     * J2: after a first login the settings password opens Settings in edit mode; the reader is chosen among the bonded
     * Bluetooth devices and saved. Returns the login screen that Settings goes back to.
     */
    private LogInActivity readerConfiguredInSettings() throws Exception {
        // The first login's result is discarded; a fresh launch then gives the login screen whose
        // settings button is used.
        AppHost.loggedIn(server, true);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is enabled with one bonded device, and the connect and scan permissions are
        // granted, so Settings can offer that device as the reader.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(java.util.Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        LogInActivity login = (LogInActivity) AppHost.launch();
        click(login.findViewById(R.id.btnSettings));
        android.app.Dialog password = dialog();
        // Edit mode together with the settings password 1234 opens Settings for changes.
        click(password.findViewById(R.id.radioEditMode));
        ((EditText) password.findViewById(R.id.passwordSettings)).setText("1234");
        click(password.findViewById(R.id.btnQYes));
        SettingsActivity settings = AppHost.next(login, SettingsActivity.class);
        ((com.google.android.material.materialswitch.MaterialSwitch) settings.findViewById(R.id.switchMultiReadYN)).setChecked(true);
        android.widget.Spinner readers = settings.findViewById(R.id.uhfAddressSpinner);
        // With one bonded device the spinner holds two entries. Selection 1 picks the second,
        // which the stored address later shows to be the bonded device.
        assertEquals(2, readers.getAdapter().getCount());
        readers.setSelection(1);
        ((android.widget.Spinner) settings.findViewById(R.id.uhfTypeSpinner)).setSelection(2);
        ((android.widget.SeekBar) settings.findViewById(R.id.seekBarMaxPower)).setProgress(13);
        ((android.widget.CheckBox) settings.findViewById(R.id.scanMultiReadAllCustomersCB)).setChecked(true);
        // Saving returns to the login screen, which the caller uses to log in again with the
        // reader configured.
        clickMenu(settings, R.id.action_saveSettings);
        return AppHost.next(settings, LogInActivity.class);
    }

    /** The reader's trigger pulled with the given tags in its field. */
    private static void read(android.app.Activity reader, String... epcs) throws Exception {
        // The wait lasts until the app-wide commander reports a connection to the configured
        // reader. Each EPC is then placed in the reader's field through simulateTransponder, and a
        // single trigger pull reports them all.
        AppHost.waitFor("the reader", () -> ((RouteAssistantApp) reader.getApplication()).getCommander().isConnected());
        for (String epc : epcs) {
            com.uk.tsl.rfid.asciiprotocol.AsciiCommander.simulateTransponder(
                    new com.uk.tsl.rfid.asciiprotocol.responders.TransponderData(epc, -40, 0x3000, 0x1234, null));
        }
        ((RouteAssistantApp) reader.getApplication()).getCommander().pullTrigger();
        // Idling the main looper lets the screen apply the reads to its counters.
        ShadowLooper.idleMainLooper();
    }

    /** J2, then J38 through the configured reader (multi-read). */
    @Test
    public void j2ReaderConfiguredInSettingsReadsTheSoilGarments() throws Exception {
        LogInActivity login = readerConfiguredInSettings();
        abs.ra.dao.DevicePreferences stored = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        assertTrue(stored.isMultiread());
        assertEquals("00:11:22:33:44:55", stored.getBlueToothDeviceAddress());
        assertEquals(2, stored.getUhfTagReaderType());
        // Seek bar progress 13 set in Settings is expected to be stored as antenna power 15.
        assertEquals(15, stored.getAntennaPower());
        assertTrue(stored.isScanMultiReadAllCust());

        StopActionsActivity grid = AppHost.openStopActions(AppHost.login(login, "DRIVER1", "secret"), 0, 2);
        AppHost.tapGridButton(grid, "BTN_SCAN_ACTIONS");
        SelectScanActionActivity actions = AppHost.next(grid, SelectScanActionActivity.class);
        click(actions.findViewById(R.id.btnScanSoil));
        // The scan activity is built from the intent the actions screen started, instead of
        // through AppHost.next. The test keeps its controller so it can pause, stop and destroy
        // the activity at the end.
        org.robolectric.android.controller.ActivityController<MultiScanItemsActivity> screen = org.robolectric.Robolectric.buildActivity(
                MultiScanItemsActivity.class, shadowOf(actions).getNextStartedActivity()).setup();
        MultiScanItemsActivity reader = screen.get();
        // Three tags are read: G7001 and G7003 are approved and G9999 is unknown, giving scanned
        // 3, approved 2 and unknown 1. Only the two approved garments become type-803
        // transactions.
        read(reader, "G7001", "G7003", "G9999");
        assertEquals("3", ((TextView) reader.findViewById(R.id.txtScannedQty)).getText().toString());
        assertEquals("2", ((TextView) reader.findViewById(R.id.txtApprovedQty)).getText().toString());
        assertEquals("1", ((TextView) reader.findViewById(R.id.txtUnknownQty)).getText().toString());
        assertEquals(2, DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", 803).size());
        // the user leaves the screen: Android stops it, which disconnects the reader
        screen.pause().stop().destroy();
    }

    /** J39 through the reader configured in Settings (multi-read): a garment announced for delivery is recorded as expected. */
    @Test
    public void j39DeliveryScanMultiRead() throws Exception {
        // readerConfiguredInSettings returns the login screen, which is logged into again here
        // before the stop is opened.
        StopActionsActivity grid = AppHost.openStopActions(AppHost.login(readerConfiguredInSettings(), "DRIVER1", "secret"), 0, 2);
        AppHost.tapGridButton(grid, "BTN_SCAN_ACTIONS");
        SelectScanActionActivity actions = AppHost.next(grid, SelectScanActionActivity.class);
        click(actions.findViewById(R.id.btnDelivery));
        org.robolectric.android.controller.ActivityController<abs.ra.activity.deliveryscan.DeliveryScanMultiReadActivity> screen =
                org.robolectric.Robolectric.buildActivity(abs.ra.activity.deliveryscan.DeliveryScanMultiReadActivity.class,
                        shadowOf(actions).getNextStartedActivity()).setup();
        read(screen.get(), "G7001", "G9999");
        // The delivery is recorded after the read, so the test polls until the stop has a type-808
        // transaction. That transaction must be G7001, expected with long2 0.
        AppHost.waitFor("the delivery scan", () -> StopActionsJobsTest.stopTransaction(808) != null);
        TransactionDTO delivered = StopActionsJobsTest.stopTransaction(808);
        assertEquals("G7001", delivered.getString1());
        assertEquals(Long.valueOf(7701), delivered.getWearerID());
        assertEquals(Long.valueOf(0), delivered.getLong2());
        screen.pause().stop().destroy();
    }

    /** J39 on Charlie Hotel, where two garment shirts (M, standard) are announced for delivery. */
    @Test
    public void j39DeliveryScanSingleRead() throws Exception {
        StopActionsActivity grid = grid();
        // the grid marks the delivery scan as still to do
        android.widget.GridView buttons = grid.findViewById(R.id.gridViewStopActions);
        // A non-null upper-left value on the BTN_SCAN_ACTIONS grid button is the still-to-do mark
        // the test looks for.
        assertTrue(java.util.stream.IntStream.range(0, buttons.getAdapter().getCount()).mapToObj(i -> (StopActionsButton) buttons.getAdapter().getItem(i))
                .anyMatch(b -> "BTN_SCAN_ACTIONS".equals(b.getCode()) && b.getButtonUpperLeft() != null));
        AppHost.tapGridButton(grid, "BTN_SCAN_ACTIONS");
        SelectScanActionActivity actions = AppHost.next(grid, SelectScanActionActivity.class);
        click(actions.findViewById(R.id.btnDelivery));
        abs.ra.activity.deliveryscan.DeliveryScanSingleReadActivity screen = AppHost.next(actions, abs.ra.activity.deliveryscan.DeliveryScanSingleReadActivity.class);
        TextView left = screen.findViewById(R.id.txtCircleLeftToBeScanned);
        assertTrue(left.isShown());
        // Two garments are announced, so the counter starts at 2 and drops to 1 after G7001 is
        // accepted.
        assertEquals("2", left.getText().toString());
        assertEquals(message(screen, abs.ra.activity.deliveryscan.ScanStatusMessage.MESSAGE_NOT_FOUND), deliveryScan(screen, "G9999"));

        // an announced garment: expected (long2 0), and one fewer is left to scan
        assertEquals(message(screen, abs.ra.activity.deliveryscan.ScanStatusMessage.MESSAGE_OK), deliveryScan(screen, "G7001"));
        assertEquals(Long.valueOf(0), delivered("G7001").getLong2());
        assertEquals(Long.valueOf(7701), delivered("G7001").getWearerID());
        assertTrue(left.isShown());
        assertEquals("1", left.getText().toString());
        assertEquals(message(screen, abs.ra.activity.deliveryscan.ScanStatusMessage.MESSAGE_OK), deliveryScan(screen, "G7003"));
        // one beyond the announced quantity is still recorded, as unexpected (long2 1)
        assertEquals(message(screen, abs.ra.activity.deliveryscan.ScanStatusMessage.MESSAGE_UNEXPECTED), deliveryScan(screen, "G7002"));
        assertEquals(Long.valueOf(1), delivered("G7002").getLong2());

        // the scanner fails: the delivery is completed without it, for the reason chosen (its only one, 4012)
        clickMenu(screen, R.id.action_no_scan_barcode);
        click(dialog().findViewById(R.id.btnOK));
        // The no-scan path records a type-200 stop transaction with reason 4012 in long2, removes
        // the type-808 scans already made, and finishes the screen.
        assertEquals(Long.valueOf(4012), StopActionsJobsTest.stopTransaction(200).getLong2());
        assertTrue(DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", 808).isEmpty());
        assertTrue(screen.isFinishing());
    }

    private static String message(android.app.Activity screen, abs.ra.activity.deliveryscan.ScanStatusMessage message) {
        // The expected text is looked up from the enum's resource id, so comparisons follow the
        // app's own strings.
        return screen.getString(message.getMessageResourceID());
    }

    private static TransactionDTO delivered(String code) throws Exception {
        // get() throws if no type-808 transaction has that code, which fails the test.
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", 808).stream()
                .filter(t -> code.equals(t.getString1())).findFirst().get();
    }

    /** Types a code into the shown, enabled field, returns the message the screen shows, then lets the message time out. */
    private static String deliveryScan(android.app.Activity screen, String code) throws Exception {
        TextView last = screen.findViewById(R.id.txtLastScannedIDValue);
        // This is cleared first for the same reason as in scan: a repeated code must not match
        // stale text.
        last.setText(null);
        EditText input = screen.findViewById(R.id.etIDCode);
        assertTrue(input.isShown() && input.isEnabled());
        input.setText(code);
        // Unlike scan, no new line is typed; the Done editor action submits the code.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppHost.waitFor("the delivery scan of " + code, () -> code.equals(last.getText().toString()));
        TextView status = screen.findViewById(R.id.txtScanningStatus);
        // The status is read as soon as it is shown, because the message is hidden again once it
        // times out.
        AppHost.waitFor("the message for " + code, status::isShown);
        String shown = status.getText().toString();
        // Advancing the main looper two seconds lets the message time out. The next scan then
        // starts with the status hidden, so its isShown wait cannot pass on the old message.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return shown;
    }
}
