/*
 * Reports tethering from the interface list carried by each tether-state broadcast. With no enable
 * override, the flag changes only when a broadcast arrives.
 */
package app.guard;

import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;

/**
 * Reports tethering as active while any interface is tethered (hotspot, USB or Bluetooth).
 */
final class TetheringDetector extends ReceiverDetector {

	protected TetheringDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(9, context, engine, config, useRetry, "android.net.conn.TETHER_STATE_CHANGED");
	}

	@Override
	final void onBroadcast(Context context, Intent intent) {
		ArrayList<String> tethered = intent.getStringArrayListExtra("tetherArray");
		// A missing or empty "tetherArray" extra both mean nothing is tethered.
		updateState(tethered != null && !tethered.isEmpty());
	}

}
