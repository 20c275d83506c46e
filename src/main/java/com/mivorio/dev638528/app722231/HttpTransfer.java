/*
 * Opens HTTP GET connections, filters answers by media type and streams a body to disk in 16 KiB
 * chunks. download reports progress to a TransferListener at most every 250 ms plus once at the
 * end, lets the listener stop it, and always disconnects and removes the .part file unless the
 * final rename succeeded.
 */
package com.mivorio.dev638528.app722231;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HttpURLConnection transfers. The body is written to a ".part" file beside the target and
 * renamed to the target only when complete, so a stopped or failed transfer leaves no file there.
 */
public final class HttpTransfer {

    /**
     * onProgress gets the bytes written so far and returns true to stop the transfer; addBytes
     * gets the length to expect, when the server gives one.
     */
    public interface TransferListener {
        /**
         * Called on the thread that runs download; a true result stops reading at the next loop
         * check.
         */
        boolean onProgress(long soFar);

        /**
         * Called once, before reading, only when the server's length is positive.
         */
        void addBytes(long bytes);
    }

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 250;

    private HttpTransfer() {
    }

    /**
     * An unconnected GET connection with the given Accept and User-Agent headers (null for none)
     * and timeouts; null when the URL is not an HTTP(S) URL.
     */
    public static HttpURLConnection openConnection(final String url, final String acceptHeader,
                                                   final String userAgent, final int connectTimeout,
                                                   final int readTimeout) throws IOException {
        // A malformed URL throws MalformedURLException, an IOException, before any check.
        final URLConnection connection = new URL(url).openConnection();
        // Non-HTTP schemes, such as file URLs, yield another URLConnection type.
        if (!(connection instanceof HttpURLConnection))
            return null;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        return (HttpURLConnection) connection;
    }

    /**
     * True when the answer's media type (without parameters) is one of types.
     */
    public static boolean hasUnacceptableContentType(final HttpURLConnection connection,
                                                     final Collection<String> types) {
        final String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Drops parameters and case: Text/HTML; charset=UTF-8 becomes text/html, which matches a
        // listed TEXT/html.
        final String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (final String type : types)
            if (mediaType.equals(type.toLowerCase(Locale.US)))
                return true;
        return false;
    }

    /**
     * Writes the answer's body to file. An error status, a broken or short body throw
     * IOException; a stop asked by the listener returns false. Either way nothing is left at file.
     */
    public static boolean download(final HttpURLConnection connection, final File file,
                                   final TransferListener listener) throws IOException {
        final File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            // For an error status HttpURLConnection throws here, so the .part file is never
            // created.
            final InputStream in = connection.getInputStream();
            // getContentLength gives -1 when the length is unknown, which also turns off the
            // short-body check below.
            final long length = connection.getContentLength();
            if (length > 0)
                listener.addBytes(length);
            long soFar = 0;
            boolean stopped = false;
            try {
                final OutputStream out = new FileOutputStream(partFile);
                try {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    long lastReport = 0;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        soFar += count;
                        final long now = SystemClock.elapsedRealtime();
                        // lastReport is 0 only before the first report, so the first chunk is
                        // always reported; later ones wait 250 ms, so chunks arriving 100 and 300
                        // ms after the first give one more report, at 300.
                        if (lastReport == 0 || now - lastReport >= PROGRESS_INTERVAL_MS) {
                            lastReport = now;
                            stopped = listener.onProgress(soFar);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A known length that was not reached means the body ended early; a stopped transfer
            // is exempt since it is discarded anyway.
            if (!stopped && length > 0 && soFar < length)
                throw new IOException("Transfer ended after " + soFar + " of " + length + " bytes.");
            // The last report is always sent, so the listener sees the full count and can still stop.
            if (stopped || listener.onProgress(soFar))
                return false;
            // Parsed as (exists and cannot delete) or rename fails: an old target is removed
            // first, and a failure of either step throws.
            if (file.exists() && !file.delete() || !partFile.renameTo(file))
                throw new IOException("Unable to move the download to " + file.getPath());
            complete = true;
            return true;
        } finally {
            connection.disconnect();
            // Runs on every exit, including exceptions and stops, so a partial file never remains.
            if (!complete)
                partFile.delete();
        }
    }
}
