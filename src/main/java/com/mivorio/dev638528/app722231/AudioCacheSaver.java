/*
 * Runs on the IntentService worker thread: it takes the map parcelled into the intent, serialises
 * it with AudioCacheMap.write into a private file, and reports the result as a broadcast. The
 * extra keys are the same strings AudioCacheLoader uses, so a file saved here can be read back by
 * the loader.
 */
package com.mivorio.dev638528.app722231;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra.AUDIO_CACHE to the app's private file named by extra.FILENAME,
 * then broadcasts SAVED, or CANCELLED when the service was stopped before the file was written,
 * or ERROR, each with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_FILENAME = "com.mivorio.dev638528.app722231.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev638528.app722231.extra.AUDIO_CACHE";
    public static final String BROADCAST_SAVED = "com.mivorio.dev638528.app722231.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev638528.app722231.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev638528.app722231.AudioCacheSaver.broadcast.ERROR";

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it; it
     * is checked once, before writing.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // ERROR is the default and is kept when the name is empty, the map is missing, or the
        // write throws.
        String action = BROADCAST_ERROR;
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else if (filename != null && filename.length() > 0 && cache != null) {
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));
                try {
                    cache.write(out);
                } finally {
                    out.close();
                }
                // Reached only after the stream closed without throwing; close also flushes the
                // buffered bytes, so a failed flush still yields ERROR.
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
