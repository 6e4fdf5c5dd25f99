/*
 * Formats dates as GMT timestamps with milliseconds and a numeric offset.
 */
package com.fenvevo.readerlib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * @return the date in GMT with milliseconds, e.g. 2019-03-01T12:30:05.250+0000
     */
    public static String getGMTFormatFullDate(Date date) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
