/*
 * Checks whether the device is rooted each time the detector is enabled. It looks for four known
 * su or superuser files, asks RootChecker, and tries to launch su. Any positive signal sets
 * active. A rooted result is reported once, followed by up to three checkPackage("A001") calls
 * when retry is on. A non-rooted result is not reported.
 */
package app.guard;

import android.content.Context;

import app.security.RootChecker;

import java.io.File;

final class RootProtect extends Detector {

	private boolean checkRunning = false;

	protected RootProtect(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(1, context, engine, config, useRetry);		
	}

	private void checkRootAccess() {

        // Each check starts from false, so a result from an earlier enable does not carry over.
        this.active = false;
        // Builds "/system/bin/su" from File.separator parts; the next three paths follow the same
        // pattern.
        final String path1 = File.separator + "system" + File.separator + "bin" + File.separator + "su";
        final File opts1 = new File(path1);

        // The !active test short-circuits, so once one file is found the remaining exists() calls
        // are skipped.
        if (!this.active && opts1.exists()) this.active = true;

        final String path2 = File.separator + "system" + File.separator + "xbin" + File.separator + "su";
        final File opts2 = new File(path2);

        if (!this.active && opts2.exists()) this.active = true;

        final String path3 = File.separator + "system" + File.separator + "app" + File.separator + "superuser.apk";
        final File opts3 = new File(path3);

        if (!this.active && opts3.exists()) this.active = true;

        final String path4 = File.separator + "data" + File.separator + "data" + File.separator + "com.noshufou.android.su";
        final File opts4 = new File(path4);

        if (!this.active && opts4.exists()) this.active = true;

        RootChecker rootChecker = new RootChecker(this.context);

        // RootChecker runs even when a file check has already set active, and can only set it
        // true.
        if (rootChecker.isRooted()) this.active = true;

        try {

            // Launching su without an exception counts as root access, whatever the process then
            // does; the process is ended at once so that no su is left running.
            Runtime.getRuntime().exec("su").destroy();

            this.active = true;

        } catch(Exception e) {
            // su cannot be run; keep the result of the earlier checks
        }

        if (this.active) {

            // The report is sent before the checkPackage calls, unlike the HDMI receiver, which
            // reports after them.
            this.reportCurrent();
            if(this.useRetry){
                // Stops at the first 0 result or the first exception, so checkPackage runs at most
                // three times.
                for(int  i = 0; i < 3; i++){
                    try {
                        if(this.engine.checkPackage("A001") == 0){
                            break;
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        break;
                    }
                }
            }
        }
	}

	@Override
	protected final void enable() {
		super.enable();
		this.checkRootAccess();
	}
}
