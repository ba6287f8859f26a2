/*
 * Tracks whether the device's NFC adapter is on. enable looks up the default adapter, reports
 * active at once if NFC is already on, and registers an NfcStateReceiver for adapter state
 * changes. pause unregisters it and drops the adapter reference. On a device with no adapter
 * nothing is registered.
 */
package app.guard;

import android.content.Context;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

import app.util.Logger;

final class NfcProtect extends Detector {

	/**
	 * Package-private so NfcStateReceiver can read it; enable sets it before registering, and
	 * pause clears it after unregistering.
	 */
	NfcAdapter mNfcAdapter = null;
	private NfcStateReceiver stateReceiver = null;

	protected NfcProtect(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(7, context, engine, config, useRetry);	
	}


	@Override
	protected final void enable() {

		super.enable();

		this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
		// A device without NFC has no adapter and no state to watch.
		if (this.mNfcAdapter == null)
			return;
		Logger.debug("NFC startProtect >> " + this.mNfcAdapter.isEnabled());
		// Only the enabled case reports at start; when NFC is off, active is left as it was and
		// nothing is reported.
		if(this.mNfcAdapter.isEnabled())
		{
			this.active = true;
			this.reportCurrent();

		}

		// A receiver kept from an earlier enable is reused.
		if (this.stateReceiver == null)
			this.stateReceiver = new NfcStateReceiver(this);

		final IntentFilter filter = new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(this.stateReceiver, filter, Context.RECEIVER_EXPORTED);
        }else {
            this.context.registerReceiver(this.stateReceiver, filter);
        }
	}

	@Override
	protected final void pause() {

		if (this.stateReceiver != null)
			this.context.unregisterReceiver(this.stateReceiver);

		this.stateReceiver = null;
		// Dropped so the next enable looks up the adapter again.
		this.mNfcAdapter = null;
		super.pause();	

	}

}
