/*
 * Detects screen-capture apps by comparing running process names with a fixed list of package
 * names. enable always runs checkProcess once. On a device whose model starts with "lg-f100" and
 * whose build number does not start with "4", it also starts a ProcessWatchTask thread.
 * checkEnabled lets only one such thread start until disable or pause resets it. checkProcess sets
 * active and returns 105 on the first match, sending a "CA" report when active was false; in memo
 * mode it returns 105 without scanning.
 */
package app.guard;

import android.app.ActivityManager;
import android.content.Context;

import app.data.Version;
import app.report.ReportSender;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

final class ProcessGuard extends Detector {


	/**
	 * Set only by findProcess.
	 */
	ActivityManager.RunningAppProcessInfo foregroundProcess = null;
	/**
	 * When true, checkProcess skips the scan, returns 105 and leaves active unchanged.
	 */
	boolean memoMode = false;
	/**
	 * True means no watch thread has started since construction or the last disable or pause;
	 * startWatchThread sets it false.
	 */
	boolean checkEnabled = true;

	 
	/**
	 * Targets are matched by getName() only, case-insensitively against each running process name.
	 */
	private ArrayList<Version> targets = new ArrayList<Version>();

	protected ProcessGuard( final Context context,
		final ProtectionCore engine,
		final ProtectConfig config,
		final boolean useRetry) {

		super(12, context, engine, config, useRetry);

		targets.add(new Version("com.gmail.nagamatu.drocap2"));
		targets.add(new Version("com.bw.picme.local"));
		targets.add(new Version("com.be.picme"));
		targets.add(new Version("com.geeksoft.screenshot"));
		targets.add(new Version("jp.tomorrowkey.android.screencaptureshortcutfree"));
		targets.add(new Version("jp.tomorrowkey.android.screencaptureshortcut"));
		targets.add(new Version("com.screencapture22"));
		targets.add(new Version("com.screencapture21"));
		targets.add(new Version("com.edwardkim.android.screenshotitfullnoroot"));
		targets.add(new Version("com.edwardkim.android.screenshotitfull"));
		targets.add(new Version("com.edwardkim.android.screenshotitfree"));
		targets.add(new Version("fahrbot.apps.screen.demo"));
		targets.add(new Version("fahrbot.apps.screen.pro1"));
		targets.add(new Version("com.liveov.shotuxtrial"));
		targets.add(new Version("com.liveov.shotux"));
		targets.add(new Version("com.gowestj.websnap"));
		targets.add(new Version("net.srcz.android.screenshot"));
		targets.add(new Version("com.ms.screencastfree"));
		targets.add(new Version("com.ms.screencast"));
		targets.add(new Version("com.fanfa.screenrecord"));
		targets.add(new Version("com.iwobanas.screenrecorder.free"));
		targets.add(new Version("com.iwobanas.screenrecorder.pro"));
		targets.add(new Version("com.iwobanas.screenrecorder"));
		targets.add(new Version("com.icecoldapps.screenshoteasy"));
		targets.add(new Version("com.enlightment.screenshot"));
		targets.add(new Version("com.tools.screenshot"));
		targets.add(new Version("com.MBase.Screenshot"));
		targets.add(new Version("com.theapprain.screenshot.phone.capture"));
       
	}

	private void startWatchThread() {
		// A false flag means a watch thread was already started, so no second thread is created.
		if (!this.checkEnabled) {
			Logger.debug("running Remotethread");
			return;
		}
		this.checkEnabled = false;
		new Thread(new ProcessWatchTask(this)).start();
	}

	// Remembers the running process whose name matches the given one
	void findProcess(final String processName) {
		final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) this.context
			.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		for (int i = 0; i < runningAppProcesses.size(); i++) {
			ActivityManager.RunningAppProcessInfo processInfo = runningAppProcesses.get(i);
			if (processName.equalsIgnoreCase(processInfo.processName)) {
				this.foregroundProcess = processInfo;
				return;
			}
		}
	}

	@Override
	protected final void disable() {	
		// Resetting the flag lets the next enable start a new watch thread.
		this.checkEnabled = true;
		super.disable();
	}

	@Override
	protected final void enable() {

		super.enable();

		Logger.event("<< START ProcessProtect >>");

		if (this.model.startsWith("lg-f100")){
			// indexOf("4") != 0 means the build number does not start with "4": "4.1" gives 0, so
			// no thread starts, while "5.0" gives -1 and starts one.
			if(this.buildNumber.indexOf("4") != 0){
				startWatchThread();
			}
		}
		// Runs on every enable whatever the model, and its return code is ignored here.
		checkProcess();
       
	}

	@Override
	protected final void pause() {

		Logger.event("<< STOP ProcessProtect >>");	
		// Lets a later enable start a watch thread again.
		this.checkEnabled = true;
		super.pause();
	}

	protected final int checkProcess() {

		Logger.event("<< checkProcess >>");

		int rc = 0;
		String name = null;
		String packageName = null;

		if(!this.memoMode) {
			final ActivityManager am  = (ActivityManager)this.context
				.getSystemService(Context.ACTIVITY_SERVICE);
			final List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();

			for (Version target : this.targets) {

				name = target.getName();
					for (int j = 0; j < runningAppProcesses.size(); j++) {

						ActivityManager.RunningAppProcessInfo processInfo = runningAppProcesses.get(j);
						packageName = processInfo.processName;

						if (packageName.compareToIgnoreCase(name) == 0) {

							// The "CA" report goes out only on a change from inactive to active; a
							// send failure is swallowed so the detection is still recorded.
							if (!this.active) {
								try {
									ReportSender.send(this.context, "CA"); 
								} catch (Exception e) {
								}
							}
							this.active = true;
							// Returns on the first match, so the order of targets decides which
							// process is logged.
							rc = 105;
							Logger.info("Capture PROCESS(" + packageName + ") RUN");
							return rc;
						}
					}
				}
				// Reached only when no target matched, so active is cleared and rc stays 0.
				this.active = false;

		} else {
			// Memo mode counts as a detection without touching active.
			rc = 105;
			Logger.info("MEMO PROCESS RUN");
		}

		return rc;
	}

}
