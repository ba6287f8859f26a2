/*
 * Detects remote-control and screen-sharing apps. The constructor fills a list of target package
 * entries, each built from a name and three numbers. enable starts one RemoteWatchTask thread with
 * this detector as its owner, and the running flag stops a second thread from starting until
 * disable or pause clears it.
 */
package app.guard;

import android.app.ActivityManager;
import android.content.Context;

import app.data.Version;
import app.util.Logger;

import java.util.ArrayList;

final class RemoteProtect extends Detector {

	/**
	 * Set true when the watch thread starts and false after disable or pause; while true, enable
	 * starts no new thread.
	 */
	boolean running = false;

	/**
	 * Package-private so the watch task, which gets this detector, can reach it.
	 */
	ArrayList<Version> targets;
	private ActivityManager.RunningAppProcessInfo foregroundProcessInfo = null;

	protected RemoteProtect( final Context context,
		final ProtectionCore engine,
		final ProtectConfig config,
		final boolean useRetry) {
		super(13, context, engine, config, useRetry);	

		this.targets = new ArrayList<Version>();
		this.targets.add(new Version("com.rsupport.rs.activity.rsupport.sec", 1, 0, 0));
		this.targets.add(new Version("com.rsupport.rs.helper.rsupport", 1, 0, 0));
		this.targets.add(new Version("com.rsupport.srn", 1, 0, 0));
		this.targets.add(new Version("com.rsupport.engine.input2", 1, 0, 0));
		this.targets.add(new Version("com.rsupport.rs.activity.rsupport", 3, 3, 0));
		this.targets.add(new Version("com.rsupport.mvagent", 4, 5, 0));
		this.targets.add(new Version("com.rsupport.mobizen.sec", 4, 5, 0));
		this.targets.add(new Version("com.rsupport.sec.screenshare", 1, 0, 0));
		this.targets.add(new Version("com.lge.osp", 2, 0, 0)) ;
		this.targets.add(new Version("com.mymobiler", 1, 0, 0));
		this.targets.add(new Version("com.mymobiler.android", 1, 0, 0));

		this.targets.add(new Version("com.teamviewer.teamviewer.market.mobile", 1, 0, 0));
		this.targets.add(new Version("com.logmein.joinme", 1, 0, 0));
		this.targets.add(new Version("android.androidVNC", 1, 0, 0));
		this.targets.add(new Version("com.tux.client", 1, 0, 0));
		this.targets.add(new Version("com.leadapps.afreedp", 1, 0, 0));
		this.targets.add(new Version("rsupport.AndroidViewer", 1, 0, 0));

	}

	private int startRemoteThread() {
		Logger.event("<< RemoteThread mIsRemoteThread >>" + this.running);
		// The method returns 0 on both paths, so callers cannot tell whether a thread was started.
		int rc = 0;

		if (this.running) {
			return rc;
		}
		this.running = true;
		new Thread(new RemoteWatchTask(this)).start();

		return rc;
	}

	@Override
	protected final void disable() {	
		super.disable();	
		// Cleared only after super.disable has run.
		this.running = false;
	}

	@Override
	protected final void enable() {

		super.enable();

		Logger.event("<< START RemoteProtect >>");

		this.startRemoteThread();
       
	}
	
	@Override
	protected final void pause() {
		Logger.event("<< STOP RemoteProtect >>");
		super.pause();	
		// Cleared after super.pause, so the next enable can start a new watch thread.
		this.running = false;
	}

}
