/*
 * Exercises the AdMob banner wrapper under Robolectric. Each test builds the banner on a freshly
 * set-up game activity, finds the single AdView it adds to the content frame, and waits with
 * Waits.until for the asynchronous load before calling show. A shared callback records load and
 * error events in order, so one list comparison checks both their sequence and the absence of
 * extra callbacks. The checks read back the layout params, the ad unit id and the network extras
 * of the last request. These show where the banner sits and whether it asked for non-personalised
 * ads, while consent and test mode are changed through stored consent data and manifest meta-data.
 */
package game.kemco.kemcoadmob;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.unity3d.player.UnityPlayerActivity;

import game.kemco.eula2.consentSaveData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syronor.execreate.ark.Waits;

@RunWith(RobolectricTestRunner.class)
public class syronorAdMobBannerTest {
    /**
     * A well-formed unit id, so the load succeeds; the error test passes a malformed one instead.
     */
    private static final String UNIT = "ca-app-pub-1234567890123456/1234567890";
    /**
     * JUnit makes a new instance per test, so every test gets its own activity and its own empty
     * content frame.
     */
    private final Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    /**
     * Open, close and click are ignored, so events holds only loads and errors.
     */
    private final syronorAdMobCallbackInterface callback = new syronorAdMobCallbackInterface() {
        public void adLoad() { events.add("load"); }
        public void adError(int code) { events.add("error " + code); }
        public void adErrorMessage(int code, String message) { events.add("message " + code + " " + message); }
        public void adOpen() {}
        public void adClose() {}
        public void adClick() {}
    };

    private AdView adView() {
        return adView(game);
    }

    /**
     * Scans only the direct children of android.R.id.content, and the assertNull fails the test if
     * a second AdView is found there. It returns null when there is none, which the empty-unit
     * case relies on.
     */
    private static AdView adView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdView found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                assertNull("one ad view", found);
                found = (AdView) content.getChildAt(i);
            }
        }
        return found;
    }

    /**
     * Returns null both when no AdMob extras bundle was sent and when it lacks the key; the tests
     * treat null as a personalised request.
     */
    private static String npa(AdView v) {
        android.os.Bundle extras = v.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    @Test
    public void bottomBannerLoadsThenShowsAndCloses() throws Exception {
        syronorAdMobBanner banner = new syronorAdMobBanner(game, UNIT, syronorAdMobBanner.BOTTOM);
        banner.setCallbackInterface(callback);
        AdView v = adView();
        assertEquals(UNIT, v.getAdUnitId());
        // Showing before the load has finished must leave the banner hidden; only the later show,
        // after loading, takes effect.
        banner.show();
        assertFalse("not shown before loading", banner.isAdShow());

        Waits.until(banner::isAdload);
        assertEquals(List.of("load"), events);
        banner.show();
        assertTrue(banner.isAdShow());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        assertEquals(Gravity.BOTTOM, lp.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // At the bottom the banner gets a positive top margin, while the top placement below
        // expects 0.
        assertTrue(lp.topMargin > 0);
        assertEquals("no adtargeting=true: non-personalised", "1", npa(v));

        banner.close();
        assertFalse(banner.isAdShow());
        // Close only hides the banner; the loaded ad is kept, so a later show needs no reload.
        assertTrue("stays loaded", banner.isAdload());
    }

    @Test
    public void consentChangeReloadsPersonalisedAndSetsAgeTag() throws Exception {
        syronorAdMobBanner banner = new syronorAdMobBanner(game, UNIT, syronorAdMobBanner.BOTTOM);
        Waits.until(banner::isAdload);
        AdView v = adView();
        AdRequest first = v.getLastAdRequest();
        banner.show();
        // With no consent stored yet, the global request configuration tags the user as under the
        // age of consent.
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE,
                MobileAds.getRequestConfiguration().getTagForUnderAgeOfConsent());

        // Saving new consent is expected to reach the live banner at once: isAdload drops to false
        // before returning, and the AdView already holds a new request object.
        new consentSaveData(game).SaveConsentState("en", "age=true,adtargeting=true");
        assertFalse("consent changed: dropped and reloading", banner.isAdload());
        assertNotSame(first, v.getLastAdRequest());
        assertNull("adtargeting=true: personalised", npa(v));
        Waits.until(banner::isAdload);
        banner.show();
        // With age=true stored, the tag flips to false once the reload finishes and the banner is
        // shown.
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE,
                MobileAds.getRequestConfiguration().getTagForUnderAgeOfConsent());
    }

    @Test
    public void testModeAtTopUsesTestUnit() throws Exception {
        // The test-mode flag goes into the app's manifest meta-data before the banner is built, so
        // it is in place when the banner picks its unit id.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putBoolean("syronorAdMobTestMode", true);
        syronorAdMobBanner banner = new syronorAdMobBanner(game, UNIT, syronorAdMobBanner.TOP);
        AdView v = adView();
        // In test mode the given UNIT is replaced by this fixed unit.
        assertEquals("ca-app-pub-3940256099942544/6300978111", v.getAdUnitId());
        Waits.until(banner::isAdload);
        banner.show();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        assertEquals(0, lp.topMargin);
    }

    @Test
    public void badUnitReportsErrorAndEmptyUnitMakesNoView() throws Exception {
        syronorAdMobBanner banner = new syronorAdMobBanner(game, "bad-unit", syronorAdMobBanner.BOTTOM);
        banner.setCallbackInterface(callback);
        // The test waits for any event rather than for isAdload, because a failed load never sets
        // it.
        Waits.until(() -> !events.isEmpty());
        // A failure is reported twice, in this order: first adError with the code alone, then
        // adErrorMessage with the same code and the SDK message.
        assertEquals(List.of("error " + AdRequest.ERROR_CODE_INVALID_REQUEST,
                "message " + AdRequest.ERROR_CODE_INVALID_REQUEST + " Invalid ad unit id: bad-unit"), events);
        assertFalse(banner.isAdload());
        banner.show();
        assertFalse(banner.isAdShow());

        // A second activity keeps the AdView of the first banner out of the null check below.
        Activity other = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // An empty unit id adds no AdView, both flags stay false, and close must not throw on a
        // banner that has no view.
        syronorAdMobBanner empty = new syronorAdMobBanner(other, "", syronorAdMobBanner.BOTTOM);
        assertNull(adView(other));
        assertFalse(empty.isAdload());
        assertFalse(empty.isAdShow());
        empty.close();
    }
}
