/*
 * Polls a condition up to 200 times. Before each check it drains the main looper; after each miss
 * it sleeps 50 ms. That is about 10 seconds of sleep before it gives up with an AssertionError.
 */
package syronor.execreate.ark;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, while the app's network threads answer. */
public final class Waits {
    private Waits() {}

    public static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
