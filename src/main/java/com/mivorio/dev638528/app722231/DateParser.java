/*
 * Tries each pattern in FORMATS in order and returns the first date that consumes the whole
 * trimmed text, or null.
 */
package com.mivorio.dev638528.app722231;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates that podcast feeds give: RFC 822 (pubDate) and ISO 8601.
 */
public final class DateParser {

    private static final String[] FORMATS = {
        // RFC 822, with and without the day of the week and the seconds
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss z",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss z",
        // ISO 8601
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when the text is in none of the formats. */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        for (final String pattern : FORMATS) {
            // A new formatter for each pattern and call, since SimpleDateFormat keeps state and is
            // not thread-safe; Locale.US lets English day and month names parse on any device.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            // UTC applies only to patterns with no zone, such as yyyy-MM-dd.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(trimmed, position);
            // Trailing characters leave the index short of the length, so that pattern is rejected
            // and the next is tried.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
