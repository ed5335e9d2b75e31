/*
 * Reports the primary locale as the given Activity's resources see it.
 */
package game.kemco.utility;

import android.app.Activity;

import java.util.Locale;

//======================================================
// システム情報
//======================================================
public class system {
    /**
     * The first locale of the activity's configuration.
     */
    public static Locale getSystemLocal(Activity activity) {
        // Configuration.getLocales needs API level 24 or later; index 0 is the user's first
        // preference.
        return activity.getResources().getConfiguration().getLocales().get(0);
    }
}
