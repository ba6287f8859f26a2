/*
 * Follows the GPS provider switch by querying LocationManager on enable and on each
 * provider-change broadcast. updateState reports only when the answer differs from the current
 * flag.
 */
package app.guard;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

/**
 * Reports GPS as active while the GPS location provider is on.
 */
final class GpsDetector extends ReceiverDetector {

	protected GpsDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(11, context, engine, config, useRetry, LocationManager.PROVIDERS_CHANGED_ACTION);
	}

	@Override
	protected final void enable() {

		super.enable();

		updateState(gpsEnabled());
	}

	private boolean gpsEnabled() {
		return ((LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	final void onBroadcast(Context context, Intent intent) {
		// The broadcast covers any provider, so GPS is queried directly rather than read from the
		// intent.
		updateState(gpsEnabled());
	}

}
