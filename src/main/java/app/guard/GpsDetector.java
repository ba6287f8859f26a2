package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.location.LocationManager;

/**
 * Reports GPS as active while the GPS location provider is on.
 */
final class GpsDetector extends Detector {

	private BroadcastReceiver receiver = null;
	private final IntentFilter filter = new IntentFilter();

	protected GpsDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean active) {

		super(11, context, engine, config, active);
		this.filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
	}

	final void updateState(boolean state) {
		if (this.active != state) {
			this.active = state;
			this.reportCurrent();
		}
	}

	@Override
	protected final void enable() {

		super.enable();
		final LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
		updateState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		if (this.receiver == null) {
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateState(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
				}
			};
            if(Build.VERSION.SDK_INT >= 33) {
                this.context.registerReceiver(this.receiver, this.filter, 2);
            }else {
                this.context.registerReceiver(this.receiver, this.filter);
            }
		}
	}

	@Override
	protected final void pause() {

		if (this.receiver != null)
			this.context.unregisterReceiver(this.receiver);

		this.receiver = null;

		super.pause();
	}

}
