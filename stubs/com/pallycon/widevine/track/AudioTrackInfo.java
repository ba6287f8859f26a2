package com.pallycon.widevine.track;

import androidx.media3.common.Format;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): an audio track of the
 * content's manifest and whether to download it.
 */
public class AudioTrackInfo {
    private final Format format;
    private boolean download;

    public AudioTrackInfo(Format format) { this.format = format; }

    public boolean isDownload() { return download; }

    public void setDownload(boolean download) { this.download = download; }

    public int getBitrate() { return format.bitrate; }

    public int getChannelCount() { return format.channelCount; }

    public int getSampleRate() { return format.sampleRate; }
}
