/*
 * A minimal two-step task: a subclass computes a string away from the UI thread and gets it back
 * on the UI thread through the Activity given at construction.
 */
package game.kemco.utility;

import android.app.Activity;

//======================================================
// 簡易非同期タスク
//======================================================
public abstract class simpleAsyncTask {
    private final Activity activity;

    public simpleAsyncTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs doInBackground on a new thread, then onPostExecute with its result on the UI thread.
     */
    public void start() {
        // Each start() makes a new thread, so calling it twice runs doInBackground twice.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }

    protected abstract String doInBackground();

    /**
     * The default does nothing, so a subclass only has to override doInBackground.
     */
    protected void onPostExecute(String result) {
    }
}
