/*
 * Robolectric tests for three Settings tools, each run against a back-office server started fresh
 * for the test and stopped after it: wiping the local database, exporting it encrypted, and the
 * periodic background upload. Each test logs in through AppHost, then reaches Settings in edit
 * mode through the login screen's password dialog. The export test swaps in the Downloads provider
 * below, so the exported bytes land in a temporary file the test can decrypt and compare with the
 * live database file.
 */
package abs.ra.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.AESCripto;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.RadioButton;

import backoffice.BackOfficeServer;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings tools: J3 wipe the local database, J4 export it encrypted; J77 the background upload. */
@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {

    /**
     * Assigned before each test and stopped after it, so no test sees another's uploads.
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

    /** After a login and download, the app is started again and Settings opened in edit mode with the settings password. */
    private SettingsActivity settingsAfterLogin() throws Exception {
        AppHost.loggedIn(server, true);
        // The cast holds only while launching the app again lands on the login screen.
        return settingsInEditMode((LogInActivity) AppHost.launch());
    }

    /** The login screen's Settings on a device with data: the settings password (PDASETTINGSPASSWORD) opens edit mode. */
    private static SettingsActivity settingsInEditMode(LogInActivity login) {
        AppHost.click(login.findViewById(R.id.btnSettings));
        // Runs the click's posted work so the password dialog exists before it is fetched.
        ShadowLooper.idleMainLooper();
        Dialog password = ShadowDialog.getLatestDialog();
        ((RadioButton) password.findViewById(R.id.radioEditMode)).setChecked(true);
        ((EditText) password.findViewById(R.id.passwordSettings)).setText("1234");
        AppHost.click(password.findViewById(R.id.btnQYes));
        return AppHost.next(login, SettingsActivity.class);
    }

    /** PDA1 downloads unique items (UISL, UISCL), whose rows reference the customers: the wipe clears them first. */
    @Test
    public void wipeEmptiesEveryTableAndForgetsTheLogin() throws Exception {
        SettingsActivity settings = settingsAfterLogin();
        // Precondition: the download stored unique items, so the wipe has referencing rows to
        // clear.
        assertTrue(DatabaseHelper.getInstance().getUISItemDBManager().countOf() > 0);
        AppHost.click(settings.findViewById(R.id.btnEmptyDB));
        // Lets the confirmation dialog appear; the second idle below lets the wipe finish before
        // the tables are read.
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        ShadowLooper.idleMainLooper();

        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        Set<String> filled = new TreeSet<>();
        // Lists every table in the file, including SQLite's own bookkeeping tables, so a table the
        // wipe skips shows up here.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (tables.moveToNext()) {
                // queryNumEntries counts rows; only tables that still hold at least one row are
                // kept.
                if (DatabaseUtils.queryNumEntries(db, tables.getString(0)) > 0) {
                    filled.add(tables.getString(0));
                }
            }
        }
        // The device row, its configuration and the settings stay; resetParams writes the login globals afresh.
        assertEquals(Set.of("android_metadata", "sqlite_sequence", "DevicePreferences", "MobileDeviceDataDTO", "ConfigurationDTO",
                "GlobalDTO"), filled);
        // The wipe must also leave the saved login preferences empty.
        assertTrue(settings.getSharedPreferences("loginPrefs", 0).getAll().isEmpty());
        assertEquals(null, RouteAssistantApp.getCurrentUserName());
    }

    @Test
    public void exportWritesTheDatabaseEncryptedWithThePassword() throws Exception {
        SettingsActivity settings = settingsAfterLogin();
        // Granted before the click, so the export runs with this permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Registered under the "media" authority, the same as FILE, so the export's insert reaches
        // Downloads.
        Robolectric.setupContentProvider(Downloads.class, "media");
        File exported = File.createTempFile("export", ".db");
        // Any output stream the export opens on FILE writes into the temporary file.
        shadowOf(settings.getContentResolver()).registerOutputStream(Downloads.FILE, new FileOutputStream(exported));

        AppHost.click(settings.findViewById(R.id.btnExportDB));
        ShadowLooper.idleMainLooper();
        Dialog ask = ShadowDialog.getLatestDialog();
        AppHost.click(ask.findViewById(R.id.btnExport));
        // With both password fields empty, Export shows this toast; the same dialog stays open and
        // is reused below.
        assertEquals(settings.getString(R.string.msgEnterPassword), ShadowToast.getTextOfLatestToast());

        ((EditText) ask.findViewById(R.id.etPassword)).setText("Support#1");
        ((EditText) ask.findViewById(R.id.etConfirmPassword)).setText("Support#1");
        AppHost.click(ask.findViewById(R.id.btnExport));
        // Polls until a SimpleMessageDialog fragment is showing, which marks the end of the
        // export.
        AppHost.waitFor("the export", () -> settings.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SimpleMessageDialog));

        // The name that insert recorded must match this pattern; the two digit runs may hold any
        // digits, so the test does not depend on when it runs.
        assertTrue(Downloads.name, Downloads.name.matches("RouteAssistantAndroid_v1334_L1_Plant_P1_PDA_PDA1_\\d{8}_\\d{6}"));
        File plain = File.createTempFile("plain", ".db");
        new AESCripto().decryptFile(exported.getPath(), plain.getPath(), "Support#1");
        File database = new File(DatabaseHelper.getInstance().getReadableDatabase().getPath());
        // Byte for byte equality means the export encrypts the database file unchanged, and the
        // password "Support#1" decrypts it.
        assertArrayEquals(Files.readAllBytes(database.toPath()), Files.readAllBytes(plain.toPath()));
    }

    /** PDA2 has PDAAUTOSYNCSTOP: the driver switches the upload on in Settings (J1), logs in again and starts a route. */
    @Test
    public void backgroundUploadSendsPendingTransactionsWhenTheAlarmFires() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true, "PDA2");
        // Logging out returns to the login screen, where Settings is opened in edit mode.
        AppHost.clickMenu(routes, R.id.action_logout);
        SettingsActivity settings = settingsInEditMode(AppHost.next(routes, LogInActivity.class));
        // Guards that the switch is on screen before it is toggled.
        assertTrue(settings.findViewById(R.id.switchAutoUpload).isShown());
        ((MaterialSwitch) settings.findViewById(R.id.switchAutoUpload)).setChecked(true);
        ((EditText) settings.findViewById(R.id.editUploadInterval)).setText("3");
        AppHost.clickMenu(settings, R.id.action_saveSettings);
        // The saved preference holds the interval as typed, 3.
        assertEquals(3, RouteAssistantApp.getDevicePreferences().getAutoUploadInterval());

        RoutesActivity again = AppHost.login(AppHost.next(settings, LogInActivity.class), "DRIVER1", "secret");
        AppHost.startRoute(AppHost.openRoute(again, 0), "1200");
        AlarmManager alarms = (AlarmManager) again.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The typed 3 becomes 3 * 60 * 1000 = 180000 ms, so the value is read as minutes.
        assertEquals(3 * 60 * 1000L, alarm.getIntervalMs());
        // Nothing is uploaded before the alarm fires, so an upload after the send below can only
        // come from the alarm.
        assertTrue(server.uploadedTransactions("P1", "PDA2").isEmpty());

        // Sends the alarm's pending intent by hand; the test never waits for the interval to pass.
        alarm.operation.send();
        // The upload runs off the main thread, so the test polls the server until transactions
        // arrive.
        AppHost.waitFor("the upload", () -> !server.uploadedTransactions("P1", "PDA2").isEmpty());
        // At least one uploaded transaction must have type 100.
        assertTrue(server.uploadedTransactions("P1", "PDA2").stream().anyMatch(t -> t.get("type").getAsInt() == 100));
    }

    /** The device's Downloads collection (MediaStore), which Robolectric does not have: one file, written by the test. */
    public static class Downloads extends ContentProvider {
        /**
         * Fixed URI that insert always returns and the test registered an output stream for.
         */
        static final Uri FILE = Uri.parse("content://media/external/file/1");
        /**
         * Static, so the test reads the name after the export without holding the provider
         * instance; insert overwrites it on each call.
         */
        static String name;

        @Override
        public boolean onCreate() {
            // Returning true reports a successful start, so Robolectric can use the provider.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Records the display name the export asks for; all other values are ignored.
            name = values.getAsString("_display_name");
            return FILE;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Querying is not supported: query returns null, and delete and update below report
            // zero rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
