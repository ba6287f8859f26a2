package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Treats every incoming SMS as a detection and reports it, like the home key detector.
 */
final class SmsDetector extends Detector {

	private BroadcastReceiver receiver = null;
	private final IntentFilter filter = new IntentFilter();

	protected SmsDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean active) {

		super(20, context, engine, config, active);
		this.filter.addAction("android.provider.Telephony.SMS_RECEIVED");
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
					active = true;
					reportCurrent();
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
