/*
 * Keeps one shared timestamp, in elapsed realtime, of the last interstitial to finish.
 */
package com.mivorio.dev638528.app722231;

import android.os.SystemClock;

/**
 * Tracks the app's interstitials across activities.
 */
final class ActivityTracker {

    /** Elapsed realtime at which the last interstitial finished, 0 before any. */
    static long lastInterstitialFinishedAt;

    private ActivityTracker() {}

    /**
     * Elapsed realtime keeps counting through deep sleep and is unaffected by wall-clock changes.
     */
    static void onInterstitialFinished() {
        lastInterstitialFinishedAt = SystemClock.elapsedRealtime();
    }
}
