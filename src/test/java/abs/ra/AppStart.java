/*
 * Runs the app end to end under Robolectric and prints each screen as text: the login screen right
 * after launch, then the screen reached by logging in against the server started here. The finally
 * block stops the server even if launching or logging in throws. show prints the activity's class
 * and title, and print then walks its view tree depth first.
 */
package abs.ra;

import abs.ra.activity.LogInActivity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in back-office server and the launcher activity under Robolectric and
 * prints what the screen shows; then logs in as DRIVER1 against the server and prints the routes screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackOfficeServer server = AppHost.startServer();
        try {
            Activity login = AppHost.launch();
            show(login);
            // configure points the login screen at the server's port, and login returns the
            // activity reached after signing in; that activity is printed in turn.
            show(AppHost.login(AppHost.configure((LogInActivity) login, server.getPort(), false), "DRIVER1", "secret"));
        } finally {
            server.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped along with its whole subtree, so only what the screen
        // shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead; a null hint prints as [null] by
            // Java string concatenation.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        // This is checked separately from TextView, so a view that is both gets its own line and
        // its children. Each level is indented two more spaces.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
