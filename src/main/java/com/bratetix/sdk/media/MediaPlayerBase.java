/*
 * Defines what a player implementation must provide: listener interfaces for playback, buffering,
 * timed-text, error, info and media-route events; numeric codes for those events and for invoke,
 * preference and text-style keys; and the lifecycle and query methods. The constructor builds
 * mUserAgent once from the app's package name, its version name, the OS release and a fixed SDK
 * version string, the same literal getVersion returns. Abstract methods make each subclass
 * implement transport, position, size and listener setters. Optional features default to no-ops or
 * neutral results such as 0, false or null. TrackInfo carries a track's type and language through
 * the library's own Parcel type, writing and reading its two fields in the same order.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.bratetix.sdk.media.content.BandwidthItem;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.os.Parcelable;
import com.bratetix.sdk.media.util.Log;

import java.util.List;

public abstract class MediaPlayerBase
{
    /**
     * Built from MediaPlayerBase.class rather than getClass(), so the inherited default methods
     * log under this name even when called on a subclass.
     */
    private static final String TAG = MediaPlayerBase.class.getSimpleName();

    protected static final String ACTION_HDMI_STATTE = "state";

    /**
     * Broadcast action and extra names for wired HDMI and wireless display status changes,
     * protected so subclasses that watch external displays can use them.
     */
    protected static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

    protected static final String EXTRA_WIFI_DISPLAY_STATUS = "android.hardware.display.extra.WIFI_DISPLAY_STATUS";
    protected static final String ACTION_WIFI_DISPLAY_STATUS_CHANGED = "android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED";

    /**
     * Vendor-specific HDMI event action and its companion key; ACTION_SONY_HDMI_STATE holds an
     * intent extra name, not an action, despite its prefix.
     */
    protected static final String ACTION_SONY_HDMI_STATE = "com.sonyericsson.intent.extra.HDMI_STATE";
    protected static final String ACTION_SONY_HDMI_EVENT= "com.sonyericsson.intent.action.HDMI_EVENT";


    /**
     * Each listener receives the player that raised the event, so one listener object can serve
     * several players.
     */
    protected interface OnPreparedListener
    {
        void onPrepared(MediaPlayerBase mp);
    }

    protected interface OnCompletionListener
    {
        void onCompletion(MediaPlayerBase mp);
    }

    protected interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(MediaPlayerBase mp, int percent);
    }


    protected interface OnSeekCompleteListener
    {
        void onSeekComplete(MediaPlayerBase mp);
    }


    protected interface OnVideoSizeChangedListener
    {
        void onVideoSizeChanged(MediaPlayerBase mp, int width, int height);
    }


    /**
     * Covers three kinds of timed text: main text, image subtitles as raw bytes with their pixel
     * width and height, and a separate sub-text stream.
     */
    protected interface OnTimedTextListener
    {
        void onTimedText(MediaPlayerBase mp, String text);
        void onTimedImage(MediaPlayerBase mp, byte[] image, int nWidth, int nHeight);
        void onSubTimedText(MediaPlayerBase mp, String text);
    }

    /**
     * nCount is reported separately for main and sub timed text, so a zero means no tracks of that
     * kind were found.
     */
    protected interface OnTimedTextDetectListener
    {
        void onTimedTextDetect(MediaPlayerBase mp, int nCount);
        void onSubTimedTextDetect(MediaPlayerBase mp, int nCount);
    }

    protected interface OnErrorListener
    {
        /**
         * The message string travels with the two numeric codes, so a listener can show or log
         * text without a separate lookup.
         */
        boolean onError(MediaPlayerBase mp, int what, int extra, String msg);
    }

    /**
     * Buffering start and end, frame drops, download rate, codec init failure and bandwidth
     * changes each have their own method besides onInfo, so an implementing class must define all
     * eight even if it needs only one.
     */
    protected interface OnInfoListener
    {
        boolean onInfo(MediaPlayerBase player, int what, int extra);

        void onCodecInitFail(String codecName);

        void onBufferingStart(MediaPlayerBase mp);

        void onBufferingEnd(MediaPlayerBase mp);

        void onFrameDrop(MediaPlayerBase mp);

        void onDownloadRate(MediaPlayerBase mp, int rate);

        void onChangedBandwidth(MediaPlayerBase mp, BandwidthItem curBandwidth);

        /**
         * Receives the whole list of BandwidthItem choices, while onChangedBandwidth receives only
         * the one now in use.
         */
        void onDetectBandwidthList(MediaPlayerBase mp, List<BandwidthItem> bandwidthList);
    }

    /**
     * onError takes no arguments, so a route failure reaches the listener without any detail.
     */
    protected interface OnMediaRouteInfoListener
    {
        void onAvailable(boolean available);

        void onChangedState(MediaPlayer.MediaRouteState state);

        void onError();
    }

    /**
     * Values 6 and 7 each belong to two constants here, one protected and one public, so a switch
     * over these codes can use only one case label per value.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    protected static final int MEDIA_INFO_TIMED_TEXT_DETECTED = 6;
    protected static final int MEDIA_INFO_SUB_TIMED_TEXT_DETECTED = 7;
    public static final int MEDIA_INFO_BOOKMARK_INFO_DETECTED = 4;
    public static final int MEDIA_INFO_BOOKMARK_INFO_UPDATED = 5;
    public static final int MEDIA_INFO_BOOKMARK_INFO_DELETED = 6;
    public static final int MEDIA_INFO_FRAME_RATE = 7;
    public static final int MEDIA_INFO_DOWNLOAD_RATE = 9;
    public static final int MEDIA_INFO_DETECT_BAND_WIDTH = 10;
    public static final int MEDIA_INFO_CHANGED_BAND_WIDTH = 11;
    public static final int MEDIA_INFO_DRM_PROXY_ERROR = 12;
    /** The video is too complex for the decoder: it can't decode frames fast
     *  enough. Possibly only the audio plays fine at this stage.
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    /** MediaPlayer is temporarily pausing playback internally in order to
     * buffer more data.
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    /** MediaPlayer is resuming playback after filling buffers.
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /** Bad interleaving means that a media has been improperly interleaved or not
     * interleaved at all, e.g has all the video samples first then all the audio
     * ones. Video is playing but a lot of disk seek may be happening.
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /** Frame drop
     */
    public static final int MEDIA_INFO_FRAME_DROP = 704;

    /** The media cannot be seeked (e.g live stream)
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /** A new set of metadata is available.
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /** Timed text error
     */
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;


    /**
     * MEDIA_ERROR_UNKNOWN and MEDIA_INFO_UNKNOWN share the value 1, so whether an event is an
     * error or an info event must be known before its code is read.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    /** File or network related operation errors. */
    public static final int MEDIA_ERROR_IO = -1004;
    /** Bitstream is not conforming to the related coding standard or file spec. */
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    /** Bitstream is conforming to the related coding standard or file spec, but
     * the media framework does not support the feature. */
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    /** Some operation takes too long to complete. */
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    protected static final int KEY_GLOBAL_SETTING = 101;
    protected static final int KEY_LOCAL_SETTING = 102;

    protected static final int REPORT_CAPTURE_PROCESS_DETECT = 1;
    protected static final int REPORT_INITIAL_BUFFERING_TIME = 2;
    protected static final int REPORT_ERROR = 3;

    /**
     * Preference keys run from 1 to 9 with no gaps and overlap numerically with REPORT_ and KEY_
     * values, so each set only means something to the call that expects it.
     */
    protected static final int PREFERENCE_CODEC_FLAGS = 1;
    protected static final int PREFERENCE_MAX_PLAY_RATE = 2;
    protected static final int PREFERENCE_NETWORK_TIMEOUT  = 3;
    protected static final int PREFERENCE_BUFFERING_RATIO = 4;
    protected static final int PREFERENCE_FFMPEG_LIBRARY_PATH = 5;
    protected static final int PREFERENCE_STORAGE_LIBRARY_PATH = 6;
    protected static final int PREFERENCE_RENDER_MODE = 7;
    protected static final int PREFERENCE_PLAYBACK_RATE = 8;
    protected static final int PREFERENCE_VOLUME_LEVEL = 9;

    /**
     * The states rise as a connection progresses, so state >= DISPLAY_STATE_CONNECTING means a
     * connection is at least under way.
     */
    protected static final int DISPLAY_STATE_NOT_CONNECTED = 0;
    protected static final int DISPLAY_STATE_CONNECTING = 1;
    protected static final int DISPLAY_STATE_CONNECTED = 2;

    /**
     * Invoke IDs run from 1 to 37 with 15 unassigned; a new ID needs a number not already used
     * here, or two requests would share a code.
     */
    protected static final int INVOKE_ID_GET_TRACK_INFO = 1;
    protected static final int INVOKE_ID_ADD_EXTERNAL_SOURCE = 2;
    protected static final int INVOKE_ID_ADD_EXTERNAL_SOURCE_FD = 3;
    protected static final int INVOKE_ID_SELECT_TRACK = 4;
    protected static final int INVOKE_ID_DESELECT_TRACK = 5;
    protected static final int INVOKE_ID_SET_VIDEO_SCALE_MODE = 6;

    protected static final int INVOKE_ID_SET_PLAYING_RATE = 7;
    protected static final int INVOKE_ID_SET_STORAGE_PATH = 8;

    protected static final int INVOKE_ID_SET_DEVICE_GUID = 9;
    protected static final int INVOKE_ID_GET_CONTENT_INFO = 10;
    protected static final int INVOKE_ID_CHECK_BOOKMARK_INFO = 11;
    protected static final int INVOKE_ID_GET_BOOKMARK_INFO = 12;
    protected static final int INVOKE_ID_UPDATE_BOOKMARK_INFO = 13;
    protected static final int INVOKE_ID_DELETE_BOOKMARK_INFO = 14;

    protected static final int INVOKE_ID_GET_VIDEO_CODEC_NAME = 16;
    protected static final int INVOKE_ID_SET_MUTE = 17;
    protected static final int INVOKE_ID_SET_PREPERENCE = 18;
    protected static final int INVOKE_ID_SET_USER_AGENT = 19;
    protected static final int INVOKE_ID_SAVE_SNAPSHOT = 20;
    protected static final int INVOKE_ID_SKIP = 21;

    protected static final int INVOKE_ID_REPORT = 22;
    protected static final int INVOKE_ID_SET_VIDEO_RENDER = 23;
    protected static final int INVOKE_ID_SET_RENDER_MODE = 24;
    protected static final int INVOKE_ID_SET_LMS_OFF_DOWNLOAD_CONTENT = 25;
    protected static final int INVOKE_ID_SET_NOTIFY_LAST_REPORT = 26;

    protected static final int INVOKE_ID_SET_AUDIO_DELAY = 27;
    protected static final int INVOKE_ID_SET_VOLUME = 28;

    protected static final int INVOKE_ID_SET_AUDIO_OUTPUT_LATENCY = 29;
    protected static final int INVOKE_ID_GET_DOWNLOAD_RATE = 30;
    protected static final int INVOKE_ID_GET_CACHED_LENGTH = 31;
    protected static final int INVOKE_ID_SET_CENC_PROXY_URL = 32;

    protected static final int INVOKE_ID_SET_LAST_OFFSET_TIME = 33;

    protected static final int INVOKE_ID_SET_BAND_WIDTH = 34;

    protected static final int INVOKE_ID_SET_AI_PLAYRATE_ENABLE = 35;
    protected static final int INVOKE_ID_IS_AI_PLAYRATE_ENABLED = 36;
    protected static final int INVOKE_ID_SET_APP_STATUS = 37;


    /**
     * Timed-text keys run from 1 to 17 with no gaps: plain values first, then the KEY_STRUCT_
     * entries from 8 on.
     */
    protected static final int KEY_DISPLAY_FLAGS = 1;
    protected static final int KEY_STYLE_FLAGS = 2;
    protected static final int KEY_BACKGROUND_COLOR_RGBA = 3;
    protected static final int KEY_HIGHLIGHT_COLOR_RGBA = 4;
    protected static final int KEY_SCROLL_DELAY = 5;
    protected static final int KEY_WRAP_TEXT = 6;
    protected static final int KEY_START_TIME = 7;

    protected static final int KEY_STRUCT_BLINKING_TEXT_LIST = 8;
    protected static final int KEY_STRUCT_FONT_LIST = 9;
    protected static final int KEY_STRUCT_HIGHLIGHT_LIST = 10;
    protected static final int KEY_STRUCT_HYPER_TEXT_LIST = 11;
    protected static final int KEY_STRUCT_KARAOKE_LIST = 12;
    protected static final int KEY_STRUCT_STYLE_LIST = 13;
    protected static final int KEY_STRUCT_TEXT_POS = 14;
    protected static final int KEY_STRUCT_JUSTIFICATION = 15;
    protected static final int KEY_STRUCT_TEXT_ENCODING = 16;
    protected static final int KEY_STRUCT_TEXT = 17;


    /**
     * The highest KEY_ value above; keep it so when keys are added.
     */
    protected static final int LAST_PUBLIC_KEY = KEY_STRUCT_TEXT;

    /**
     * Event kinds take 0 to 11 with 6 and 7 unassigned, 98 and 99 for main and sub timed text,
     * then 100, 200 and 300 for error, info and callback events.
     */
    protected static final int MEDIA_NOP = 0;
    protected static final int MEDIA_PREPARED = 1;
    protected static final int MEDIA_PLAYBACK_COMPLETE = 2;
    protected static final int MEDIA_BUFFERING_UPDATE = 3;
    protected static final int MEDIA_SEEK_COMPLETE = 4;
    protected static final int MEDIA_SET_VIDEO_SIZE = 5;
    protected static final int MEDIA_STARTED = 8;
    protected static final int MEDIA_PAUSED = 9;
    protected static final int MEDIA_STOPPED = 10;
    protected static final int MEDIA_SKIPPED = 11;
    protected static final int MEDIA_TIMED_TEXT = 98;
    protected static final int MEDIA_SUB_TIMED_TEXT = 99;

    protected static final int MEDIA_ERROR = 100;
    protected static final int MEDIA_INFO = 200;
    protected static final int MEDIA_CALLBACK = 300;

    /**
     * Set only in the constructor, but it is protected and not final, so a subclass may read or
     * replace it.
     */
    protected String mUserAgent;

    /**
     * context must not be null, because its package manager is queried at once. If the package
     * lookup throws NameNotFoundException, the version part stays "unknown". If versionName itself
     * is null, String.format writes the text null in its place.
     */
    protected MediaPlayerBase(Context context) {

        String appVersionName = "unknown";

        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String platform;

        // The system feature is checked on every construction, and only the platform label at the
        // start of the user agent depends on it.
        if (context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management"))
        {
            platform = "ChromeOS";
        } else {
            platform = "Android";
        }

        // Example: "BratetixPlayer Android/13 my.app/2.1 3.0.8_r6". The last part repeats the
        // literal in getVersion(), so change both together.
        mUserAgent = String.format("BratetixPlayer %s/%s %s/%s %s",
                platform, Build.VERSION.RELEASE, context.getPackageName(), appVersionName, "3.0.8_r6");
    }

    /**
     * Does nothing by default; a subclass overrides it for its own setup.
     */
    protected void initialize() {}

    /**
     * The listener setters are abstract and this class keeps no listener fields, so each subclass
     * must store and call its own listeners.
     */
    protected abstract void setOnPreparedListener(OnPreparedListener listener);

    protected abstract void setOnCompletionListener(OnCompletionListener listener);

    protected abstract void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);


    protected abstract void setOnSeekCompleteListener(OnSeekCompleteListener listener);


    protected abstract void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);


    protected abstract void setOnTimedTextListener(OnTimedTextListener listener);

    protected abstract void setOnTimedTextDetectListener(OnTimedTextDetectListener listener);

    /**
     * External timed text and track selection are no-ops here, so on a subclass that does not
     * override them these calls silently do nothing.
     */
    public void addTimedTextSource(boolean nSubTimedText, String path) {};

    /**
     * Abstract, unlike the other track methods, so every subclass must report its tracks.
     */
    public abstract TrackInfo[] getTrackInfo();

    public void addTimedTextSource(Context context, boolean nSubTimedText, Uri uri) {};

    public void selectTrack(boolean nSubTimedText, int nIndex) {};

    public void deselectTrack(boolean nSubTimedText, int nIndex) {};

    /**
     * status should be one of the MediaPlayer.APP_STATUS values, as the annotation marks; the base
     * version ignores it.
     */
    protected void setAppStatus(@MediaPlayer.APP_STATUS int status) {};

    protected abstract void setOnErrorListener(OnErrorListener listener);

    protected abstract void setOnInfoListener(OnInfoListener listener);


    /**
     * Both data-source setters do nothing by default, so a subclass must override whichever one
     * its callers use.
     */
    public void setDataSourceByKey(String contentKey, String playURL) {};

    public void setDataSourceByUrl(String path, String boundary) {};

    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void release();

    public abstract void seekTo(int msec);

    public abstract void seekToExact(int msec);

    /**
     * Returns 0 unless overridden, while getCurrentPosition is abstract and always comes from the
     * subclass.
     */
    public int getPlayAt() { return 0; };

    public abstract boolean isPlaying();

    public abstract int getDuration();

    public abstract int getCurrentPosition();

    public abstract int getCachedDuration();

    public abstract void setVideoRending(boolean bFlag);

    public abstract void setMute(boolean bFlag);

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract String getVideoCodecName();

    public abstract void setScreenOnWhilePlaying(boolean bScreenOnWhilePlaying);

    public abstract void setLooping(boolean bLooping);

    public abstract boolean isLooping();

    /**
     * reportCaptureProcess and setBratetixStorage ignore their arguments unless a subclass
     * overrides them.
     */
    protected void reportCaptureProcess(String capturePath, String filehash) {};

    protected void setBratetixStorage(BratetixStorage storage) {};

    /**
     * The boolean result lets each subclass say whether it accepted the timeout value.
     */
    public abstract boolean setNetworkTimeout(int nNetworkTimeout);

    public abstract void setBratetixPlayerBookmarkListener(BratetixPlayerBookmarkListener listener);

    public abstract String getPlayerName();

    /**
     * Returns the SDK's fixed version literal, not the app's; the app version appears only inside
     * mUserAgent.
     */
    public String getVersion() {
        return "3.0.8_r6";
    };

    /**
     * By default this reports false and leaves bratetixContent unchanged.
     */
    public boolean getBratetixContent(BratetixContent bratetixContent) { return false; };
    /**
     * Returns null unless a subclass tracks a display, so callers must check before use;
     * setDisplay and setSurface ignore their argument.
     */
    protected SurfaceHolder getDisplay() { return null; }
    public void setDisplay(SurfaceHolder display) {};
    public void setSurface(Surface surface) {};

    /**
     * false means the ratio was not applied; only an overriding subclass can report success.
     */
    public boolean setBufferingRatio(int bufferingRatio) { return false; }

    /**
     * All three AI methods only write a debug line; isAiPlaybackRateEnabled always answers false
     * here, which matches setAiPlaybackRateEnable storing nothing.
     */
    protected void setAiScriptPath(String aiScriptPath) { Log.d(TAG, "setAiScriptPath >>> NOTHING TODO"); }
    protected void setAiPlaybackRateEnable(boolean bUse) { Log.d(TAG, "setAiPlaybackRateEnable >>> NOTHING TODO"); }
    protected boolean isAiPlaybackRateEnabled() { Log.d(TAG, "isAiPlaybackRateEnabled >>> NOTHING TODO"); return false; }

    /**
     * false signals the rate was not changed; supportPlaybackrateControl below lets callers ask
     * before they try.
     */
    public boolean setPlayingRate(float playingRate) { return false; };


    public abstract boolean supportPlaybackrateControl();
    protected void setPreferenceVolumeLevel() {}

    /**
     * Bookmarks are addressed by sequence number; the base versions ignore the request.
     */
    public void deleteBratetixBookmark(int bookmarkSeq) {};
    public void updateBratetixBookmark(int bookmarkSeq, String name) {};

    public void skip() {};

    /**
     * Bandwidth and download rate both read as 0 by default, which a caller cannot tell apart from
     * a real zero.
     */
    public int getBandwidth() { return 0; };
    public void setBandwidth(int bandwidth) {};
    public void setBandwidthName(String bandwidthName) {};
    public int getDownloadRate() { return 0; }

    public void setLastOffsetTime(int userdata) {};
    public void setNotifyLastReport(boolean notifyLastReport) {};
    public void setLmsOffDownloadContent(boolean lmsOffDownloadContent) {};
    public void setAudioDelay(int delayMS) {};

    /**
     * Unlike the other listener setters this one is optional, so a player without route support
     * just drops the listener.
     */
    protected void setOnMediaRouteInfoListener(OnMediaRouteInfoListener listener) {};

    /**
     * releaseWhenFinishing is abstract while destroyDisplay is a no-op, so every subclass must
     * define its own finishing-time release.
     */
    public abstract void releaseWhenFinishing();
    public void destroyDisplay() {};

    /**
     * Returns null for every code by default, so callers must handle a missing message.
     */
    public String getErrorString(int errCode) {return null;};

    /**
     * state is a plain int and mode a boolean; the interface itself does not tie them to the
     * DISPLAY_STATE_ values or to EXTERNAL_DISPLAY_MODE.
     */
    protected interface OnExternalDisplayDetectListener {
        void onExternalDisplayDetect(int state, boolean mode);
    }

    public enum EXTERNAL_DISPLAY_MODE {
        EXTERNAL_HDMI_DISPLAY,
        EXTERNAL_WIFI_DISPLAY
    }

    /**
     * Immutable description of one track: a type from the MEDIA_TRACK_TYPE_ values and an optional
     * language. Both constructors are package-private, so only this package creates instances.
     */
    public static class TrackInfo implements Parcelable {
        public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
        public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
        public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
        public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

        final int mTrackType;

        final String mLanguage;

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mTrackType);
            dest.writeString(mLanguage);
        }

        public int getTrackType() {
            return mTrackType;
        }

        public String getLanguage() {
            return mLanguage;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Rebuilds one TrackInfo from a parcel, or makes an array of the given size whose slots
         * all start null.
         */
        static final Parcelable.Creator<TrackInfo> CREATOR =
                new Parcelable.Creator<TrackInfo>() {

                    @Override
                    public TrackInfo createFromParcel(Parcel in) {
                        return new TrackInfo(in);
                    }

                    @Override
                    public TrackInfo[] newArray(int size) {
                        return new TrackInfo[size];
                    }
                };

        TrackInfo(Parcel in) {
            mTrackType = in.readInt();
            mLanguage = in.readString();
        }

        /**
         * Leaves the language null, so getLanguage returns null for tracks built this way.
         */
        TrackInfo(int trackType) {
            mTrackType = trackType;
            mLanguage = null;
        }
    }
}
