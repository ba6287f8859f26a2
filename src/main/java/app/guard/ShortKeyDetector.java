/*
 * enable creates a FileWatchManager over the path list, starting from the current time, and pause
 * stops and drops it. attachActivity and detachActivity set and clear the secure window flag. A
 * handled file is deleted, and active is set and reported. Nothing in this class sets active back
 * to false.
 */
package app.guard;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Blocks the screenshot key: the attached activity's window is secure, and new capture files in
 * the screenshot folder are deleted and reported.
 */
final class ShortKeyDetector extends Detector {

	private FileWatchManager watchManager = null;
	private final String rootPath;
	private final ArrayList<String> paths = new ArrayList<String>();

	protected ShortKeyDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(14, context, engine, config, useRetry);
		// The screenshot folder under the public Pictures folder; the path list starts with just
		// this one entry.
		this.rootPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").getPath();
		this.paths.add(this.rootPath);
	}

	final boolean containsTopActivity(String packageName) {
		// Only the host app's own package counts.
		return this.context.getPackageName().equals(packageName);
	}

	final void attachActivity(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	final void detachActivity(Activity activity) {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	final boolean matchesPath(String path) {
		for (String p : this.paths) {
			// The appended separator requires a file inside the folder. "Screenshots2/a.png" and
			// the folder itself do not match.
			if (path.startsWith(p + File.separator)) {
				return true;
			}
		}
		return false;
	}

	final boolean matchesName(String fileName) {
		// Lower-casing lets "Screenshot_1.png" and "SCREENSHOT.png" both match the prefixes below.
		String name = fileName.toLowerCase();
		return name.startsWith("screenshot") || name.startsWith("screen_capture") || name.startsWith("capture");
	}

	final void processFile(String path) {
		// The delete result is not checked, so the file is reported even when it could not be
		// deleted.
		new File(path).delete();
		onBlockedFile();
	}

	final void onBlockedFile() {
		this.active = true;
		this.reportCurrent();
	}

	@Override
	protected final void enable() {
		super.enable();
		if (this.watchManager == null) {
			// Only the parent Pictures folder is created, not the Screenshots folder.
			new File(this.rootPath).getParentFile().mkdirs();
			// The pattern yields 14 digits, which fit in a long and sort numerically in time
			// order.
			long startTime = Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			this.watchManager = new FileWatchManager(this, this.rootPath, this.paths, startTime);
		}
	}

	@Override
	protected final void pause() {
		if (this.watchManager != null) {
			// Observers are stopped before the reference is dropped, so a later enable starts one
			// fresh manager.
			this.watchManager.stopObservers();
		}
		this.watchManager = null;
		super.pause();
	}
}
