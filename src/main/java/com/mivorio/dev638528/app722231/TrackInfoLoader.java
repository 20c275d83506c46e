/*
 * Fetches a stream server's status page on a background thread and turns it into a Result, which
 * onPostExecute hands to the Listener on the main thread. doInBackground makes one GET request,
 * cuts the HTML body out with a regex and splits it into seven fields. Every Result built here
 * holds either a TrackInfo or a message and code, so each run ends in exactly one listener
 * callback.
 */
package com.mivorio.dev638528.app722231;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's Shoutcast server what it is playing now, off the main thread. The server's
 * status page /7.html holds one line in its body: "listeners,status,peak,max,unique,bitrate,song
 * title". The listener is answered on the main thread: the song title, or an error whose code is
 * NO_BODY or BAD_STATUS_LINE (the message is the page), NETWORK_ERROR (the message is the
 * failure) or the HTTP status of a refused request.
 */
public final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfoLoader.Result> {
    /** The page has no body to read. */
    public static final int NO_BODY = -1;
    /** The request failed. */
    public static final int NETWORK_ERROR = -2;
    /** The body is not a status line of seven fields. */
    public static final int BAD_STATUS_LINE = -3;

    /**
     * The lazy group stops at the first closing body tag. DOTALL lets the body span several lines,
     * and CASE_INSENSITIVE also accepts <BODY>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 10000;

    public interface Listener {
        void onTrackLoaded(TrackInfo trackInfo);

        void onError(String message, int code);
    }

    /**
     * Carries the outcome across threads. code is 0 on success, one of the negative constants for
     * a local failure, or the HTTP status.
     */
    static final class Result {
        final TrackInfo trackInfo;
        final String message;
        final int code;

        Result(final TrackInfo trackInfo, final String message, final int code) {
            this.trackInfo = trackInfo;
            this.message = message;
            this.code = code;
        }
    }

    private final Listener listener;

    public TrackInfoLoader(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the status page of the server that serves the given stream URL.
     */
    @Override
    protected Result doInBackground(final String... streamUrl) {
        HttpURLConnection connection = null;
        try {
            final URL statusUrl = new URL(new URL(streamUrl[0]), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves the status page, not the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            final int status = connection.getResponseCode();
            // Any non-200 status returns here with that status as the code, so a positive code
            // always means the server answered but refused.
            if (status != HttpURLConnection.HTTP_OK) {
                return new Result(null, connection.getResponseMessage(), status);
            }
            final String page = read(connection.getInputStream());
            final Matcher body = BODY.matcher(page);
            if (!body.find()) {
                return new Result(null, page, NO_BODY);
            }
            // The song title is the last field and may hold commas itself.
            final String[] fields = body.group(1).trim().split(",", 7);
            if (fields.length < 7) {
                return new Result(null, page, BAD_STATUS_LINE);
            }
            // fromHtml decodes entities in the title before the outer whitespace is trimmed.
            return new Result(new TrackInfo(Html.fromHtml(fields[6]).toString().trim()), null, 0);
        } catch (final IOException e) {
            // getMessage may be null. valueOf turns that into the text "null", so the message
            // passed on is never null.
            return new Result(null, String.valueOf(e.getMessage()), NETWORK_ERROR);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads to end of stream and decodes the bytes as UTF-8. The finally block closes the stream
     * even when a read throws.
     */
    private static String read(final InputStream in) throws IOException {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(final Result result) {
        if (result.trackInfo != null) {
            listener.onTrackLoaded(result.trackInfo);
        } else {
            listener.onError(result.message, result.code);
        }
    }
}
