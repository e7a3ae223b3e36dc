/*
 * Repeats a callback on the main looper at a fixed half-second pace: start() arms a Runnable that
 * posts itself again after each tick, and stop() both clears the flag and removes any pending
 * post.
 */
package com.belletix.ringtonemobilelegend;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second until stopped. start() may be called again while
 * running; it does not start a second series of ticks.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Checked on every tick, so a post already taken off the queue after stop() does
            // nothing and does not post again.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
