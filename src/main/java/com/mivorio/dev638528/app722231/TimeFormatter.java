/*
 * Formats play times and byte counts for labels and progress bars. Times use Locale.US digits, and
 * sizes use the platform's short file-size text inside a format that the caller supplies.
 */
package com.mivorio.dev638528.app722231;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for play times and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A duration in seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(final int seconds) {
        // Example: 3725 s is 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 125 s has no hours
        // and gives "2:05".
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** A play position in milliseconds, shown as formatDuration shows its seconds. */
    public static String formatTime(final int milliseconds) {
        // Integer division drops the part-second, so 59999 ms shows as "0:59".
        return formatDuration(milliseconds / 1000);
    }

    /** The format (two %s) filled with the bytes so far and the total, as short file sizes. */
    public static String formatBytesProgress(final Context context, final long progress, final long total,
            final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /** The format (one %s) filled with the bytes so far, as a short file size. */
    public static String formatBytesWith(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** Bytes in kilobytes, so that the sizes of large files fit a progress bar's int. */
    public static int toProgressUnits(final long bytes) {
        // Example: 5,000,000 bytes become 4882, dropping the remainder below 1024; a bar's
        // position and maximum must both be in this unit.
        return (int) (bytes / 1024);
    }
}
