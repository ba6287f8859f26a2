/*
 * Holds the process names to look for and a running flag. enable starts one ProcessCheckTask
 * thread only while the flag is false and then sets it. pause and disable clear the flag.
 */
package app.guard;

import android.content.Context;

import app.data.Version;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the ps process list for screen-recording tools through ProcessCheckTask.
 */
final class ProcessGuardModule extends Detector {
	/**
	 * volatile makes a write from the calling thread visible at once to the polling thread.
	 */
	volatile boolean running = false;
	List<Version> targets;

	protected ProcessGuardModule( final Context context,
		final ProtectionCore engine,
		final ProtectConfig config,
		final boolean useRetry) {

		super(15, context, engine, config, useRetry);
		this.targets = new ArrayList<Version>();
		// Shell tools that record or grab the screen.
		this.targets.add(new Version("screenrecord"));
		this.targets.add(new Version("screencap"));
	}

	@Override
	protected final void enable() {
		super.enable();
		Logger.event("<< START ProcessGuardModule >>");
		// While the flag is set, a repeated enable starts no second thread.
		if (!this.running) {
			this.running = true;
			new Thread(new ProcessCheckTask(this)).start();
		}
	}

	@Override
	protected final void disable() {
		super.disable();
		this.running = false;
	}

	@Override
	protected final void pause() {
		Logger.event("<< STOP ProcessGuardModule >>");
		super.pause();
		// The flag is cleared after the base pause, so a later enable can start a new thread.
		this.running = false;
	}
}
