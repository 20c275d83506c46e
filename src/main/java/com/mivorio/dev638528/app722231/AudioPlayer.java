/*
 * Wraps one MediaPlayer for one item. AudioService sets a data source and calls prepare with a
 * start position, and gets onPrepared back once playback has started; completion and errors go
 * straight to the service. The prepared flag guards the position and duration getters, so they
 * report 0 instead of querying an unprepared or released player. An instance is not reused after
 * release.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The device's MediaPlayer for one item: it starts playing as soon as it is prepared, from the
 * position it was asked for, and then tells the service.
 */
final class AudioPlayer implements MediaPlayer.OnPreparedListener {

    /** What a player may not be able to do: a live stream cannot seek. */
    enum PlayerCommand { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared;
    private int startPosition;

    AudioPlayer(final Context context, final AudioService service) {
        this.service = service;
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /** A file path or a URL. */
    void setDataSource(final String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    /** A file in the app's assets. */
    void setDataSource(final AssetFileDescriptor descriptor) throws IOException {
        // The descriptor is closed in finally, after the player has taken its byte range, and also
        // when setDataSource throws.
        try {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }

    /** Prepares off the caller's thread; plays from startPosition (milliseconds) once prepared. */
    void prepare(final int startPosition) {
        this.startPosition = startPosition;
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Set before supports is called, because supports reads getDuration, which returns 0 until
        // prepared.
        prepared = true;
        // Example: startPosition 30000 on a live stream whose duration reads 0 skips the seek, and
        // playback starts without seeking.
        if (startPosition > 0 && supports(PlayerCommand.SEEK_TO)) {
            mp.seekTo(startPosition);
        }
        mp.start();
        service.onPrepared(mp);
    }

    boolean supports(final PlayerCommand command) {
        // Seeking is offered only when the duration is known; MediaPlayer reports a negative
        // duration when it has none, and getDuration clamps that to 0.
        return command == PlayerCommand.SEEK_TO && getDuration() > 0;
    }

    void seekTo(final int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void setVolume(final float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /** In milliseconds, 0 before it is prepared. */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** In milliseconds, 0 before it is prepared or when not known (a live stream). */
    int getDuration() {
        return prepared ? Math.max(mediaPlayer.getDuration(), 0) : 0;
    }

    void release() {
        prepared = false;
        mediaPlayer.release();
    }
}
