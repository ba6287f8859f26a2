package com.bratetix.sdk.media;

/**
 * A screen-capture program was detected; path names it and statusArguments tells its state.
 */
public interface CaptureDetectLister {
    void onCaptureDetected(String path, String statusArguments);
}
