package com.mivorio.dev638528.app722231;

final class Podcast29904$16 implements MetadataConsumer {
    final /* synthetic */ Podcast29904 podcast;
    final /* synthetic */ AudioItem item;

    Podcast29904$16(final Podcast29904 podcast29904, final AudioItem audioItem) {
        this.podcast = podcast29904;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final Metadata metadata) {
        this.podcast.removeDialog(3);
        Podcast29904.access$4600(this.podcast);
        this.podcast.trackInfoTitle = this.item.title;
        // Without metadata the fields are blanked, so the dialog shows no values from a previous
        // item.
        if (metadata != null) {
            this.podcast.trackInfoArtist = metadata.artist;
            this.podcast.trackInfoAlbum = metadata.album;
            this.podcast.trackInfoYear = metadata.year;
        }
        else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        // Always blank here, whether or not metadata was loaded.
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;
        Podcast29904.access$4400(this.podcast);
        // Set before showDialog so the dialog is built with the flag on.
        this.podcast.showingTrackInfo = true;
        Podcast29904.access$4800(this.podcast);
        this.podcast.showDialog(2);
    }
}
