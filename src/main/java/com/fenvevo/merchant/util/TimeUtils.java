/*
 * Formats and parses dates with shared formatter instances. The locale-dependent formatters start
 * out null and are filled by configChanged, which the constructor also calls, so configChanged
 * must run before formatDate, formatDateShort or formatTime. The fixed patterns use the US locale,
 * and the static block sets the three GMT formats to the GMT zone. The parse methods never throw:
 * null, empty or unparsable input gives the current time.
 */
package com.fenvevo.merchant.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Rebuilt by configChanged from the default locale, so calling it again after a locale change
     * makes later output follow the new locale.
     */
    private static DateFormat sLocaleShortDateFormat, sLocaleDateFormat, sLocaleTimeFormat;
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm", Locale.US);
    /**
     * No time zone is set on DATE_FORMAT, so it formats and parses in the device's default zone,
     * unlike the three GMT formats.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat GMT_FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat GMT_FORMAT_FULL_MILLI = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ", Locale.US);
    private static final SimpleDateFormat GMT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String GMT_MINUS_FORMAT = "GMT-%02d:%02d";
    private static final String GMT_PLUS_FORMAT = "GMT+%02d:%02d";

    static {
        GMT_FORMAT_FULL.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL.setLenient(true);
        GMT_FORMAT_FULL_MILLI.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT_FULL_MILLI.setLenient(true);
        GMT_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        GMT_FORMAT.setLenient(true);
    }

    public static void configChanged() {
        sLocaleShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        sLocaleDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        sLocaleTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    public TimeUtils() {
        configChanged();
    }

    public static String formatDate(Date date) {
        return sLocaleDateFormat.format(date);
    }

    public static String formatDateShort(Date date) {
        return sLocaleShortDateFormat.format(date);
    }

    public static String formatTime(Date date) {
        return sLocaleTimeFormat.format(date);
    }

    public static String formatDateWithoutTime(Date date) {
        return DATE_FORMAT.format(date);
    }

    public static Date asUsLocaleDateOnly(String dateStr) {
        Date tempDate = null;
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                tempDate = DATE_FORMAT.parse(dateStr);
            } catch (Exception e) {
                tempDate = null;
            }
        }

        if (tempDate != null) {
            return tempDate;
        }

        return new Date();
    }

    /**
     * Method to retrieve a date from string with millisecond precision.
     */
    public static Date asDateWithMs(String dateStr) {
        if (dateStr != null && dateStr.contains("Z")) {
            // Replaces every "Z" with "+0000", so a UTC suffix such as ".123Z" is read as
            // ".123+0000" under the numeric zone pattern.
            dateStr = dateStr.replace("Z", "+0000");
        }
        Date tempDate = null;
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                tempDate = GMT_FORMAT_FULL_MILLI.parse(dateStr);
            } catch (Exception e) {
                tempDate = null;
            }
        }

        if (tempDate != null) {
            return tempDate;
        }

        return new Date();
    }

    public static Date asDate(String dateStr, boolean includeFullISOTime) {
        Date tempDate = null;
        if (dateStr != null && !dateStr.isEmpty()) {
            try {
                // With includeFullISOTime, the string needs the "T" separator and a zone such as
                // "+0000"; otherwise it is read as "yyyy-MM-dd HH:mm:ss" in GMT.
                tempDate = (includeFullISOTime ? GMT_FORMAT_FULL : GMT_FORMAT).parse(dateStr);
            } catch (Exception e) {
                tempDate = null;
            }
        }

        if (tempDate != null) {
            return tempDate;
        }

        return new Date();
    }

    public static boolean isValidAge(Date dob, int minAge) {
        Calendar dobCal = Calendar.getInstance();
        dobCal.setTime(dob);

        return isValidAge(dobCal, minAge);
    }

    /**
     * Compares calendar fields rather than elapsed time. With minAge 18 and a birth year exactly
     * 18 years back, a later birth month, or a later day in the current month, fails, while a
     * birthday today passes; any larger year gap passes.
     */
    public static boolean isValidAge(Calendar dobCal, int minAge) {

        Calendar today = Calendar.getInstance();
        int yearDiff = today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);

        if (yearDiff < minAge) {
            // Year is less than minAge
            return false;
        } else if (yearDiff == minAge) {
            // If the month of DOB is before CURRENT MONTH, the person is
            // considered MIN_AGE
            // If the month of DOB is after CURRENT MONTH, the person is
            // considered MIN_AGE-1
            int monthDiff = today.get(Calendar.MONTH) - dobCal.get(Calendar.MONTH);
            // If this is CURRENT MONTH, then we need to DOBDAY==CURRENT DAY
            // or DOBDAY< CURRENT DAY.
            if (monthDiff < 0 || (monthDiff == 0 && dobCal.get(Calendar.DATE) > today.get(Calendar.DATE))) {
                // Either year or month is less to MIN_AGE
                return false;
            }
        }

        return true;
    }

    /**
     * Both parts go through Integer.parseInt, so input that isn't numeric throws
     * NumberFormatException. Month "3" and year "25" give "0325", while a four-digit year is kept
     * whole and gives six characters.
     */
    public static String getExpirationDate(String month, String year) {
        // make sure that month is 2 digits format
        int intMonth = Integer.parseInt(month);
        int intYear = Integer.parseInt(year);

        return String.format("%02d%02d", intMonth, intYear);
    }

    public static String getGMT() {
        long millis = new Date().getTime();
        // The offset includes any daylight saving in effect now. An offset of -330 minutes gives
        // hour 5 and minutes 30 after abs, and the negative sign of the offset selects
        // "GMT-05:30".
        int offset = TimeZone.getDefault().getOffset(millis);
        offset = offset / 1000 / 60;// minutes
        int hour = Math.abs(offset / 60);
        int mins = Math.abs(offset % 60);
        return String.format(offset < 0 ? GMT_MINUS_FORMAT : GMT_PLUS_FORMAT, hour, mins);
    }

    public static String getCurrentDateAndTime() {
        // Output is in GMT with a numeric zone, ending in "+0000".
        return GMT_FORMAT_FULL.format(new Date());
    }

    public static String getGMTDateAndTime(long millis) {
        return getGMTDateAndTime(new Date(millis));
    }

    public static String getGMTDateAndTime(Date date) {
        return GMT_FORMAT_FULL.format(date);
    }
}
