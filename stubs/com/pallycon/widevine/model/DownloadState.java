package com.pallycon.widevine.model;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): where a download stands.
 */
public enum DownloadState {
    NOT, DOWNLOADING, PAUSED, FAILED, COMPLETED
}
