/*
 * Downloads rectangle ad definitions and their images for English and Japanese, then shows one ad
 * as a full-screen popup that counts down before it can be closed. adUpdate fetches JSON for
 * English and hands it to jsonParse, which gets image URLs from the matching syronorAdManage.
 * imgUpdate then downloads those images one after another; once all are in, it stores the JSON and
 * images and starts the Japanese fetch. show picks a language from the device locale, checks the
 * ad's end day and fills the popup that createPopupWindow built, after which closeRunnable ticks
 * each second until the close button appears. Closing goes through del, which fires Unity and
 * interface callbacks, and the popup's dismiss listener resets the shared isAdShow, isAdClose and
 * isAdCloseNow flags.
 */
package game.syronor.kemcoad;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves one activity: init stores it and builds the popup, and the other methods use
 * popupWindow, adData_en and adData_ja without null checks, so init must have run first.
 */
public class syronorAd {
    private final static String tag = "syronorAd";

    private static final String LANG_EN = "&lang=en";
    private static final String LANG_JA = "&lang=ja";
    private static final String OS = "p=android";
    private static final String UPDATE = "https://www.adserver.example/ad/rectangle/get_ad.php?";
    // テスト時アドレス
    private static final String UPDATE_TEST = "https://www.adserver.example/ad/rectangle_test/get_ad.php?";

    /**
     * Language of the fetch in progress, shared by adUpdate, jsonParse and imgUpdate, which branch
     * on this field rather than on their own language parameters.
     */
    private int loadlanguage = 0;
    private static final int LANGUAGE_EN = 0;
    private static final int LANGUAGE_JA = 1;

    private int				viewmode = 1;

    private static final int VIEW_VISIBLE = 0;
    private static final int VIEW_START = 1;

    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int FP = ViewGroup.LayoutParams.MATCH_PARENT;

    // 表示時間デフォルト値
    final Handler handler = new Handler();
    /**
     * limitcount is the seconds before the ad may be closed and is replaced per ad by
     * getDisplayTime; countdown counts the ticks closeRunnable has run and is reset to 0 in show.
     */
    private static final int AD_TIMER = 3;    // 広告時間カウント
    private int limitcount = AD_TIMER;
    private int countdown = 0;

    // ＡＰＩ広告取得用
    private String jsonstr;

    // 広告の画像URL
    List<String> urllist;
    /**
     * Bitmaps decoded so far for the current language, in URL order; handed to setAdImageList when
     * the last one arrives, or cleared at once when any download fails to decode.
     */
    private List<Bitmap> advImage = new ArrayList<Bitmap>();
    // ジャンプ先URL
    public String jumpurl = "";

    // テストモードか
    private boolean test = false;

    // 背景色
    private static final int GRAY = Color.argb(128, 128, 128, 128);
    /**
     * Backdrop tints chosen by the ad's background color name; all three use alpha 128, and GRAY
     * is the fallback for any non-empty name other than white or black.
     */
    private static final int BLACK = Color.argb(128, 0, 0, 0);
    private static final int WHITE = Color.argb(128, 255, 255, 255);

    private Activity mainActivity;
    /**
     * Set to this in init; the download callbacks reach the instance through it, and adUpdate's
     * callback skips parsing while it is null.
     */
    private syronorAd selfRef;

    /**
     * Language picked by the last show call; the Runnable posted by show reads this field when it
     * runs, not the argument.
     */
    private int showlocalno = 0;

    private syronorAdCallbackInterface callbackInterface;

    // 広告データ本体
    private syronorAdManage adData_en;
    private syronorAdManage adData_ja;

    // 広告表示
    private PopupWindow popupWindow; //ポップアップWindow
    /**
     * isAdShow is true from the end of show's setup until dismiss; isAdClose becomes true when the
     * countdown ends and gates Dismiss; isAdCloseNow blocks repeat del calls while a dismiss is
     * pending.
     */
    public boolean isAdShow = false; // 広告が表示中か
    public boolean isAdClose = false; // 広告が閉じられる状態か
    public boolean isAdCloseNow = false; // 広告を閉じている最中か

