/*
 * Drives the login screen's Settings through Robolectric against a back-office server started
 * before each test. configureTestAndSave fills host, port, plant and device codes, tests a port
 * nothing listens on and expects the connectivity dialog, tests the real server port and expects
 * the OK toast, then saves and reads the stored DevicePreferences back. The other test leaves the
 * device code empty and checks that saving marks the field, starts no screen and writes nothing.
 * closedPort and latestDialogMessage serve these checks.
 */
package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.dao.DevicePreferences;
import abs.ra.db.DatabaseHelper;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1: the server connection set from the login screen's Settings, tested and saved, over SOAP and REST. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Started before and stopped after each test; its port is the one typed into the settings for
     * the successful test.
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

    @Test
    public void settingsTestConnectionAndSaveOverSoap() throws Exception {
        configureTestAndSave(false);
    }

    @Test
    public void settingsTestConnectionAndSaveOverRest() throws Exception {
        configureTestAndSave(true);
    }

    private void configureTestAndSave(boolean rest) throws Exception {
        // The launched screen is cast to LogInActivity because a fresh device without preferences
        // opens on login.
        LogInActivity login = (LogInActivity) AppHost.launch();
        AppHost.click(login.findViewById(R.id.btnSettings));
        SettingsActivity settings = AppHost.next(login, SettingsActivity.class);
        EditText port = settings.findViewById(R.id.editPort);
        ((EditText) settings.findViewById(R.id.editHostIP)).setText("127.0.0.1");
        // closedPort yields a port that was free when asked, so the first connection test cannot
        // reach anything.
        port.setText(String.valueOf(closedPort()));
        ((EditText) settings.findViewById(R.id.editPlantCode)).setText("P1");
        ((EditText) settings.findViewById(R.id.editPDACode)).setText("PDA1");
        ((MaterialSwitch) settings.findViewById(R.id.switchMobileRestServices)).setChecked(rest);
        // Without PDAAUTOSYNCSTOP (no configuration yet) the background upload's switch and interval stay hidden.
        assertFalse(settings.findViewById(R.id.switchAutoUpload).isShown());
        // Both checks use isShown, which is false when the view or any parent is not visible.
        assertFalse(settings.findViewById(R.id.editUploadInterval).isShown());

        // A port nothing listens on: the app cannot reach the server.
        AppHost.clickMenu(settings, R.id.action_testConnection);
        String unreachable = settings.getString(R.string.CODE_DEVICE_CONNECTIVITY);
        // Polled until the latest dialog's message matches; latestDialogMessage yields null while
        // no dialog with that text view exists.
        AppHost.waitFor("the connection error", () -> unreachable.equals(latestDialogMessage()));

        // Only the port changes between the two connection tests; the other fields keep the values
        // typed above.
        port.setText(String.valueOf(server.getPort()));
        AppHost.clickMenu(settings, R.id.action_testConnection);
        String ok = settings.getString(R.string.CODE_TEST_CONNECTION_OK);
        // A successful test is reported by a toast, not the dialog used for the failure.
        AppHost.waitFor("the connection OK", () -> ok.equals(ShadowToast.getTextOfLatestToast()));

        AppHost.clickMenu(settings, R.id.action_saveSettings);
        // Saving leaves Settings for the login screen; AppHost.next checks that screen was
        // started.
        AppHost.next(settings, LogInActivity.class);
        DevicePreferences stored = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        assertEquals("127.0.0.1", stored.getHostIP());
        // The port stored is the server's, not the closed port typed first, so the last value in
        // the field wins.
        assertEquals(server.getPort(), stored.getPortNumber());
        assertEquals("P1", stored.getPlantCode());
        assertEquals("PDA1", stored.getPdaCode());
        assertEquals(rest, stored.isRestWebService());
        // Besides the typed values, saving stores a non-empty uuid for the device.
        assertTrue(stored.getUuid() != null && !stored.getUuid().isEmpty());
    }

    @Test
    public void emptyRequiredFieldIsRefusedAndNothingSaved() throws Exception {
        LogInActivity login = (LogInActivity) AppHost.launch();
        AppHost.click(login.findViewById(R.id.btnSettings));
        SettingsActivity settings = AppHost.next(login, SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.editHostIP)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.editPort)).setText(String.valueOf(server.getPort()));
        ((EditText) settings.findViewById(R.id.editPlantCode)).setText("P1");
        // Host, port and plant are filled and the device code left empty, so only that one field
        // can fail the check.
        AppHost.clickMenu(settings, R.id.action_saveSettings);
        // String.valueOf turns the field's error into text, so a missing error gives "null" and
        // the equality fails instead of throwing.
        assertEquals(settings.getString(R.string.msgEmptyPDAcode),
                String.valueOf(((EditText) settings.findViewById(R.id.editPDACode)).getError()));
        // No screen was started, so Settings stays in front.
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        // No preferences row exists after the refused save.
        assertEquals(null, DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences());
    }

    /**
     * Package-private so other tests in the package can reuse it; returns null when no dialog has
     * been shown or the latest one lacks the yes/no message view.
     */
    static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.txtMessageYesNo);
        return message == null ? null : message.getText().toString();
    }

    private static int closedPort() throws Exception {
        // Port 0 lets the system pick a free port; try-with-resources closes the socket before the
        // port number is returned, so nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
