/*
 * Listens for the system broadcast that closes system dialogs and hands it to HomeKeyReceiver.
 * enable registers the receiver once, and pause unregisters it and clears the field so a later
 * enable can register again.
 */
package app.guard;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

final class HomeKeyProtect extends Detector {

	private HomeKeyReceiver homeKeyReceiver = null;
	private final IntentFilter homeKeyFilter = new IntentFilter();
	private final int HOMEKEY_ON = 1;
	private final int HOMEKEY_OFF = 2;
	private final int HOMEKEY_UNKNOWN = 3;

	protected HomeKeyProtect(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(19, context, engine, config, useRetry);	

		// The filter holds this single action; HomeKeyReceiver checks for it again before acting.
		this.homeKeyFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
	}

	@Override
	protected final void enable() {

		super.enable();

		// Guards against registering a second receiver when enable runs again before pause.
		if (this.homeKeyReceiver == null) {

			this.homeKeyReceiver = new HomeKeyReceiver(this);
            // API 33 added the export flag, and RECEIVER_EXPORTED lets broadcasts from other
            // apps still arrive.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.homeKeyReceiver, this.homeKeyFilter, Context.RECEIVER_EXPORTED);
            }else {
                this.context.registerReceiver(this.homeKeyReceiver, this.homeKeyFilter);
            }
		}

	}

	@Override
	protected final void pause() {

		// Unregistering only when a receiver exists avoids the exception unregisterReceiver throws
		// for one that was never registered.
		if (this.homeKeyReceiver != null)
			this.context.unregisterReceiver(this.homeKeyReceiver);

		this.homeKeyReceiver = null;

		super.pause();	

	}

}
