/*
 * Tests the news popup. syronorAdvPop gets the news version, height and page from the stub server,
 * stores them in the SYRONOR_ADVER preferences, and shows a popup whose WebView panel can collapse
 * to an animated news button. OPEN_FLAG remembers whether the panel opens expanded or collapsed.
 * The button animates only when the server's version is newer than the stored one and the popup is
 * visible. The banner variant shows a locale image, adv_view_off hides the popup, and offline
 * nothing is shown or stored; animation frames are compared by Bitmap identity after idling the
 * main looper.
 */
package game.syronor.newsview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;
import syronor.execreate.ark.Waits;

@RunWith(RobolectricTestRunner.class)
public class syronorAdvPopTest {
    private Activity game;
    private SharedPreferences pref;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // These are the preferences the popup writes, read here to check what it stored.
        pref = game.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE);
    }

    /**
     * Returns the latest popup made anywhere in the app; the tests compare identity to tell a new
     * popup from an old one.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static void waitShown() throws InterruptedException {
        Waits.until(() -> popup() != null && popup().isShowing());
    }

    /**
     * Depth-first search returning the first view of the given type, or null.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A new animation frame shows up as a different Bitmap object, so the tests compare frames by
     * identity.
     */
    private static Bitmap frame(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void newsOpensExpandedCollapsesToButtonAndExpandsAgain() throws Exception {
        new syronorAdvPop(game).adv_view();
        waitShown();
        // Starting from empty preferences, the server's version "2" and height 300 are stored.
        assertEquals("2", pref.getString("ADV_VER_KEY", ""));
        assertEquals(300, pref.getInt("HIGHT_VER_KEY", 0));
        WebView web = find(popup().getContentView(), WebView.class);
        assertEquals("https://www.adserver.example/ad/news/news_en.html", shadowOf(web).getLastLoadedUrl());
        // The WebView's grandparent is the expanded panel, and its second child is the close tab;
        // both lookups depend on that layout.
        View expanded = (View) web.getParent().getParent();
        assertEquals(View.VISIBLE, expanded.getVisibility());

        // The close tab collapses it to the news button, and that is remembered.
        View closeTab = ((ViewGroup) expanded).getChildAt(1);
        // An ACTION_UP on the close tab collapses the panel.
        closeTab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(View.GONE, expanded.getVisibility());
        assertFalse(pref.getBoolean("OPEN_FLAG", true));

        PopupWindow first = popup();
        // A new instance reads OPEN_FLAG as false, so it opens collapsed.
        new syronorAdvPop(game).adv_view(10, 20);
        // It waits for a different popup object, because the first one may still be the latest.
        Waits.until(() -> popup() != first && popup().isShowing());
        syronorAdvPop.animeView button = find(popup().getContentView(), syronorAdvPop.animeView.class);
        View expanded2 = (View) find(popup().getContentView(), WebView.class).getParent().getParent();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, expanded2.getVisibility());
        // "OK": no new version, so the button stands still.
        Bitmap still = frame(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(still, frame(button));

        // ACTION_DOWN on the button expands the panel again and stores OPEN_FLAG as true.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, expanded2.getVisibility());
        assertTrue(pref.getBoolean("OPEN_FLAG", false));
    }

    @Test
    public void newerServerVersionAnimatesTheCollapsedButton() throws Exception {
        // Stored version "1" is older than the server's "2"; commit writes synchronously, so the
        // popup reads these values.
        pref.edit().putString("ADV_VER_KEY", "1").putInt("HIGHT_VER_KEY", 300)
                .putString("HTML_NAME_KEY", "news/news_en.html").putBoolean("OPEN_FLAG", false).commit();
        syronorAdvPop pop = new syronorAdvPop(game);
        pop.adv_view(0, 0);
        waitShown();
        assertEquals("2", pref.getString("ADV_VER_KEY", ""));
        syronorAdvPop.animeView button = find(popup().getContentView(), syronorAdvPop.animeView.class);
        Bitmap before = frame(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(before, frame(button));

        // Hidden, it stands still; shown again, it moves on.
        pop.adv_view_off();
        // The 200 ms let any frame already scheduled land before sampling; after that, 300 ms must
        // bring no new frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Bitmap hidden = frame(button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertSame(hidden, frame(button));
        // Showing it again resumes the animation.
        pop.adv_view(0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(hidden, frame(button));
    }

    @Test
    public void bannerShowsForTheLocaleAndOffHides() throws Exception {
        // The "en" locale is expected to choose the kemcobanner_en drawable.
        syronorAdvPop pop = new syronorAdvPop(game, "en");
        pop.adv_bunner_view(5, 6);
        waitShown();
        // The server's reply builds the news views while the banner shows; it stays laid out.
        Waits.until(() -> pref.getString("ADV_VER_KEY", "").equals("2"));
        // Idling 100 ms runs the layout work posted after the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ImageView banner = find(popup().getContentView(), ImageView.class);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(R.drawable.kemcobanner_en, shadowOf(banner.getDrawable()).getCreatedFromResId());
        pop.adv_view_off();
        assertFalse(popup().isShowing());
    }

    @Test
    public void offlineNewsShowsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        new syronorAdvPop(game).adv_view();
        // A real sleep gives the request time to fail before the looper runs what it posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Either no popup was made, or it is not showing.
        assertTrue(popup() == null || !popup().isShowing());
        assertEquals("", pref.getString("ADV_VER_KEY", ""));
    }
}
