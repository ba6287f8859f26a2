package com.bratetix.sdk.video.download;

/**
 * A DRM licence exchange the service reports (what 60): the request sent and the response got.
 */
public class DownloadDRM {
    private String mRequest;
    private String mResponse;

    public DownloadDRM(String request, String response) {
        mRequest = request;
        mResponse = response;
    }

    public String getRequest() {
        return mRequest;
    }

    public String getResponse() {
        return mResponse;
    }
}
