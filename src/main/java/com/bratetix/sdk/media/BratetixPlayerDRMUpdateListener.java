package com.bratetix.sdk.media;

/**
 * Progress of {@link BratetixStorage#updateDownloadDRMInfo}: start, one process call per content,
 * then complete. Called on a worker thread.
 */
public interface BratetixPlayerDRMUpdateListener {
    void onDRMUpdateStart();

    void onDRMUpdateProcess(String request, String response);

    void onDRMUpdateComplete();
}
