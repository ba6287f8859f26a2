package common;

import android.content.Context;
import android.os.Build;

/**
 * The device model, SDK level and Android release the detectors adapt to.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    public String getName() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public int getCode() {
        return Build.VERSION.SDK_INT;
    }

    public String getDetail() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
    }
}
