/*
 * The task reposts itself only after the action has run, so clearing running still lets one
 * already scheduled run happen unless task is also removed from handler.
 */
package com.mivorio.dev638528.app722231;

import android.os.Handler;

/**
 * Runs an action every delay milliseconds on the main thread: task runs the action and posts itself
 * again for as long as running is set. Post task on handler to start; clear running and remove task
 * to stop.
 */
public final class BlinkRunnable {
    /**
     * Bound to the Looper of the thread that constructs this object.
     */
    public final Handler handler = new Handler();
    public final long delay = 500;
    public final Runnable task;
    public boolean running;

    public BlinkRunnable(final Runnable action) {
        this.task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
