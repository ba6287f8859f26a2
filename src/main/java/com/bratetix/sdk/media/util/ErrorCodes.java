/*
 * Maps an error code to a user-facing message from the app's string resources. One shared instance
 * is created lazily from the first context passed in. Codes from -8100 to -8599 become an HTTP
 * message carrying the status number. A fixed set of codes have messages of their own, and any
 * other code falls back to a general message that includes the code itself.
 */
package com.bratetix.sdk.media.util;

import android.content.Context;

import com.bratetix.sdk.media.MediaPlayerBase;
import com.bratetix.sdk.media.R;

/**
 * The message for an error code of the player, the local media server or a download. -8100 to
 * -8599 are HTTP status codes (-8000 - status); a code without a message of its own gets the
 * general one. -8643 takes a string, -8644 a number and -8683 a duration text (format strings).
 */
public class ErrorCodes {
    /**
     * Set once, on the first getInstance call; contexts passed later are ignored.
     */
    private static ErrorCodes sInstance;
    private final Context mContext;

    private ErrorCodes(Context context) {
        // Holding the application context, when there is one, keeps the singleton from pinning an
        // activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized so that concurrent first calls still create just one instance.
     */
    public static synchronized ErrorCodes getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ErrorCodes(context);
        }
        return sInstance;
    }

    public String getErrorString(int code) {
        // The range check takes both bounds inclusively. For example, -8404 gives -8000 - (-8404)
        // = 404 as the status argument.
        if (code <= -8100 && code >= -8599) {
            return mContext.getString(R.string.media_error_http, -8000 - code);
        }
        int id;
        switch (code) {
            case MediaPlayerBase.MEDIA_ERROR_SERVER_DIED: id = R.string.media_error_server_died; break;
            case MediaPlayerBase.MEDIA_ERROR_UNSUPPORTED: id = R.string.media_error_unsupported_format; break;
            case -1015: id = R.string.media_error_drm_unsupported; break;
            case -3013: id = R.string.media_error_live_refused; break;
            case -7000: id = R.string.media_error_expired; break;
            case -7001: id = R.string.media_error_license; break;
            case -8006: id = R.string.media_error_unknown_host; break;
            case -8007: id = R.string.media_error_connect; break;
            case -8028: id = R.string.media_error_timeout; break;
            case -8035: id = R.string.media_error_ssl; break;
            case -8602: id = R.string.media_error_download; break;
            case -8629: id = R.string.media_error_download_incomplete; break;
            case -8638: id = R.string.media_error_download_missing; break;
            case -8643: id = R.string.media_error_storage; break;
            case -8644: id = R.string.media_error_limit; break;
            case -8664: id = R.string.media_error_device_time; break;
            case -8680: id = R.string.media_error_content_removed; break;
            case -8683: id = R.string.media_error_wait; break;
            // Unlisted codes return at once with the code as the format argument, skipping the
            // shared getString(id) below.
            default:    return mContext.getString(R.string.media_error_general, code);
        }
        return mContext.getString(id);
    }
}
