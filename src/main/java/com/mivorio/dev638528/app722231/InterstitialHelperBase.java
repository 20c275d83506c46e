/*
 * Runs a caller's action at the point in an interstitial's life that getState() selects, using one
 * of the ActionTiming constants. show stores the action and runs it right away for BEFORE_SHOW or
 * AFTER_SHOW, or when canShow fails. Otherwise the subclass triggers it later through
 * onShownFinished or onDismissed. Each path also calls ActivityTracker.onInterstitialFinished.
 * Separately, one static receiver listens for STATE_CHANGED broadcasts. It stores the current item
 * when a Paused state arrives while awaitingItem is set.
 */
package com.mivorio.dev638528.app722231;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean paused;
    static AudioItem currentItem;
    static boolean awaitingItem;
    static Context context;

    boolean enabled = true;

    /**
     * One receiver shared by all instances. The null check in registerReceiver prevents a second
     * registration, and unregisterReceiver clears the field so the receiver can be registered
     * again.
     */
    private static AudioServiceReceiver audioReceiver;

    /**
     * Action from the latest show call. A new show replaces one that has not run yet, and
     * runPendingAction clears it so it runs at most once.
     */
    private Runnable pendingAction;

    static void registerReceiver(final Context context) {
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(final Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                // The receiver was already unregistered.
                e.printStackTrace();
            }

            audioReceiver = null;
        }
    }

    protected abstract int getState();

    protected abstract boolean isReady(final Activity activity);

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Returns canShow's result. For the ON_SHOWN_FINISHED timings with a showable interstitial,
     * the action stays pending until the subclass calls back.
     */
    public final boolean show(final Activity activity, final Runnable action) {
        pendingAction = action;

        if (getState() == ActionTiming.BEFORE_SHOW) {
            runPendingAction();
            ActivityTracker.onInterstitialFinished();
        }

        // Evaluated after a BEFORE_SHOW action has already run and been cleared, so the run in the
        // block below does nothing for that timing.
        final boolean canShow = canShow(activity);
        if (!canShow || getState() == ActionTiming.AFTER_SHOW) {
            runPendingAction();
            ActivityTracker.onInterstitialFinished();
        }

        return canShow;
    }

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(final Activity activity);

    protected abstract void load();

    protected void onHidden() {}

    /**
     * ActivityTracker is notified whatever the timing. Only the two ON_SHOWN_FINISHED timings run
     * the action here.
     */
    protected final void onShownFinished() {
        if (getState() == ActionTiming.ON_SHOWN_FINISHED
                || getState() == ActionTiming.ON_SHOWN_FINISHED_OR_DISMISSED) {
            runPendingAction();
        }
        ActivityTracker.onInterstitialFinished();
    }

    /**
     * Only the OR_DISMISSED timing runs the action on dismissal. With ON_SHOWN_FINISHED, a
     * dismissal leaves the action pending until it is replaced or the shown callback arrives.
     */
    protected final void onDismissed() {
        if (getState() == ActionTiming.ON_SHOWN_FINISHED_OR_DISMISSED) {
            runPendingAction();
        }
        ActivityTracker.onInterstitialFinished();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent != null && "com.mivorio.dev638528.app722231.broadcast.STATE_CHANGED"
                    .equals(intent.getAction())) {
                final String state = intent.getStringExtra(
                        "com.mivorio.dev638528.app722231.extra.STATE");
                // A missing or unknown state matches no case.
                switch (String.valueOf(state)) {
                    case "Paused":
                        // Only the first Paused broadcast after awaitingItem is set captures the
                        // item. Later ones are ignored until the flag is set again.
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra(
                                    "com.mivorio.dev638528.app722231.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                        break;
                    default:
                }
            }
        }
    }
}
