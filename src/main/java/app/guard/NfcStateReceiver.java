/*
 * Applies NFC adapter state changes to NfcProtect. A missing state extra reads as STATE_OFF. Only
 * the turning-on and turning-off states change active and report; the final on and off states fall
 * through the switch and are ignored, so the owner updates when a change begins.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import app.util.Logger;

final class NfcStateReceiver extends BroadcastReceiver {

	private NfcProtect owner = null;

	NfcStateReceiver(final NfcProtect owner) {

        this.owner = owner;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {

			final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
												 NfcAdapter.STATE_OFF);

			// Depends on the owner's adapter being set, which holds while the receiver is
			// registered, since enable sets it first and pause clears it only after unregistering.
			Logger.debug("NFC isEnabled : " + this.owner.mNfcAdapter.isEnabled());

			switch (state) {
			case NfcAdapter.STATE_TURNING_OFF:
				Logger.debug("NFC STATE_TURNING_OFF");
				this.owner.active = false; 			
				this.owner.reportCurrent();
				break;
			case NfcAdapter.STATE_TURNING_ON:
				Logger.debug("NFC STATE_TURNING_ON");
				this.owner.active = true; 			
				this.owner.reportCurrent();
				break;
			}

		}

	}

}
