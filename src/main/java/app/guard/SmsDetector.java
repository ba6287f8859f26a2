package app.guard;

import android.content.Context;
import android.content.Intent;

/**
 * Treats every incoming SMS as a detection and reports it, like the home key detector.
 */
final class SmsDetector extends ReceiverDetector {

	protected SmsDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(20, context, engine, config, useRetry, "android.provider.Telephony.SMS_RECEIVED");
	}

	@Override
	final void onBroadcast(Context context, Intent intent) {
		active = true;
		reportCurrent();
	}

}
