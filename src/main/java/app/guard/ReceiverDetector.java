/*
 * Base for detectors driven by one broadcast action. The constructor builds the filter, enable
 * registers an anonymous receiver that forwards to onBroadcast, and pause unregisters it.
 * Subclasses turn each intent into a boolean through updateState, which reports only on a change.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * A detector that listens to one platform broadcast while it is enabled and hands each to onBroadcast.
 */
abstract class ReceiverDetector extends Detector {

	/**
	 * Null while unregistered, so it doubles as the flag that keeps registration and
	 * unregistration paired.
	 */
	private BroadcastReceiver receiver = null;
	private final IntentFilter filter;

	protected ReceiverDetector(
								final int type,
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry,
								final String action) {

		super(type, context, engine, config, useRetry);
		this.filter = new IntentFilter(action);
	}

	abstract void onBroadcast(Context context, Intent intent);

	final void updateState(boolean state) {
		// Repeated broadcasts carrying the same state produce no report.
		if (this.active != state) {
			this.active = state;
			this.reportCurrent();
		}
	}

	@Override
	protected void enable() {

		super.enable();

		if (this.receiver == null) {
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onBroadcast(context, intent);
				}
			};
            // From API 33 a dynamic registration takes an export flag. RECEIVER_EXPORTED lets
            // broadcasts sent from outside this app arrive.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.receiver, this.filter, Context.RECEIVER_EXPORTED);
            }else {
                this.context.registerReceiver(this.receiver, this.filter);
            }
		}
	}

	@Override
	protected final void pause() {

		// unregisterReceiver throws for a receiver that is not registered, so a pause without an
		// enable must skip it.
		if (this.receiver != null)
			this.context.unregisterReceiver(this.receiver);

		this.receiver = null;

		super.pause();
	}

}
