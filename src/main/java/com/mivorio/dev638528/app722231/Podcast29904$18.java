package com.mivorio.dev638528.app722231;

import android.widget.Toast;

final class Podcast29904$18 implements Runnable {
    final /* synthetic */ Podcast29904 podcast;

    Podcast29904$18(final Podcast29904 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast, so it does not stay open after the failure.
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
