/*
 * Copies the pixels a SurfaceView shows into a bitmap with PixelCopy, then scales that bitmap and
 * writes it as a PNG on the main thread.
 */
package com.bratetix.sdk.video.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.bratetix.sdk.media.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Display helpers of the player.
 */
public class DisplayUtil {

    private static final String TAG = "DisplayUtil";

    /**
     * Copies what the surface shows, scaled to width x height, into a PNG at path. The copy is
     * made asynchronously; false when it could not be started.
     */
    public static boolean saveScreenShot(SurfaceView view, final int width, final int height, final String path) {
        // A bitmap cannot have zero size, so an unlaid-out view is refused before createBitmap.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return false;
        }
        // The copy is taken at the view's own size; scaling to width x height happens only after
        // the copy finishes.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            // request returns at once; the listener runs later on the main looper, so scaling and
            // the file write happen on the main thread.
            PixelCopy.request(view, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int result) {
                    // On failure no file is written, and the caller has already been given true.
                    if (result != PixelCopy.SUCCESS) {
                        Log.e(TAG, "saveScreenShot copy failed " + result);
                        return;
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    File file = new File(path);
                    // A bare file name has no parent, so the check avoids a null dereference
                    // before mkdirs.
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // PNG is lossless, so the quality value 100 has no effect.
                        scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } catch (IOException e) {
                        Log.e(TAG, "saveScreenShot " + e);
                    }
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "saveScreenShot " + e);
            return false;
        }
        // true means only that the copy was requested; success shows only as the PNG appearing at
        // path.
        return true;
    }
}
