/*
 * Takes the first locale of the configuration's locale list, which needs API 24 for getLocales,
 * and builds a new SimpleDateFormat with it on each call.
 */
package me.evvazo.gpsexplorer.update.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LocaleUtils {
    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static SimpleDateFormat getFormat(Context context, String pattern) {
        return new SimpleDateFormat(pattern, getCurrentLocale(context));
    }
}
