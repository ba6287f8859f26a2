package util;

import android.util.Log;

/**
 * The engine's log, with warn for connection changes.
 */
public class Logger extends common.Logger {
    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
