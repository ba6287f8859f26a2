/*
 * Runs three checks in order and returns true at the first hit: build tags, then an su file in
 * each PATH directory, then the listed package names. It returns false only when all three miss.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Looks for signs of root: a test-keys build, an su binary on the search path, or an installed
 * root manager app.
 */
public class RootChecker {
    private static final String[] ROOT_APPS = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su"
    };
    private final Context context;

    public RootChecker(Context context) {
        this.context = context;
    }

    public boolean isRooted() {
        // Build.TAGS can be null, so it is checked before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            // PATH entries are colon-separated; each is tested for a file named su.
            for (String dir : path.split(":")) {
                if (new File(dir, "su").exists()) {
                    return true;
                }
            }
        }
        PackageManager pm = this.context.getPackageManager();
        for (String pkg : ROOT_APPS) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, so
                // reaching the return means it is installed.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
