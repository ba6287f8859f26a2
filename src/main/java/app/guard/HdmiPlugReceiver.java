/*
 * Passes HDMI plug broadcasts to the UsbDetector. Plugging in while active forces the state to
 * false; unplugging restores lastState.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HdmiPlugReceiver extends BroadcastReceiver {
    private UsbDetector monitor;

    HdmiPlugReceiver(UsbDetector monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("android.intent.action.HDMI_PLUGGED")) {
            // A missing extra counts as unplugged.
            this.monitor.hdmiPlugged = intent.getBooleanExtra("state", false);
            if (this.monitor.hdmiPlugged && this.monitor.active) {
                this.monitor.updateState(false);
            } else if (!this.monitor.hdmiPlugged) {
                this.monitor.updateState(this.monitor.lastState);
            }
        }

    }
}
