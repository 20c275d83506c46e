/*
 * Names each step of loading, expanding and saving a playlist, so the manager's last step can be
 * stored and read back by name.
 */
package com.mivorio.dev638528.app722231;

/**
 * The step Podcast29904_PlaylistManager last reached; stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
