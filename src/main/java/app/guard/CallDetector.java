package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reports a call as active while the phone rings or is off the hook.
 */
final class CallDetector extends Detector {

	private BroadcastReceiver receiver = null;
	private final IntentFilter filter = new IntentFilter();

	protected CallDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean active) {

		super(18, context, engine, config, active);
		this.filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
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

		if (this.receiver == null) {
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
					if (state != null) {
						updateState(!TelephonyManager.EXTRA_STATE_IDLE.equals(state));
					}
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
