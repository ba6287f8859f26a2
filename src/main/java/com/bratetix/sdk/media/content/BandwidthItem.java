package com.bratetix.sdk.media.content;

/**
 * One selectable bitrate of a stream: bits per second and its label, e.g. "720P" or "1500Kbps".
 */
public class BandwidthItem {
    private final int mBandwidth;
    private final String mBandwidthName;

    public BandwidthItem(int bandwidth, String name) {
        mBandwidth = bandwidth;
        mBandwidthName = name;
    }

    public int getBandwidth() {
        return mBandwidth;
    }

    public String getBandwidthName() {
        return mBandwidthName;
    }
}
