package app.guard;

/**
 * Repeats the capture-app check once a second until the owner sets checkEnabled back, and
 * reports each change.
 */
final class ProcessWatchTask implements Runnable {
	private final ProcessGuard owner;

	ProcessWatchTask(ProcessGuard owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		boolean last = this.owner.isActive();
		while (!this.owner.checkEnabled) {
			this.owner.checkProcess();
			if (this.owner.isActive() != last) {
				last = this.owner.isActive();
				this.owner.reportCurrent();
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
