/*
 * Shows a consent page in a WebView and, once the user agrees, starts the next activity named in
 * manifest meta-data. onCreate seeds stored pages from bundled assets when the English pages are
 * missing. It then chains two network fetches: the consent page first, and the privacy policy only
 * if the consent fetch returned text. The last callback calls initCompleted. initCompleted merges
 * any downloaded text into storage through update, picks a language that has stored pages, and
 * either calls complet at once when consent is already saved or shows the page. The page's
 * JavaScript calls Agree, Disagree or Viewprivacypolicy.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.support.Main;

import game.kemco.eula.R;
import game.kemco.utility.DebugLog;
import game.kemco.utility.system;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ConsentActivity extends Activity {

    private static final String TAG = "ConsentActivity";

    /**
     * Written to by update and the JavaScript Agree callback, so it must be created before
     * defaultDataSet runs in onCreate.
     */
    private consentSaveData savedata;

    private LinearLayout progressbarLayout;
    private WebView webview;
    private Activity activity;
    private syronorConsentGet kemcoconsentGet;
    private syronorEulaClass2Get kemcoeulaclass2;
    /**
     * Holds the raw downloaded consent text until initCompleted, which replaces it with the stored
     * page for the chosen language.
     */
    private String consentHtmlStr;
    /**
     * Like consentHtmlStr, this ends up as the per-language policy page that Viewprivacypolicy
     * hands to EulaActivity2.
     */
    private String privacypolicyHtmlStr;
    /**
     * Set only in initCompleted, and read afterwards by complet and by the JavaScript callbacks.
     */
    private String language;
    private boolean initFlag;
    private boolean resetFlag;
    private static messageDialog message = null;
    private static ppresetDialog ppreset = null;
    private Toast toast;

    /**
     * Returns the lines from the first one containing start through the next one containing end,
     * inclusive, each ending in "\n". If start and end share a line, only that line is returned.
     * If start is absent the result is "", and if end is absent the rest of the text is kept.
     */
    private String parseFormPage(String htmlStr,String start,String end){
        String ret = "";
        ByteArrayInputStream bis;
        try {
            bis = new ByteArrayInputStream(htmlStr.getBytes("utf-8"));
            InputStreamReader in2 = new InputStreamReader(bis, "utf-8");
            BufferedReader br2 = new BufferedReader(in2);
            String ll;
            StringBuffer buffer = new StringBuffer();
            boolean saveflag = false;
            while ((ll = br2.readLine()) != null) {
                if(ll.indexOf(start) != -1){
                    saveflag = true;
                }
                if(saveflag){
                    buffer.append(ll + "\n");
                    if(ll.indexOf(end) != -1){
                        break;
                    }
                }
            }
            ret = buffer.toString();
        }catch (Exception e) {
            DebugLog.Log(TAG, "test 1");
            // On failure an error dialog whose button closes the activity is shown, and "" is
            // returned.
            errorDialogView(this.activity.getString(R.string.err_not_access_title), this.activity.getString(R.string.err_not_access));
        }
        return ret;
    }

    /**
     * Splits text into a header line and a body. Example: "page_ver=1_en\n<p>a</p>" gives
     * {"page_ver=1_en", "<p>a</p>\n"}.
     */
    private String[] parseHtml(String htmlStr){
        String ret[] = { "","" };
        ByteArrayInputStream bis;
        try {
            bis = new ByteArrayInputStream(htmlStr.getBytes("utf-8"));
            InputStreamReader in2 = new InputStreamReader(bis, "utf-8");
            BufferedReader br2 = new BufferedReader(in2);
            String ll;
            StringBuffer buffer = new StringBuffer();
            while ((ll = br2.readLine()) != null) {
                // While ret[0] is still "", each line is taken as the header, so leading blank
                // lines are dropped rather than added to the body.
                if(ret[0].equals("")){
                    ret[0] = ll;
                }else{
                    buffer.append(ll + "\n");
                }
            }
            ret[1] = buffer.toString();

        }catch (Exception e) {
            return ret;
        }
        return ret;
    }

	/**
	 * Any failure, including a missing asset, yields "", which callers treat as "no data".
	 */
	public static String LoadAssets(Activity act, String filename){
		String str = "";
        StringBuffer buffer = new StringBuffer();
		try {
			InputStream in = act.getAssets().open(filename);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String lineBuffer;
	    	while( (lineBuffer = reader.readLine()) != null ) { 
	    		buffer.append(lineBuffer + "\n"); 
            }
	    	if (in != null){
	    		in.close();
	    	}
			reader.close();
			str = buffer.toString();
		}catch(Exception e) {
			return "";
		}
		return str;
	}

    /**
     * Clears the stored state and marks a reset before launching. SYRONOR_RESET becomes resetFlag in
     * onCreate, and complet() then forwards it as SYRONOR_UMP_RESET.
     */
    public static final void showResetConsentForm(Activity act) {
        consentSaveData.consentStateReset(act);
        consentSaveData.SaveResetFlagON(act);
        Intent intent = new Intent(act, ConsentActivity.class);
        intent.putExtra("SYRONOR_RESET", true);
        act.startActivity(intent);
    }

    public static void showResetConsentMessage(Activity act) {
        new messageDialog(act).consentDialogView("", act.getString(R.string.consent_reset_form_message));
    }

    public static void showchoiceDialogView(Activity act) {
        new ppresetDialog(act).choiceDialogView();
    }

    /**
     * Each argument is a version header line followed by HTML holding one marked section per
     * language. The header lists entries of the form version_language, separated by commas.
     */
    public void update(String cstr,String pstr){
        String eula_ver = "";
        String consent_ver = "";
        String pp_t1 = "";
        String text_t1 = "";

        // A header starting with page_ver=99999999 is ignored, as is any text lacking the header,
        // leaving consent_ver empty so the consent branch below is skipped.
        if(cstr.startsWith("page_ver=") && !cstr.startsWith("page_ver=99999999")) {
            String cHtml[] = parseHtml(cstr);
            consent_ver = cHtml[0].replace("page_ver=", "");
            cHtml[0] = consent_ver;
            text_t1 = cHtml[1];
            DebugLog.Log(TAG, "cHtml[0]="+cHtml[0]);
            DebugLog.Log(TAG, "cHtml[1]="+cHtml[1]);
        }
        if(pstr.startsWith("eula_ver=") && !pstr.startsWith("eula_ver=99999999")) {
            String pHtml[] = parseHtml(pstr);
            eula_ver = pHtml[0].replace("eula_ver=", "");
            pHtml[0] = eula_ver;
            pp_t1 = pHtml[1];
            DebugLog.Log(TAG, "pHtml[0]="+pHtml[0]);
            DebugLog.Log(TAG, "pHtml[1]="+pHtml[1]);
        }
        if(consent_ver.equals("") != true && text_t1.equals("") != true) {
            DebugLog.Log(TAG, "consentVer="+consent_ver);
            DebugLog.Log(TAG, "consentSaveData.GetConsentVersion="+consentSaveData.GetConsentVersion(activity));
            String v1[] = consent_ver.split(",");
            String currentver[] = consentSaveData.GetConsentVersion(activity).split(",");
            // For each incoming entry, a stored entry for the same language is blanked out, and a
            // different version also deletes that language's saved consent. Entries that do not
            // split into exactly two parts are skipped.
            for (int i = 0; i < v1.length; i++) {
                String v0[] = v1[i].split("_");
                if (v0.length == 2) {
                    for (int j = 0; j < currentver.length; j++) {
                        String s0[] = currentver[j].split("_");
                        if(s0.length == 2 && v0[1].equals(s0[1]) == true) {
                            if (!v0[0].equals(s0[0])) {
                                savedata.delConsentState(v0[1]);
                            }
                            DebugLog.Log(TAG, "delconsent sver=" + currentver[j]);
                            currentver[j] = "";
                        }
                    }
                    // Each language's page is cut from the body between its own marker comment and
                    // the next end marker, then stored under that language.
                    String pt2 = "<!--eula_agreement_confirmation_" + v0[1] + ".html-->";
                    String pt3 = "<!--end-->";
                    String updateConsentForm = parseFormPage(text_t1,pt2,pt3);

                    DebugLog.Log(TAG, "v1[" + i + "]-1=" + v0[1]);
                    DebugLog.Log(TAG, "updateConsentForm=" + updateConsentForm);
                    savedata.SaveConsentFormPage(updateConsentForm, v0[1]);
                }
            }
            // Rebuilds the version list as the untouched stored entries followed by the incoming
            // list. Example: stored "1_en,1_ja" and incoming "2_en" blanks "1_en", deletes the en
            // consent, and saves "1_ja,2_en".
            String consentVerTmp = "";
            for (int i = 0; i < currentver.length; i++) {
                if(currentver[i].equals("") != true) {
                    DebugLog.Log(TAG, "sver=" + currentver[i]);
                    consentVerTmp += currentver[i] + ",";
                }
            }
            consentVerTmp += consent_ver;
            DebugLog.Log(TAG, "SaveVersion="+consentVerTmp);
            savedata.SaveConsentFormVersion(consentVerTmp);
        }
        if(eula_ver.equals("") != true && pp_t1.equals("") != true) {
            DebugLog.Log(TAG, "ppVer="+eula_ver);
            String v1[] = eula_ver.split(",");
            String currentver[] = consentSaveData.GetPPVersion(activity).split(",");
            for (int i = 0; i < v1.length; i++) {
                String v0[] = v1[i].split("_");
                if (v0.length == 2) {
                    for (int j = 0; j < currentver.length; j++) {
                        String s0[] = currentver[j].split("_");
                        if(s0.length == 2 && v0[1].equals(s0[1]) == true) {
                            if (!v0[0].equals(s0[0])) {
                                // A changed policy version also clears that language's saved
                                // consent, so the user is asked again.
                                savedata.delConsentState(v0[1]);
                            }
                            DebugLog.Log(TAG, "delpp sver=" + currentver[j]);
                            currentver[j] = "";
                        }
                    }
                    String pt2 = "<!--eula_"+ v0[1] +".html-->";
                    String pt3 = "<!--end-->";
                    String updateppForm = parseFormPage(pp_t1,pt2,pt3);

                    DebugLog.Log(TAG, "v1[" + i + "]-1=" + v0[1]);
                    DebugLog.Log(TAG, "updateppForm=" + updateppForm);
                    savedata.SavePPFormPage(updateppForm, v0[1]);
                }
            }
            String ppverTmp = "";
            for (int i = 0; i < currentver.length; i++) {
                if(currentver[i].equals("") != true) {
                    ppverTmp += currentver[i] + ",";
                }
            }
            ppverTmp += eula_ver;
            DebugLog.Log(TAG, "SavePPVersion="+ppverTmp);
            savedata.SavePPFormVersion(ppverTmp);

            // Whenever policy pages are stored, the reset flag is switched on, as
            // showResetConsentForm also does.
            consentSaveData.SaveResetFlagON(activity);
        }
    }

    /**
     * Seeds stored pages from bundled assets, chosen by manifest meta-data. syronorPlayPassFlag wins
     * over syronorAdMobFlag. Every exception is swallowed, including missing meta-data, which leaves
     * stored data unchanged.
     */
    public void defaultDataSet(){
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            int syronorAdMobFlag = bundle.getInt("syronorAdMobFlag", 0);
            int syronorPlayPassFlag = 0;
            if (bundle.getBoolean("syronorPlayPassFlag", false)) {
                syronorPlayPassFlag = 1;
            }
            String cstr = "";
            String pstr = "";

            // The flags pick one of three bundled consent pages.
            if(syronorPlayPassFlag == 1) {
                cstr = LoadAssets(ConsentActivity.this, "confirmation_page_2.htm");
            }else if(syronorAdMobFlag == 1) {
                cstr = LoadAssets(ConsentActivity.this, "confirmation_page_1.htm");
            }else{
                cstr = LoadAssets(ConsentActivity.this, "confirmation_page_0.htm");
            }
            // The policy asset is read only when a consent asset was found, and update runs only
            // when both are non-empty.
            if(cstr.isEmpty() == false) {
                pstr = LoadAssets(ConsentActivity.this, "syronor_eula.html");
            }
            if(cstr.isEmpty() == false && pstr.isEmpty() == false) {
                DebugLog.Log("defaultDataSet"," set");
                update(cstr,pstr);
            }
        }catch (Exception e) {
        }
    }

    public void close() {
        activity.finish();
    }

    public void complet(){
        // This is the string Agree saved for the current language. Its content decides whether the
        // FundingChoices step is skipped.
        String tmp = savedata.GetConsentState(language);
    	
    	DebugLog.Log(TAG, "save="+ tmp);
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if(bundle != null) {
                int syronorAdMobFlag = bundle.getInt("syronorAdMobFlag", 0);
                // The FundingChoices activity is used only when syronorAdMobFlag is 1 and the
                // saved answer lacks FundingChoicesSkip=true. Otherwise the AuthActivity named in
                // meta-data is started.
                if(syronorAdMobFlag == 1 && tmp.indexOf("FundingChoicesSkip=true") == -1) {
                    String c = bundle.getString("FundingChoicesActivity");
                    // Class names come from meta-data strings. A missing key or unknown class
                    // throws, and the exception is swallowed, so nothing is started but the
                    // activity still finishes.
                    Class c2 = Class.forName(c, false, activity.getClassLoader());
                    Intent intent = new Intent(this, c2);
                    if (resetFlag) {
                        intent.putExtra("SYRONOR_UMP_RESET", true);
                    }
                    activity.startActivity(intent);
                }else{
                    String c = bundle.getString("AuthActivity");
                    Class c2 = Class.forName(c, false, activity.getClassLoader());
                    Intent intent = new Intent(this, c2);
                    activity.startActivity(intent);
                }
            }
        }catch (Exception e) {
        }
        // Runs in every case, including null meta-data and a failed launch.
        activity.finish();
    }

    public void initCompleted(){
        initFlag = true;
        // Downloaded text is merged only when both fetches returned something. Otherwise the
        // previously stored or asset-seeded data is used unchanged.
        if(consentHtmlStr.equals("") != true && privacypolicyHtmlStr.equals("") != true) {
            DebugLog.Log(TAG, "eula2GetCompleted html get");
            update(consentHtmlStr, privacypolicyHtmlStr);
        }
        Locale sysLocale;
        sysLocale = system.getSystemLocal(activity);
		language = sysLocale.getLanguage();
        // Chinese in Taiwan or Hong Kong maps to the zh-Hant page key.
        if(language.equals("zh")) {
            String cou = sysLocale.getCountry();
            if (cou.equals("TW") || cou.equals("HK")) {
                language = "zh-Hant";
            }
        }
		DebugLog.Log(TAG, "language1="+ language);

        String ver = consentSaveData.GetConsentVersion(activity);

        // The check is a substring search over the whole stored version list. Example: with
        // "1_en,1_ja", a locale of fr falls back to en. If "en" is absent too, ja is used.
        int code = ver.indexOf(language);
        if(code == -1){
            language = "en";
            if(ver.indexOf("en") == -1){
                language = "ja";
            }
        }
        DebugLog.Log(TAG, "language2="+ language);

        // The fields now hold the single-language pages instead of the raw downloads.
        consentHtmlStr = consentSaveData.GetConsentPage(activity, language);
        privacypolicyHtmlStr = consentSaveData.GetPPPage(activity, language);

        // An existing saved consent skips the page entirely and forwards at once.
        if( savedata.GetConsent(language) == false ){
            if( consentHtmlStr.isEmpty() || privacypolicyHtmlStr.isEmpty()){
                //保存されていない場合エラー
                DebugLog.Log(TAG, "test 2");
                // No stored page for the chosen language leaves only the error dialog, whose
                // button closes the activity.
                errorDialogView(this.activity.getString(R.string.err_not_access_title), this.activity.getString(R.string.err_not_access));
            }
            else {
                openWebView(consentHtmlStr);
            }
        }else{
            complet();
        }
    }

    /**
     * The page calls Agree, Disagree and Viewprivacypolicy through the "syronorEulaAndroid" object,
     * which needs JavaScript enabled.
     */
    public void openWebView(String text){
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebChromeClient(new WebChromeClient());
        webview.addJavascriptInterface(new JavaScriptInterface(), "syronorEulaAndroid");
        // The HTML is loaded from the string with no base URL.
        webview.loadDataWithBaseURL(null, text, "text/html; charset=utf-8", null, null);
        // スクロールバーを表示する場所を設定します。
        webview.setVerticalScrollBarEnabled(true);
        // 水平スクロールバーの表示設定をします。
        webview.setHorizontalFadingEdgeEnabled(true);

        // WebView を表示します。
        webview.setVisibility(View.VISIBLE);
    }

    protected void onCreate(Bundle savedInstanceState) {
        Main.Start(this);

        super.onCreate(savedInstanceState);

        //画面タイトルの非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Fullscreen is requested here, and onResume also hides the system bars.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    	//透明にする
	        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        activity = this;
        Intent rintent = getIntent();
        // The flag is true only when launched through showResetConsentForm, and complet passes it
        // on.
        resetFlag = rintent.getBooleanExtra("SYRONOR_RESET", false);

        savedata = new consentSaveData(activity);

        //データが無い場合の対処
        String ltmp = consentSaveData.GetPPPage(activity, "en");
        String pstr = consentSaveData.GetConsentPage(activity, "en");
        // Only the English pages are checked. If either is missing, the bundled assets are stored
        // before any network fetch.
        if( ltmp.isEmpty() || pstr.isEmpty()){
            defaultDataSet();
        }

        setContentView(R.layout.consent_activity);

        progressbarLayout = findViewById(R.id.progressBarLayout);
        webview = findViewById(R.id.consent_webview);

        // Starting at "" lets the equals checks in the callbacks and initCompleted run even when a
        // fetch delivers null.
        initFlag = false;
        consentHtmlStr = "";
        privacypolicyHtmlStr = "";
        // The fetch is given the stored consent version. The callbacks chain the consent fetch,
        // then the policy fetch, then initCompleted, so initCompleted runs once per path.
        kemcoconsentGet = new syronorConsentGet(activity, consentSaveData.GetConsentVersion(activity)) {
            @Override
            public void connectCompleted(String text) {
                DebugLog.Log(TAG, "connectCompleted=\"\\n\"" + text);
                // A null result leaves the field at "", which skips the policy fetch below.
                if (text != null) {
                    consentHtmlStr = text;
                }
            }

            @Override
            public void consentGetCompleted() {
                DebugLog.Log(TAG, "consentGetCompleted - Completed");

                // Without consent text the policy fetch is skipped and initCompleted runs with
                // privacypolicyHtmlStr still "".
                if (consentHtmlStr.equals("") != true) {
                    String ppver = consentSaveData.GetPPVersion(activity);

                    //プライバシーポリシー
                    kemcoeulaclass2 = new syronorEulaClass2Get(activity, ppver) {
                        @Override
                        public void connectCompleted(String text) {
                            DebugLog.Log(TAG, "eulaCompleted(eula)=\"\\n\"" + text);
                            if (text != null) {
                                privacypolicyHtmlStr = text;
                            }
                        }
                        @Override
                        public void eula2GetCompleted() {
                            initCompleted();
                        }
                    };
                } else {
                    initCompleted();
                }
            }
        };
    }
    
    protected void onDestroy() {
        super.onDestroy();
    }


    public void errorDialogView(String title,String text){
        // Only one error dialog is kept showing. Later errors are ignored while it is visible.
        if(dialog != null && dialog.isShowing()){
            return;
        }
        // 確認ダイアログの生成
        dialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.eula_end_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK ボタンをタップした時の処理
                        close();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public AlertDialog dialog;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so it cannot dismiss the consent screen. Any previous toast is
        // cancelled first so toasts do not queue up. Other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(toast != null) {
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(this, R.string.toast_mes_backkey, Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }
        return false;
    }

    protected void onPause() {
        super.onPause();
        // Cancels any pending back-key toast so it does not outlive the screen.
        if(toast != null) {
            toast.cancel();
            toast = null;
        }

    }
    /**
     * 復帰時
     */
    @Override
    protected void onResume(){
        super.onResume();
        // Immersive mode is applied again on every resume.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Registered on the WebView as syronorEulaAndroid, so the page's script calls these methods by
     * name.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void Agree(String msg){
            // The page's message is stored as-is for the current language, and complet then reads
            // it back.
            savedata.SaveConsentState(language,msg);
            complet();
        }
        @JavascriptInterface
        public void Disagree(String msg){
            // Leaves without saving anything, so the page is shown again next time.
            close();
        }
        @JavascriptInterface
        public void Viewprivacypolicy(String msg){
            // Passes the per-language policy page chosen in initCompleted.
            EulaActivity2.showPrivacyPolicy(activity,privacypolicyHtmlStr,language);
        }
    }

}
