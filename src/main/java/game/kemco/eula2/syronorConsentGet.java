/*
 * Fetches the consent confirmation page for this app from a fixed server with one HTTP GET. The
 * request carries the page version given by the caller, the package name and an ad mode read from
 * manifest meta-data. The constructor reads the meta-data, then queues a simpleAsyncTask on the UI
 * thread, and the request itself runs on that task's background thread. The text of a 200 reply
 * goes to connectCompleted on the background thread, and consentGetCompleted then runs on the UI
 * thread whatever the outcome. Callers subclass and override these two hooks to receive the page
 * and the completion signal.
 */
package game.kemco.eula2;

import android.app.Activity;
import android.content.pm.PackageManager;

import game.kemco.utility.DebugLog;
import game.kemco.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

//======================================================
// 同意確認ページ取得クラス
//======================================================
public class syronorConsentGet {
    /**
     * Tag passed to DebugLog for every message from this class.
     */
    private static final String TAG = "syronorConsentGet";

    //============================================
    // 同意確認ページURL
    //============================================
    private static final String CONFIRMA_URL	= "https://www.publisher.example/eula/confirmation_page/get_eula_confirmation_page.php?";
    private String mypacname;			// パッケージ名
    private String pagever;				// ページのバージョン
    private Activity activity;			// 呼出元
    private int ad=0;					// 広告識別フラグ
    /**
     * Set in the constructor before the task is queued, so the background thread only reads it.
     */
    private boolean passFlag = false;

    //============================================
    // コンストラクタ
    //============================================
    public syronorConsentGet(Activity activity,String pagever){

        this.activity = activity;
        this.pagever = pagever;

        // The package name keys both meta-data lookups below and is also sent to the server as
        // pname.
        mypacname = activity.getPackageName();

        try {
            // If the manifest has no meta-data block, metaData is null and getInt throws. The
            // catch then leaves ad at 0, as it does for any lookup failure.
            ad = activity.getPackageManager().getApplicationInfo(mypacname,
                    PackageManager.GET_META_DATA).metaData.getInt("syronorAdMobFlag", 0);
        } catch (Exception e) {
            ad = 0;
        }

        //============================================
        // Play Pass 版の判別
        //============================================
        try {
            // Same fallback as for ad: missing meta-data or a failed lookup gives false.
            passFlag = activity.getPackageManager().getApplicationInfo(mypacname,
                    PackageManager.GET_META_DATA).metaData.getBoolean("syronorPlayPassFlag", false);
        } catch (Exception e) {
            passFlag = false;
        }

        // The task is built and started on the UI thread, so the constructor can be called from
        // any thread. It returns before the request finishes.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The anonymous task keeps a reference to this instance, so it calls a subclass's
                // overrides of the two hooks.
                new simpleAsyncTask(syronorConsentGet.this.activity) {

                    @Override
                    protected String doInBackground() {

                        // Declared before the try so that finally can disconnect and the check
                        // after the try can see whether a body was read.
                        HttpURLConnection http = null;
                        StringBuffer sb = null;
                        String url = null;
                        String adStr = "&ad=" + ad; // &ad=0

                        // A set pass flag overrides the meta-data value, so ad is sent as 2
                        // whenever passFlag is true.
                        if (passFlag) {
                            adStr = "&ad=2";
                        }

                        // Values are appended as given: pagever "1_en,1_ja", package p and ad 0
                        // give a query that ends in "page_ver=1_en,1_ja&pname=p&ad=0".
                        url = CONFIRMA_URL + "page_ver=" + pagever
                                + "&pname=" + mypacname
                                + adStr;

                        // The whole URL, query included, goes to the debug log before the request
                        // is made.
                        DebugLog.Log(TAG,"CONFIRMA_URL=" + url);

                        try {

                            // openConnection sends nothing yet; the request goes out when
                            // getResponseCode is called below.
                            http = (HttpURLConnection) new URL(url).openConnection();
                            // With caching off, each call asks the server again instead of reusing
                            // an earlier stored answer.
                            http.setUseCaches(false);
                            // Timeouts are in milliseconds: 5 s to connect, 10 s for each read.
                            http.setConnectTimeout(5000);
                            http.setReadTimeout(10000);

                            // Only a 200 response fills sb. Any other status or a caught exception
                            // leaves sb null, so connectCompleted is skipped.
                            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {

                                // No charset is passed, so the body is decoded with the platform's
                                // default charset.
                                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream()));
                                String line;
                                sb = new StringBuffer();
                                while ((line = in.readLine()) != null) {
                                    // readLine drops line endings, so each line gets "\n" back. A
                                    // body "a\r\nb" comes out as "a\nb\n".
                                    sb.append(line + "\n");
                                }
                                // The reader is closed only after a full read; the disconnect in
                                // finally releases the connection on every path.
                                in.close();

                                // Logs the whole page received, not just its length.
                                DebugLog.Log(TAG, ":" + sb.toString());
                            }

                        } catch (ProtocolException e) {
                            // A protocol error ends the same way as any other failure: no page,
                            // only the completion hook.
                            sb = null;
                        } catch (Exception e) {
                            // A read that fails partway delivers no part of the page.
                            sb = null;
                        } finally {
                            if (http != null) {
                                // Runs after a success, after a non-200 status and after an
                                // exception alike.
                                http.disconnect();
                            }
                        }

                        if (sb != null) {
                            // Called from doInBackground, not from onPostExecute.
                            connectCompleted(sb.toString());
                        }

                        // The return value is never used, because onPostExecute does not read it.
                        return null;
                    }


                    @Override
                    protected void onPostExecute(String result) {
                        // Runs whether or not the page was fetched, so this call alone does not
                        // mean success.
                        consentGetCompleted();
                    }

                }.start();
            }
        });
    }

    //============================================
    // 結果の取得
    //============================================
    public void connectCompleted(String page){
        // Hook for subclasses. Here it only logs and ignores the page.
        DebugLog.Log(TAG,"connectCompleted Completed");
    }

    //============================================
    // 通信完了の外部インターフェース
    //============================================
    public void consentGetCompleted(){
        // Hook for subclasses. Here it only logs.
        DebugLog.Log(TAG,"consentGetCompleted Completed");
    }

    //============================================
    // テストページの取得
    //============================================
    public String getTestPage(){
        // Always returns an empty string.
        String result = "";
        return result;
    }
}
