package com.pallycon.widevine.model;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): the time left on a held
 * licence, in seconds.
 */
public class PallyConDrmInformation {
    private final long licenseDuration;
    private final long playbackDuration;

    public PallyConDrmInformation(long licenseDuration, long playbackDuration) {
        this.licenseDuration = licenseDuration;
        this.playbackDuration = playbackDuration;
    }

    public long getLicenseDuration() { return licenseDuration; }

    public long getPlaybackDuration() { return playbackDuration; }
}
