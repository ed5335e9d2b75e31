/*
 * Places an adaptive AdMob banner over the activity's content and loads it according to the saved
 * consent string. Construction stores the activity, unit id and position, then on the UI thread
 * creates a hidden AdView, sizes it, adds it to the window and starts a request. The listener
 * keeps the adload flag current and forwards each event to the optional callback. show() makes the
 * banner visible only after a successful load, close() hides it, and isAdload() re-requests when
 * consent has changed since the last request.
 */
package game.kemco.kemcoadmob;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import game.kemco.eula2.consentSaveData;

public class syronorAdMobBanner extends syronorAdMobInit {

    /**
     * Unit id put on the AdView instead of the caller's whenever testModeFlag() is true; see
     * setUnitId.
     */
    private static final String ADMOB_BANNER_TESTCODE = "ca-app-pub-3940256099942544/6300978111";
    private Activity activity;
    private FrameLayout frameLayout;
    private AdView adView = null;
    /**
     * Set true only by onAdLoaded; cleared by InitStart, a failed load, onAdClosed and a consent
     * change seen in isAdload. show() does nothing while it is false.
     */
    private boolean adload;
    private boolean viewset;
    /**
     * Consent string read by the last loadAdRequest run; it stays null until the first request,
     * and isAdload skips its comparison while it is null.
     */
    private String consentstate;
    /**
     * Holds TOP or BOTTOM; getAdLayoutParams treats every value other than BOTTOM as TOP.
     */
    private int point;
    private syronorAdMobCallbackInterface callbackInterface;
    public void setCallbackInterface(syronorAdMobCallbackInterface callbackInterface){
        this.callbackInterface = callbackInterface;
    }
    private String adId;
    /**
     * Banner width in dp; zero or a negative value makes InitStart use the full screen width from
     * getAdSize instead.
     */
    private int setWidth = 0;
    /**
     * Passes only the numeric code, and the failure listener then also calls adErrorMessage, so
     * one failed load reaches the callback twice.
     */
    private void AdError(int errorCode){
        if(callbackInterface != null) {
            callbackInterface.adError(errorCode);
        }
    }
    public static final int TOP = 0;
    public static final int BOTTOM = 1;

    public syronorAdMobBanner(Activity activity, String UnitId){
        super(activity);
        InitStart(activity,UnitId,TOP);
    }

    public syronorAdMobBanner(Activity activity, String UnitId, int point){
        super(activity);
        InitStart(activity,UnitId,point);
    }

    public syronorAdMobBanner(Activity activity, String UnitId, int point,int setWidth){
        super(activity);
        this.setWidth = setWidth;
        InitStart(activity,UnitId,point);
    }

