/*
 * Robolectric tests that drive the consent gate activity end to end against a local stub server.
 * They cover first launch and relaunch, the agree, skip and disagree answers, the back key, the
 * error dialog when nothing is stored and the server is down, the privacy-policy screen, the
 * privacy menu, consent reset, and server updates of pages and versions. Helpers launch the gate
 * and wait until it shows a page, shows a dialog or finishes, call the page's JavaScript interface
 * by reflection, and read the next started activity. Tests that stop the shared server restart it
 * in finally.
 */
package game.kemco.eula2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import game.kemco.eula.R;
import game.kemco.message.umpMessageActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import syronor.execreate.ark.Waits;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {
    /**
     * Agreeing with this string leads to umpMessageActivity; with FundingChoicesSkip=true the
     * second test goes straight to UnityPlayerActivity instead.
     */
    private static final String STATE = "age=true,adtargeting=true,FundingChoicesSkip=false";

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; each test that stops it starts it again in finally.
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.consent_webview);
    }

    private static String shownPage(Activity a) {
        // Null until the web view has loaded data with a base URL, which is why launch uses it as
        // the sign that a page is shown.
        return shadowOf(web(a)).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web(a)).getLastLoadDataWithBaseURL().data;
    }

    /** Starts the gate as the launcher does and waits until it shows a page, an error or goes on. */
    private static ConsentActivity launch(Intent intent) throws Exception {
        ConsentActivity a = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        Waits.until(() -> a.isFinishing() || a.dialog != null || shownPage(a) != null);
        return a;
    }

    /** What the page's buttons call through syronorEulaAndroid. */
    private static void page(Activity a, String method, String arg) throws Exception {
        Object js = shadowOf(web(a)).getJavascriptInterface("syronorEulaAndroid");
        // Looked up by name with one String parameter, so every method called this way must take
        // exactly one String.
        java.lang.reflect.Method m = js.getClass().getMethod(method, String.class);
        // setAccessible lets the call through even when the interface object's class is not
        // public.
        m.setAccessible(true);
        m.invoke(js, arg);
    }

    private static String next(Activity a) {
        // getNextStartedActivity also takes the intent off the queue, so each call sees the next
        // one.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static Activity game() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static void tap(android.view.View v) {
        // Dispatches a bare ACTION_UP at (0,0), with no ACTION_DOWN before it.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void firstStartShowsNewestPageAndAgreeGoesOnThenRestartSkipsIt() throws Exception {
        ConsentActivity a = launch(new Intent());
        // The stub server's pages are newer than the bundled ones, so even the first launch shows
        // the "(updated)" page and stores the server's versions.
        assertTrue(shownPage(a).contains("(updated)"));
        assertEquals("2_en,1_ja", consentSaveData.GetConsentVersion(a));

        page(a, "Agree", STATE);
        assertEquals(umpMessageActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
        assertEquals(STATE, consentSaveData.GetConsentData(a, "en"));

        // With en consent now stored, the relaunch finishes without loading any page and goes
        // straight on to the next step.
        ConsentActivity again = launch(new Intent());
        assertTrue(again.isFinishing());
        assertNull(shownPage(again));
        assertEquals(umpMessageActivity.class.getName(), next(again));
    }

    @Test
    public void skipGoesToTheGameDisagreeClosesAndBackOnlyToasts() throws Exception {
        ConsentActivity a = launch(new Intent());
        // The key goes straight to onKeyDown; it only raises the toast, and the gate stays open.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.toast_mes_backkey), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        page(a, "Agree", "age=true,adtargeting=false,FundingChoicesSkip=true");
        assertEquals(UnityPlayerActivity.class.getName(), next(a));

        // Clears the stored state, so the next launch shows the page again instead of skipping it.
        consentSaveData.consentStateReset(a);
        ConsentActivity b = launch(new Intent());
        page(b, "Disagree", "");
        assertTrue(b.isFinishing());
        // Disagree finishes the gate without starting any other activity.
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void emptyStoreWithoutServerShowsErrorWhoseButtonCloses() throws Exception {
        // No meta-data: nothing is seeded from the assets.
        Activity game = game();
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        // With the server also down, no page is available from either source, which is the case
        // that shows err_not_access.
        StubServer.stop();
        try {
            ConsentActivity a = launch(new Intent());
            assertTrue(a.dialog.isShowing());
            assertEquals(a.getString(R.string.err_not_access), shadowOf(a.dialog).getMessage());
            a.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Waits.until(a::isFinishing);
        } finally {
            // Restarted in finally, so a failed assertion does not leave later tests without a
            // server.
            StubServer.start();
        }
    }

    @Test
    public void privacyPolicyOpensForTheLanguageAndClosesBackToItsCaller() throws Exception {
        ConsentActivity a = launch(new Intent());
        page(a, "Viewprivacypolicy", "");
        // Robolectric records the started intent without launching it, so the test builds
        // EulaActivity2 from it by hand.
        Intent intent = shadowOf(a).getNextStartedActivity();
        EulaActivity2 policy = Robolectric.buildActivity(EulaActivity2.class, intent).setup().get();
        WebView pweb = policy.findViewById(R.id.eula_webview);
        assertTrue(shadowOf(pweb).getLastLoadDataWithBaseURL().data.contains("Privacy Policy (updated)"));
        ((Button) policy.findViewById(R.id.eula_bt_close)).performClick();
        Intent back = shadowOf(policy).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP returns to the gate already on the stack instead of stacking a
        // new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(policy.isFinishing());

        // The game's call uses the language that consent was given in.
        new consentSaveData(a).SaveConsentState("ja", STATE);
        Activity game = game();
        EulaActivity2.showPrivacyPolicy(game);
        policy = Robolectric.buildActivity(EulaActivity2.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // "閉じる" on the close button shows that the policy opened in ja, the language
        // SaveConsentState just recorded.
        assertEquals("閉じる", ((Button) policy.findViewById(R.id.eula_bt_close)).getText().toString());
        assertEquals(consentSaveData.GetPPPage(a, "ja"),
                shadowOf((WebView) policy.findViewById(R.id.eula_webview)).getLastLoadDataWithBaseURL().data);
        EulaActivity2.bootActClass = null;   // the process was killed behind the policy and restored
        policy.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With bootActClass cleared, the back key falls through to UnityPlayerActivity.
        assertEquals(UnityPlayerActivity.class.getName(), next(policy));
    }

    @Test
    public void privacyMenuButtonsOpenPolicyAskResetAndClose() throws Exception {
        Activity game = game();
        ConsentActivity.showchoiceDialogView(game);
        // The menu appears asynchronously, so the test waits until a dialog exists.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        tap(menu.findViewById(R.id.dialog_text_pp));
        assertEquals(EulaActivity2.class.getName(), next(game));
        assertFalse(menu.isShowing());

        ConsentActivity.showchoiceDialogView(game);
        // Waiting for a different dialog object shows that a new menu was built rather than the
        // closed one reused.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog menu2 = ShadowAlertDialog.getLatestAlertDialog();
        tap(menu2.findViewById(R.id.dialog_consent_reset));
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != menu2);
        assertEquals(game.getString(R.string.consent_reset_form_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(menu2.isShowing());

        ConsentActivity.showchoiceDialogView(game);
        // Waits until the latest dialog is the menu itself, the one with the close view, not the
        // reset question from the step before.
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_pp_close) != null);
        AlertDialog menu3 = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(menu2, menu3);
        tap(menu3.findViewById(R.id.dialog_pp_close));
        assertFalse(menu3.isShowing());
        // The close button only dismisses; it starts nothing.
        assertNull(shadowOf(game).getNextStartedActivity());

        // One menu opened again after it closed.
        ppresetDialog again = new ppresetDialog(game);
        again.choiceDialogView();
        tap(again.dialogView.findViewById(R.id.dialog_pp_close));
        // Calling choiceDialogView again on the same instance after a close must show its dialog
        // once more.
        again.choiceDialogView();
        assertTrue(again.dialog.isShowing());
    }

    @Test
    public void consentResetAsksAgainAndReachesTheConsentStep() throws Exception {
        ConsentActivity a = launch(new Intent());
        // Consent is stored first, so the reset has a state to clear.
        page(a, "Agree", STATE);
        Activity game = game();
        ConsentActivity.showResetConsentMessage(game);
        Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting with peek leaves the intent queued, so getNextStartedActivity below still finds
        // it.
        Waits.until(() -> shadowOf(game).peekNextStartedActivity() != null);
        assertEquals("", consentSaveData.GetConsentData(game, "en"));
        assertTrue(consentSaveData.GetResetFlag(game));
        Intent reset = shadowOf(game).getNextStartedActivity();
        assertTrue(reset.getBooleanExtra("SYRONOR_RESET", false));

        // The reset intent starts the gate, which now shows a page because the en state is gone.
        ConsentActivity asked = launch(reset);
        assertTrue(shownPage(asked) != null);
        page(asked, "Agree", STATE);
        // After a reset, agreeing passes SYRONOR_UMP_RESET on to the next step.
        assertTrue(shadowOf(asked).getNextStartedActivity().getBooleanExtra("SYRONOR_UMP_RESET", false));
    }

    @Test
    public void serverUpdateReplacesPagesAndDropsConsentOfChangedLanguagesOnly() throws Exception {
        // Stopped before the first launch and started again right after it, so only the second
        // launch reaches the server.
        StubServer.stop();
        ConsentActivity a;
        try {
            a = launch(new Intent());
        } finally {
            StubServer.start();
        }
        // No answer: the bundled pages stay.
        assertEquals("1_en,1_ja", consentSaveData.GetConsentVersion(a));
        assertFalse(shownPage(a).contains("(updated)"));
        new consentSaveData(a).SaveConsentState("ja", STATE);
        new consentSaveData(a).SaveConsentState("en", STATE);

        // The server raises en from 1 to 2 and leaves ja at 1, so only en's consent is dropped and
        // ja keeps its state.
        ConsentActivity b = launch(new Intent());
        assertEquals("2_en,1_ja", consentSaveData.GetConsentVersion(b));
        assertEquals("", consentSaveData.GetConsentData(b, "en"));
        assertEquals(STATE, consentSaveData.GetConsentData(b, "ja"));
        assertTrue(shownPage(b).contains("(updated)"));

        // "99999999": nothing new, nothing applied.
        consentSaveData.SaveResetFlagOFF(b);
        launch(new Intent());
        assertEquals("2_en,1_ja", consentSaveData.GetPPVersion(b));
        assertFalse(consentSaveData.GetResetFlag(b));
    }

    @Test
    public void pageCutOffMidReadIsNotDelivered() throws Exception {
        StubServer.stop();
        // Announces a 4096-byte chunk of the page, sends its start, then the connection drops.
        try (ServerSocket server = StubServer.ssl().getServerSocketFactory().createServerSocket(443, 0, InetAddress.getByName("www.publisher.example"))) {
            // The thread takes one connection, reads the request and writes a 200 header with the
            // start of a chunk; leaving the try closes the socket and cuts the reply short.
            new Thread(() -> {
                try (Socket c = server.accept()) {
                    c.getInputStream().read(new byte[4096]);
                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n"
                            + "page_ver=2_en,1_ja\n<!--eula_agreement_confirmation_en.html-->\nTerms of").getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            List<String> pages = new ArrayList<>();
            boolean[] done = {false};
            // The anonymous subclass captures both hooks; pages records any body that is
            // delivered.
            new syronorConsentGet(game(), "1_en,1_ja") {
                @Override public void connectCompleted(String page) { pages.add(page); }
                @Override public void consentGetCompleted() { done[0] = true; }
            };
            // consentGetCompleted fires on failure too, so it marks the end of the attempt.
            Waits.until(() -> done[0]);
            // An empty list shows that connectCompleted was never called with the partial text.
            assertEquals(List.of(), pages);
        } finally {
            StubServer.start();
        }
    }

    @Test
    public void updateKeepsOtherLanguagesAndPolicyChangeAlsoDropsConsent() throws Exception {
        ConsentActivity a = launch(new Intent());
        consentSaveData data = new consentSaveData(a);
        data.SaveConsentState("en", STATE);
        data.SaveConsentState("ja", STATE);
        // The stored versions include fr, which the update never mentions, to check that it is
        // kept.
        data.SaveConsentFormVersion("1_fr,2_en,1_ja");
        consentSaveData.SaveResetFlagOFF(a);

        // ja goes from 1 to 3, so its page and consent change; en stays at 2, so its consent is
        // dropped only because the policy update moves en to 3, which also sets the reset flag.
        a.update("page_ver=2_en,3_ja\n<!--eula_agreement_confirmation_en.html-->\nEN\n<!--end-->\n"
                        + "<!--eula_agreement_confirmation_ja.html-->\nJA\n<!--end-->\n",
                "eula_ver=3_en\n<!--eula_en.html-->\nPP\n<!--end-->\n");
        assertEquals("1_fr,2_en,3_ja", consentSaveData.GetConsentVersion(a));
        assertEquals("<!--eula_agreement_confirmation_ja.html-->\nJA\n<!--end-->\n", consentSaveData.GetConsentPage(a, "ja"));
        assertEquals("1_ja,3_en", consentSaveData.GetPPVersion(a));
        assertEquals("", consentSaveData.GetConsentData(a, "ja"));
        assertEquals("", consentSaveData.GetConsentData(a, "en"));
        assertTrue(consentSaveData.GetResetFlag(a));

        // en consent is saved again before the second update, so the check below can show that an
        // update with nothing new leaves it in place.
        data.SaveConsentState("en", STATE);
        a.update("page_ver=99999999\n", "eula_ver=99999999\n");
        assertEquals("1_fr,2_en,3_ja", consentSaveData.GetConsentVersion(a));
        assertEquals(STATE, consentSaveData.GetConsentData(a, "en"));
    }
}
