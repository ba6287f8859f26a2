package com.bratetix.sdk.media.content;

import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One content, read from a media-info JSON: {"result":{"common":{...},"items":[{...}]}}. The first
 * item describes the content; its "attr" holds the content's attributes and download state,
 * "file" the media URLs and "drm" the licence request. The getters and setters read and write
 * that JSON, so {@link #toJson()} gives the content back in the same form. Times in the JSON are
 * seconds (play_at, duration, play_section, seekable_end, watermark show/hide times, expiration
 * date); the getters named for positions return milliseconds.
 * <pre>
 * common: env.{content_provider_key,channel_key}, qoe.{session_url,network_url,secret_key},
 *         error_report.{url,ual_url,additional_info}, skin{...}
 * item.attr: media_content_key, course, sub_course, duration, upload_file_key,
 *         cenc_proxy_url.siteid, uri_index (given by BratetixStorage), file_size, receive_size,
 *         download_percent, is_completed, play_at, start_at, is_live, is_intro, vm_check,
 *         seekable, seekable_end, mute, disable_play_rate, disable_tv_out, force_nscreen, play_section.{start,end},
 *         thumbnail.{enable,download_sync,path}, screenshot_path, service_provider_message,
 *         watermark.{code,font_size,font_color,alpha,show_time,hide_time},
 *         subtitles[{url,name,language_code}],
 *         expiration_info.{expired,count,total_count,date,playtime,total_playtime,refresh_popup}
 * item.file: media_url, local_media_url
 * item.drm: license_url, custom_header.{key,value}
 * </pre>
 */
public class BratetixContent extends BratetixContentBase {

    public enum ContentType {
        BRATETIX_CONTENT,
        EXT_DRM_CONTENT
    }

    public static class SubtitleInfo {
        public String url;
        public String name;
        public String languageCode;
    }

    private JSONObject mJson = new JSONObject();
    private ContentType mContentType = ContentType.BRATETIX_CONTENT;
    // Download progress of this session; not part of the stored JSON.
    private boolean mDownloading;
    private boolean mDownloadCanceled;
    private long mReceivedSize;

    public BratetixContent() {
    }

    /**
     * Reads a media-info JSON. Text that does not parse leaves an empty content. Content with a
     * licence URL is EXT_DRM_CONTENT, any other BRATETIX_CONTENT.
     */
    public void setByJson(String json) {
        try {
            mJson = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            mJson = new JSONObject();
        }
        String license = drm().optString("license_url", "");
        mContentType = license.length() > 0 && !drm().isNull("license_url")
                ? ContentType.EXT_DRM_CONTENT : ContentType.BRATETIX_CONTENT;
    }

    /**
     * Reads the local media server's reply to the content-info request (invoke 10): an int that is
     * 1 when the server knows the content, then the content's media-info JSON as a UTF-8 byte
     * array. Throws IllegalStateException when the server has no content.
     */
    public void setForPlay(Parcel parcel) {
        if (parcel.readInt() != 1) {
            throw new IllegalStateException("no content info");
        }
        byte[] json = parcel.createByteArray();
        if (json == null) {
            throw new IllegalStateException("no content info");
        }
        ContentType type = mContentType;
        setByJson(new String(json, StandardCharsets.UTF_8));
        mContentType = type;
    }

    public String toJson() {
        return mJson.toString();
    }

    /** Copies this content into dst. */
    public void copy(BratetixContent dst) {
        dst.setByJson(toJson());
        dst.mContentType = mContentType;
        dst.mDownloading = mDownloading;
        dst.mDownloadCanceled = mDownloadCanceled;
        dst.mReceivedSize = mReceivedSize;
    }

    @Override
    public String toString() {
        return String.format("BratetixContent[%s mck '%s' type %s completed %b]",
                getSubCourse(), getMediaContentKey(), mContentType, isCompleted());
    }

    // A missing object reads as an empty one, which is not added to the JSON.
    private static JSONObject obj(JSONObject parent, String name) {
        JSONObject o = parent.optJSONObject(name);
        return o != null ? o : new JSONObject();
    }

    private JSONObject result() {
        return obj(mJson, "result");
    }

    private JSONObject common() {
        return obj(result(), "common");
    }

    private JSONObject item() {
        JSONArray items = result().optJSONArray("items");
        JSONObject item = items == null ? null : items.optJSONObject(0);
        return item != null ? item : new JSONObject();
    }

    /** The "attr" or "file" object of the first item for writing, made when missing. */
    private JSONObject edit(String name) {
        try {
            JSONObject result = mJson.optJSONObject("result");
            if (result == null) {
                result = new JSONObject();
                mJson.put("result", result);
            }
            JSONArray items = result.optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
                result.put("items", items);
            }
            JSONObject item = items.optJSONObject(0);
            if (item == null) {
                item = new JSONObject();
                items.put(0, item);
            }
            JSONObject o = item.optJSONObject(name);
            if (o == null) {
                o = new JSONObject();
                item.put(name, o);
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject attr() {
        return obj(item(), "attr");
    }

    private JSONObject file() {
        return obj(item(), "file");
    }

    private JSONObject drm() {
        return obj(item(), "drm");
    }

    private JSONObject expiration() {
        return obj(attr(), "expiration_info");
    }

    private JSONObject watermark() {
        return obj(attr(), "watermark");
    }

    private static String str(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name);
    }

    private static void set(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public void setContentType(ContentType type) {
        mContentType = type;
    }

    // common

    public String getContentProvierKey() {
        return str(obj(common(), "env"), "content_provider_key");
    }

    public String getChannelKey() {
        return str(obj(common(), "env"), "channel_key");
    }

    public String getQoeSessionUrl() {
        return str(obj(common(), "qoe"), "session_url");
    }

    public String getQoeNetworkUrl() {
        return str(obj(common(), "qoe"), "network_url");
    }

    public String getQoeSecretKey() {
        return str(obj(common(), "qoe"), "secret_key");
    }

    public String getErrorReportUrl() {
        return str(obj(common(), "error_report"), "url");
    }

    public String getUalErrorReportUrl() {
        return str(obj(common(), "error_report"), "ual_url");
    }

    public String getErrorAdditionalInfo() {
        return str(obj(common(), "error_report"), "additional_info");
    }

    /** The skin object as JSON text, or null when the content has none. */
    public String getSkinString() {
        JSONObject skin = common().optJSONObject("skin");
        return skin == null ? null : skin.toString();
    }

    // item

    public String getMediaContentKey() {
        return str(attr(), "media_content_key");
    }

    /** Lower-case hex MD5 of the media content key; the key of the content's folder and list entry. */
    public String getMediaContentKeyMD5() {
        String mck = getMediaContentKey();
        return mck == null ? null : Utils.makeMD5(mck);
    }

    public String getCourse() {
        return str(attr(), "course");
    }

    public String getSubCourse() {
        return str(attr(), "sub_course");
    }

    public String getUploadFileKey() {
        return str(attr(), "upload_file_key");
    }

    public String getCencSiteId() {
        return str(obj(attr(), "cenc_proxy_url"), "siteid");
    }

    public String getLicenseToken() {
        return str(obj(drm(), "custom_header"), "value");
    }

    public String getMediaUrl() {
        return str(file(), "media_url");
    }

    public String getLocalMediaUrl() {
        return str(file(), "local_media_url");
    }

    public void setLocalMediaUrl(String url) {
        set(edit("file"), "local_media_url", url);
    }

    public String getServiceProviderMessage() {
        return str(attr(), "service_provider_message");
    }

    /** Where the local media server serves the content: /&lt;uri index&gt;?type=2. */
    public int getUriIndex() {
        return attr().optInt("uri_index");
    }

    public void setUriIndex(int index) {
        set(edit("attr"), "uri_index", index);
    }

    /** Milliseconds. */
    public int getDuration() {
        return attr().optInt("duration") * 1000;
    }

    /** The resume position in milliseconds (play_at is stored in seconds). */
    public int getPlaytime() {
        return attr().optInt("play_at") * 1000;
    }

    public void setPlaytime(int msec) {
        set(edit("attr"), "play_at", msec / 1000);
    }

    /** Seconds since the epoch when the download started. */
    public long getStartAt() {
        return attr().optLong("start_at");
    }

    public boolean isLive() {
        return attr().optBoolean("is_live");
    }

    public boolean isIntro() {
        return attr().optBoolean("is_intro");
    }

    public boolean isVmCheck() {
        return attr().optBoolean("vm_check");
    }

    public boolean getSeekable() {
        return attr().optBoolean("seekable", true);
    }

    /** Milliseconds up to which seeking is allowed, or -1 when there is no such limit. */
    public int getSeekableEnd() {
        int end = attr().optInt("seekable_end", -1);
        return end < 0 ? -1 : end * 1000;
    }

    public boolean getMute() {
        return attr().optBoolean("mute");
    }

    public boolean getDisablePlayRate() {
        return attr().optBoolean("disable_play_rate");
    }

    public boolean getDisableTvOut() {
        return attr().optBoolean("disable_tv_out");
    }

    public boolean getForceNScreen() {
        return attr().optBoolean("force_nscreen");
    }

    /** Milliseconds. */
    public int getPlaySectionStart() {
        return obj(attr(), "play_section").optInt("start") * 1000;
    }

    /** Milliseconds; 0 when the whole media plays. */
    public int getPlaySectionEnd() {
        return obj(attr(), "play_section").optInt("end") * 1000;
    }

    public boolean isThumbnailEnable() {
        return obj(attr(), "thumbnail").optBoolean("enable");
    }

    public boolean isThumbnailDownloadSync() {
        return obj(attr(), "thumbnail").optBoolean("download_sync");
    }

    public String getThumbnailPath() {
        return str(obj(attr(), "thumbnail"), "path");
    }

    public String getScreenShotPath() {
        return str(attr(), "screenshot_path");
    }

    /** The watermark text, "" when there is none. */
    public String getVideoWaterMarkCode() {
        return watermark().optString("code", "");
    }

    public int getVideoWaterMarkFontSize() {
        return watermark().optInt("font_size");
    }

    public int getVideoWaterMarkFontColor() {
        return watermark().optInt("font_color");
    }

    /** 0 to 255. */
    public int getVideoWaterMarkAlpha() {
        return watermark().optInt("alpha", 255);
    }

    /** Seconds. */
    public int getVideoWaterMarkShowTime() {
        return watermark().optInt("show_time");
    }

    /** Seconds. */
    public int getVideoWaterMarkHideTime() {
        return watermark().optInt("hide_time");
    }

    public Vector<SubtitleInfo> getSubtitleInfo() {
        Vector<SubtitleInfo> list = new Vector<SubtitleInfo>();
        JSONArray subtitles = attr().optJSONArray("subtitles");
        for (int i = 0; subtitles != null && i < subtitles.length(); i++) {
            JSONObject o = subtitles.optJSONObject(i);
            if (o == null) continue;
            SubtitleInfo info = new SubtitleInfo();
            info.url = str(o, "url");
            info.name = str(o, "name");
            info.languageCode = str(o, "language_code");
            list.add(info);
        }
        return list;
    }

    // expiration

    public boolean isContentExpirated() {
        return expiration().optBoolean("expired");
    }

    public int getExpirationCount() {
        return expiration().optInt("count");
    }

    public int getTotalExpirationCount() {
        return expiration().optInt("total_count");
    }

    /** Seconds since the epoch, 0 when there is no date limit. */
    public long getExpirationDate() {
        return expiration().optLong("date");
    }

    public int getExpirationPlaytime() {
        return expiration().optInt("playtime");
    }

    public int getTotalExpirationPlaytime() {
        return expiration().optInt("total_playtime");
    }

    public boolean getExpirationRefreshPopup() {
        return expiration().optBoolean("refresh_popup");
    }

    // download state

    public long getFileSize() {
        return attr().optLong("file_size");
    }

    /** Bytes stored so far. */
    public long getReceivingSize() {
        return attr().optLong("receive_size");
    }

    public void setReceivingSize(long size) {
        set(edit("attr"), "receive_size", size);
    }

    /** Bytes counted at the last progress report shown. */
    public long getReceivedSize() {
        return mReceivedSize;
    }

    public void setReceivedSize(long size) {
        mReceivedSize = size;
    }

    public int getDownloadPercent() {
        return attr().optInt("download_percent");
    }

    public void setDownloadPercent(int percent) {
        set(edit("attr"), "download_percent", percent);
    }

    public boolean isCompleted() {
        return attr().optBoolean("is_completed");
    }

    public void setDownloadCompleted(boolean completed) {
        set(edit("attr"), "is_completed", completed);
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public void setDownloadCanceled() {
        mDownloadCanceled = true;
    }
}
