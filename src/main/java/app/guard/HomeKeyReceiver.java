/*
 * Handles each CLOSE_SYSTEM_DIALOGS broadcast by setting the owner active, calling
 * checkPackage("A020") once and reporting.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.Logger;

final class HomeKeyReceiver extends BroadcastReceiver {

	private HomeKeyProtect owner = null;

	HomeKeyReceiver(final HomeKeyProtect owner) { 		
        this.owner = owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		Logger.debug("HomeKey action -> " + action);

		// Unlike the HDMI and Miracast receivers, this reports on every matching broadcast, and
		// nothing here ever sets active back to false.
		if (action.equalsIgnoreCase("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
			this.owner.active = true; 	
			this.owner.engine.checkPackage("A020");
			this.owner.reportCurrent();
		}

	}

}
