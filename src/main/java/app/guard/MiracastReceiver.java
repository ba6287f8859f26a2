/*
 * Turns Wi-Fi P2P broadcasts into a connected or disconnected state for MiracastProtect. A
 * connection-change broadcast uses the attached NetworkInfo; a few other action names set the
 * state directly. The result is compared with the owner's active flag, and only a change is
 * applied and reported. A new connection can first trigger up to three checkPackage("A004") calls.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;

import app.util.Logger;

final class MiracastReceiver extends BroadcastReceiver {

	private MiracastProtect owner = null;

	MiracastReceiver(final MiracastProtect owner) { 		
        this.owner = owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		// Starts false, so any unrecognised action counts as disconnected and clears active if it
		// was set.
		boolean state = false;

		if (this.owner.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		final String action = intent.getAction();

		if ("android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {

			Logger.debug("P2P connection changed");

			if (this.owner.p2pManager == null) 
				state = false;

			else {

				// The connected state comes from the NetworkInfo attached to the broadcast under
				// the "networkInfo" key.
				final NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
				if (!networkInfo.isConnected()) {
					Logger.info("disconnected");
					state = false;
				}
				else {
					Logger.info("connected");
					state = true;
				}

			}

		}
		else if ("android.net.wifi.p2p.THIS_DEVICE_CHANGED".equals(action)) {

			Logger.debug("P2P this device changed");
			state = false;

		}else if ("SmartView_Connected".equals(action)) {

			state = true;

		}else if ("SmartView_Disconnected".equals(action)) {

			state = false;

		}

		// For example, state true while active is false starts a connection; state false while
		// active is true ends it. Equal values fall to the final branch.
		if (state && !this.owner.active) {
			Logger.event("### Miracast Connected ###");
			this.owner.active = true;
			// With retry on, checkPackage runs up to three times, stopping at a 0 result or the
			// first exception.
			if(this.owner.useRetry){
				for(int  i = 0; i < 3; i++){
					try {
						if(this.owner.engine.checkPackage("A004") == 0){
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
			}
		} else if (!state && this.owner.active) {
			Logger.event("### Miracast Disconnected ###");
			this.owner.active = false;
		} else {
			// When nothing changed, the method returns without reporting.
			return;
		}			

		this.owner.reportCurrent();

	}

}
