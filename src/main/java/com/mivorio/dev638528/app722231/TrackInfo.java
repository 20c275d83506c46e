/*
 * Carries the now-playing title that TrackInfoLoader parses from a status page.
 */
package com.mivorio.dev638528.app722231;

/**
 * What a live stream's server says is playing now.
 */
public final class TrackInfo {
    public final String nowPlaying;

    public TrackInfo(final String nowPlaying) {
        this.nowPlaying = nowPlaying;
    }
}
