/*
 * Downloads a URL to a local file on the worker thread of an IntentService and reports each stage
 * as a broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads
 * the request extras and calls downloadFile. downloadFile resolves a directory target to a file
 * name guessed from the URL, holds a Wi-Fi lock, and hands the connection to HttpTransfer with a
 * ProgressListener. Cancel requests arrive through onStartCommand on the main thread. That is why
 * fromUri, progressListener and the cancelled flags are volatile state shared between the two
 * threads. The listener passes the cancel flag back to HttpTransfer through the return value of
 * onProgress.
 */
package com.mivorio.dev638528.app722231;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL
            = "com.mivorio.dev638528.app722231.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI
            = "com.mivorio.dev638528.app722231.extra.FROM_URI";
    public static final String EXTRA_TO_PATH
            = "com.mivorio.dev638528.app722231.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY
            = "com.mivorio.dev638528.app722231.extra.AUTOPLAY";
    public static final String EXTRA_ACCEPT_HEADER
            = "com.mivorio.dev638528.app722231.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES
            = "com.mivorio.dev638528.app722231.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE
            = "com.mivorio.dev638528.app722231.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES
            = "com.mivorio.dev638528.app722231.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES
            = "com.mivorio.dev638528.app722231.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE
            = "com.mivorio.dev638528.app722231.extra.ERROR_MESSAGE";
    public static final String BROADCAST_DOWNLOADING
            = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED
            = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS
            = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED
            = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR
            = "com.mivorio.dev638528.app722231.FileDownloader.broadcast.ERROR";

    /**
     * URI of the download onHandleIntent is working on. onStartCommand compares cancel requests
     * against it from the main thread. It keeps its value after the download ends.
     */
    private volatile String fromUri;
    volatile ProgressListener progressListener;
    /**
     * Set to true by a matching cancel request or by onDestroy. onHandleIntent checks it after
     * downloadFile returns to choose between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when an existing file is kept. Returns null for null
     * arguments or after an IOException, which it reports as an ERROR broadcast. It throws
     * IllegalArgumentException when no file name can be derived for a directory target.
     */
    private File downloadFile(final String fromUri, String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwrite false, an existing file counts as done. No DOWNLOADING or PROGRESS
        // broadcast is sent, and the caller still reports DOWNLOADED for it.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        final WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock  = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // From here toPath is the resolved absolute file path, which is what the DOWNLOADING
            // broadcast reports.
            toPath = toFile.getAbsolutePath();

            final Intent startIntent = new Intent();
            startIntent.setAction(BROADCAST_DOWNLOADING);
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startIntent.putExtra(EXTRA_FROM_URI, fromUri);
            startIntent.putExtra(EXTRA_TO_PATH, toPath);
            sendBroadcast(startIntent);

            // A new listener is made for each download and published in the field before the
            // transfer starts. This lets onStartCommand and onDestroy flag it while bytes are
            // still arriving.
            progressListener = new ProgressListener(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            final HttpURLConnection connection = HttpTransfer.openConnection(
                    fromUri,
                    acceptHeader,
                    null,
                    30000,
                    60000);

            // A null connection skips the transfer, and toFile is still returned.
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpTransfer.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // Thrown as an IOException subtype so the catch below turns it into an ERROR
                    // broadcast carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpTransfer.download(connection, toFile, progressListener);
            }

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // Runs on every exit, including runtime exceptions leaving the transfer, so the Wi-Fi
            // lock is not left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(final String fromUri) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(cancelledIntent);
    }

    private void broadcastError(final String fromUri, final String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * addBytes adds to totalBytes. onProgress broadcasts the current count against that total
     * while not cancelled, then returns the flag. For example, addBytes(1000) followed by
     * onProgress(250) broadcasts 250 of 1000 and returns false.
     */
    private final class ProgressListener implements HttpTransfer.TransferListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand and onDestroy, and read on the worker
         * thread during the transfer.
         */
        volatile boolean cancelled;

        ProgressListener(final String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(final long bytes) {
            totalBytes += bytes;
        }
    }

    private void broadcastProgress(final String fromUri, final long progressBytes,
                                   final long totalBytes) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running transfer, so the worker thread sees the cancel at
        // its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request was handled in onStartCommand; it reaches the queue too, and has
        // nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in the field before the download starts, so a cancel request carrying this URI
        // can match it.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes
                = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Unlike the silent null from downloadFile, missing parameters are reported here as an
        // ERROR broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
            return;
        }

        final File toFile
                = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Checked before the result, so a cancelled download reports CANCELLED even when
        // downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri);
            return;
        }

        // With both parameters present, a null result here means downloadFile already broadcast an
        // I/O error.
        if (toFile != null) {
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            final Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(downloadedIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is busy. The cancel intent is still passed to super, which queues it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
                // No URI cancels whatever is downloading; otherwise it must match the current one.
                if (cancelUrl == null
                        || cancelUrl.length() > 0 && cancelUrl.equals(fromUri)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
