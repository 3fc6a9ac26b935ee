/*
 * Formats varargs messages into one line and writes it to the Android log under a shared tag,
 * prefixed with the caller's file name, line number and method taken from the current thread's
 * stack. The i, e and w methods share the same formatting loop and differ only in log level. The e
 * method also passes a Throwable so that its stack trace is logged.
 */
package me.evvazo.gpsexplorer.update.utils.debug;

import android.util.Log;

import java.util.Arrays;

public class Logger {

    private static final String TAG = "GPSexplorer/";

    public static void d(Object... messages) {
    }

    public static void i(Object... messages) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object message : messages) {
            // Null messages appear as NULL instead of failing on toString.
            if (message == null) stringBuilder.append(" NULL");
            else if (message.getClass().isArray()) {
                // Wrapping the array in an Object[] lets deepToString print primitive and nested
                // arrays: for int[]{1, 2} it gives [[1, 2]], and dropping the first and last
                // characters leaves [1, 2].
                String array = Arrays.deepToString(new Object[]{message});
                stringBuilder.append(" ");
                stringBuilder.append(array, 1, array.length() - 1);
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(message.toString());
            }
        }

        // trim removes the leading space added before the first message, so i("a", null) logs "a
        // NULL" rather than " a NULL".
        String log = stringBuilder.toString().trim();
        // The fixed index 3 depends on the call depth, so routing a call through another helper
        // would report that helper as the caller.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        // With no messages, only the location and method name are logged, without the trailing
        // colon.
        Log.i(TAG, "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + caller.getMethodName() + (messages.length == 0 ? "" : ": " + log));

    }

    public static void e(Throwable ex, Object... messages) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object message : messages) {
            if (message == null) stringBuilder.append(" NULL");
            else if (message.getClass().isArray()) {
                String array = Arrays.deepToString(new Object[]{message});
                stringBuilder.append(" ");
                stringBuilder.append(array, 1, array.length() - 1);
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(message.toString());
            }
        }

        String log = stringBuilder.toString().trim();
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        Log.e(TAG, "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + caller.getMethodName() + (messages.length == 0 ? "" : ": " + log), ex);
    }

    public static void w(Object... messages) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object message : messages) {
            if (message == null) stringBuilder.append(" NULL");
            else if (message.getClass().isArray()) {
                String array = Arrays.deepToString(new Object[]{message});
                stringBuilder.append(" ");
                stringBuilder.append(array, 1, array.length() - 1);
            } else {
                stringBuilder.append(" ");
                stringBuilder.append(message.toString());
            }
        }

        String log = stringBuilder.toString().trim();
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        Log.w(TAG, "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") " + caller.getMethodName() + (messages.length == 0 ? "" : ": " + log));
    }

    public static void large(final Object... messages) {
    }

    private static void debugLarge(String messages) {
        if (messages.length() > 4000) {
            Log.d(TAG, messages.substring(0, 4000));
            debugLarge(messages.substring(4000));
        } else {
            Log.d(TAG, messages);
        }
    }

    public static void trace(Object message) {
        trace(message, 2, 1);
    }

    public static void trace(Object message, int depth) {
        trace(message, depth, 1);
    }

    public static void trace(Object message, int depth, int lines) {
    }
}
