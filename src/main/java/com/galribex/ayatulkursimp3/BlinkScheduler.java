package com.galribex.ayatulkursimp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval while running is set. The owner posts runnable to start it and
 * removes it from handler to stop it.
 */
class BlinkScheduler {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkScheduler(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
