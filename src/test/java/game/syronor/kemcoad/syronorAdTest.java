/*
 * Tests the full-screen ad: syronorAd downloads ad JSON and images for English and Japanese from
 * the stub server and saves them, and a later instance loads them on construction. show opens a
 * popup whose image, backing colour, side and countdown come from the chosen ad. Only when the
 * count ends does the close button appear and Dismiss or the button close it, reporting through
 * the callback and a Unity message. Time moves by idling the main looper with animations scaled to
 * zero. One test points the server at a temporary folder to serve its own files.
 */
package game.syronor.kemcoad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import syronor.execreate.ark.Waits;

@RunWith(RobolectricTestRunner.class)
public class syronorAdTest {
    /**
     * The page in ad.jumpurl tells which ad was chosen, since each ad has its own page under this
     * prefix.
     */
    private static final String JUMP = "https://www.adserver.example/ad/jump/";
    // Colours of the served images en_1, en_2, ja_1, ja_2.
    private static final int EN1 = 0xff1e5ac8, EN2 = 0xff28a03c, JA1 = 0xffe68c14, JA2 = 0xff8232aa;
    /**
     * Half-transparent black and white, the expected backing colours; 0 below stands for a backing
     * that is not a ColorDrawable.
     */
    private static final int BLACK = Color.argb(128, 0, 0, 0), WHITE = Color.argb(128, 255, 255, 255);

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    /**
     * One server serves the whole class, started once and stopped after the last test.
     */
    @BeforeClass public static void startServer() throws Exception { StubServer.start(); }
    @AfterClass public static void stopServer() { StubServer.stop(); }

