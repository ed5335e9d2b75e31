/*
 * A text view that shows a per-second countdown. setTimer stores the starting value, then the
 * first draw (or start) posts the timer runnable to the handler; each tick decrements the count,
 * shows it and reposts itself a second later until the count goes below zero.
 */
package game.syronor.kemcoad;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountTextView extends TextView {

    /**
     * Set on the first draw, so later redraws don't start another tick chain.
     */
    private boolean ondraw=false;
    private int countdown = 0;
    final Handler handler = new Handler();
    // Decrements and shows the countdown once per second until it drops below zero
    final Runnable timer = new Runnable(){
        public void run(){
            // Decrements before showing, so setTimer(3) displays 2, 1, 0, then resets the count to
            // 0 and stops.
            --countdown;
            if(countdown>=0){
                setText(String.valueOf(countdown));
                handler.postDelayed(this, 1000);
            } else {
                countdown=0;
            }
        }
    };

    public CountTextView(Context context) {
        this(context, null, 0);
    }

    public CountTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ondraw) {
            ondraw=true;
            handler.post(timer);
        }
    }

    public void setTimer(int countdown) {
        this.countdown=countdown;
    }

    /**
     * Restarts the one ticking chain; a later first draw starts no second one.
     */
    public void start() {
        ondraw=true;
        // Removes any pending tick first so a running chain is not doubled.
        handler.removeCallbacks(timer);
        handler.post(timer);
    }
}
