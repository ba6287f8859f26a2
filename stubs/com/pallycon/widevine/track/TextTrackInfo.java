package com.pallycon.widevine.track;

import androidx.media3.common.Format;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): a text track of the
 * content's manifest and whether to download it.
 */
public class TextTrackInfo {
    private final Format format;
    private boolean download;

    public TextTrackInfo(Format format) { this.format = format; }

    public boolean isDownload() { return download; }

    public void setDownload(boolean download) { this.download = download; }

    public String getLanguage() { return format.language; }

    public String getSampleMimeType() { return format.sampleMimeType; }
}
