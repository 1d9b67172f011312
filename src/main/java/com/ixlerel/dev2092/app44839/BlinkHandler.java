/*
 * Posts one self-rescheduling Runnable on a main-looper Handler. Each tick runs the task and then
 * reposts itself 500 ms later, so start and stop only add or remove that single Runnable. The
 * first tick comes 500 ms after start, not at once.
 */
package com.ixlerel.dev2092.app44839;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped, e.g. to blink a paused time.
 */
public class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHandler(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts blinking; a second start restarts the timer rather than adding one. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
