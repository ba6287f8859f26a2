/*
 * Turns each USB broadcast into a state for UsbDetector.applyUsbState, first recording the action
 * as lastAction.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import util.Logger;

final class UsbReceiver extends BroadcastReceiver {
    private UsbDetector monitor;

    UsbReceiver(UsbDetector monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action reapplies the current active value unchanged.
        boolean state = this.monitor.active;
        String action = intent.getAction();
        Logger.info("USB Action\n@@ " + action);
        this.monitor.lastAction = action;
        if (action.equalsIgnoreCase("android.hardware.usb.action.USB_STATE")) {
            Bundle extras = intent.getExtras();
            Logger.debug("--> " + extras.getBoolean("connected"));
            if (extras.getBoolean("connected")) {
                Logger.info("CALL ### 3 ### (connected)\n" + action);
                state = true;
            } else {
                Logger.info("CALL ### 3 ### (disconnected)\n" + action);
                // On disconnect the state comes from checkUsbState instead of being set false, so
                // the detector's own check decides.
                state = this.monitor.checkUsbState();
            }
        }

        UsbDetector.applyUsbState(this.monitor, state);
    }
}
