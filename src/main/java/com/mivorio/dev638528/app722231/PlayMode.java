/*
 * Selects whether playback starts from the network at once or waits for the cached file.
 */
package com.mivorio.dev638528.app722231;

/**
 * How the Episode screen's Play button plays a downloadable episode that is not in the cache yet:
 * stream it, or download it and play it from the cache when the download ends.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
