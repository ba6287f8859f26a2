/*
 * Matches each target name, ignoring case, against the running app processes once a second while
 * the owner's running flag holds. The owner's active flag is set from the result, and
 * reportWithDetail is called only when it flips, with the matched name in the second slot.
 */
package app.guard;

import android.app.ActivityManager;
import android.content.Context;

import app.data.Version;

import java.util.List;

/**
 * Polls the running processes once a second while the owner runs, and reports when a listed
 * remote-control app starts or stops.
 */
final class RemoteWatchTask implements Runnable {
	private final RemoteProtect owner;

	RemoteWatchTask(RemoteProtect owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		while (this.owner.running) {
			ActivityManager am = (ActivityManager) this.owner.context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			boolean found = false;
			String foundName = null;
			// When several targets run, foundName is the last match in list order. With targets a
			// and b both running, it is b.
			for (Version target : this.owner.targets) {
				String name = target.getName();
				for (ActivityManager.RunningAppProcessInfo info : processes) {
					if (name.equalsIgnoreCase(info.processName)) {
						found = true;
						foundName = name;
					}
				}
			}
			if (this.owner.active != found) {
				this.owner.active = found;
				// On a change to not found, foundName is null.
				this.owner.reportWithDetail(null, foundName, null, null, 0L);
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// An interrupt ends the loop without clearing the owner's running flag.
				return;
			}
		}
	}
}
