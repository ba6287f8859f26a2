/*
 * Decodes HDMI broadcasts for HdmiProtect. It finds the owner's HdmiAction whose name matches the
 * intent's action, reads that entry's extra according to its value type, and turns it into a
 * connected flag. Only a change from the owner's current active state is acted on: on connect it
 * sets active, optionally calls checkPackage("A003"), and reports; on disconnect it clears active
 * and reports.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger;

final class HdmiReceiver extends BroadcastReceiver {

    private HdmiProtect owner = null;

	HdmiReceiver(HdmiProtect owner) { 		
        this.owner = owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		String action = intent.getAction();
		boolean hdmiConnected = false;

		Logger.debug("HDMI action -> " + action);

        HdmiAction hdmiAction = null;
        // If no entry matches, hdmiAction stays null and the broadcast is ignored completely.
        for (HdmiAction ha : this.owner.actions) {
            if (action.equalsIgnoreCase(ha.actionName)) {
                hdmiAction = ha;
                break;
            }
        }

        if (hdmiAction != null) {
            switch (hdmiAction.valueType) {
                case 1:
                    // A missing extra reads as -1, so only an int value of exactly 1 means
                    // connected; for example 0 or a missing extra leaves hdmiConnected false.
                    if (intent.getIntExtra(hdmiAction.extraKey, -1) == 1) {
                        hdmiConnected = true;
                    }
                    break;
                case 2:
                    hdmiConnected = intent.getBooleanExtra(hdmiAction.extraKey, false);
                    break;
                case 3:
                    // For the Sony key the extra string must equal "HDMI_IN_USE". For any other
                    // key the extra is not read; the key's own name decides: "HDMI_CONNECTED" ends
                    // with "_CONNECTED" and gives true, while "HDMI_DISCONNECTED" ends with
                    // "DISCONNECTED" with no underscore before "CONNECTED", so it stays false.
                    if (hdmiAction.extraKey.equalsIgnoreCase("com.sonyericsson.intent.extra.HDMI_STATE")) {
                        String state = intent.getStringExtra(hdmiAction.extraKey);
                        if (state != null && state.equalsIgnoreCase("HDMI_IN_USE")) {
                            hdmiConnected = true;
                        }
                    } else if (hdmiAction.extraKey.endsWith("_CONNECTED")) {
                        hdmiConnected = true;
                    }
                    break;
            }

            Logger.debug(action + " (" + hdmiConnected + ")");

            // Repeated connected broadcasts while already active do nothing, so each connection is
            // reported once.
            if (hdmiConnected && !this.owner.active) {
                Logger.event("@@@ HDMI Connect @@@");
                this.owner.active = true;

                if(this.owner.useRetry){
                    // At most three checkPackage calls; the loop stops early on a return of 0 or
                    // on the first exception. The report after it runs either way.
                    for(int  i = 0; i < 3; i++){
                        try {
                            if(this.owner.engine.checkPackage("A003") == 0){
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
                this.owner.reportCurrent();
            } else if (!hdmiConnected && this.owner.active) {
                Logger.event("@@@ HDMI DisConnect @@@");
                this.owner.active = false;
                this.owner.reportCurrent();
            }

        }

	}

}
