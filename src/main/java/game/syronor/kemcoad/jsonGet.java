package game.syronor.kemcoad;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) { con.disconnect(); }
        }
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
