/*
 * Builds a fresh formatter on each call, because SimpleDateFormat is not thread-safe, and uses
 * Locale.US so digits and fields stay fixed whatever the device language.
 */
package me.evvazo.gpsexplorer.update.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// dates of the node API: "yyyy-MM-dd HH:mm:ss" in UTC
public class NodeApiUtil {
    public static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date parseDateSafe(String date) {
        if (date == null) {
            return null;
        }
        try {
            // A null input, or text that does not match the pattern, yields null rather than an
            // exception; parse reads from the start and may ignore trailing text.
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
