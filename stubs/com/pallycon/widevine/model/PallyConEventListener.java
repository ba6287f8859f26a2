package com.pallycon.widevine.model;

import com.pallycon.widevine.exception.PallyConException;
import com.pallycon.widevine.exception.PallyConLicenseServerException;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): download events, on the
 * main thread.
 */
public interface PallyConEventListener {
    void onCompleted(String contentId);
    void onFailed(String contentId, PallyConException e);
    void onFailed(String contentId, PallyConLicenseServerException e);
    void onPaused(String contentId);
    void onProgress(String contentId, float percent, long downloadedBytes);
    void onRemoved(String contentId);
    void onRestarting(String contentId);
    void onStopped(String contentId);
}
