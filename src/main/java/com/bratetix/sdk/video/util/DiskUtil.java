package com.bratetix.sdk.video.util;

import android.content.Context;

import com.bratetix.sdk.video.Utils;

import java.util.Vector;

/**
 * The disk a download is kept on, as an index into the storage mounts the app sees.
 */
public class DiskUtil {

    /**
     * The index of the mount that holds the download storage path; 0 (the device's own storage)
     * when no mount holds it.
     */
    public static int getDiskIndex(Context context) {
        String storagePath = com.bratetix.sdk.media.util.Utils.getStoragePath(context);
        Vector<String> mounts = Utils.getExternalMounts(context);
        for (int i = 0; i < mounts.size(); i++) {
            if (storagePath != null && storagePath.startsWith(mounts.get(i)))
                return i;
        }
        return 0;
    }
}
