/*
 * Checks that startup reaches the login screen cleanly. The Robolectric application must be the
 * app's own Application class, and AppHost.launch must yield the login activity with its user name
 * field and login button visible. Neither a message-dialog fragment nor any platform dialog may
 * have appeared.
 */
package abs.ra;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abs.ra.activity.LogInActivity;
import abs.ra.fragment.SimpleMessageDialog;

import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app starts as Android starts it: the manifest's Application, then its launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launcherShowsLoginScreenWithoutError() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RouteAssistantApp);
        AppCompatActivity activity = (AppCompatActivity) AppHost.launch();
        assertTrue(activity instanceof LogInActivity);

        EditText userName = activity.findViewById(R.id.editUserName);
        Button login = activity.findViewById(R.id.btnLogin);
        assertTrue(userName.isShown());
        assertTrue(login.isShown());
        // Any SimpleMessageDialog fragment counts as an error, whatever its text; the assertion
        // message names the fragment found.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertTrue("error dialog shown: " + f, !(f instanceof SimpleMessageDialog));
        }
        // ShadowDialog records dialogs shown through the platform, which the fragment loop does
        // not see; null means no such dialog was shown.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
