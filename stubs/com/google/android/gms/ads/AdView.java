// Stand-in for the Google Mobile Ads SDK's AdView (not the real SDK): a plain view that answers each load on the UI thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private AdRequest lastAdRequest;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** The request given to the last loadAd call, or null before any load. */
    public AdRequest getLastAdRequest() {
        return lastAdRequest;
    }

    /** A well-formed unit id loads; anything else fails with ERROR_CODE_INVALID_REQUEST. */
    public void loadAd(AdRequest request) {
        lastAdRequest = request;
        final String id = adUnitId;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) return;
                // The real SDK fetches an ad over the network and can fail for other reasons. Here
                // only the form of the unit id decides the result.
                if (id != null && id.matches("ca-app-pub-\\d+/\\d+")) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                            "Invalid ad unit id: " + id));
                }
            }
        });
    }
}
