/*
 * Joins items with a separator through TextUtils.join, which uses each item's toString; the array
 * overload first wraps the array as a list view.
 */
package me.evvazo.gpsexplorer.update.utils;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collection;

public class ArrayHelper {
    public static String join(Collection<?> items, String separator) {
        return TextUtils.join(separator, items);
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }
}
