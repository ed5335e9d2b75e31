/*
 * Initializes the Mobile Ads SDK each time an instance is built and offers two settings helpers.
 * The first reads a test-mode flag from manifest meta-data. The second sets the under-age tag from
 * the stored consent state. setGDPRAge reads the language that consent was last recorded in and
 * then only that language's state string, so a state saved under any other language is never
 * consulted.
 */
package game.kemco.kemcoadmob;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import game.kemco.eula2.consentSaveData;

/**
 * Base of the ad classes: starts the ad SDK and holds the shared settings.
 */
public class syronorAdMobInit {

    /**
     * Used only by testModeFlag; setGDPRAge takes its own Activity argument.
     */
    private Activity activity;

    public syronorAdMobInit(Activity activity){
        this.activity = activity;
        MobileAds.initialize(activity);
    }

    /**
     * Reads the syronorAdMobTestMode meta-data. Missing or unreadable meta-data means false.
     */
    public boolean testModeFlag(){
        boolean test_flag = false;
        try {
            test_flag = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("syronorAdMobTestMode",false);
        }catch ( Exception e ) {}
        return test_flag;
    }

    /**
     * A consent string without "age=true" tags ad requests as under the age of consent.
     */
    public void setGDPRAge(Activity activity){
        String lang = consentSaveData.getLanguage(activity);
        // When no state is stored this is "", which does not contain "age=true", so such a user is
        // tagged as under age.
        String consentstate = consentSaveData.GetConsentData(activity, lang);
        int tag = RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE;
        if(consentstate.indexOf("age=true") <= -1) {
            tag = RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE;
        }
        // Starts from the current global configuration, so settings already on it are kept and
        // only the age tag changes.
        MobileAds.setRequestConfiguration(MobileAds.getRequestConfiguration().toBuilder()
                .setTagForUnderAgeOfConsent(tag)
                .build());
    }
}
