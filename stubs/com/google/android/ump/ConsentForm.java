// Stand-in for the User Messaging Platform SDK's ConsentForm (not the real SDK): a form that can be shown once loaded.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
