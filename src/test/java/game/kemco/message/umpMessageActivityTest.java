/*
 * Drives the consent step that runs before the game. umpMessageActivity is launched with an
 * intent, requests consent information, shows the UMP form when one is required, and then finishes
 * after starting UnityPlayerActivity with no history. The static consentForm field outlives each
 * launch and is cleared before every start, so afterwards it tells whether a form was loaded. The
 * path is chosen by the stored consent data, the reset flag and intent extra, the Play Pass
 * meta-data and billing state, and network availability. Consent info persists between starts
 * within one test, which is why a second start skips the form.
 */
package game.kemco.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayerActivity;

import game.kemco.billing.KemcoBilling;
import game.kemco.eula2.consentSaveData;
import game.kemco.kemcoadmob.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import syronor.execreate.ark.Waits;

@RunWith(RobolectricTestRunner.class)
public class umpMessageActivityTest {
    /**
     * Consent info and stored flags are read through the application context, so every activity a
     * test starts sees the same state.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void unpay() {
        // Play Pass use is static billing state; it is cleared after each test so a paid state
        // cannot leak into later tests.
        KemcoBilling.setPlayPassUse(false);
    }

    /** Starts the step as the consent gate does and waits until it ends or shows a dialog. */
    private Activity start(boolean reset) throws InterruptedException {
        // The field is static and would otherwise still hold the form from an earlier start.
        umpMessageActivity.consentForm = null;
        Intent intent = new Intent(app, umpMessageActivity.class);
        if (reset) intent.putExtra("SYRONOR_UMP_RESET", true);
        Activity a = Robolectric.buildActivity(umpMessageActivity.class, intent).setup().get();
        // Both endings are valid: on success the activity finishes, and on an error it stays open
        // with a dialog.
        Waits.until(() -> a.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return a;
    }

    private static void assertGameStarted(Activity a) {
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), next.getComponent().getClassName());
        // Comparing the whole flag value demands exactly NO_HISTORY and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, next.getFlags());
    }

    private boolean underAgeTag() {
        return UserMessagingPlatform.getConsentInformation(app).getLastRequestParameters().isTagForUnderAgeOfConsent();
    }

    @Test
    public void firstStartAsksConsentThenStartsGame() throws Exception {
        // Nothing has been consented before the first start, so ads cannot be requested yet.
        assertFalse(umpMessageActivity.canRequestAds(app));
        Activity a = start(false);
        assertNotNull("consent form loaded and shown", umpMessageActivity.consentForm);
        assertTrue("no age=true stored: tagged under age", underAgeTag());
        assertGameStarted(a);
        assertTrue(umpMessageActivity.canRequestAds(app));
    }

    @Test
    public void formOnlyWhileRequiredAndAgainAfterReset() throws Exception {
        start(false);
        // Consent obtained: the next start goes straight to the game.
        Activity a = start(false);
        assertNull(umpMessageActivity.consentForm);
        assertGameStarted(a);

        // Reset from the privacy menu, with a stored state of an adult.
        new consentSaveData(a).SaveConsentState("en", "age=true");
        consentSaveData.SaveResetFlagON(app);
        a = start(true);
        assertNotNull("consent reset: form shown again", umpMessageActivity.consentForm);
        assertFalse(underAgeTag());
        // The reset flag is consumed by the start and cleared after use.
        assertFalse(consentSaveData.GetResetFlag(app));
        assertGameStarted(a);
    }

    @Test
    public void playPassUnpaidAsksConsentPaidStartsGameAtOnce() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("syronorPlayPassFlag", true);
        Activity a = start(false);
        assertNotNull(umpMessageActivity.consentForm);
        assertGameStarted(a);

        // Resetting consent info leaves the paid state as the only reason the form could be
        // skipped.
        UserMessagingPlatform.getConsentInformation(app).reset();
        KemcoBilling.setPlayPassUse(true);
        a = start(false);
        assertNull(umpMessageActivity.consentForm);
        // For a paying Play Pass user consent is never asked, so canRequestAds stays false.
        assertFalse("consent not asked", umpMessageActivity.canRequestAds(app));
        assertGameStarted(a);
    }

    @Test
    public void errorsShowTheirDialogWhoseButtonCloses() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the step shows the not-access dialog instead of requesting
        // consent.
        shadowOf(cm).setActiveNetworkInfo(null);
        umpMessageActivity a = (umpMessageActivity) start(false);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(app.getString(R.string.err_not_access_title), shadowOf(d).getTitle().toString());
        assertEquals(app.getString(R.string.err_not_access), shadowOf(d).getMessage().toString());
        assertFalse(a.isFinishing());
        // The positive button finishes the activity without starting the game.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(a::isFinishing);
        assertNull(shadowOf(a).getNextStartedActivity());

        // formErrorMessage is called directly on the still existing activity; INTERNAL_ERROR is
        // expected to bring up the UMP failure title and message.
        a.formErrorMessage(FormError.ErrorCode.INTERNAL_ERROR);
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.err_ump_Failure_title), shadowOf(d).getTitle().toString());
        assertEquals(app.getString(R.string.err_ump_Failure), shadowOf(d).getMessage().toString());
    }
}
