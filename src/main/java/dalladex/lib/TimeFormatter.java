/*
 * Builds timestamp strings for the current time, or for a given epoch-millisecond value, in either
 * the device's default time zone or GMT, chosen by a static mode flag. setUtcMode sets the flag
 * and switches the time zone of the shared displayFormat. The other formatters create a new
 * SimpleDateFormat on each call. Every method is static synchronized on the class, so only one
 * thread at a time uses the shared displayFormat, which SimpleDateFormat needs because it is not
 * thread-safe.
 */
package dalladex.lib;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

final class TimeFormatter {
    /**
     * 1 selects GMT; any other value passed to setUtcMode is stored as 0.
     */
    private static int utcMode = 0;
    private static SimpleDateFormat displayFormat;

    static {
        // Uses the default time zone until setUtcMode(1) is called.
        displayFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
    }

    static synchronized void setUtcMode(int mode) {
        if (mode == 1) {
            TimeFormatter.utcMode = 1;
            TimeFormatter.displayFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            TimeFormatter.utcMode = 0;
            TimeFormatter.displayFormat.setTimeZone(TimeZone.getDefault());
        }
    }

    static synchronized int isUtcMode() {
        return TimeFormatter.utcMode;
    }

    static synchronized String formatCompactTimestamp() {   //yyyyMMddHHmmssSSS
        Calendar c = null;
        // The output zone is set by the formatter's zone; the Calendar only supplies the instant.
        // Setting both to GMT gives GMT text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        if (TimeFormatter.utcMode == 1) {
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            c = Calendar.getInstance();
        }
        return sdf.format(c.getTime());
    }

    static synchronized String formatCurrentTime() { //yyyy-MM-dd-HH-mm-ss-SSS
        java.util.Date date = new java.util.Date(System.currentTimeMillis());
        return TimeFormatter.displayFormat.format(date);
    }

    static synchronized String formatFileTimestamp() {
        Calendar c = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        if (TimeFormatter.utcMode == 1) {
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            c = Calendar.getInstance();
        }
        return sdf.format(c.getTime());
    }

    static synchronized String formatDate() { //yyyy-MM-dd
        Calendar c = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        if (TimeFormatter.utcMode == 1) {
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            c = Calendar.getInstance();
        }
        return sdf.format(c.getTime());
    }

    static synchronized String formatTimeOfDay() { //HH-mm-ss-SSS
        Calendar c = null;
        SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss-SSS", Locale.US);
        if (TimeFormatter.utcMode == 1) {
            c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        } else {
            c = Calendar.getInstance();
        }
        return sdf.format(c.getTime());
    }

    /**
     * The Calendar round trip keeps the same instant. Only the formatter's zone changes the text:
     * GMT in mode 1, the default zone otherwise.
     */
    static synchronized String formatTime(final long utime) {
        Calendar c = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US);
        java.util.Date d = new java.util.Date(utime);
        c = Calendar.getInstance();
        c.setTime(d);
        if (TimeFormatter.utcMode == 1) {
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return sdf.format(c.getTime());
    }
}
