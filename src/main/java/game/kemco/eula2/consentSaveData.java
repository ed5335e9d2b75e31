/*
 * Stores consent data in one private SharedPreferences file: the consent and privacy-policy page
 * text for each language, the version strings of both, a consent state for each language, the last
 * language consent was given in, and a reset flag. The static getters read through any Context, so
 * code with no instance can query the store. The instance methods read and write through the
 * Activity given to the constructor, while the reset-flag methods and the bulk state reset are
 * static. Keys for one language are a fixed prefix plus the language string, so "en" and "ja"
 * entries never share a key. Every write uses apply(), which updates the in-memory copy at once
 * and saves to disk in the background.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

//======================================================
// 同意データ保存クラス
//======================================================
public class consentSaveData {
    /**
     * Every accessor opens this one private file, so all keys below share a single namespace.
     */
    private static final String PREF = "syronor_consent";
    private static final String CONSENT_PAGE = "consent_page_";   // + 言語
    private static final String PP_PAGE = "pp_page_";             // + 言語
    private static final String CONSENT_VER = "consent_ver";
    private static final String PP_VER = "pp_ver";
    /**
     * consentStateReset also matches keys against this prefix, so any key that begins with it
     * counts as a language's consent state.
     */
    private static final String STATE = "consent_state_";        // + 言語
    private static final String LANGUAGE = "consent_language";
    private static final String RESET = "reset_flag";

    /**
     * Context for the instance methods; the static methods take a Context on each call instead.
     */
    private Activity activity;

    public consentSaveData(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        // An absent key reads as "", never null, so callers can call string methods on the result
        // directly; a stored empty value looks the same, and only GetConsent tells the two apart.
        return pref(context).getString(key, "");
    }

    private void put(String key, String value) {
        pref(activity).edit().putString(key, value).apply();
    }

    //============================================
    // 同意確認ページ・プライバシーポリシー
    //============================================
    public static String GetConsentPage(Context context, String lang) {
        return get(context, CONSENT_PAGE + lang);
    }

    public static String GetPPPage(Context context, String lang) {
        return get(context, PP_PAGE + lang);
    }

    public static String GetConsentVersion(Context context) {
        return get(context, CONSENT_VER);
    }

    public static String GetPPVersion(Context context) {
        return get(context, PP_VER);
    }

    public void SaveConsentFormPage(String page, String lang) {
        put(CONSENT_PAGE + lang, page);
    }

    public void SavePPFormPage(String page, String lang) {
        put(PP_PAGE + lang, page);
    }

    public void SaveConsentFormVersion(String ver) {
        put(CONSENT_VER, ver);
    }

    public void SavePPFormVersion(String ver) {
        put(PP_VER, ver);
    }

    //============================================
    // 同意状態
    //============================================
    /**
     * Also records lang as the language that consent was given in.
     */
    public void SaveConsentState(String lang, String state) {
        // Both keys go into one editor, so they are applied together rather than as two separate
        // writes.
        pref(activity).edit().putString(STATE + lang, state).putString(LANGUAGE, lang).apply();
    }

    public String GetConsentState(String lang) {
        return GetConsentData(activity, lang);
    }

    public static String GetConsentData(Context context, String lang) {
        return get(context, STATE + lang);
    }

    public boolean GetConsent(String lang) {
        // Tests whether the key exists, not what it holds: after SaveConsentState(lang, "") this
        // returns true while GetConsentState(lang) still returns "". Only delConsentState or
        // consentStateReset makes it false again.
        return pref(activity).contains(STATE + lang);
    }

    public void delConsentState(String lang) {
        pref(activity).edit().remove(STATE + lang).apply();
    }

    /**
     * Removes the stored state of every language. The recorded language is kept.
     */
    public static void consentStateReset(Context context) {
        // Removals are staged in one editor and take effect only at apply(), so the set of keys
        // being looped over does not change during the loop.
        SharedPreferences.Editor editor = pref(context).edit();
        for (String key : pref(context).getAll().keySet()) {
            if (key.startsWith(STATE)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    //============================================
    // 同意した言語 (無ければ "en")
    //============================================
    public static String GetLanguageData(Context context) {
        // Only SaveConsentState writes this key, so until some consent has been saved every caller
        // gets the default.
        return pref(context).getString(LANGUAGE, "en");
    }

    public static String getLanguage(Context context) {
        return GetLanguageData(context);
    }

    //============================================
    // リセットフラグ
    //============================================
    public static void SaveResetFlagON(Context context) {
        pref(context).edit().putBoolean(RESET, true).apply();
    }

    public static void SaveResetFlagOFF(Context context) {
        pref(context).edit().putBoolean(RESET, false).apply();
    }

    /**
     * The return type is boxed, but the value comes from the primitive getBoolean, so it is never
     * null; an unset flag reads as false.
     */
    public static Boolean GetResetFlag(Context context) {
        return pref(context).getBoolean(RESET, false);
    }
}
