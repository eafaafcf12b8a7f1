/*
 * Thin static wrappers over android.util.Log that pass tag and message through unchanged; debug
 * and error are aliases that delegate to logDebug and logException.
 */
package in.dortarix.godel.util;

import android.util.Log;

/**
 * The payment browser's log.
 */
public class DortarixLogger {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void error(String tag, String message, Exception e) {
        logException(tag, message, e);
    }

    public static void logException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }

    /** Logs one key and its value. */
    public static void logKeyValue(String tag, String key, String value) {
        // Key and value are joined with no separator, so key "x" and value "5" are logged as "x5"
        // at info level.
        Log.i(tag, key + value);
    }
}
