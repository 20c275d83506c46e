package com.mivorio.dev638528.app722231;

final class Podcast29904$15 implements TrackInfoLoader.Listener {
    final /* synthetic */ Podcast29904 podcast;
    final /* synthetic */ AudioItem item;

    Podcast29904$15(final Podcast29904 podcast29904, final AudioItem audioItem) {
        this.podcast = podcast29904;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(final TrackInfo trackInfo) {
        Podcast29904.access$2600(this.podcast, item, trackInfo);
    }

    @Override
    public final void onError(final String message, final int errorCode) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.podcast.lastBadHtml = message;
                break;
            default:
        }
    }
}
