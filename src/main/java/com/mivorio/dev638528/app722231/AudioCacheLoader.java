/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the named private file,
 * decodes it with AudioCacheMap.read, and reports the outcome as a broadcast whose action names
 * the result. The cancelled flag, set from onDestroy, is checked once after the read and takes
 * precedence over both success and failure.
 */
package com.mivorio.dev638528.app722231;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the app's private file named by extra.FILENAME and broadcasts LOADED
 * with it in extra.AUDIO_CACHE; a file not written yet loads as an empty map. CANCELLED when the
 * service was stopped before the map was read, ERROR when the file cannot be read; each carries
 * that FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev638528.app722231.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev638528.app722231.extra.AUDIO_CACHE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev638528.app722231.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev638528.app722231.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev638528.app722231.AudioCacheLoader.broadcast.ERROR";

    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag on
     * the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A null or empty name skips the read, so cache stays null and the result is ERROR unless
        // cancelled.
        if (filename != null && filename.length() > 0) {
            try {
                final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        final String action = cancelled ? BROADCAST_CANCELLED
                : cache != null ? BROADCAST_LOADED : BROADCAST_ERROR;
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Only LOADED carries the map; the other results carry just the file name.
        if (BROADCAST_LOADED.equals(action))
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(broadcastIntent);
    }
}