    // デバッグ表示
    public void debugLog(String logdata){
        // Logs only in test mode.
        if (test == true) {
            Log.d("syronorAd",logdata);
        }
    }

    // 表示画像更新
    private int imgdlCnt;

    /**
     * Downloads the urllist entry at imgdlCnt and calls itself again from the callback for the
     * next one, so images are fetched strictly one at a time. Example with three URLs: indexes 0,
     * 1 and 2 are requested in turn, and after the third bitmap imgdlCnt is 3, which reaches
     * urllist.size() and commits the set.
     */
    private void imgUpdate(final int language) {
        if(mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // 画像ＤＬ処理
                    imageDL dl = new imageDL(new imageDL.imageGetCallback() {
                        @Override
                        public void onCancelled() {
                        }
                        @Override
                        public void onPostExecute(byte[] bt) {
                            Bitmap bmp = null;
                            // Null bytes or a decode failure leave bmp null, which takes the
                            // failure branch below.
                            if( bt != null ) {
                                try {
                                    bmp = BitmapFactory.decodeByteArray(bt, 0, bt.length);
                                }
                                catch( IllegalArgumentException e ){
                                    bmp = null;
                                }
                            }
                            if( bmp != null ) {
                                // 画像をセット
                                selfRef.advImage.add(bmp);
                                imgdlCnt++;
                                if(imgdlCnt >= urllist.size()){
                                    debugLog("imgUpdate OK:" + loadlanguage);
                                    // The JSON saved in tmpjson is parsed and saved together with
                                    // the images only here, once every image of the language has
                                    // arrived.
                                    if(loadlanguage == LANGUAGE_JA) {
                                        // 日本語
                                        adData_ja.updateParse(tmpjson);
                                        // 画像とＪＳＯＮ
                                        adData_ja.setAdImageList(selfRef.advImage);
                                        adData_ja.saveData(tmpjson);
                                        advImage.clear();
                                        debugLog("adid_ja=" + adData_ja.getAdid());
                                    }else {
                                        // 英語
                                        adData_en.updateParse(tmpjson);
                                        // 画像とＪＳＯＮ
                                        adData_en.setAdImageList(selfRef.advImage);
                                        adData_en.saveData(tmpjson);
                                        advImage.clear();
                                        // 次は日本語情報取得
                                        loadlanguage = LANGUAGE_JA;
                                        adUpdate(loadlanguage);
                                        debugLog("adid_en=" + adData_en.getAdid());
                                    }
                                    if(callbackInterface != null){
                                        // language is the argument fixed when this download
                                        // started, so the English commit reports LANGUAGE_EN even
                                        // though loadlanguage was just switched to LANGUAGE_JA.
                                        callbackInterface.adUpLoad(language);
                                    }

                                }else{
                                    // 残りの画像ＤＬ
                                    imgUpdate(loadlanguage);
                                }
                            }else{
                                // 読み込んだデータが間違っていた
                                advImage.clear();
                            }
                        }
                    });
                    // imgdlCnt selects the URL; it is reset to 0 only in jsonParse.
                    dl.execute(urllist.get(imgdlCnt));

                }
            });
        }
    }

    /**
     * JSON text of the current language's fetch, held until its images are in.
     */
    String tmpjson;
    //　ｊｓｏｎ解析　
    private void jsonParse(String data, int language) {
        // json解析
        imgdlCnt = 0;
        tmpjson = data;
        if(loadlanguage == LANGUAGE_JA) {
            urllist = adData_ja.jsonImgList(data);
        } else {
            urllist = adData_en.jsonImgList(data);
        }

        // If the JSON yields no image URLs, nothing further happens: the data is neither parsed
        // nor saved, and after an English fetch the Japanese one never starts.
        if(urllist != null && urllist.size()>0 ){
            // 画像データＤＬ
            imgUpdate(loadlanguage);
        }
    }

    // json ＤＬ
    private void adUpdate(final int language){
        // The query language comes from loadlanguage, and the fetched text goes to jsonParse.
        if(mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // ＤＬ
                    jsonGet dlajson = new jsonGet(new jsonGet.jsonGetCallback() {
                        @Override
                        public void onCancelled() {
                        }

                        @Override
                        public void onPostExecute(String txt) {
                            // A null result ends the chain for this language without touching
                            // stored data.
                            if (txt != null) {
                                // jsonテキストを解析
                                if (selfRef != null) {
                                    selfRef.jsonParse(txt, loadlanguage);
                                }
                            }
                        }
                    });
                    String link_language;
                    if(loadlanguage == LANGUAGE_JA){
                        // 日本語
                        link_language = LANG_JA;
                    }else{
                        // 英語
                        link_language = LANG_EN;
                    }
                    String link = UPDATE;
                    if( test == true ) {
                        link = UPDATE_TEST;
                    }
                    // Example: in English mode the query becomes p=android&lang=en, appended after
                    // the endpoint's question mark.
                    link = link + OS + link_language;
                    debugLog("testMode link=" + link);

                    dlajson.execute(link);
                }
            });
        }
    }



    // 広告更新チェック
    public void adUpdate(){
        // Always starts with English; Japanese follows only after all English images load.
        loadlanguage = LANGUAGE_EN;
        adUpdate(loadlanguage);
    }

    // 初期設定
    public void init(Activity activity, Boolean testMode) {
        // Resets the visibility flags and builds the popup for this activity.
        mainActivity =activity;
        selfRef =this;
        isAdShow =false;
        isAdClose =false;
        isAdCloseNow =false;
        // Test mode selects the test endpoint, enables debugLog and lets setId_en and setId_ja
        // choose the shown ad; the flag is also passed to both syronorAdManage objects.
        if(testMode){
            test = testMode;
            debugLog("testMode Init");
            // テスト時
            adData_en = new syronorAdManage(mainActivity, "en", testMode);
            adData_ja = new syronorAdManage(mainActivity, "ja", testMode);
        } else {
            adData_en = new syronorAdManage(mainActivity, "en");
            adData_ja = new syronorAdManage(mainActivity, "ja");
        }

        createPopupWindow(mainActivity);
    }

    // コンストラクタ
    public syronorAd(Activity activity) {
        // Not in test mode.
        init(activity,false);
    }

    // コンストラクタ
    public syronorAd(Activity activity, Boolean testMode) {
        init(activity,testMode);
    }

    // 広告を表示するか
    public void show() {
        Locale curLocale = Locale.getDefault();
        // Japanese only when the default locale's language is Japanese; every other locale gets
        // English.
        boolean isJa = curLocale.getLanguage().equals(Locale.JAPANESE.getLanguage());
        int showlanguage = 0;
        if(isJa){
            showlanguage = LANGUAGE_JA;
        }else{
            showlanguage = LANGUAGE_EN;
        }
        show(showlanguage);
    }


    // UnityにCallBackする
    public static void UnitySendMessageCall(String name, String method, String mes) {
        // コールバック
        if( name == null || !name.isEmpty() ) {
            // The call is skipped when name or method is an empty string but attempted when either
            // is null; with the default empty callback names nothing is sent until a setter is
            // called.
            if( method == null || !method.isEmpty()) {
                // UnityPlayer is looked up by reflection so the class runs without Unity present;
                // any failure, including a missing class, is swallowed.
                try {
                    Class<?> unityPlayerClass;
                    unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                    Method unitysendmsg = unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                    unitysendmsg.invoke(null, name, method, mes);
                } catch( Exception e ) {
                    // nop.
                }
            }
        }
    }

    // 指定の言語があれば
    private void show(int showLang) {
        // 表示中でなければ表示日期間チェック
        boolean endCheck = false;
        // The end-day check runs only while the popup is hidden; if an ad is already showing,
        // endCheck stays false and the whole call does nothing.
        if( popupWindow.isShowing() == false ) {
            if( showLang == LANGUAGE_JA ) {
                endCheck = adData_ja.endDayCheck();
            } else {
                endCheck = adData_en.endDayCheck();
            }
        }

        // 広告を表示する
        if(popupWindow.isShowing() == false && endCheck) {
            // 言語情報を保存
            showlocalno = showLang;
            if(mainActivity != null) {
                // Reset before posting so closeRunnable starts counting from zero.
                countdown = 0;
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // 表時間セット
                        limitcount = AD_TIMER;
                        syronorAdManage adData;
                        if(showlocalno == LANGUAGE_JA) {
                            // 日本語
                            adData = adData_ja;
                        }else{
                            // 英語
                            adData = adData_en;
                        }

                        // 広告ＩＤ取得
                        int id = adData.randomAdIndex();

                        // In test mode an index set by setId_ja or setId_en replaces the random
                        // one, but only if it is still within the current ad count; -1 keeps the
                        // random choice.
                        if( test == true ) {      // テストモードの場合はリスト指定で開く
                            if(showlocalno == LANGUAGE_JA) {
                                // 日本語
                                if( 0 <= testIdCnt_ja && testIdCnt_ja < adData.getAdDataLength() ) {
                                    debugLog("testMode view adId_ja=" +testIdCnt_ja);
                                    id = testIdCnt_ja;
                                }
                            }else{
                                // 英語
                                if( 0 <= testIdCnt_en && testIdCnt_en < adData.getAdDataLength() ) {
                                    debugLog("testMode view adId_en=" +testIdCnt_en);
                                    id = testIdCnt_en;
                                }
                            }
                        }
                        // Display time in seconds for this ad; checked below for values of zero or
                        // less.
                        limitcount = adData.getDisplayTime(id);
                        // 閉じるボタン（左右）
                        String closebtn = adData.getCloseBtn(id);
                        // 色：背景式
                        String backgroundcolor = adData.getBackGroundColor(id);
                        // 広告パッケージ名取得
                        String imgcontent = adData.getImagePacname(id);
                        adData.setSelectAdPacname(imgcontent);
                        // ジャンプ先URL格納
                        jumpurl = adData.getJumpurl();

                        // 画面のシステムUI表示状態を合わせる
                        popupWindow.getContentView().setSystemUiVisibility(mainActivity.getWindow().getDecorView().getSystemUiVisibility());
                        // 追加処理
                        View view = popupWindow.getContentView();
                        // An empty color name leaves the backdrop color unchanged from the last ad
                        // that set it.
                        if( !backgroundcolor.equals("") ){
                            ImageView bkview = view.findViewById(R.id.kemcoad_back);
                            int col = GRAY;
                            if( backgroundcolor.equals("white") ) {
                                col = WHITE;
                            } else if( backgroundcolor.equals("black") ) {
                                col = BLACK;
                            }
                            bkview.setBackgroundColor(col);
                        }

                        // "left" moves the frame to the top-left corner. Any other value puts it
                        // back at the layout's top-right, where a previous "left" ad may have left it.
                        if( closebtn.equals("left") ){
                            // 左の場合ボタンの位置を変えてやる
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    Gravity.LEFT | Gravity.TOP);
                            FrameLayout frame=view.findViewById(R.id.adframe);
                            frame.setLayoutParams(lp);
                        } else {
                            view.findViewById(R.id.adframe).setLayoutParams(new FrameLayout.LayoutParams(
                                    WC, WC, Gravity.RIGHT | Gravity.TOP));
                        }

                        ImageButton closebutton = view.findViewById(R.id.closebtn);
                        // The close button stays hidden until closeRunnable finishes; the count
                        // text starts blank and gets its first digit on the first tick.
                        closebutton.setVisibility(View.GONE);
                        TextView counttxt = view.findViewById(R.id.counttext);
                        counttxt.setVisibility(View.VISIBLE);
                        counttxt.setText("");

                        // Example: a display time of 0 or below becomes AD_TIMER, 3 seconds.
                        if( limitcount <= 0) {      // 不正時の初期値
                            limitcount = AD_TIMER;
                        }
                        ProgressBar progressBar = popupWindow.getContentView().findViewById(R.id.progresscount);
                        // Example: limitcount 5 gives a max and start value of 5000, animated to 0
                        // over 5000 ms, so the bar drains in step with the countdown text.
                        progressBar.setMax(limitcount * 1000);      // ミリ秒単位
                        progressBar.setProgress(limitcount * 1000);
                        progressBar.setVisibility(View.VISIBLE);
                        animateProgress(progressBar, 0, limitcount);


                        ImageView rectangle = view.findViewById(R.id.rectangle);
                        rectangle.setImageBitmap(adData.getAdImage(id));
                        // Shown at 0,0 over the activity's decor view; createPopupWindow sized the
                        // popup to the full real screen.
                        popupWindow.showAtLocation(mainActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
                        popupWindow.getContentView().setFocusable(true);
                        // 少し待ってカウントダウンする
                        handler.postDelayed(closeRunnable, 100);

                        // del returns early while the popup is showing with this still false; the
                        // dismiss listener clears it.
                        isAdShow = true;
                        // Callback
                        UnitySendMessageCall(adOpenedUnityCallbackObjectName, adOpenedUnityCallbackMethodName, "acme ad open.");
                        if( callbackInterface != null ) {
                            // Interface callback after the Unity message, only when an interface
                            // is set.
                            callbackInterface.adOpne();
                        }
                    }

                });
            }
        }
    }

    // カウントダウン
    final Runnable CountDownRunnable = new Runnable() {

        @Override
        public void run() {
            if(mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }
    };


    // カウントダウン
    final Runnable closeRunnable = new Runnable() {
        // First posted 100 ms after show; it then re-posts itself every second on handler until
        // the countdown ends, and adClick removes it to stop early.
        @Override
        public void run() {
            // アニメーション起動
            if(mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Progress窓更新
                        View view = popupWindow.getContentView();
                        ProgressBar progressBar = popupWindow.getContentView().findViewById(R.id.progresscount);

                        // カウントダウン
                        TextView counttxt = view.findViewById(R.id.counttext);
                        counttxt.setVisibility(View.VISIBLE);
                        // Example with limitcount 3: the runs show 2, 1 and 0 while countdown
                        // rises to 3, and the fourth run clears the text and reveals the close
                        // button, about 3.1 s after show posted the first tick.
                        int cnt = (limitcount - countdown) - 1;            // 毎タイマーを進める
                        if (cnt >= 0) {
                            counttxt.setText(cnt + "");
                        } else {
                            counttxt.setText("");
                        }

                        if (countdown < limitcount) {
                            countdown++;
                            // カウントダウン
                            handler.postDelayed(closeRunnable, 1000);
                        } else {
                            // 閉じるボタンの表示
                            progressBar.setVisibility(View.GONE);
                            counttxt.setVisibility(View.GONE);
                            ImageButton closebutton = view.findViewById(R.id.closebtn);
                            closebutton.setVisibility(View.VISIBLE);
                            // The close button pulses from now on, and isAdClose set next lets
                            // Dismiss close the ad.
                            animateAlpha(closebutton);
                            // ダイアログに閉じるの表示させる
                            isAdClose = true;
                            // ユーザ判断で閉じる
                        }
                    }
                });
            }
        }

    };

    // プログレスバーを指定秒数かけて指定値まで変化させる
    private void animateProgress(ProgressBar bar, int progress, int newLimitCount) {
        // アニメーション
        ObjectAnimator animation = ObjectAnimator.ofInt (bar, "progress", progress);
        // With one target value, ObjectAnimator animates from the bar's current progress to it
        // over newLimitCount seconds; show passes 0 so the bar empties.
        animation.setDuration(newLimitCount*1000);
        animation.start();
    }

    private void animateAlpha(View view) {
        // Fades between 20% and full opacity every 800 ms, reversing direction each time, with no
        // end.
        AlphaAnimation alpha = new AlphaAnimation(0.2f, 1.0f);
        alpha.setDuration(800);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setRepeatMode(Animation.REVERSE);
        view.startAnimation(alpha);
    }

    // 閉じるボタンを押したとき
    public void del(){
        // ダイアログを開じる
        if( popupWindow != null && isAdCloseNow == false ) {
            // If the popup is showing but show has not marked it open, nothing happens; if it is
            // not showing, these checks are skipped and the dismiss and close callbacks still run.
            if( (popupWindow.isShowing()) ) {
                if( isAdShow == false ) {
                    return;
                }
                // Blocks a second del until the dismiss listener clears the flag.
                isAdCloseNow = true;
            }
            final PopupWindow oldWindow = popupWindow;
            // Dismissal waits 100 ms on a one-shot Timer thread and is then posted to the UI
            // thread, while the close callbacks below fire right away, before the popup is gone.
            final Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            oldWindow.dismiss();
                        }
                    });
                    // Ends the Timer's thread with its only task.
                    timer.cancel();
                }
            };
            timer.schedule(task, 100);
            // Callback
            UnitySendMessageCall(adClosedUnityCallbackObjectName, adClosedUnityCallbackMethodName, "acme ad finish.");
            if( callbackInterface != null ) {
                callbackInterface.adClose();
            }
        }
    }

    public void Dismiss() {
        // 閉じるボタンが押されている場合のみ
        if( isAdClose == true ) {
            // Only after the countdown has finished; the close button that adClick reveals calls
            // del directly instead.
            del();
        }
    }

    // クリックされた場合はジャンプ先へ飛ぶ
    public void adClick() {
        // Called from the image's touch listener for each touch event it receives.
        if(mainActivity != null) {
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // インターネット接続チェック
                    if (ConnectNetwork(mainActivity.getApplicationContext())) {
                        // With no active network the touch does nothing: the countdown continues
                        // and no URL opens.
                        if (handler != null) {
                            // カウントダウンを止める
                            handler.removeCallbacks(closeRunnable);
                            // Progress窓更新
                            View view = popupWindow.getContentView();

                            ProgressBar progressBar = popupWindow.getContentView().findViewById(R.id.progresscount);
                            // Stops the countdown and shows the close button at once, but
                            // isAdClose stays false, so Dismiss still refuses while the button's
                            // del works.
                            progressBar.setVisibility(View.GONE);
                            // カウントダウン
                            TextView counttxt = view.findViewById(R.id.counttext);
                            counttxt.setVisibility(View.GONE);

                            ImageButton closebutton = view.findViewById(R.id.closebtn);
                            closebutton.setVisibility(View.VISIBLE);

                        }

                        Uri uri = Uri.parse(jumpurl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Opens jumpurl with ACTION_VIEW; the popup is not dismissed here.
                        mainActivity.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * True only when an active network reports connected or connecting; a null context or no
     * active network gives false.
     */
    public static boolean ConnectNetwork(Context context) {
        boolean result = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                result = networkInfo.isConnectedOrConnecting();
            }
        }
        return result;
    }

    public void createPopupWindow(Activity activity ) {

        Display disp = activity.getWindowManager().getDefaultDisplay();
        Point rsize = new Point(0, 0);
        // getRealSize gives the full display size including system decoration areas, so the popup
        // covers the whole screen.
        disp.getRealSize(rsize);
        int w = rsize.x;
        int h = rsize.y;

        Log.d("createPopupWindow", "w="+w+":h="+h);

        // The popup layout is looked up by name in the app's package at runtime.
        int resid = activity.getResources().getIdentifier("kemcoad", "layout", activity.getPackageName());
        // PopupWindowに表示するViewを作成
        View popupView = activity.getLayoutInflater().inflate(resid, null);

        FrameLayout kemcoad = popupView.findViewById(R.id.kemcoad);
        kemcoad.setLayoutParams(new ViewGroup.LayoutParams(FP,FP));
        kemcoad.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // Portrait only: the ad frame is set to 300 x 200 dp, for example 600 x 400 px at density
        // 2.0; in landscape the layout's own size is kept.
        if( h>w ){  // 縦の場合
            FrameLayout fl = popupView.findViewById(R.id.rectangle_frame);
            float density = activity.getResources().getDisplayMetrics().density;
            fl.getLayoutParams().width = (int)(300 * density);
            fl.getLayoutParams().height = (int)(200 * density);
        }
        // 広告をクリックされたときの処理
        ImageView rectangle = popupView.findViewById(R.id.rectangle);
        rectangle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                adClick();
                // Returning false leaves the event unconsumed, so the view's own handling still
                // runs.
                return false;
            }
        });

        ProgressBar progressBar = popupView.findViewById(R.id.progresscount);
        progressBar.setVisibility(View.GONE);
        TextView counttxt = popupView.findViewById(R.id.counttext);
        counttxt.setVisibility(View.GONE);

        ImageButton closebutton = popupView.findViewById(R.id.closebtn);
        closebutton.setVisibility(View.GONE);
        closebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               del();
            }
        });

        // One popup is built per init and reused by every show.
        popupWindow = new PopupWindow(activity);
        // 画面端でクリップしない
        popupWindow.setClippingEnabled(false);
        popupWindow.setContentView(popupView);
        popupWindow.setWidth(w);
        popupWindow.setHeight(h);
        popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.alphaback));
        // However the popup is dismissed, this resets all three state flags so del and Dismiss
        // start fresh.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // クローズが押されたアクション
                popupWindow.getContentView().setFocusable(false);
                isAdShow = false;
                isAdClose = false;
                isAdCloseNow = false;
            }
        });
    }

    // 広告データを取得
    public int getAdSize_ja() {
        // Ad counts come from the matching syronorAdManage.
        return adData_ja.getAdDataLength();
    }
    public int getAdSize_en() {
        return adData_en.getAdDataLength();
    }

    /**
     * -1 means no test override; show checks the index again against the current count.
     */
    private int testIdCnt_en = -1;
    // テスト用のインデックス処理
    public void setId_en(int id){
        // An out-of-range id clears the override instead of keeping the previous one; valid ids
        // depend on the English ad count at the time of the call.
        testIdCnt_en = -1;
        if( 0 <= id && id < adData_en.getAdDataLength() ) {
            testIdCnt_en = id;
        }
    }
    // 広告IDを取得
    public String getAdid_en(){
        return adData_en.getAdid();
    }
    private int testIdCnt_ja = -1;
    // テスト用のインデックス処理
    public void setId_ja(int id){
        // Same rule as setId_en, checked against the Japanese ad count.
        testIdCnt_ja = -1;
        if( 0 <= id && id < adData_ja.getAdDataLength() ) {
            testIdCnt_ja = id;
        }
    }
    // 広告IDを取得
    public String getAdid_ja(){
        return adData_ja.getAdid();
    }

    // 表示されているか
    public boolean isshowing(){ return isAdShow; }

    /**
     * Empty by default, so no open message reaches Unity until setAdOpenedUnityCallback is called.
     */
    private String adOpenedUnityCallbackObjectName = "";
    private String adOpenedUnityCallbackMethodName = "";

    public void setAdOpenedUnityCallback(String objname, String methodname) {
        adOpenedUnityCallbackObjectName = objname;
        adOpenedUnityCallbackMethodName = methodname;
    }

    /**
     * Empty by default, so del sends no close message to Unity until setAdClosedUnityCallback is
     * called.
     */
    private String adClosedUnityCallbackObjectName = "";
    private String adClosedUnityCallbackMethodName = "";

    public void setAdClosedUnityCallback(String objname, String methodname) {
        adClosedUnityCallbackObjectName = objname;
        adClosedUnityCallbackMethodName = methodname;
    }

    // コールバックを設定
    public void setCallbackInterface( syronorAdCallbackInterface callbackIF ) {
        // May be null; each callback site checks before calling.
        callbackInterface = callbackIF;
    }

}
