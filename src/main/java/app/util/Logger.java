package app.util;

import android.util.Log;

/**
 * The engine's log, with event for detector start/stop lines.
 */
public class Logger extends common.Logger {
    public static void event(String msg) {
        Log.i(TAG, msg);
    }
}
