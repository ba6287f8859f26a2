package common;

import android.content.Context;

/**
 * Reads the pause time stored for the host app: a decimal millisecond time, or "not exist" when
 * none is stored. Gives null without a context.
 */
public class PropertyReader {
    public static String read(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("guard_property", Context.MODE_PRIVATE).getString("pause_time", "not exist");
    }
}
