package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

/**
 * Reports Bluetooth as active while the adapter is on.
 */
final class BluetoothDetector extends Detector {

	private BroadcastReceiver receiver = null;
	private final IntentFilter filter = new IntentFilter();

	protected BluetoothDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean active) {

		super(6, context, engine, config, active);
		this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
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
		BluetoothAdapter adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (adapter != null) {
			updateState(adapter.isEnabled());
		}
		if (this.receiver == null) {
			this.receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
						updateState(state == BluetoothAdapter.STATE_ON);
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
