/*
 * Gates log messages by one shared minimum priority, `level`, and forwards them to
 * android.util.Log. A call writes only when `level` is at or below its own priority. verbose, the
 * untagged debug, both error forms and formattedError also require Config.enabled. Tagless forms
 * use the fixed tag NOTE-LOG. Every message first passes through addCallerInfo, and formattedError
 * builds its text with formatMessage before that.
 */
package com.baidu.lifenote.common;

import android.util.Log;

import java.util.Locale;

public final class NoteLog {

    /**
     * When true, addCallerInfo prefixes each message with the calling class, method and line.
     */
    private static boolean callerTrace = false;

    private static final String TAG = "NOTE-LOG";

    /**
     * Android priorities rise from VERBOSE to ERROR, so the default DEBUG drops only verbose
     * calls; setLevel(Log.WARN) would also drop debug and info.
     */
    private static int level = Log.DEBUG;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    private static String addCallerInfo(String msg) {
        if (!callerTrace) {
            return msg;
        }

        // Index 0 is addCallerInfo, 1 the public log method and 2 that method's caller, so this
        // holds only when addCallerInfo is called straight from a log method. The result looks
        // like "[com.a.Foo: save: 42]msg".
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
        msg = String.format(Locale.getDefault(), "[%s: %s: %d]%s", caller.getClassName(),
                caller.getMethodName(), caller.getLineNumber(), msg);
        return msg;
    }

    public static void verbose(String tag, String msg) {
        if (Config.enabled && level <= Log.VERBOSE) {
            Log.v(tag, addCallerInfo(msg));
        }
    }

    public static void debug(String msg) {
        if (Config.enabled && level <= Log.DEBUG) {
            Log.d(TAG, addCallerInfo(msg));
        }
    }

    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d(tag, addCallerInfo(msg));
        }
    }

    public static void info(String msg) {
        if (level <= Log.INFO) {
            Log.i(TAG, addCallerInfo(msg));
        }
    }

    public static void info(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i(tag, addCallerInfo(msg));
        }
    }

    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w(tag, addCallerInfo(msg));
        }
    }

    public static void error(String msg) {
        if (Config.enabled && level <= Log.ERROR) {
            Log.e(TAG, addCallerInfo(msg));
        }
    }

    public static void error(String tag, String msg) {
        if (Config.enabled && level <= Log.ERROR) {
            Log.e(tag, addCallerInfo(msg));
        }
    }

    public static void formattedError(String tag, String format, Object... args) {
        if (Config.enabled && level <= Log.ERROR) {
            Log.e(tag, addCallerInfo(formatMessage(format, args)));
        }
    }

    private static String formatArray(String[] arr) {
        if (arr.length == 0) {
            return "[]";
        } else {
            StringBuilder result = new StringBuilder("[");
            for (int i = 0, len = arr.length - 1; i < len; i++) {
                result.append(arr[i]).append(", ");
            }
            return result.append(arr[arr.length - 1]).append("]").toString();
        }
    }

    private static String formatMessage(String format, Object... args) {
        // Replaces each String[] argument in place in the varargs array, so {"a","b"} prints as
        // "[a, b]" and an empty array as "[]".
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof String[]) {
                args[i] = formatArray((String[]) args[i]);
            }
        }

        // The current thread id goes in front, for example "[17] " before the formatted text.
        return "[" + Thread.currentThread().getId() + "] " + String.format(format, args);
    }
}
