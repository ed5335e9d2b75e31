/*
 * Fetches the text at a URL in an AsyncTask by reusing imageDL.download and decoding the bytes as
 * UTF-8, then passes the string, or null, to a callback on the UI thread.
 */
package game.syronor.kemcoad;

import android.os.AsyncTask;

import java.nio.charset.StandardCharsets;

// ＪＳＯＮテキスト取得
public class jsonGet extends AsyncTask<String, Void, String> {

    public interface jsonGetCallback {
        void onPostExecute(String txt);
        void onCancelled();
    }

    private jsonGetCallback callback;

    public jsonGet(jsonGetCallback callback) {
        this.callback = callback;
    }

    // 失敗時・200以外は null
    @Override
    protected String doInBackground(String... urls) {
        byte[] data = imageDL.download(urls[0]);
        // An empty 200 body gives "" rather than null, so null means only a failure or a non-200
        // status.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    @Override
    protected void onPostExecute(String txt) {
        callback.onPostExecute(txt);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