    /**
     * A null or empty unit id returns before any AdView exists, leaving the instance inert:
     * loadAdRequest returns early, adload stays false, and close and isAdShow check for a null
     * view.
     */
    private void InitStart(Activity activity, String UnitId,int point){
        this.activity = activity;
        frameLayout = new FrameLayout(this.activity);
        adId = UnitId;
        adload = false;
        this.point = point;
        if(adId == null)return;
        if(adId.equals("")){
            return;
        }
        this.activity.runOnUiThread(new Runnable(){
            @Override
            public void run(){
                // The view is created first because setUnitId and the size and listener calls
                // below all dereference adView.
                adView = new AdView(activity);
                adView.setBackgroundColor(Color.TRANSPARENT);
                setUnitId(adId);
                AdSize adSize = setWidth <= 0 ? getAdSize():
                        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, setWidth);
                adView.setAdSize(adSize);
                // Starts GONE so nothing appears until show() runs after a successful load.
                adView.setVisibility(View.GONE);
                activity.getWindow().addContentView(
                        adView, getAdLayoutParams());
                adView.setAdListener(adListener);
                loadAdRequest();
            }
        });
    }

    /**
     * Converts the default display's pixel width to dp, for example 1080 px at density 2.625 gives
     * 411 dp, and requests an anchored adaptive size of that width for the current orientation.
     */
    private AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int)(widthPixels / density);

            // アダプティブ バナーのインスタンスを返します
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,adWidth);
    }

    public static Point getDisplaySize (
            Activity activity
    ) {
        Display display;
        display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return(point);
    }

    public void close() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(adView != null) adView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Recomputed on every call, so show() places the banner against the current visible frame. For
     * BOTTOM, topMargin is the visible frame height minus the pixel height of getAdSize()'s
     * full-width banner; for example, a 1920 px frame and a 150 px banner give 1770.
     */
    public FrameLayout.LayoutParams getAdLayoutParams(){
        FrameLayout.LayoutParams frameLayoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        if(point == BOTTOM){
            frameLayoutParams.gravity =  Gravity.CENTER | Gravity.BOTTOM;
            Rect rect = new Rect();
            Window window = activity.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            frameLayoutParams.topMargin = (rect.bottom - rect.top) - getAdSize().getHeightInPixels(activity);
        }else{
            frameLayoutParams.topMargin = 0;
        }
        return frameLayoutParams;
    }

    public boolean isAdShow(){
        if(adView != null && adView.getVisibility() == View.VISIBLE){
            return true;
        }
        return false;
    }
    /**
     * If the saved consent string differs from the one used for the last request, the loaded ad is
     * dropped and a new request is made. This returns false until onAdLoaded fires again, and
     * before any request has run.
     */
    public boolean isAdload(){
        String lang = consentSaveData.getLanguage(activity);
        String checkstate = consentSaveData.GetConsentData(activity,lang);
        if(consentstate != null && !consentstate.equals(checkstate)) {
            adload = false;
            loadAdRequest();
        }
        return adload;
    }
    /**
     * Runs the ad callbacks; each forwards to callbackInterface only when one has been set.
     */
    private AdListener adListener = new AdListener() {
        public void onAdLoaded(){
            adload = true;
            if(callbackInterface != null){
                callbackInterface.adLoad();
            }
        }
        public void onAdFailedToLoad(LoadAdError loadAdError){
            AdError(loadAdError.getCode());
            adload = false;
            if(callbackInterface != null){
                callbackInterface.adErrorMessage(loadAdError.getCode(),loadAdError.getMessage());
            }
        }
        public void onAdOpened(){
            if(callbackInterface != null){
                callbackInterface.adOpen();
            }
        }
        // Clearing adload here makes show() wait for another onAdLoaded.
        public void onAdClosed(){
            adload = false;
            if(callbackInterface != null){
                callbackInterface.adClose();
            }
        }
        public void onAdClicked(){
            if(callbackInterface != null){
                callbackInterface.adClick();
            }
        }
    };

    /**
     * Reads the saved consent for the current language on the UI thread. If the string lacks
     * "adtargeting=true", the request carries an npa extra of "1" for non-personalized ads. The
     * string is also stored in consentstate so isAdload can notice later changes.
     */
    public void loadAdRequest(){
        if(adId == null)return;
        if(adId.equals("")){
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest request;
                String lang = consentSaveData.getLanguage(activity);
                consentstate = consentSaveData.GetConsentData(activity, lang);
                // indexOf returns -1 when the marker is absent, so this branch covers every string
                // without it.
                if(consentstate.indexOf("adtargeting=true") <= -1) {
                    Log.d("syronorAdMobBanner","adtargeting=false");
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");
                    request = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }else{
                    request = new AdRequest.Builder().build();
                }
                    adView.loadAd(request);
            }
        });
    }
    /**
     * Needs adView to exist; InitStart calls it right after creating the view.
     */
    public void setUnitId(String UnitId){
        if(testModeFlag()){
            adView.setAdUnitId(ADMOB_BANNER_TESTCODE);
        }
        else{
            adView.setAdUnitId(UnitId);
        }
    }

    /**
     * adload is read on the calling thread before posting. Inside the runnable, setGDPRAge runs
     * first, then fresh layout params, then visibility.
     */
    public void show(){
        if(adload){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setGDPRAge(activity);
                    adView.setLayoutParams(getAdLayoutParams());
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
    }
}
