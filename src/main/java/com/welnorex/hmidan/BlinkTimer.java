/*
 * Repeats a tick on the main thread every interval milliseconds by having the posted runnable
 * repost itself.
 */
package com.welnorex.hmidan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval milliseconds on the main thread while running is set. The caller
 * posts runnable once and clears running to stop it.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();

                // Checked after the tick, so a runnable already posted when running is cleared
                // still ticks once more.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
