// Stand-in for the User Messaging Platform SDK's ConsentInformation (not the real SDK): the consent status kept on the device.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

    class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure);

    boolean isConsentFormAvailable();

    int getConsentStatus();

    void reset();

    boolean canRequestAds();

    /** Stand-in only, for tests: the parameters of the last requestConsentInfoUpdate, or null. */
    ConsentRequestParameters getLastRequestParameters();
}
