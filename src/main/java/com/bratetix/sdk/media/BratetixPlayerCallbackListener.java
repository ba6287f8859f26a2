package com.bratetix.sdk.media;

/**
 * A callback request the local media server sent to the content provider, and its response.
 */
public interface BratetixPlayerCallbackListener {
    void onCallbackMessage(String request, String response);
}