    @Before public void setUp() {
        // Animations off: Robolectric would run the progress animation to its end at once, moving the clock with it.
        ValueAnimator.setDurationScale(0);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Rule public TemporaryFolder data = new TemporaryFolder();

    /**
     * Callbacks are recorded into events; uploads appear as "up" plus the language, 0 and then 1.
     */
    private syronorAd listen(syronorAd ad) {
        ad.setCallbackInterface(new syronorAdCallbackInterface() {
            public void adUpLoad(int language) { events.add("up" + language); }
            public void adOpne() { events.add("open"); }
            public void adClose() { events.add("close"); }
        });
        return ad;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Looks only in the most recently created popup, so it must be called after show.
     */
    private static <T extends View> T view(int id) { return popup().getContentView().findViewById(id); }

    /**
     * Advances the main looper clock by ms and runs whatever is posted within that time.
     */
    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The open popup shows the ad; it counts down and refuses Dismiss() until the close button shows, then closes. */
    private void showsCountsDownAndDismisses(syronorAd ad, int rgb, int background, int side, int seconds) throws Exception {
        assertTrue(popup().isShowing());
        ImageView image = view(R.id.rectangle);
        assertEquals(rgb, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        Drawable back = view(R.id.kemcoad_back).getBackground();
        assertEquals(background, back instanceof ColorDrawable ? ((ColorDrawable) back).getColor() : 0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view(R.id.adframe).getLayoutParams();
        assertEquals(side, lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        TextView count = view(R.id.counttext);
        idleFor(100);
        assertEquals(String.valueOf(seconds - 1), count.getText().toString());
        // For a 5-second ad: 100 ms in, the count reads 4; 4400 ms later, at 4500 ms in all, it
        // reads 0, but the close button is still hidden.
        idleFor(seconds * 1000L - 600);
        assertEquals("0", count.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.progresscount).getVisibility());
        assertEquals(View.GONE, view(R.id.closebtn).getVisibility());
        // This Dismiss comes too early and must be ignored, so no close event is recorded.
        ad.Dismiss();
        assertFalse(events.contains("close"));
        // 700 ms more, at 5200 ms in all, the count and progress are gone and the close button
        // shows, so the next Dismiss closes.
        idleFor(700);
        assertEquals(View.VISIBLE, view(R.id.closebtn).getVisibility());
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(View.GONE, view(R.id.progresscount).getVisibility());
        ad.Dismiss();
        // The close event must be the last one; removing it leaves events ready for the next
        // check.
        assertEquals("close", events.remove(events.size() - 1));
        Waits.until(() -> !popup().isShowing());
    }

    @Test
    public void updateSavesBothLanguagesAndShowCountsDownClicksAndCloses() throws Exception {
        // adUpdate works asynchronously, and each language reports its upload in turn.
        listen(new syronorAd(activity)).adUpdate();
        Waits.until(() -> events.contains("up1"));
        assertEquals(Arrays.asList("up0", "up1"), events);
        events.clear();

        syronorAd ad = listen(new syronorAd(activity));    // made later: the saved ads and images are loaded
        assertEquals(2, ad.getAdSize_en());
        assertEquals(2, ad.getAdSize_ja());
        assertEquals("en-0001", ad.getAdid_en());
        assertEquals("ja-0001", ad.getAdid_ja());
        // After this, each close logs a UnitySendMessage under the UnityPlayer tag, which the
        // later checks read.
        ad.setAdClosedUnityCallback("Game", "OnAdClosed");

        ad.show();
        assertEquals("open", events.remove(0));
        // Either English ad may be picked, so the test branches on jumpurl. The puzzle page means
        // EN1, black backing, right side and 5 seconds; otherwise it is EN2, white, left and 3
        // seconds.
        boolean puzzle = ad.jumpurl.equals(JUMP + "puzzle.html");
        assertTrue(puzzle || ad.jumpurl.equals(JUMP + "quest.html"));
        showsCountsDownAndDismisses(ad, puzzle ? EN1 : EN2, puzzle ? BLACK : WHITE,
                puzzle ? Gravity.RIGHT : Gravity.LEFT, puzzle ? 5 : 3);
        assertEquals("UnitySendMessage Game.OnAdClosed(acme ad finish.)",
                ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        ad.show();
        // Only 100 ms in, the countdown is still running, yet after adClick opens the jump page
        // the close button is expected to be visible.
        idleFor(100);
        ad.adClick();
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals(ad.jumpurl, jump.getDataString());
        View close = view(R.id.closebtn);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Only the second show's open and close remain, because the first show's pair was removed
        // from events.
        assertEquals(Arrays.asList("open", "close"), events);
        assertEquals("UnitySendMessage Game.OnAdClosed(acme ad finish.)",
                ShadowLog.getLogsForTag("UnityPlayer").get(1).msg);
        Waits.until(() -> !popup().isShowing());
    }

    @Test
    @Config(qualifiers = "ja")
    public void testModeUsesTestAdsAndSetIdPicksTheAdForTheDeviceLanguage() throws Exception {
        // The true argument selects test mode; its ads are stored apart from the live ones, as the
        // plain instance below shows.
        syronorAd ad = listen(new syronorAd(activity, true));
        ad.adUpdate();
        Waits.until(() -> events.contains("up1"));
        events.clear();
        assertEquals("en-test-0001", ad.getAdid_en());
        assertEquals("ja-test-0001", ad.getAdid_ja());
        assertEquals(0, new syronorAd(activity).getAdSize_ja());   // the live ads are kept apart

        // setId_ja picks a Japanese ad by index: 1 gives the puzzle ad and 0 the quest ad.
        ad.setId_ja(1);
        ad.show();
        assertEquals(JUMP + "puzzle_ja.html", ad.jumpurl);
        // Expected background 0: this ad has no colour backing.
        showsCountsDownAndDismisses(ad, JA1, 0, Gravity.RIGHT, 2);
        ad.setId_ja(0);
        ad.show();
        assertEquals(JUMP + "quest_ja.html", ad.jumpurl);
        showsCountsDownAndDismisses(ad, JA2, WHITE, Gravity.LEFT, 3);
    }

    @Test
    public void countTextViewShowsEachSecondOnOneChain() {
        // CountTextView on its own: after setTimer(3) and start, one draw is made by hand, and
        // from there the text must fall by exactly one per second.
        CountTextView count = new CountTextView(activity);
        activity.addContentView(count, new FrameLayout.LayoutParams(40, 40));
        count.setTimer(3);
        count.start();
        count.draw(new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));   // first draw
        idleFor(0);
        assertEquals("2", count.getText().toString());
        idleFor(1000);
        assertEquals("1", count.getText().toString());
        idleFor(1000);
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void failedImageOrPastPeriodShowsNothing() throws Exception {
        // Only en_1.png is copied into the new image folder, so missing.png cannot be downloaded.
        Path ads = data.newFolder("ad", "rectangle", "img").toPath();
        String old = System.getProperty("stub.server.data");
        Files.copy(Paths.get(old, "ad/rectangle/img/en_1.png"), ads.resolve("en_1.png"));
        ads = ads.getParent();
        // The stub server now reads from the temporary folder; the finally block restores the old
        // path for the other tests.
        System.setProperty("stub.server.data", data.getRoot().toString());   // the server answers from here
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);  // each download ends within idle()
        String img = "{\"image\":\"https://www.adserver.example/ad/rectangle/img/";
        try {
            syronorAd ad = listen(new syronorAd(activity));
            // The period covers today but one of the two images is missing; the whole English set
            // is then expected to be dropped, so size 0 and show opens nothing.
            Files.writeString(ads.resolve("ad_en.json"), "{\"adid\":\"en-1\",\"start\":\"2020-01-01\",\"end\":\"2099-12-31\",\"ads\":["
                    + img + "en_1.png\"}," + img + "missing.png\"}]}");
            ad.adUpdate();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ad.getAdSize_en());
            ad.show();

            // All images are present this time, but the period has ended: the adid is updated, yet
            // show opens nothing.
            Files.writeString(ads.resolve("ad_en.json"), "{\"adid\":\"en-2\",\"start\":\"2020-01-01\",\"end\":\"2020-12-31\",\"ads\":["
                    + img + "en_1.png\"}]}");
            ad.adUpdate();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("en-2", ad.getAdid_en());
            ad.show();
            // Over both updates only one English upload is reported, and neither show produced an
            // open event.
            assertEquals(Arrays.asList("up0"), events);
            // No popup was ever created.
            assertNull(popup());
        } finally {
            System.setProperty("stub.server.data", old);
        }
    }
}
