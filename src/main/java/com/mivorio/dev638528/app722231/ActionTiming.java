/*
 * Integer constants for when InterstitialHelperBase runs its pending action; getState() returns
 * one of these four values, 0 to 3.
 */
package com.mivorio.dev638528.app722231;

/**
 * When InterstitialHelperBase runs its pending action, as returned by getState().
 */
public final class ActionTiming {

    /** Before the interstitial is shown. */
    public static final int BEFORE_SHOW = 0;

    /** Right after the interstitial is asked to show. */
    public static final int AFTER_SHOW = 1;

    /** When the shown interstitial finishes. */
    public static final int ON_SHOWN_FINISHED = 2;

    /** When the shown interstitial finishes or is dismissed, whichever comes first. */
    public static final int ON_SHOWN_FINISHED_OR_DISMISSED = 3;

    /**
     * No instances: the class only holds constants.
     */
    private ActionTiming() {}
}
