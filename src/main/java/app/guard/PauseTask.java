package app.guard;

/**
 * Runs after the core pauses: samples the top screen once so that isScreenCaptureBlocked has a
 * starting point, then clears firstCheck so later samples compare against it.
 */
final class PauseTask implements Runnable {
	private final ProtectionCore core;

	PauseTask(ProtectionCore core) {
		this.core = core;
	}

	@Override
	public void run() {
		if (this.core.context != null && this.core.firstCheck) {
			this.core.isScreenCaptureBlocked();
			this.core.firstCheck = false;
		}
	}
}
