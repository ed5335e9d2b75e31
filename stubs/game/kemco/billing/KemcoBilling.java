// Stand-in for the game's billing module (billing is not rebuilt): only the Play Pass restore, answering from a flag tests can set.
package game.kemco.billing;

import android.app.Activity;
import android.content.Context;

public class KemcoBilling {

    public interface SyronorBillingCallback {
        void onBillingStart();
        void onBillingSuccess(String result);
        void onBillingFailed(String result);
        void onClose();
    }

    private static SyronorBillingCallback callback;
    private static boolean playPassUse = false;

    /** The arguments only match the callers; the stand-in has nothing to set up. */
    public KemcoBilling(Activity activity, int mode, boolean restore) {}

    public static void setCallback(SyronorBillingCallback billingCallback) {
        callback = billingCallback;
    }

    /** Calls onBillingStart, then onBillingSuccess or onBillingFailed, then onClose. */
    public void requestRestoreAppStart() {
        SyronorBillingCallback cb = callback;
        if (cb == null) return;
        cb.onBillingStart();
        if (playPassUse) {
            cb.onBillingSuccess("Play Pass purchased");
        } else {
            cb.onBillingFailed("Play Pass not purchased");
        }
        cb.onClose();
    }

    public static boolean getPlayPassUse(Context context) {
        return playPassUse;
    }

    /** For tests only: sets what getPlayPassUse answers (false until set). */
    public static void setPlayPassUse(boolean use) {
        playPassUse = use;
    }
}
