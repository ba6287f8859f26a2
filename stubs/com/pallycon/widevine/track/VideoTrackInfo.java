package com.pallycon.widevine.track;

import androidx.media3.common.Format;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): a video track of the
 * content's manifest and whether to download it.
 */
public class VideoTrackInfo {
    private final Format format;
    private boolean download;

    public VideoTrackInfo(Format format) { this.format = format; }

    public boolean isDownload() { return download; }

    public void setDownload(boolean download) { this.download = download; }

    public int getBitrate() { return format.bitrate; }

    public int getWidth() { return format.width; }

    public int getHeight() { return format.height; }

    public float getFrameRate() { return format.frameRate; }
}
