package com.bratetix.sdk.media;

/**
 * A learning-progress (LMS) report the local media server sent, and its response.
 */
public interface BratetixPlayerLMSListener {
    void onLMS(String request, String response);
}
