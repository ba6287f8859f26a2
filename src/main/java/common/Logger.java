package common;

import android.util.Log;

/**
 * Log output of the protection engine, under one tag.
 */
public class Logger {
    protected static final String TAG = "guard";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
