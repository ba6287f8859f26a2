/*
 * Logging facade. Only e writes to Android's log, prefixing the tag with "CTN_". d, i, v and w do
 * nothing, and isDebug always returns false.
 */
package com.bratetix.sdk.media.util;

public class Log {
    public static boolean isDebug() {
        return false;
    }

    public static void d(String tag, String message) {
    }

    public static void e(String tag, String message) {
        // Splits long text recursively, e.g. 2500 characters log as 1024, 1024 and 452.
        if(message.length() > 1024) {
            android.util.Log.e("CTN_" + tag, message.substring(0, 1024));
            e(tag, message.substring(1024));
        } else {
            android.util.Log.e("CTN_" + tag, message);
        }
    }

    public static void i(String tag, String message) {
    }

    public static void v(String tag, String message) {
    }

    public static void w(String tag, String message) {
    }
}
