/*
 * Static helpers that list app-specific storage directories across mounted volumes, turn byte
 * counts and millisecond durations into text, and read and write boolean flags. getExternalMounts
 * gathers the parents of the context's external files dirs, adds a path built from
 * getExternalStoragePath, and then creates any directory that does not exist yet. The methods keep
 * no shared state. Both preference methods use the app's default preferences file, so
 * isPrefBoolean reads back what setPrefBoolean wrote.
 */
package com.bratetix.sdk.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class Utils {

    /**
     * Binary units: 1024^3, 1024^2 and 1024 bytes, held as doubles so the divisions in
     * getStringSize keep their fractions.
     */
    private final static double ONE_GIGABYTE = 1073741824.0;
    private final static double ONE_MEGABYTE = 1048576.0;
    private final static double ONE_KILOBYTE = 1024.0;

	/**
	 * Returns its argument, so a null check can sit inline in an assignment or call.
	 */
	public static <T> T checkNotNull(T obj) {
		if (obj == null) {
			throw new NullPointerException();
		}

		return obj;
	}

    public static Vector<String> getExternalMounts(Context context) {
        Vector<String> mounts  = new Vector<String>();

        // Each entry is an app-specific files dir on one volume, so its parent is that volume's
        // Android/data/<package> folder. A volume that is not available gives a null entry, which
        // is skipped.
        for(File file : ContextCompat.getExternalFilesDirs(context, null)) {
            if (file != null) {
                mounts.add(file.getParent());
            }
        }

        // externalStorage default from sdcard
        String externalPath = getExternalStoragePath(context);
        if (externalPath != null) {
            externalPath += "/Android/data/" + context.getPackageName();
            // The check uses exact string equality, so the same folder found by both routes is
            // listed only once.
            if (mounts.contains(externalPath) == false) {
                mounts.add(externalPath);
            }
        }

        // An exception here ends the creation loop, but the list built so far is still returned.
        try {
            for(String mount : mounts) {
                File mountFile = new File(mount);
                if (mountFile.exists() == false) {
                    mountFile.mkdirs();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mounts;
    }

    /**
     * Returns null when fewer than two volumes are mounted, when getVolumePaths returns null, or
     * when any reflective call fails.
     */
    private static String getExternalStoragePath(Context context) {
        String path = null;
        try {
            StorageManager stormgr = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (stormgr != null) {
                // getVolumePaths and getVolumeState are looked up by name through reflection, so a
                // missing method ends in the NoSuchMethodException branch.
                Method methodToGetPaths = stormgr.getClass().getMethod("getVolumePaths");
                String[] volumes = (String[]) methodToGetPaths.invoke(stormgr);
                if (volumes == null) {
                    return null;
                }
                Method methodToCheckStatus = stormgr.getClass().getMethod("getVolumeState", String.class);
                int mountedNum = 0;
                for(String volume : volumes) {
                    if (Environment.MEDIA_MOUNTED.equals(methodToCheckStatus.invoke(stormgr, volume)) == true) {
                        mountedNum++;
                        // the second mounted volume is taken as external storage
                        if (2 == mountedNum) {
                            path = volume;
                            break;
                        }
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    public static String getStringSize(long bytes) {
        // Zero and negative counts keep "0B". Because the MB and KB tests use ">", exactly 1024
        // bytes prints "1024B".
        String result = "0B";
        if (bytes >= ONE_GIGABYTE) {
            // The numbers follow the default locale, so the decimal mark can be a comma. For
            // example, 1610612736 bytes gives 1.50GB.
            result = String.format("%1.2f" + "GB", (bytes / ONE_GIGABYTE));
        } else if (bytes > ONE_MEGABYTE) {
            result = String.format("%1.2f" + "MB", (bytes / ONE_MEGABYTE));
        } else if (bytes > ONE_KILOBYTE) {
            result = String.format("%1.2f" + "KB", (bytes / ONE_KILOBYTE));
        } else if (bytes > 0){
            result = String.format("%d" + "B", bytes);
        }

        return result;
    }

    public static boolean isPrefBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key, defaultValue);
    }

    public static void setPrefBoolean(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and only returns once the value is stored.
        editor.commit();
    }

    // hours:min:sec by 0:00:00 format
    public static String stringForTimeHMMSS(int duration) {
        // The input is in milliseconds and is truncated to whole seconds. For example, 3723500
        // gives 3723 s, which is 1:02:03. The hours are not wrapped, so they can exceed 23.
        int timeInSeconds = duration / 1000;
        int seconds = timeInSeconds % 60;
        int minutes = (timeInSeconds / 60) % 60;
        int hours = timeInSeconds / (60 * 60);
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    // min:sec by 00:00 format
    public static String stringForTimeMMSS(int duration) {
        int timeInSeconds = duration / 1000;
        int seconds = timeInSeconds % 60;
        // Whole hours are dropped by the modulo, so 3723500 ms gives 02:03.
        int minutes = (timeInSeconds / 60) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
}
