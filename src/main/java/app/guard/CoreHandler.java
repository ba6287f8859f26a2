package app.guard;

/**
 * The listener the core hands to every detector: each event goes on to the core's handleStatus
 * for the host package.
 */
final class CoreHandler implements ProtectConfig {
	private final ProtectionCore core;

	CoreHandler(ProtectionCore core) {
		this.core = core;
	}

	@Override
	public void onEvent(int event, boolean active, String info1, String info2, String info3, String info4, long timestamp) {
		this.core.handleStatus(event, active, this.core.context.getPackageName());
	}
}
