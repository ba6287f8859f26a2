package app.guard;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Reports a call as active while the phone rings or is off the hook.
 */
final class CallDetector extends ReceiverDetector {

	protected CallDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(18, context, engine, config, useRetry, TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

	@Override
	final void onBroadcast(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (state != null) {
			updateState(!TelephonyManager.EXTRA_STATE_IDLE.equals(state));
		}
	}

}
