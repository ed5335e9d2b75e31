/*
 * Starts the app from its launcher entry under Robolectric, with the local stub server running,
 * and prints the first thing it shows. The launcher activity is built through setup. Waits.until
 * then polls until the activity is finishing, an alert dialog exists, or the consent web view is
 * visible with data loaded. The output is chosen in that order: the dialog's title and message,
 * then the started activity, then the consent page reduced to plain text. The server is stopped on
 * every path, including a timeout.
 */
package syronor.execreate.ark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The start: brings up the stand-in server, launches the launcher activity that the manifest names
 * under Robolectric, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        StubServer.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // The manifest must name a launcher activity for this package, or there is no intent
            // to build from.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class comes from the intent's component name, so whichever activity the manifest
            // marks as launcher is the one built. The unchecked cast relies on that class being an
            // Activity.
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
            // Looked up once, before the wait. The condition reads it only after the finishing and
            // dialog checks have both failed.
            WebView web = activity.findViewById(game.kemco.eula.R.id.consent_webview);
            Waits.until(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
                    || (web.getVisibility() == View.VISIBLE && shadowOf(web).getLastLoadDataWithBaseURL() != null));
            System.out.println("Screen: " + activity.getClass().getName());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
            } else if (activity.isFinishing()) {
                System.out.println("Started: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            } else {
                String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
                // The (?s) flag lets a script or style block span lines. Tags then become spaces,
                // runs of spaces and tabs shrink to one, and the spaces around each newline go.
                // For example, "<p>Hi</p>\n  <p>there</p>" turns into "Hi\nthere".
                System.out.println("Consent page:\n" + page.replaceAll("(?s)<script.*?</script>|<style.*?</style>", "")
                        .replaceAll("<[^>]*>", " ").replaceAll("[ \\t]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim());
            }
        } finally {
            // Runs even when the wait times out. stop clears the server field, so a later start
            // can listen again.
            StubServer.stop();
        }
    }
}
