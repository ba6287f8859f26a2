package app.guard;

/**
 * Callback object the core creates for itself; it only holds the core.
 */
final class CoreCallback {
	private final ProtectionCore core;

	CoreCallback(ProtectionCore core) {
		this.core = core;
	}
}
