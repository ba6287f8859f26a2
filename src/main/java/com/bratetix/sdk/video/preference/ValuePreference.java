package com.bratetix.sdk.video.preference;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Values the player settings and controls pass around.
 */
public class ValuePreference {

    /** A playing rate step: down (-1), back to normal (0) or up (1). */
    @IntDef({-1, 0, 1})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PLAYING_RATE_MODE {
    }
}
