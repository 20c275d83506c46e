package com.mivorio.dev638528.app722231;

final class Podcast29904$17 implements Runnable {
    final /* synthetic */ Podcast29904 podcast;
    final /* synthetic */ AudioItem item;

    Podcast29904$17(final Podcast29904 podcast29904, final AudioItem audioItem) {
        this.podcast = podcast29904;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the metadata path, but everything except title and description is
        // blanked.
        this.podcast.removeDialog(3);
        Podcast29904.access$4600(this.podcast);
        // Here access$4800 runs before the fields are filled, unlike the metadata path.
        Podcast29904.access$4800(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast29904.access$4400(this.podcast);
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
