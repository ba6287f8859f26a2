package com.bratetix.sdk.video.preference;

import android.content.Context;

import com.bratetix.sdk.media.util.Utils;

/**
 * Player constants handed to the web page.
 */
public class BratetixConstants {

    /** The id this player goes by, the same one the media layer reports. */
    public static String getPlayerId(Context context) {
        return Utils.getPlayerId(context);
    }
}
