/*
 * Downloads the bytes at one URL in an AsyncTask and hands them, or null, to a callback on the UI
 * thread. The static download method holds the HTTP logic and jsonGet reuses it, so both share the
 * same timeouts and the same failure rule. Cancellation reaches the callback through its
 * onCancelled hook instead.
 */
package game.syronor.kemcoad;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 画像ＤＬ
public class imageDL extends AsyncTask<String, Void, byte[]> {

    public interface imageGetCallback {
        void onPostExecute(byte[] bt);
        void onCancelled();
    }

    private imageGetCallback callback;

    public imageDL(imageGetCallback callback) {
        this.callback = callback;
    }

    @Override
    protected byte[] doInBackground(String... urls) {
        // Only the first URL is used; any further arguments are ignored.
        return download(urls[0]);
    }

    // 失敗時・200以外は null (jsonGet も使う)
    static byte[] download(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            // A non-200 status returns before the body is read; finally still disconnects.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until read returns -1, so the body can be any length.
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any exception, including a read that fails partway, throws away the data read so
            // far.
            return null;
        } finally {
            if (con != null) { con.disconnect(); }
        }
    }

    @Override
    protected void onPostExecute(byte[] bt) {
        callback.onPostExecute(bt);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
