/*
 * Fetches the privacy-policy text for one version with an HTTP GET and reports back through two
 * hooks that a subclass can override. Unlike the consent-page fetcher, it decodes the body as
 * UTF-8 and passes the text back from onPostExecute, not from the background thread, so both hooks
 * run on the UI thread.
 */
package game.kemco.eula2;

import android.app.Activity;

import game.kemco.utility.DebugLog;
import game.kemco.utility.simpleAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

//======================================================
// プライバシーポリシー取得クラス
//======================================================
public class syronorEulaClass2Get {
    private static final String TAG = "syronorEulaClass2Get";
    private static final String EULA_URL = "https://www.publisher.example/eula/get_eula.php?";

    /**
     * Starts the request on the UI thread and returns at once. A 200 reply's text goes to
     * connectCompleted, then eula2GetCompleted runs on the UI thread in every case.
     */
    public syronorEulaClass2Get(final Activity activity, String ppver) {
        // Built once, before the task starts, with the values appended as given: ppver "1_en" and
        // package p give a query that ends in "eula_ver=1_en&pname=p".
        final String url = EULA_URL + "eula_ver=" + ppver + "&pname=" + activity.getPackageName();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new simpleAsyncTask(activity) {
                    @Override
                    protected String doInBackground() {
                        DebugLog.Log(TAG, "EULA_URL=" + url);
                        HttpURLConnection http = null;
                        // Stays null unless a 200 body is read to the end; any exception, even one
                        // partway through the read, returns null, so partial text is never
                        // delivered.
                        String text = null;
                        try {
                            http = (HttpURLConnection) new URL(url).openConnection();
                            http.setUseCaches(false);
                            http.setConnectTimeout(5000);
                            http.setReadTimeout(10000);
                            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // The explicit UTF-8 decode keeps the result the same whatever the
                                // device's default charset is.
                                BufferedReader in = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = in.readLine()) != null) {
                                    // readLine drops line terminators, so each line is joined back
                                    // with "\n", and any text that is not empty ends with one.
                                    sb.append(line + "\n");
                                }
                                in.close();
                                text = sb.toString();
                            }
                        } catch (Exception e) {
                        } finally {
                            if (http != null) {
                                http.disconnect();
                            }
                        }
                        return text;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // An empty 200 body gives "", which still reaches connectCompleted; only a
                        // failure or a non-200 status skips it.
                        if (result != null) {
                            connectCompleted(result);
                        }
                        eula2GetCompleted();
                    }
                }.start();
            }
        });
    }

    //============================================
    // 結果の取得
    //============================================
    public void connectCompleted(String text) {
        DebugLog.Log(TAG, "connectCompleted Completed");
    }

    //============================================
    // 通信完了の外部インターフェース
    //============================================
    public void eula2GetCompleted() {
        DebugLog.Log(TAG, "eula2GetCompleted Completed");
    }
}
