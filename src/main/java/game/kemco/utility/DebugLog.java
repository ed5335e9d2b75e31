/*
 * Sends every message to Android's debug-level log under the given tag, with no level choice or
 * filtering.
 */
package game.kemco.utility;

//======================================================
// デバッグログ
//======================================================
public class DebugLog {
    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
