// Stand-in for the Google Mobile Ads SDK's AdSize (not the real SDK): banner height is 50 dp below 468 dp wide, else 90 dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The real SDK can give any height from 50 to 90 dp, fitted to the device. This stub gives
        // only those two ends, split by width.
        return new AdSize(width < 468 ? 50 : 90);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
