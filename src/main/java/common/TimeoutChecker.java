package common;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's licence term: it runs out on the cut-off day 2024/10/31.
 */
public class TimeoutChecker {
    private final Context context;

    public TimeoutChecker(Context context) {
        this.context = context;
    }

    public boolean isTimedOut() {
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        return today.compareTo("2024/10/31") >= 0;
    }
}
