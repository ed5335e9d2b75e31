// Stand-in for the Google Mobile Ads SDK's AdMob adapter class (not the real SDK): only its Class object is used, as the key of request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
