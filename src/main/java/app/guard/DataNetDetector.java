package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.net.ConnectivityManager;

import com.bratetix.sdk.web.NetworkUtil;

/**
 * Reports mobile data as active while the device is online over the mobile network.
 */
final class DataNetDetector extends Detector {

	private BroadcastReceiver receiver = null;
	private final IntentFilter filter = new IntentFilter();

	protected DataNetDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean active) {

		super(8, context, engine, config, active);
		this.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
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
		updateState(NetworkUtil.getNetworkType(this.context) == NetworkUtil.NETWORK_MOBUILE);
		if (this.receiver == null) {
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateState(NetworkUtil.getNetworkType(context) == NetworkUtil.NETWORK_MOBUILE);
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
