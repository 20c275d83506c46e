/*
 * Holds one download-cache entry's mutable state as package-visible fields, plus the CacheStatus
 * values that map each state to a string resource for display.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;

/**
 * One entry of the download cache: its status, an int (the saved play position), a string (the
 * cached file's key) and a boolean (whether the episode's file is downloaded).
 */
public final class CacheItem {

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        STREAMING(R.string.cache_status_streaming);

        /**
         * A string resource id, resolved only when describe is called, so the text follows the
         * current locale.
         */
        private final int textId;

        CacheStatus(final int textId) {
            this.textId = textId;
        }

        /**
         * A short localized text for a status line.
         */
        public String describe(final Context context) {
            return context.getString(textId);
        }
    }

    /**
     * Package-private and not final, so code in this package updates an item in place rather than
     * replacing it.
     */
    CacheStatus status;
    int intValue;
    String stringValue;
    boolean booleanValue;

    CacheItem(final CacheStatus status, final int intValue, final String stringValue,
              final boolean booleanValue) {
        this.status = status;
        this.intValue = intValue;
        this.stringValue = stringValue;
        this.booleanValue = booleanValue;
    }

    /**
     * A fresh item with no status, position 0, no key and not downloaded.
     */
    public static CacheItem empty() {
        // Each call builds a new instance, so callers never share one mutable default entry.
        return new CacheItem(CacheStatus.NONE, 0, "", false);
    }
}
