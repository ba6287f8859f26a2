package com.bratetix.sdk.media;

/**
 * A thumbnail sheet was cached to path (errorCode 0), or caching failed (errorCode non-zero).
 */
public interface BratetixPlayerThumbnailListener {
    void onCached(int index, int errorCode, String path);
}
