/*
 * Runs a polling loop for ProcessGuardModule that repeats about once a second while the owner's
 * running flag is true. Each pass runs "ps", takes the process name from the last column of each
 * line, and checks it against the owner's target names. When the result differs from the owner's
 * active flag, it stores the new value, optionally calls checkPackage("A018") up to three times,
 * and reports the matched name.
 */
package app.guard;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;

import app.data.Version;
import app.shell.ShellExecutor;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ProcessCheckTask implements Runnable {

    private ProcessGuardModule owner = null;

    ProcessCheckTask(ProcessGuardModule owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.event("<< checkProcess >>");

        while(owner.running) {
            try {
                List<String> lines = ShellExecutor.run("ps");

                List<String> processNames = new ArrayList<String>();
                for (Iterator<String> iP = lines.iterator(); iP.hasNext(); ) {
                    // For a line ending in "com.example.app:remote", the last whitespace-separated
                    // token is "com.example.app:remote", and cutting at the colon leaves
                    // "com.example.app".
                    String[] tokens = iP.next().split("\\s+");
                    processNames.add(tokens[(tokens.length - 1)].split(":")[0]);
                }

                ActivityManager am = (ActivityManager) owner.context.getSystemService(Context.ACTIVITY_SERVICE);
                List runningAppProcesses = am.getRunningAppProcesses();

                String capName = "";
                boolean detectCapture = false;
                for (Version target : owner.targets) {
                    String targetName = target.getName();
                    // The scan does not stop at a match; every hit overwrites capName, so the last
                    // matching target in list order is the name reported.
                    for (int j = 0; j < processNames.size(); j++) {
                        String name = processNames.get(j);
                        if (name.compareToIgnoreCase(targetName) == 0) {
                            detectCapture = true;
                            capName = targetName;
                        }
                    }
                }

                // Only a change is reported. When a capture process goes away, detectCapture is
                // false and capName is still empty, so the report carries an empty name.
                if(owner.active != detectCapture){
                    owner.active = detectCapture;

                    // The outer catch keeps an error in the retry block from skipping
                    // reportWithDetail.
                    try{
                        if(owner.useRetry){
                            // Stops at the first 0 result or the first exception, so checkPackage
                            // runs at most three times.
                            for(int  j = 0; j < 3; j++){
                                try {
                                    if(owner.engine.checkPackage("A018") == 0){
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    owner.reportWithDetail(null, capName, null, null, 0L);
                }
                // An exception anywhere above skips this sleep; the catch below waits instead.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the loop at once, even while running is still true.
                return;
            } catch (Exception e) {
                // A failed pass still waits its second, so a failing command does not spin.
                SystemClock.sleep(1000L);
            }
        }
    }
}
