// Stand-in for the User Messaging Platform SDK's UserMessagingPlatform (not the real SDK): consent status in the app's own SharedPreferences file, listeners called on the UI thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static final String PREFS = "ump_standin_consent";
    private static final String KEY_STATUS = "consent_status";

    private static Info info;

    private UserMessagingPlatform() {}

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    /** One instance per application context, so the last request stays readable. */
    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (info == null || info.app != app) {
            info = new Info(app);
        }
        return info;
    }

    /** Fails with INVALID_OPERATION until consent information has been requested. */
    public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener success,
            final OnConsentFormLoadFailureListener failure) {
        final Context app = context.getApplicationContext();
        if (status(app) == ConsentInformation.ConsentStatus.UNKNOWN) {
            post(new Runnable() {
                @Override
                public void run() {
                    failure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                            "Consent information has not been requested."));
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                success.onConsentFormLoadSuccess(new ConsentForm() {
                    @Override
                    public void show(Activity activity, final OnConsentFormDismissedListener listener) {
                        // No form is displayed. show marks consent OBTAINED at once and reports a
                        // dismissal with no error, where the real form waits for the user's
                        // choice.
                        setStatus(app, ConsentInformation.ConsentStatus.OBTAINED);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onConsentFormDismissed(null);
                            }
                        });
                    }
                });
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int status(Context app) {
        return prefs(app).getInt(KEY_STATUS, ConsentInformation.ConsentStatus.UNKNOWN);
    }

    private static void setStatus(Context app, int status) {
        prefs(app).edit().putInt(KEY_STATUS, status).commit();
    }

    private static class Info implements ConsentInformation {
        private final Context app;
        private ConsentRequestParameters lastParams;

        Info(Context app) {
            this.app = app;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                final OnConsentInfoUpdateSuccessListener success, final OnConsentInfoUpdateFailureListener failure) {
            lastParams = params;
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            if (network == null || !network.isConnected()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        failure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR,
                                "No network connection."));
                    }
                });
                return;
            }
            // Unlike the real SDK, which can answer NOT_REQUIRED depending on region, every
            // successful update here leaves consent REQUIRED until a form has been shown.
            if (status(app) != ConsentStatus.OBTAINED) {
                setStatus(app, ConsentStatus.REQUIRED);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    success.onConsentInfoUpdateSuccess();
                }
            });
        }

        /** A form is waiting only while consent is REQUIRED, that is until one has been shown. */
        @Override
        public boolean isConsentFormAvailable() {
            return status(app) == ConsentStatus.REQUIRED;
        }

        @Override
        public int getConsentStatus() {
            return status(app);
        }

        @Override
        public void reset() {
            prefs(app).edit().remove(KEY_STATUS).commit();
        }

        @Override
        public boolean canRequestAds() {
            int s = status(app);
            return s == ConsentStatus.OBTAINED || s == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public ConsentRequestParameters getLastRequestParameters() {
            return lastParams;
        }
    }
}
