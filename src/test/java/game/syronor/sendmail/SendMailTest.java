package game.syronor.sendmail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SendMailTest {
    /**
     * Set by the test before the first tap. tap opens each dialog on this activity and reads the
     * started intents from it.
     */
    private Activity activity;

    /** Opens the dialog as the game does and taps one of its buttons; returns what was started. */
    private Intent tap(int which, String label) {
        SendMail.otoiawase(activity, "12345", "0");
        // Runs the work posted to the main looper before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Each tap has just opened a new dialog, so the latest dialog is the one from this call
        // and never one left over from an earlier tap.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Send us an inquiry by mail, or read the FAQ first.", shadowOf(dialog).getMessage().toString());
        Button button = dialog.getButton(which);
        assertEquals(label, button.getText().toString());
        // The button is clicked through the touch path rather than through performClick. A down
        // and an up at the button's centre, with the same time, read as one tap.
        long t = SystemClock.uptimeMillis();
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Every button must dismiss the dialog, Cancel included.
        assertFalse(dialog.isShowing());
        // Gives null when the tap started nothing. Robolectric also takes the returned intent off
        // its list, so the next tap cannot see it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void inquiryMailsTheAppDetailsFaqOpensThePageCancelOnlyCloses() {
        // setup takes the activity through create, start and resume, so it can show the dialog.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        Intent mail = tap(DialogInterface.BUTTON_POSITIVE, "Inquiry");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"inquiry@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is the device model in parentheses, followed by Ark. Build values are read
        // when the test runs, so the expected text follows whatever model the test environment
        // reports.
        assertEquals("(" + Build.MODEL + ")Ark", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body starts with the note line, then one key:value line for each detail, and ends
        // with a blank line. AppID echoes the "12345" passed to otoiawase.
        assertEquals("Please write your inquiry above this line.\n\nPackage:syronor.execreate.ark\nAppID:12345\n"
                + "Version:1.0\nDevice:" + Build.MODEL + "\nOS:" + Build.VERSION.RELEASE + "\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        Intent faq = tap(DialogInterface.BUTTON_NEUTRAL, "FAQ");
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.publisher.example/faq/", faq.getDataString());

        // Cancel only closes the dialog, so no intent is started.
        assertNull(tap(DialogInterface.BUTTON_NEGATIVE, "Cancel"));
    }
}
