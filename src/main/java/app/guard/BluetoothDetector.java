/*
 * Follows the Bluetooth adapter's power state through state-change broadcasts, and reads the
 * adapter once on enable so the flag is current before any broadcast arrives.
 */
package app.guard;

import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

/**
 * Reports Bluetooth as active while the adapter is on.
 */
final class BluetoothDetector extends ReceiverDetector {

	protected BluetoothDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(6, context, engine, config, useRetry, BluetoothAdapter.ACTION_STATE_CHANGED);
	}

	@Override
	protected final void enable() {

		super.enable();

		BluetoothAdapter adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A device without Bluetooth has no adapter, and the flag is then left as it was.
		if (adapter != null) {
			updateState(adapter.isEnabled());
		}
	}

	@Override
	final void onBroadcast(Context context, Intent intent) {
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		// Transitional states and the ERROR default are ignored, so only a settled on or off
		// changes the flag.
		if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
			updateState(state == BluetoothAdapter.STATE_ON);
		}
	}

}
