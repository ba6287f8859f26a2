package app.guard;

import android.content.Context;
import android.os.Build;

/**
 * Checks once on enable whether the app runs in an emulator, from the build's fingerprint, model,
 * hardware and product names.
 */
final class EmulatorDetector extends Detector {

	protected EmulatorDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(2, context, engine, config, useRetry);
	}

	private boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
				|| Build.PRODUCT.startsWith("sdk") || Build.PRODUCT.contains("emulator");
	}

	@Override
	protected final void enable() {
		super.enable();
		if (isEmulator()) {
			this.active = true;
			this.reportCurrent();
		}
	}
}
