package app.report;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the report server, which is not available: a report (the host package and the
 * event code, e.g. "CA" for a running capture app) is written to the log instead of being sent.
 */
public class ReportSender {
    public static void send(Context context, String code) {
        Log.w("ReportSender", "report " + code + " from " + context.getPackageName() + " at " + System.currentTimeMillis());
    }
}
