package com.bratetix.sdk.video.download;

import com.bratetix.sdk.media.content.BratetixContent;

/**
 * One download request: the folder path it goes into ("a/b", or null for the root) and its URL.
 * The service fills in the content once the URL's media info is loaded.
 */
public class DownloadInfo {
    private String mFolder;
    private String mUrl;
    private BratetixContent mBratetixContent;

    public DownloadInfo(String folder, String url) {
        mFolder = folder;
        mUrl = url;
    }

    public String getFolder() {
        return mFolder;
    }

    public String getUrl() {
        return mUrl;
    }

    public BratetixContent getBratetixContent() {
        return mBratetixContent;
    }

    public void setBratetixContent(BratetixContent content) {
        mBratetixContent = content;
    }
}
