/*
 * Decodes replies of the www API and formats values for it: apiUnzip inflates a compressed body to
 * text, apiString2Dict turns "key:=value;" text into a GPSBaseObj, and apiNMEA2Dict turns one
 * position line into one. nmea2gmaps and gmaps2nmea convert coordinates both ways, and the
 * null-safe getters read objects where a lookup may have produced none. The alert and progress
 * helpers build dialogs and drop a failure to show them, so callers can use them after their
 * activity has gone.
 */
package me.evvazo.gpsexplorer.Model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

// helpers for the www API ("key:=value;" replies, NMEA coordinates) and the app's dialogs
public class GPSApiUtils {

    /**
     * Returns the digest as 32 lowercase hex digits, two per byte, or null when the platform has
     * no MD5.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps a negative byte from printing sign-extended, so -1
                // prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * A null object reads as 0 here and as an empty string in getString.
     */
    public static int getInt(GPSBaseObj obj, String key) {
        return obj == null ? 0 : obj.getInt(key);
    }

    public static String getString(GPSBaseObj obj, String key) {
        return obj == null ? "" : obj.getString(key);
    }

    // inflates a gzip or zlib body; null when the body is not compressed
    public static String apiUnzip(byte[] data, Charset charset) {
        if (data == null || data.length < 2) {
            return null;
        }
        // gzip data starts with the bytes 0x1f 0x8b.
        boolean gzip = (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
        // A zlib header has compression method 8 in the low nibble of its first byte and, read as
        // a big-endian 16-bit number, is a multiple of 31: for 0x78 0x9c that is 30876 = 31 × 996.
        boolean zlib = (data[0] & 0x0f) == 8 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0;
        if (!gzip && !zlib) {
            return null;
        }
        try (InputStream in = gzip ? new GZIPInputStream(new ByteArrayInputStream(data))
                : new InflaterInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream; a corrupt body throws and yields null.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            return null;
        }
    }

    public static GPSBaseObj apiString2Dict(String s) {
        GPSBaseObj obj = new GPSBaseObj();
        for (String line : s.split(";")) {
            String[] parts = line.split(":=", 2);
            if (parts.length == 2) {
                // Only the first ":=" splits, so "b:=x:=y" keeps the value "x:=y"; the key is
                // trimmed but the value is not, entries without ":=" are skipped and a repeated
                // key keeps its last value.
                obj.put(parts[0].trim(), parts[1]);
            }
        }
        return obj;
    }

    // "dd.MM.yyyy HH:mm:ss,ns,we,direction,speed,satcount,height,bits" with ns/we in NMEA (d)ddmm.mmmm
    public static GPSBaseObj apiNMEA2Dict(String part) {
        String[] keys = {"ns", "we", "direction", "speed", "satcount", "height", "bits"};
        // The first 19 characters are the timestamp, so fields[0] is whatever stands before the
        // first comma after it and the values start at fields[1]; eight fields are needed.
        String[] fields = part.substring(Math.min(19, part.length())).split(",");
        if (fields.length < keys.length + 1) {
            return null;
        }
        GPSBaseObj obj = new GPSBaseObj();
        try {
            obj.put("ns", String.valueOf(nmea2gmaps(Double.parseDouble(fields[1]))));
            obj.put("we", String.valueOf(nmea2gmaps(Double.parseDouble(fields[2]))));
            // keys[i] takes fields[i + 1], so direction comes from fields[3] and bits from
            // fields[7], each stored as the text of a double.
            for (int i = 2; i < keys.length; i++) {
                obj.put(keys[i], String.valueOf(Double.parseDouble(fields[i + 1])));
            }
        } catch (NumberFormatException e) {
            // One unparsable number discards the whole line.
            return null;
        }
        return obj;
    }

    // NMEA (d)ddmm.mmmm to decimal degrees
    public static double nmea2gmaps(double nmea) {
        double v = Math.abs(nmea);
        double deg = Math.floor(v / 100);
        // Example: 4807.038 gives 48 degrees plus 7.038 / 60, about 48.1173, and -4807.038 gives
        // about -48.1173.
        double result = deg + (v - deg * 100) / 60.0;
        return nmea < 0 ? -result : result;
    }

    // decimal degrees to NMEA (d)ddmm.mmmm
    public static String gmaps2nmea(double degrees) {
        double v = Math.abs(degrees);
        double deg = Math.floor(v);
        // Example: 48.1173 gives 4800 + 0.1173 × 60 = 4807.038, printed "4807.0380"; Locale.US
        // keeps the decimal separator a dot.
        double nmea = deg * 100 + (v - deg) * 60.0;
        return String.format(Locale.US, "%.4f", degrees < 0 ? -nmea : nmea);
    }

    public static void alertView(Context context, Throwable error) {
        alertView(context, error == null || error.getMessage() == null ? "Error" : error.getMessage());
    }

    public static void alertView(Context context, int msgRes) {
        alertView(context, 0, msgRes);
    }

    public static void alertView(Context context, int titleRes, int msgRes) {
        if (context == null) {
            return;
        }
        // A titleRes of 0 means the dialog has no title.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(msgRes).setPositiveButton("OK", null);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        show(builder);
    }

    public static void alertView(Context context, String message) {
        if (context == null) {
            return;
        }
        show(new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null));
    }

    private static void show(AlertDialog.Builder builder) {
        try {
            builder.show();
        } catch (RuntimeException e) {
            // the activity is gone
        }
    }

    public static ProgressDialog progressDlg(Context context, int titleRes, int msgRes) {
        return progressDlg(context, titleRes, msgRes, false, null);
    }

    public static ProgressDialog progressDlg(Context context, int titleRes, int msgRes, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // A resource id of 0 becomes an empty title or message.
        return progressDlg(context, titleRes == 0 ? "" : context.getString(titleRes), msgRes == 0 ? "" : context.getString(msgRes), cancelable, cancelListener);
    }

    public static ProgressDialog progressDlg(Context context, String title, String msg, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setCancelable(cancelable);
        dlg.setOnCancelListener(cancelListener);
        try {
            dlg.show();
        } catch (RuntimeException e) {
            // the activity is gone
        }
        // The dialog is returned even when showing it failed, so callers can still dismiss it.
        return dlg;
    }
}
