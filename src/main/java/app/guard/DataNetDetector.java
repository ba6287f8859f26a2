/*
 * Sets active only when NetworkUtil names the mobile network as the current type. The type is
 * queried on enable and again on each connectivity broadcast.
 */
package app.guard;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.bratetix.sdk.web.NetworkUtil;

/**
 * Reports mobile data as active while the device is online over the mobile network.
 */
final class DataNetDetector extends ReceiverDetector {

	protected DataNetDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(8, context, engine, config, useRetry, ConnectivityManager.CONNECTIVITY_ACTION);
	}

	@Override
	protected final void enable() {

		super.enable();

		// Reads the state at enable instead of waiting for the first broadcast.
		updateState(NetworkUtil.getNetworkType(this.context) == NetworkUtil.NETWORK_MOBUILE);
	}

	@Override
	final void onBroadcast(Context context, Intent intent) {
		// The intent's extras are not used; the network type is queried afresh.
		updateState(NetworkUtil.getNetworkType(context) == NetworkUtil.NETWORK_MOBUILE);
	}

}
