/*
 * Translucent full-screen launch activity that settles ad consent through the User Messaging
 * Platform, then starts the activity named in the "AuthActivity" meta-data. When the
 * "syronorPlayPassFlag" meta-data is set, a KemcoBilling restore runs first, and its onClose
 * either skips consent through appStart or continues into cmpStart. cmpStart builds request
 * parameters from the manifest test settings and the saved age consent, then either loads the form
 * or proceeds directly. A dismissed form is reloaded until the status is no longer REQUIRED.
 * Failures end in a non-cancelable dialog that finishes the activity. consentInformation and
 * consentForm are static fields shared by the callbacks.
 */
package game.kemco.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import game.kemco.billing.KemcoBilling;
import game.kemco.eula2.consentSaveData;
import game.kemco.kemcoadmob.R;

public class umpMessageActivity extends Activity {

    private  Activity activity;
    public AlertDialog dialog;

    /**
     * Set in cmpStart; reset() and the form callbacks depend on that having run first.
     */
    public static ConsentInformation consentInformation;
    public static ConsentForm consentForm;

    /**
     * Class named by the "AuthActivity" meta-data, loaded without initialization; resolved in
     * cmpStart and again in appStart.
     */
    public static Class<?> startclazz;
    public static Class<? extends Activity> bootActClass;

    private static final String TAG = "umpMessageActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.ump_activity);

        activity = this;
        boolean play_pass_flag = false;
        // Any failure reading meta-data, including a missing bundle, leaves the flag false and
        // goes straight to consent.
        try {
            play_pass_flag = getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("syronorPlayPassFlag",false);
        }catch ( Exception e ) {}
        if(play_pass_flag) {

            KemcoBilling billing = new KemcoBilling(this, 0, true);
            // Only onClose acts. It posts to the UI thread before either appStart or cmpStart
            // touches the activity.
            KemcoBilling.setCallback(new KemcoBilling.SyronorBillingCallback() {
                @Override
                public void onBillingStart(){}
                @Override
                public void onBillingSuccess(String result){}
                @Override
                public void onBillingFailed(String result){}
                @Override
                public void onClose(){
                    final boolean play_pass = KemcoBilling.getPlayPassUse(activity);
                    if(play_pass){
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                appStart();
                            }
                        });
                    }else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cmpStart();
                            }
                        });
                    }
                }
            });
            billing.requestRestoreAppStart();
        }else{
            cmpStart();
        }
    }

    private void cmpStart(){

        Boolean canreset = consentSaveData.GetResetFlag(this);
        String lang = consentSaveData.getLanguage(this);
        String consent_data = consentSaveData.GetConsentData(this,lang);

        String hashId = "";
        boolean test_flag = false;
        boolean test_mode_eea = false;
        // Any exception leaves the defaults above: no test mode and an empty hashed id. If
        // Class.forName fails, startclazz keeps its earlier value.
        try {
            Bundle metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            test_flag = metaData.getBoolean("syronorFundingChoicesTestMode",false);
            hashId = metaData.getString("syronorFundingChoicesTestID");
            test_mode_eea = metaData.getBoolean("syronorFundingChoicesTestModeEEA",false);
            startclazz = Class.forName(metaData.getString("AuthActivity"), false, activity.getClassLoader());
        }catch ( Exception e ) { }
        ConsentDebugSettings debugSettings;
        ConsentRequestParameters params;
        // Test mode forces the debug geography to EEA or disabled, registers the hashed test
        // device, and never tags the user as under age.
        if(test_flag) {

            if(test_mode_eea) {
                debugSettings = new ConsentDebugSettings.Builder(this)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                        .addTestDeviceHashedId(hashId)
                        .build();
            }else{
                debugSettings = new ConsentDebugSettings.Builder(this)
                        .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED)
                        .addTestDeviceHashedId(hashId)
                        .build();
            }
            params = new ConsentRequestParameters.Builder()
                    .setTagForUnderAgeOfConsent(false)
                    .setConsentDebugSettings(debugSettings)
                    .build();
        }
        else{
            // Outside test mode, the user is tagged as under the age of consent unless the saved
            // consent contains "age=true". A string without that marker gets the under-age tag.
            if(consent_data.indexOf("age=true") <= -1) {
                params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(true)
                        .build();
            }
            else {
                params = new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();
            }
        }
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        //リセットする場合以前のConsentを破棄する
        if(canreset == true){
            consentSaveData.SaveResetFlagOFF(activity);
            consentInformation.reset();
        }

        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.getActiveNetworkInfo();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // With no form available, no form event will arrive, so the app starts at
                        // once.
                        if (consentInformation.isConsentFormAvailable()){
                            loadForm();
                        }else{//イベントがないのでそのまま突破
                            appStart();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        //状態の取得に失敗した場合
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED ||
                                consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED){
                            appStart();
                        }else {
                            formErrorMessage(formError.getErrorCode());
                        }
                    }
                }
        );
    }

    /**
     * Returns false for every key without calling Activity.onKeyDown, so Activity's default key
     * handling does not run while consent is pending.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Asks UMP directly with the given context, so it does not depend on the static
     * consentInformation having been set.
     */
    public static boolean  canRequestAds (
            Context context
    ) {

        ConsentInformation consentinformation;
        consentinformation = UserMessagingPlatform.getConsentInformation(context);
        return(consentinformation.canRequestAds());
    }

    public void reset(){
        consentInformation.reset();
    }

    public void close(){
        finish();
    }
    /**
     * Returns early while a dialog is showing, so dialogs never stack. Because the dialog can't be
     * cancelled, its button, which finishes the activity, is the only way out of a failure.
     */
    public void errorDialogView(String title,String message){
        if(dialog != null && dialog.isShowing()){
            return;
        }
        dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ump_end_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Defaults to the not-access strings. Only INTERNAL_ERROR and INVALID_OPERATION switch to the
     * UMP failure strings; every other code keeps the defaults.
     */
    public void formErrorMessage(int access_error){
        int title = R.string.err_not_access_title;
        int menu = R.string.err_not_access;
        switch(access_error){
            case FormError.ErrorCode.INTERNAL_ERROR:
            case FormError.ErrorCode.INVALID_OPERATION:
                title = R.string.err_ump_Failure_title;
                menu = R.string.err_ump_Failure;
                break;
        }
        errorDialogView(getResources().getString(title),getResources().getString(menu));
    }

    /**
     * On success the form is stored and shown only while the status is REQUIRED. Its dismissal
     * calls loadForm again, which rechecks the status, so the loop ends with appStart once consent
     * is no longer required. A load failure shows the error dialog.
     */
    public void loadForm() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentform) {
                        consentForm = consentform;
                        if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentform.show(
                                    activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            loadForm();
                                        }
                                    }
                            );
                        }else{
                            appStart();
                        }

                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure( FormError formError) {
                        formErrorMessage(formError.getErrorCode());
                    }
                }
        );
    }

    /**
     * Clears the reset flag so a later launch does not discard consent again, then resolves the
     * target class once more, keeping the earlier value if that fails.
     */
    public void appStart(){
        consentSaveData.SaveResetFlagOFF(activity);

        try {
            startclazz = Class.forName(activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("AuthActivity"), false, activity.getClassLoader());
        }catch ( Exception e ) { }
        Intent intent = new Intent(activity,startclazz);
        // NO_HISTORY keeps the started activity out of the back stack once the user leaves it, and
        // finish() below removes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        activity.startActivity(intent);

        finish();
    }
}
