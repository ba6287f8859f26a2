package com.pallycon.widevine.model;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): what to play or download,
 * where to keep it, and the DRM settings. The callers always pass null for the last two.
 */
public class ContentData {
    private final String contentId;
    private final String url;
    private final String localPath;
    private final PallyConDrmConfigration drmConfig;

    public ContentData(String contentId, String url, String localPath, PallyConDrmConfigration drmConfig,
                       Object unused1, Object unused2) {
        this.contentId = contentId;
        this.url = url;
        this.localPath = localPath;
        this.drmConfig = drmConfig;
    }

    public String getContentId() { return contentId; }

    public String getUrl() { return url; }

    public String getLocalPath() { return localPath; }

    @Override
    public String toString() {
        return "ContentData{id=" + contentId + ", url=" + url + ", localPath=" + localPath + ", " + drmConfig + "}";
    }
}
