/*
 * Wraps a media3 ExoPlayer and keeps a BratetixMediaServer in step with it, sending state codes,
 * positions, seek times and preferences through setters and Parcel requests passed to invoke. A
 * caller sets storage and a data source (setMediaInfo switches to non-Bratetix mode), calls
 * initialize to start the server, then calls prepareAsync. That posts mPrepareRunnable, which may
 * load a playlist from the server and then calls prepareAsync_l to build a media source, a fresh
 * ExoPlayer and its listeners. The Player.Listener turns the first STATE_READY into onPrepared and
 * starts a 500 ms position sender; it also handles completion, playlist skipping, bandwidth lists,
 * and error mapping with timed retries. Messages the server posts, such as timed text, errors,
 * bookmarks and buffering, arrive through EventHandler on a Looper. mBratetixContent, mPreparing,
 * mPrepared and mSeeking are shared across these paths, and mLocker is held by the prepare
 * runnable, the error retry and release.
 */
package com.bratetix.sdk.media;

import okhttp3.EventListener;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.bratetix.sdk.media.content.BandwidthItem;
import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.os.Parcel;
import com.bratetix.sdk.media.qoe.NetworkQoE;
import com.bratetix.sdk.media.util.KJsonObject;
import com.bratetix.sdk.media.util.Utils;
import com.pallycon.widevine.model.ContentData;
import com.pallycon.widevine.model.DownloadState;
import com.pallycon.widevine.model.PallyConDrmConfigration;
import com.pallycon.widevine.model.PallyConDrmInformation;
import com.pallycon.widevine.sdk.PallyConWvSDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;

import com.google.common.collect.ImmutableList;

/**
 * ExoPlayer-backed player that keeps a local media server informed of state, position and seeks.
 * It plays Bratetix VOD through that server and external or DRM content directly.
 */
@UnstableApi
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class ExoMediaPlayer extends MediaPlayerBase {
    private static final String TAG = ExoMediaPlayer.class.getSimpleName();

    private Context mContext;
    private int mServerPort;
    /**
     * When true, reaching the end of a play section or STATE_ENDED seeks back to 0 instead of
     * skipping or completing.
     */
    private boolean mLooping;
    /**
     * Keep-screen-on is applied only when both this and mStayAwake are true, and only through a
     * SurfaceHolder, never a bare Surface.
     */
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;

    private BratetixStorage mBratetixStorage;
    /**
     * Replaced by a new object in every buildMediaSource, refilled from the server by
     * getBratetixContent_l, and set to null when that refill throws. While it is null, the
     * position, duration and content getters return 0 or false.
     */
    private BratetixContent mBratetixContent;
    private BratetixMediaServer mBratetixMediaServer;

    /**
     * Set by seekTo and seekToExact and cleared when the seek discontinuity arrives; while it is
     * set, the position sender stops pushing times to the server.
     */
    private boolean mSeeking;
    private int mVideoHeight;
    private int mVideoWidth;
    private Uri mUri;
    /**
     * Media key from setDataSourceByKey, cleared by setDataSourceByUrl. In Bratetix mode a null
     * key makes the prepare runnable load a playlist from mUri. In non-Bratetix mode a non-null
     * key triggers the download checks in prepareAsync_l.
     */
    private String mMCK;
    /**
     * Playlist size and current item. The index becomes the path of the local server URL and
     * selects the entry of result.items read for DRM data.
     */
    private int mTotalListCount;
    private int mCurIndex;
    /**
     * mPreparing holds from prepareAsync_l until the first STATE_READY, which sets mPrepared.
     * Seeks are refused until mPrepared is true, and buffering reports and error retries are
     * skipped while preparing.
     */
    private boolean mPreparing;
    private boolean mPrepared;
    /**
     * True from construction; only setMediaInfo clears it, and nothing sets it back.
     */
    private boolean mIsBratetixVod;
    /**
     * Seconds, default 5. Used for the OkHttp connect, read and write timeouts, for the length of
     * the error retry window, and as the network preference sent in initialize.
     */
    private int mNetworkTimeout;
    private Surface mSurface;
    private SurfaceHolder mSurfaceHolder;
    /**
     * JSON from setMediaInfo, parsed for content, QoE and DRM settings in non-Bratetix mode.
     */
    private String mMediaInfo;
    private Object mLocker;
    /**
     * Wall-clock time of the first error in the current streak; 0 means no streak, and any
     * STATE_READY resets it.
     */
    private long mReceiveErrorTime;

    /**
     * Set only when prepareAsync_l finds a DRM license URL. While set, buildMediaSource returns
     * the SDK's media source instead of an OkHttp one.
     */
    private PallyConWvSDK mWvSDK;

    private Player.Listener mPlayerListener;
    private MediaSourceEventListener mMediaSourceEventListener;
    private AnalyticsListener mAnalyticsListener;
    private Runnable mSendBufferingStart;
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the constructing thread.
     * Position sends, prepares, retries and media source events all run there.
     */
    private Handler mHandler;
    private EventHandler mEventHandler;
    private ExoPlayer mExoPlayer;
    private DefaultTrackSelector mTrackSelector;
    /**
     * Snapshot of the track groups taken when the bandwidth list is rebuilt; getTrackInfo reads
     * it.
     */
    private final List<Tracks.Group> mTrackGroups;
    /**
     * Cleared by each prepareAsync_l, filled once from the first video group in onTracksChanged,
     * then sorted by the digits in each name.
     */
    private List<BandwidthItem> mBandwidthItemList;
    /**
     * True while no fixed bandwidth is chosen; only then are initial or adaptive format changes
     * reported as bandwidth changes.
     */
    private boolean mAutoTrackSelection;
    private boolean mIsBuffering;

    /**
     * Bitrate the caller chose, or 0 for automatic. It is applied again when tracks change while
     * the list is already filled.
     */
    private int mSelectBandwidth;
    /**
     * Bitrate of the last downstream format that matched a list entry; setBandwidth_l uses it to
     * report the current item when switching to automatic.
     */
    private int mCurrentBitrate;

    private OnPreparedListener mOnPreparedListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnCompletionListener mOnCompletionListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnTimedTextListener mOnTimedTextListener;
    private OnTimedTextDetectListener mOnTimedTextDetectListener;
    private OnMediaRouteInfoListener mOnMediaRouteInfoListener;
    private BratetixPlayerBookmarkListener mBratetixPlayerBookmarkListener;

    private NetworkQoE mNetworkQoE;

    private boolean mAiPlaybackRateEnabled;
    private String mAiScriptPath;
    /**
     * One instance shared by every player built here, so a delay set once carries over to later
     * prepares and skips.
     */
    private final AudioDelayProcessor mAudioDelayProcessor = new AudioDelayProcessor();

    /**
     * Last position computed by the sender. It becomes mRollOverTime when a live position drops
     * below the baseline, and it is the resume point when a cast session ends.
     */
    private int mCurrentPosition;
    private final int CHECK_CURRENT_TIME_INTERVAL = 500;

    /**
     * Live baseline, set at prepare and lowered whenever the player position drops below it.
     */
    private long mSyncCurrentTime;
    /**
     * Set only while 0, so it records the first prepare of this player object; it is reported
     * together with the ready time as initial buffering.
     */
    private long mConnectRequestTime;
    /**
     * Live time already reported when the baseline last moved. It is added back so the reported
     * live time keeps rising.
     */
    private long mRollOverTime;

    // CAST
    private SessionManager mSessionManager;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastContext mCastContext;
    private CastSession mCastSession;
    private CastStateListener mCastStateListener;
    private RemoteMediaClient mRemoteClient;
    private RemoteMediaClient.Callback mRemoteMediaClientCallback;
    private Cast.MessageReceivedCallback mMessageReceivedCallback;
    private String mCastNameSpace;
    private AudioManager mAudioManager;

    /**
     * Runs on mHandler every CHECK_CURRENT_TIME_INTERVAL ms between startCurrentTimeSender and
     * stopCurrentTimeSender. Each run pushes the rebased position to the server and enforces the
     * end of a play section.
     */
    private Runnable mCurrentTimeSender = new Runnable() {
        @Override
        public void run() {
            mCurrentPosition = getRealCurrentPosition();
            // A section exists only when its end is above 0, and positions here are already
            // relative to its start. Example: start 10000 and end 70000 trigger once the position
            // passes 60000.
            if ( mBratetixContent.getPlaySectionEnd() > 0 && mCurrentPosition > mBratetixContent.getPlaySectionEnd() - mBratetixContent.getPlaySectionStart() ) {
                if ( mLooping ) {
                    // The final position is pushed before the seek. seekTo(0) adds the section
                    // start again, and the seek discontinuity restarts this sender.
                    mBratetixMediaServer.setCurrentTime(mCurrentPosition);
                    seekTo(0);
                } else if ( mCurIndex + 1 < mTotalListCount ) {
                    // skip releases this player and prepares the next item; that item's first
                    // STATE_READY restarts the sender.
                    skip();
                } else {
                    // On the last item the player is only paused, so it stays at the section end.
                    mExoPlayer.setPlayWhenReady(false);
                    if ( mOnCompletionListener != null ) {
                        mOnCompletionListener.onCompletion(ExoMediaPlayer.this);
                    }
                }
                // Nothing is reposted, so the sender stays stopped until a seek completes or a new
                // prepare becomes ready.
                return;
            }
            if ( !mSeeking ) {
                Log.d(TAG, "Sender CurrentPosition " + mCurrentPosition);
                mBratetixMediaServer.setCurrentTime(mCurrentPosition);
            }
            // Reposts itself. startCurrentTimeSender removes earlier posts first, so only one
            // chain runs at a time.
            mHandler.postDelayed(mCurrentTimeSender, CHECK_CURRENT_TIME_INTERVAL);
        }
    };
    private Runnable mCheckChromeCast = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Posted by prepareAsync and run on mHandler under mLocker, so it cannot overlap release or an
     * error retry.
     */
    private Runnable mPrepareRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mLocker) {
                // Before every prepare, resets the server's playback rate preference to 1 and
                // pushes the current volume.
                setPreferencePlaybackRate(1f);
                setPreferenceVolumeLevel();
                // Non-Bratetix sources are one item. Bratetix streams without a media key load a
                // playlist from the local server. A media key already set mUri in
                // setDataSourceByKey.
                if (!mIsBratetixVod) {
                    mTotalListCount = 1;
                    mCurIndex = 0;
                    prepareAsync_l();
                } else if (mMCK == null) {
                    // A missing server or URI ends the prepare with no error callback.
                    if (mBratetixMediaServer == null) {
                        return;
                    }
                    if (mUri == null) {
                        return;
                    }
                    // The count comes from the server. A result of 0 or below is passed to the
                    // error listener as the extra value.
                    mTotalListCount = mBratetixMediaServer.loadPlayList(mUri.toString());
                    if (mTotalListCount > 0) {
                        mCurIndex = 0;
                        // Item 0 of the loaded playlist, served by the local server with type 1;
                        // skip builds later items the same way.
                        mUri = Uri.parse(String.format("http://127.0.0.1:%d/%d?type=%d", mServerPort, mCurIndex, 1));
                        prepareAsync_l();
                    } else {
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(ExoMediaPlayer.this,
                                    1, mTotalListCount, null);
                        }
                    }
                } else {
                    // setDataSourceByKey already set mUri to a server URL or a stored media URL.
                    prepareAsync_l();
                }
            }
        }
    };

    /**
     * Turns messages posted by BratetixMediaServer into listener calls on its Looper. It holds the
     * player strongly and reads its fields directly.
     */
    private static class EventHandler extends Handler {
        private ExoMediaPlayer mExoMediaPlayer;
        public EventHandler(ExoMediaPlayer exoMediaPlayer, Looper looper) {
            super(looper);
            mExoMediaPlayer = exoMediaPlayer;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, String.format("handleMessage %d %d %d", msg.what, msg.arg1, msg.arg2));
            // release nulls mExoPlayer, so any message that arrives afterwards is dropped.
            if ( mExoMediaPlayer.mExoPlayer == null ) {
                Log.w(TAG, "handleMessage ignore. maybe release player");
                return;
            }
            switch ( msg.what ) {
                case MEDIA_INFO_TIMED_TEXT_DETECTED:
                    if (mExoMediaPlayer.mOnTimedTextDetectListener != null) {
                        mExoMediaPlayer.mOnTimedTextDetectListener.onTimedTextDetect(mExoMediaPlayer, msg.arg1);
                    }
                    return;
                case MEDIA_INFO_SUB_TIMED_TEXT_DETECTED:
                    if (mExoMediaPlayer.mOnTimedTextDetectListener != null) {
                        mExoMediaPlayer.mOnTimedTextDetectListener.onSubTimedTextDetect(mExoMediaPlayer, msg.arg1);
                    }
                    return;
                // Main and sub timed text share one path and differ only in which listener method
                // is called.
                case MEDIA_TIMED_TEXT:
                case MEDIA_SUB_TIMED_TEXT:
                    if ( mExoMediaPlayer.mOnTimedTextListener == null ) {
                        return;
                    }
                    // A null payload is passed on as null text.
                    if ( msg.obj == null ) {
                        if ( msg.what == MEDIA_SUB_TIMED_TEXT ) {
                            mExoMediaPlayer.mOnTimedTextListener.onSubTimedText(mExoMediaPlayer, null);
                            return;
                        }

                        mExoMediaPlayer.mOnTimedTextListener.onTimedText(mExoMediaPlayer, null);
                        return;
                    }
                    if ( msg.obj instanceof Parcel ) {
                        // The parcel is decoded and recycled before the callback, so listeners
                        // receive only the string. Payloads of any other type are ignored.
                        Parcel parcel = (Parcel) msg.obj;
                        String text = mExoMediaPlayer.getTextInParcel(parcel);
                        parcel.recycle();

                        if ( msg.what == MEDIA_SUB_TIMED_TEXT ) {
                            mExoMediaPlayer.mOnTimedTextListener.onSubTimedText(mExoMediaPlayer, text);
                            return;
                        }
                        mExoMediaPlayer.mOnTimedTextListener.onTimedText(mExoMediaPlayer, text);
                        return;
                    }
                    return;
                case MEDIA_ERROR:
                    // The error goes to the error listener without a message string. The
                    // completion listener is called only when no error listener reported it
                    // handled.
                    boolean error_was_handled = false;
                    Log.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
                    if ( mExoMediaPlayer.mOnErrorListener != null ) {
                        error_was_handled = mExoMediaPlayer.mOnErrorListener.onError(mExoMediaPlayer, msg.arg1, msg.arg2, null);
                    }
                    if ( mExoMediaPlayer.mOnCompletionListener != null && !error_was_handled ) {
                        mExoMediaPlayer.mOnCompletionListener.onCompletion(mExoMediaPlayer);
                    }
                    return;
                case MEDIA_INFO:
                    switch ( msg.arg1 ) {
                        case MEDIA_INFO_BOOKMARK_INFO_DETECTED:
                            if ( mExoMediaPlayer.mBratetixPlayerBookmarkListener != null ) {
                                // A non-negative arg2 means success: the list is fetched from the
                                // server, and an arg2 of 1 is passed as the flag. A negative arg2
                                // is passed on as the error code.
                                if ( msg.arg2 >= 0 ) {
                                    mExoMediaPlayer.mBratetixPlayerBookmarkListener.onBookmark(mExoMediaPlayer.getBratetixBookmark(),
                                            msg.arg2 == 0x1 );
                                    return;
                                }
                                mExoMediaPlayer.mBratetixPlayerBookmarkListener.onGetBookmarkError(msg.arg2);
                                return;
                            }
                            return;
                        case MEDIA_INFO_BOOKMARK_INFO_UPDATED:
                            if ( mExoMediaPlayer.mBratetixPlayerBookmarkListener != null ) {
                                // arg2 packs a value in its low 27 bits and a flag in bit 27.
                                // Example: arg2 = 0x8000000 + 90 gives value 90 and flag true.
                                mExoMediaPlayer.mBratetixPlayerBookmarkListener.onBookmarkUpdated(msg.arg2 & 0x7FFFFFF, (msg.arg2 & 0x8000000) == 0x8000000 );
                                return;
                            }
                            return;
                        case MEDIA_INFO_BOOKMARK_INFO_DELETED:
                            if ( mExoMediaPlayer.mBratetixPlayerBookmarkListener != null ) {
                                // Same packing as the update message.
                                mExoMediaPlayer.mBratetixPlayerBookmarkListener.onBookmarkDeleted(msg.arg2 & 0x7FFFFFF, (msg.arg2 & 0x8000000) == 0x8000000 );
                                return;
                            }
                            return;
                        case MEDIA_INFO_BUFFERING_START:
                            if ( mExoMediaPlayer.mOnInfoListener != null ) {
                                Log.w(TAG, "mediaplayer buffering start");
                                // The start is reported 500 ms late. If BUFFERING_END arrives
                                // first, the post is removed, so stalls shorter than that report
                                // only an end.
                                mExoMediaPlayer.mHandler.postDelayed(mExoMediaPlayer.mSendBufferingStart, 500);
                            }
                            return;
                        case MEDIA_INFO_BUFFERING_END:
                            if ( mExoMediaPlayer.mOnInfoListener != null ) {
                                Log.w(TAG, "mediaplayer buffering end");
                                // Cancels a pending start; the end callback is sent even when no
                                // start was reported.
                                mExoMediaPlayer.mHandler.removeCallbacks(mExoMediaPlayer.mSendBufferingStart);
                                mExoMediaPlayer.mOnInfoListener.onBufferingEnd(mExoMediaPlayer);
                            }
                            return;
                        default:
                            // Any other info code goes to onInfo with both arguments unchanged.
                            if ( mExoMediaPlayer.mOnInfoListener != null ) {
                                mExoMediaPlayer.mOnInfoListener.onInfo(mExoMediaPlayer, msg.arg1, msg.arg2);
                            }
                            return;
                    }
                default:
                    Log.e(TAG, "Unknown message type " + msg.what);
            }
        }
    }

    /**
     * Shifts audio against video in the audio sink by the delay set: raising the delay inserts
     * that much silence, lowering it (or a negative delay) drops that much audio. A flush (seek)
     * applies the delay again from the new position.
     */
    private static class AudioDelayProcessor extends BaseAudioProcessor {
        /**
         * Written by setAudioDelay on the caller's thread and read on the audio thread, hence
         * volatile; each queueInput reads it once.
         */
        private volatile int mDelayMs;
        /**
         * Delay already turned into silence or dropped bytes since the last flush.
         */
        private int mAppliedMs;
        /**
         * Bytes still to be discarded from incoming input; a lowered delay can span several
         * buffers.
         */
        private long mDropBytes;

        void setAudioDelay(int delayMs) {
            mDelayMs = delayMs;
        }

        @Override
        protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
            // The output format equals the input, so samples pass through in their original
            // encoding.
            return inputAudioFormat;
        }

        @Override
        public void queueInput(ByteBuffer input) {
            // Empty input leaves a delay change pending, because mAppliedMs is not updated.
            if ( !input.hasRemaining() ) {
                return;
            }
            int delayMs = mDelayMs;
            // Converts the change in delay since the last buffer into bytes. Example: at 48000 Hz
            // with 4-byte frames, a change from 0 to 100 ms gives 100 * 48000 / 1000 * 4 = 19200
            // bytes, and a change from 100 to 50 ms gives -9600.
            long bytes = (long) (delayMs - mAppliedMs) * inputAudioFormat.sampleRate / 1000 * inputAudioFormat.bytesPerFrame;
            mAppliedMs = delayMs;
            int silence = 0;
            // A rise first cancels bytes still waiting to be dropped, and the rest becomes
            // silence: with 1000 pending and 19200 new, 18200 bytes of silence are added. A fall
            // increases the pending drop, since subtracting -9600 adds 9600.
            if ( bytes > mDropBytes ) {
                silence = (int) (bytes - mDropBytes);
                mDropBytes = 0;
            } else {
                mDropBytes -= bytes;
            }
            // Drops as much of the pending amount as this buffer holds; the remainder carries into
            // later calls.
            int drop = (int) Math.min(mDropBytes, input.remaining());
            input.position(input.position() + drop);
            mDropBytes -= drop;
            // Sized for the silence plus the audio kept. The silence is written first, so the
            // added delay begins at this buffer.
            ByteBuffer output = replaceOutputBuffer(silence + input.remaining());
            output.put(new byte[silence]);
            output.put(input);
            // Flipping makes the written bytes readable by the next stage of the sink.
            output.flip();
        }

        @Override
        protected void onFlush() {
            // With both reset, the first buffer after a flush treats the whole current delay as
            // new, so a 100 ms delay inserts 100 ms of silence again.
            mAppliedMs = 0;
            mDropBytes = 0;
        }

        @Override
        protected void onReset() {
            // A reset clears the same state as a flush.
            onFlush();
        }
    }

    /**
     * One instance per OkHttp call, made by MyEventListenerFactory. It stamps the wall-clock time
     * of each call phase and sends one QoE record when the call ends or fails.
     */
    private class MyEventListener extends EventListener {
        int requestId;
        String url;
        String serverIp = "";
        /**
         * Wall-clock start of the call; total_time and ttfb are measured from it.
         */
        long callStartTime;

        /**
         * Phases that do not occur leave their stamps at 0. A call on a pooled connection
         * therefore reports 0 for dns_time, connect_time and tls_time.
         */
        long dnsStartTime = 0;
        long dnsEndTime = 0;
        long connectStartTime = 0;
        long connectEndTime = 0;
        long secureConnectStartTime = 0;
        long secureConnectEndTime = 0;
        Headers requestHeaders = null;
        Headers responseHeaders = null;
        int responseCode = 0;
        long firstByteTime = 0L;
        long responseBodySize = 0L;

        MyEventListener(int id) {
            requestId = id;
        }

        @Override
        public void callStart(Call call) {
            url = call.request().url().toString();
            callStartTime = System.currentTimeMillis();
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            Log.e(TAG, "callFailed:" + ioe);
            // OkHttp ends each call with either callEnd or callFailed, so each call sends at most
            // one record.
            sendQoE(ioe);
        }

        @Override
        public void callEnd(Call call) {
            sendQoE(null);
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            dnsStartTime = System.currentTimeMillis();
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            dnsEndTime = System.currentTimeMillis();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            connectStartTime = System.currentTimeMillis();
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            connectEndTime = System.currentTimeMillis();
            // Address of the last successful connect; it stays empty when a pooled connection is
            // reused.
            serverIp = inetSocketAddress.getAddress().getHostAddress();
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {

        }

        @Override
        public void connectionReleased(Call call, Connection connection) {

        }

        @Override
        public void secureConnectStart(Call call) {
            secureConnectStartTime = System.currentTimeMillis();
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            secureConnectEndTime = System.currentTimeMillis();
        }

        @Override
        public void requestHeadersStart(Call call) {

        }

        @Override
        public void requestHeadersEnd(Call call, Request request) {
            requestHeaders = request.headers();
        }

        @Override
        public void requestBodyStart(Call call) {

        }

        @Override
        public void requestBodyEnd(Call call, long byteCount) {

        }

        @Override
        public void requestFailed(Call call, IOException ioe) {

        }

        @Override
        public void responseHeadersStart(Call call) {

        }

        @Override
        public void responseHeadersEnd(Call call, Response response) {
            responseHeaders = response.headers();
            responseCode = response.code();
        }

        @Override
        public void responseBodyStart(Call call) {
            // Time to the first body byte, measured from callStart.
            firstByteTime = System.currentTimeMillis() - callStartTime;
        }

        @Override
        public void responseBodyEnd(Call call, long byteCount) {
            // Body bytes read by the time the body closed.
            responseBodySize = byteCount;
        }

        @Override
        public void responseFailed(Call call, IOException ioe) {

        }

        /**
         * Builds one JSON record of the timings and response data and queues it on the NetworkQoE
         * of the current content.
         */
        void sendQoE(IOException ioException) {
            // QoE is sent only when a NetworkQoE exists, which buildMediaSource creates for
            // non-Bratetix content with a session URL, and a network URL is configured.
            if ( ExoMediaPlayer.this.mNetworkQoE != null && !Utils.isNullOrEmpty(mBratetixContent.getQoeNetworkUrl()) ) {
                KJsonObject kJsonObject = new KJsonObject();
                kJsonObject.put("request_id", requestId);
                kJsonObject.put("request_timestamp", callStartTime);
                kJsonObject.put("url", url);
                kJsonObject.put("server_ip", serverIp);
                kJsonObject.put("dns_time", (dnsEndTime - dnsStartTime));
                kJsonObject.put("connect_time", (connectEndTime - connectStartTime));
                kJsonObject.put("tls_time", (secureConnectEndTime - secureConnectStartTime));
                kJsonObject.put("ttfb", firstByteTime);
                // Measured when the record is built, at call end or failure.
                kJsonObject.put("total_time", (System.currentTimeMillis() - callStartTime));
                kJsonObject.put("response_code", responseCode);
                kJsonObject.put("response_size", responseBodySize);
                if ( responseHeaders != null ) {
                    // Each header is added only when present in the response.
                    String via = responseHeaders.get("via");
                    String eagleId = responseHeaders.get("eagleId");
                    if ( via != null ) {
                        kJsonObject.put("via", via);
                    }
                    if ( eagleId != null ) {
                        kJsonObject.put("eagle_id", eagleId);
                    }
                }
                if ( ioException != null ) {
                    // The class of the cause picks the code: unknown host -8006, socket timeout
                    // -8028, TLS handshake -8035, connect failure -8007, anything else -1000.
                    Throwable cause = ioException.getCause();
                    int errorCode;
                    if ( cause instanceof UnknownHostException ) {
                        errorCode = -8006;
                    } else if ( cause instanceof SocketTimeoutException ) {
                        errorCode = -8028;
                    } else if ( cause instanceof SSLHandshakeException ) {
                        errorCode = -8035;
                    } else if ( cause instanceof java.net.ConnectException ) {
                        errorCode = -8007;
                    } else if ( ioException instanceof java.io.InterruptedIOException ) {
                        // Interrupted and canceled calls are judged on the exception itself rather
                        // than its cause, and send no record at all. A SocketTimeoutException
                        // thrown directly also matches, since it is an InterruptedIOException.
                        return;
                    } else if ( ioException.toString().contains("Canceled") ) {
                        return;
                    } else {
                        errorCode = -1000;
                    }
                    // Sent as a string, unlike the other numeric fields.
                    kJsonObject.put("error_code", errorCode + "");
                }
                mNetworkQoE.enqueueNetworkInfo(mBratetixContent.getQoeNetworkUrl(), kJsonObject);
            }
        }
    }

    /**
     * Each buildMediaSource creates a new factory, so request ids restart at 0 for each source.
     * The AtomicInteger keeps ids unique when calls start on several threads.
     */
    private class MyEventListenerFactory implements EventListener.Factory {
        private final AtomicInteger nextRequestId = new AtomicInteger(0);
        @Override
        public EventListener create(Call call) {
            int requestId = nextRequestId.getAndIncrement();
            return new MyEventListener(requestId);
        }
    }

    protected ExoMediaPlayer(Context context, int port) {
        super(context);

        mBandwidthItemList = new LinkedList<>();
        // Defaults: automatic bandwidth, Bratetix mode and a 5 second network timeout.
        mAutoTrackSelection = true;
        mIsBratetixVod = true;
        mNetworkTimeout = 5;

        mBratetixContent = null;
        mBratetixStorage = null;
        mLocker = new Object();
        mReceiveErrorTime = 0;

        // Shared by every ExoPlayer this object builds; it is removed before an old player is
        // released.
        mPlayerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(@Player.State int playbackState) {
                Log.d("PlayerEvent", "onPlaybackStateChanged playbackState:" + playbackState);
                switch ( playbackState ) {
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_BUFFERING:
                        // Buffering during prepare is not reported, and mIsBuffering prevents
                        // repeated starts. The start is posted 500 ms late, as on the server path.
                        if ( !mPreparing && !mIsBuffering ) {
                            Log.d("PlayerEvent", "onBufferingStart.");
                            mIsBuffering = true;
                            mHandler.postDelayed(mSendBufferingStart, 500);
                        }
                        break;
                    case Player.STATE_READY:
                        // Any ready state ends an error streak, so the next error opens a new
                        // retry window.
                        mReceiveErrorTime = 0;
                        // Only the first ready state after prepareAsync_l counts as prepared;
                        // later ones can only end buffering.
                        if ( mPreparing ) {
                            mPreparing = false;
                            mPrepared = true;

                            Log.d("PlayerEvent", "onPrepared.");
                            // Reports initial buffering to the server on a separate thread, with
                            // the first connect request time and the time of readiness.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Parcel input = Parcel.obtain();
                                    Parcel output = Parcel.obtain();
                                    try {
                                        input.writeInt(INVOKE_ID_REPORT);
                                        input.writeInt(REPORT_INITIAL_BUFFERING_TIME);
                                        input.writeLong(mConnectRequestTime);
                                        input.writeLong(System.currentTimeMillis());
                                        invoke(input, output);
                                    } finally {
                                        input.recycle();
                                        output.recycle();
                                    }
                                }
                            }).start();

                            // Refreshes content info from the server. If that throws,
                            // mBratetixContent becomes null and onPrepared is not delivered for this
                            // prepare.
                            getBratetixContent_l();
                            if ( mBratetixContent != null ) {
                                // Passes state code 100 to the server before anything else is
                                // reported.
                                mBratetixMediaServer.setState(100);

                                // With a section whose start is above 0, seekToExact(0) moves to
                                // the section start, because seekToExact adds the start.
                                if ( mBratetixContent.getPlaySectionEnd() > 0 && mBratetixContent.getPlaySectionStart() > 0 ) {
                                    seekToExact(0);
                                }
                                // The live baseline is the position minus the period's offset in
                                // the window, the same adjustment getRealCurrentPosition makes, so
                                // the first live time reported is 0.
                                if ( mBratetixContent.isLive() ) {
                                    mSyncCurrentTime = mExoPlayer.getCurrentPosition();
                                    mRollOverTime = 0;
                                    Timeline durationTimeline = mExoPlayer.getCurrentTimeline();
                                    if ( !durationTimeline.isEmpty() ) {
                                        Timeline.Period currentPeriod = durationTimeline.getPeriod(mExoPlayer.getCurrentPeriodIndex(), new Timeline.Period());
                                        mSyncCurrentTime -= currentPeriod.getPositionInWindowMs();
                                    }
                                }

                                // Position sends start before onPrepared is delivered.
                                startCurrentTimeSender();
                                if ( mOnPreparedListener != null ) {
                                    mOnPreparedListener.onPrepared(ExoMediaPlayer.this);
                                }
                                Parcel input = Parcel.obtain();
                                try {
                                    // Asks the server to check bookmarks; its answer arrives later
                                    // as a bookmark message through EventHandler.
                                    input.writeInt(INVOKE_ID_CHECK_BOOKMARK_INFO);
                                    invoke(input, null);
                                } finally {
                                    input.recycle();
                                }
                            }
                        }
                        else if ( mIsBuffering ) {
                            // A ready state after prepare ends a reported buffering phase.
                            Log.d("PlayerEvent", "onBufferingEnd.");
                            mIsBuffering = false;
                            mHandler.removeCallbacks(mSendBufferingStart);
                            if ( mOnInfoListener != null ) {
                                mOnInfoListener.onBufferingEnd(ExoMediaPlayer.this);
                            }
                        }
                        break;
                    case Player.STATE_ENDED:
                        Log.d("PlayerEvent", String.format("onCompletion.(%d/%d)", mCurIndex, mTotalListCount));

                        // Looping seeks to 0; seekTo adds the section start, and playback resumes
                        // because playWhenReady stays true.
                        if ( mLooping ) {
                            seekTo(0);
                        }
                        else {
                            // The final position is sent first. Then another playlist item is
                            // prepared, a live stream reports error -3012, and anything else
                            // completes.
                            mBratetixMediaServer.setCurrentTime(getRealCurrentPosition());
                            if ( mCurIndex + 1 < mTotalListCount ) {
                                skip();
                            } else if( mBratetixContent.isLive() && mOnErrorListener != null ) {
                                // A live stream that reaches its end is reported through the error
                                // listener rather than as completion.
                                mOnErrorListener.onError(ExoMediaPlayer.this, 1, -3012, null);
                            } else if ( mOnCompletionListener != null ) {
                                mOnCompletionListener.onCompletion(ExoMediaPlayer.this);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onTimelineChanged(@NonNull Timeline timeline, int reason) {
                // Logs only the last window of the timeline.
                if (timeline != null && timeline.getWindowCount() > 0) {
                    Timeline.Window window = new Timeline.Window();
                    timeline.getWindow(timeline.getWindowCount() - 1, window);
                    Log.d("PlayerEvent", String.format("onTimelineChanged isDynamic %b durationUs %d", window.isDynamic, window.durationUs));
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Maps the failure to one error code; a non-zero code held by the server takes
                // precedence over the cause.
                error.printStackTrace();
                Throwable cause = error.getCause();
                int errorCode;
                if( mBratetixMediaServer != null && mBratetixMediaServer.getErrorCode() != 0 ) {
                    errorCode = mBratetixMediaServer.getErrorCode();
                } else {
                    // Default code; it stays for live HTTP open failures and for non-live HTTP
                    // exceptions that are not bad response codes.
                    errorCode = -8028;
                    if ( mBratetixContent != null && mBratetixContent.isLive() ) {
                        if ( cause instanceof HttpDataSource.InvalidResponseCodeException ) {
                            Log.e(TAG, "InvalidResponseCode:" + ((HttpDataSource.InvalidResponseCodeException)error.getCause()).responseCode);
                        }
                        // Live content: a 403 response gives -3013, and any other failure except
                        // an HTTP open failure gives -3012.
                        if ( cause instanceof HttpDataSource.InvalidResponseCodeException && ((HttpDataSource.InvalidResponseCodeException)error.getCause()).responseCode == 403) {
                            errorCode = -3013;
                        }
                        else if ( !(cause instanceof HttpDataSource.HttpDataSourceException) || ((HttpDataSource.HttpDataSourceException) error.getCause()).type != HttpDataSource.HttpDataSourceException.TYPE_OPEN ) {
                            errorCode = -3012;
                        }
                    }
                    else if ( cause instanceof FileDataSource.FileDataSourceException ) {
                        // Local file read failures give -8638.
                        errorCode = -8638;
                    } else if ( cause instanceof HttpDataSource.InvalidResponseCodeException ) {
                        // The response code is folded into the error: 404 gives -8404 and 500
                        // gives -8500.
                        errorCode = -8000 - ((HttpDataSource.InvalidResponseCodeException) error.getCause()).responseCode;
                    } else if ( !(cause instanceof HttpDataSource.HttpDataSourceException) ) {
                        // Every DrmSessionException gives -7000 whatever its cause. Codec crypto
                        // errors give -7001, and decoder or unrecognised-format errors give
                        // MEDIA_ERROR_UNSUPPORTED.
                        if (
                                (cause instanceof DrmSession.DrmSessionException && error.getCause().getCause() instanceof KeysExpiredException)
                                        || (cause instanceof DrmSession.DrmSessionException))
                        {
                            errorCode = -7000;
                        } else if (cause instanceof MediaCodec.CryptoException) {
                            errorCode = -7001;
                        } else if ( (cause instanceof androidx.media3.exoplayer.video.MediaCodecVideoDecoderException) || cause instanceof UnrecognizedInputFormatException ) {
                            errorCode = MEDIA_ERROR_UNSUPPORTED;
                        } else {
                            errorCode = -1000;
                        }
                    }
                }

                // Only the first error of a streak records the time, so the retry window runs from
                // there.
                if( mReceiveErrorTime == 0 ) {
                    mReceiveErrorTime = System.currentTimeMillis();
                }

                // Automatic retry applies only to non-Bratetix sources whose prepare has already
                // finished. It skips the listed codes and stops once mNetworkTimeout seconds have
                // passed since the first error of the streak. With a timeout of 5, the player is
                // re-prepared every second for about 5 s, after which the error goes to the
                // listeners.
                if( !mIsBratetixVod && !mPreparing &&
                    errorCode != -8643 && errorCode != -8644 &&
                    errorCode != -8683 && errorCode != -7000 &&
                    errorCode != -3013 && errorCode != -3012 &&
                   (System.currentTimeMillis() - mReceiveErrorTime < mNetworkTimeout * 1000))
                {
                    // The retry runs under mLocker and checks mExoPlayer, so a retry that fires
                    // after release does nothing.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized( mLocker ){
                                if( mExoPlayer != null ) {
                                    Log.d(TAG, "Live Error retry");
                                    mExoPlayer.prepare();
                                }
                            }
                        }
                    }, 1000);
                    // The error is not reported while a retry is pending.
                    return;
                }
                // Passes state code 104 to the server before the listeners hear of the error.
                mBratetixMediaServer.setState(104);
                boolean handled = false;
                // These three codes skip the error listener and count as handled, so completion is
                // not called for them either.
                if ( errorCode != -8643 &&
                        errorCode != -8644 &&
                        errorCode != -8683 ) {

                    if ( mOnErrorListener != null ) {
                        handled = mOnErrorListener.onError(ExoMediaPlayer.this, 1, errorCode, error.toString());
                    }
                } else {
                    handled = true;
                }
                // Completion is called only when the error stayed unhandled.
                if ( mOnCompletionListener != null && !handled ) {
                    mOnCompletionListener.onCompletion(ExoMediaPlayer.this);
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                Log.d(TAG, "onTracksChanged");
                // The list is empty only after prepareAsync_l clears it, so it is built once per
                // prepared source.
                if ( mBandwidthItemList.isEmpty() ) {
                    mTrackGroups.clear();
                    mTrackGroups.addAll(tracks.getGroups());

                    // Only the first video group is read; the break after it ends the loop.
                    for ( int i = 0; i < mTrackGroups.size(); i++ ) {
                        Tracks.Group group = mTrackGroups.get(i);
                        if ( group == null ) {
                            continue;
                        }
                        TrackGroup trackGroup = group.getMediaTrackGroup();
                        if ( trackGroup.type != C.TRACK_TYPE_VIDEO ) {
                            continue;
                        }
                        for ( int j = 0; j < trackGroup.length; j++ ) {
                            String bandwidthName;
                            // Names come from the height, or from the bitrate in units of 1024
                            // when there is no height. Example: height 720 gives "720P", and
                            // bitrate 1536000 with no height gives "1500Kbps".
                            if ( trackGroup.getFormat(j).height > 0 ) {
                                bandwidthName = trackGroup.getFormat(j).height + "P";
                            }
                            else {
                                bandwidthName = trackGroup.getFormat(j).bitrate / 1024 + "Kbps";
                            }
                            mBandwidthItemList.add(new BandwidthItem(trackGroup.getFormat(j).bitrate, bandwidthName));
                            Log.d(TAG, String.format("Bandwidth '%s' -> %d", bandwidthName, trackGroup.getFormat(j).bitrate));
                        }
                        break;
                    }
                    // Sorted ascending by the digits in each name, so "480P" comes before "1080P".
                    // Names in different units are compared by number alone.
                    Collections.sort(mBandwidthItemList, new Comparator<BandwidthItem>() {
                        @Override
                        public int compare(BandwidthItem item1, BandwidthItem item2) {
                            String bandStr1 = item1.getBandwidthName();
                            int band1 = Integer.parseInt(bandStr1.replaceAll("[^0-9]",""));

                            String bandStr2 = item2.getBandwidthName();
                            int band2 = Integer.parseInt(bandStr2.replaceAll("[^0-9]",""));

                            if ( band1 > band2 ) return 1;
                            if ( band1 < band2 ) return -1;
                            return 0;
                        }
                    });

                    // A single entry is not offered to the listener.
                    if ( mOnInfoListener != null && mBandwidthItemList.size() > 1 ) {
                        mOnInfoListener.onDetectBandwidthList(ExoMediaPlayer.this, mBandwidthItemList);
                    }
                }
                else {
                    Log.d(TAG, "BandwidthItemList is not empty. Maybe retry.");
                    // A later track change with a fixed choice reapplies that choice, since each
                    // prepare builds a new track selector.
                    if ( mSelectBandwidth != 0 ) {
                        setBandwidth(mSelectBandwidth);
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
                                                @NonNull Player.PositionInfo newPosition, int reason) {
                Log.d("PlayerEvent", String.format("onPositionDiscontinuity position %d->%d reason %d", oldPosition.positionMs, newPosition.positionMs, reason));
                // Only seek discontinuities end a seek; all others are just logged.
                if ( reason == Player.DISCONTINUITY_REASON_SEEK || reason == Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT ) {
                    try {
                        // Seek Complete
                        mBratetixMediaServer.setSeekedTime( getCurrentPosition() );
                        mSeeking = false;
                        startCurrentTimeSender();
                        // Restores the default used between seeks, replacing EXACT or NEXT_SYNC.
                        mExoPlayer.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
                        if( mOnSeekCompleteListener != null ) {
                            mOnSeekCompleteListener.onSeekComplete(ExoMediaPlayer.this);
                        }
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void onRenderedFirstFrame() {
                Log.d(TAG, "onRenderedFirstFrame");
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                Log.d(TAG, "onVideoSizeChanged width:" + videoSize.width + " height:" + videoSize.height
                         + " degrees" + videoSize.unappliedRotationDegrees + " ratio:" + videoSize.pixelWidthHeightRatio);
                // Stored for getVideoWidth and getVideoHeight.
                mVideoWidth = videoSize.width;
                mVideoHeight = videoSize.height;
                if ( mOnVideoSizeChangedListener != null ) {
                    mOnVideoSizeChangedListener.onVideoSizeChanged(ExoMediaPlayer.this, mVideoWidth, mVideoHeight);
                }
            }

            @Override
            public void onCues( @NonNull CueGroup cueGroup ) {
                if ( mOnTimedTextListener != null ) {
                    // Each cue with text is sent separately, in order. Cues without text are
                    // skipped, and an empty group sends nothing.
                    for( Cue cue : cueGroup.cues ) {
                        if( cue.text != null ) {
                            mOnTimedTextListener.onTimedText(ExoMediaPlayer.this, cue.text.toString());
                        }
                    }
                }
            }
            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.d("PlayerEvent", "onRepeatModeChanged " + repeatMode);
            }
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Log.d("PlayerEvent", "onShuffleModeEnabledChanged " + shuffleModeEnabled);
            }
        };

        // Attached to each media source with mHandler, so these callbacks run on its Looper.
        mMediaSourceEventListener = new MediaSourceEventListener() {
            @Override
            public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int retryCount)
            {
                Log.d(TAG, String.format("onLoadStarted uri '%s'", loadEventInfo.uri.toString()));
            }

            @Override
            public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData)
            {
                // Bytes times 8 divided by milliseconds gives kilobits per second: 250000 bytes in
                // 500 ms logs 4000.
                Log.d(TAG, String.format("onLoadCompleted uri '%s' %dkbps loaded byte %d loaded duration %d",
                        loadEventInfo.uri.toString(), (long)(loadEventInfo.bytesLoaded * 8.0 / loadEventInfo.loadDurationMs),
                        loadEventInfo.bytesLoaded, loadEventInfo.loadDurationMs));
                if ( mOnInfoListener != null ) {
                    // Bits per second: 250000 bytes in 500 ms gives 4000000. A zero load duration
                    // makes the division infinite, and the int cast then yields Integer.MAX_VALUE.
                    mOnInfoListener.onDownloadRate(ExoMediaPlayer.this, (int) (loadEventInfo.bytesLoaded * 8.0 / (loadEventInfo.loadDurationMs / 1000.0)));
                }
            }

            @Override
            public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                    LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                                    IOException error, boolean wasCanceled)
            {
                Log.d(TAG, String.format("onLoadError uri '%s' error:%s", loadEventInfo.uri.toString(), error.toString()));
            }

            @Override
            public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                                         MediaLoadData mediaLoadData)
            {
                if ( mOnInfoListener != null ) {
                    for ( BandwidthItem item : mBandwidthItemList ) {
                        // Matched by exact bitrate; formats not in the list, such as audio, are
                        // ignored.
                        if ( item.getBandwidth() == mediaLoadData.trackFormat.bitrate ) {
                            Log.d(TAG, String.format("onDownstreamFormatChanged type %d auto %b reason %d bitrate (%s, %d)",
                                    mediaLoadData.trackType, mAutoTrackSelection, mediaLoadData.trackSelectionReason,
                                    item.getBandwidthName(), item.getBandwidth()));

                            mCurrentBitrate = mediaLoadData.trackFormat.bitrate;
                            if( com.bratetix.sdk.media.util.Log.isDebug() ) {
                                Toast.makeText(mContext, String.format("onDownstreamFormatChanged auto %b bandwidth '%s'",
                                        mAutoTrackSelection, item.getBandwidthName()), Toast.LENGTH_LONG).show();
                            }
                            // Only initial and adaptive selections are reported, and only while
                            // automatic. setBandwidth_l reports the automatic case itself when
                            // switching.
                            if( mAutoTrackSelection && (mediaLoadData.trackSelectionReason == C.SELECTION_REASON_INITIAL ||
                                                        mediaLoadData.trackSelectionReason == C.SELECTION_REASON_ADAPTIVE) ) {
                                mOnInfoListener.onChangedBandwidth(ExoMediaPlayer.this, item);
                            }
                            break;
                        }
                    }
                }
            }
        };

        // Logs only; added to and removed from each player together with the player listener.
        mAnalyticsListener = new AnalyticsListener() {
            @Override
            public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                // The estimate is divided by 1024 for the log.
                Log.d("Analytics", String.format("onBandwidthEstimate %dkbps", bitrateEstimate/1024));
            }

            @Override
            public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
                Log.d("Analytics", String.format("onDroppedVideoFrames pts %d drop %d elaps %d", eventTime.currentPlaybackPositionMs, droppedFrames, elapsedMs));
            }

            @Override
            public void onVideoEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
                Log.d("Analytics", "onVideoEnabled");
            }

            @Override
            public void onVideoDisabled(AnalyticsListener.EventTime eventTime, DecoderCounters decoderCounters) {
                Log.d("Analytics", "onVideoDisabled");
            }

            @Override
            public void onVideoFrameProcessingOffset(EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
                Log.d("Analytics", "onVideoFrameProcessingOffset frame " + frameCount);
            }
        };

        // Posted 500 ms after a buffering start and removed when buffering ends first.
        mSendBufferingStart = new Runnable() {
            public void run() {
                if (mOnInfoListener != null) {
                    mOnInfoListener.onBufferingStart(ExoMediaPlayer.this);
                }
            }
        };

        mHandler = new Handler();

        Log.d(TAG, "ExoMediaPlayer constractor called.");
        // Sets media3 logging, a static setting, to errors only.
        Log.setLogLevel(Log.LOG_LEVEL_ERROR);
        Looper looper;
        // Uses the calling thread's Looper, else the main Looper. With neither, mEventHandler
        // stays null and the server receives a null handler.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        mContext = context;
        mServerPort = port;
        mPreparing = false;
        mPrepared = false;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_HDMI_PLUGGED);
        filter.addAction(ACTION_SONY_HDMI_EVENT);
        filter.addAction(ACTION_WIFI_DISPLAY_STATUS_CHANGED);
        // Used for the volume preference and for mute.
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The final field is assigned last; the listeners above read it only once tracks change.
        mTrackGroups = new ArrayList<>();
    }

    private void createCastStateListener() {
        // Availability is false only for NO_DEVICES_AVAILABLE and true for every other cast state.
        mCastStateListener = new CastStateListener() {
            @Override
            public void onCastStateChanged(int newState) {
                Log.d(TAG, "[CAST] onCastStateChanged " + newState);
                if (newState == CastState.NO_DEVICES_AVAILABLE) {
                    if (mOnMediaRouteInfoListener != null) {
                        mOnMediaRouteInfoListener.onAvailable(false);
                    }
                } else {
                    if (mOnMediaRouteInfoListener != null) {
                        mOnMediaRouteInfoListener.onAvailable(true);
                    }
                }
            }
        };
    }

    private void createSessionManagerListener() {
        // Starting or resuming a session hands playback to it. Ending a session, or failing to
        // start or resume one, returns playback to the local player.
        mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                Log.d(TAG, "[CAST] onSessionResumeFailed()");
                onApplicationDisconnected();
            }

            @Override
            public void onSessionResumed(CastSession session, boolean resumed) {
                Log.d(TAG, "[CAST] onSessionResumed()");
                if (mOnMediaRouteInfoListener != null) {
                    mOnMediaRouteInfoListener.onChangedState(MediaPlayer.MediaRouteState.RESUME);
                }
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.d(TAG, "[CAST] onSessionResuming()");
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.d(TAG, "[CAST] onSessionSuspended()");
            }

            @Override
            public void onSessionEnded(CastSession session, int error) {
                Log.d(TAG, "[CAST] onSessionEnded()");
                if (mOnMediaRouteInfoListener != null) {
                    mOnMediaRouteInfoListener.onChangedState(MediaPlayer.MediaRouteState.END);
                }
                onApplicationDisconnected();
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.d(TAG, "[CAST] onSessionEnding()");
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                Log.d(TAG, "[CAST] onSessionStartFailed()");
                if (mOnMediaRouteInfoListener != null) {
                    mOnMediaRouteInfoListener.onChangedState(MediaPlayer.MediaRouteState.END);
                }

                onApplicationDisconnected();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                Log.d(TAG, "[CAST] onSessionStarted()");
                if (mOnMediaRouteInfoListener != null) {
                    mOnMediaRouteInfoListener.onChangedState(MediaPlayer.MediaRouteState.STARTED);
                }

                onApplicationConnected(session);
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Log.d(TAG, "[CAST] onSessionStarting()");
                if (mOnMediaRouteInfoListener != null) {
                    mOnMediaRouteInfoListener.onChangedState(MediaPlayer.MediaRouteState.STARTING);
                }
            }

            private void onApplicationConnected(CastSession castSession) {
                // The position is read before the handover changes anything.
                int currentTime = getCurrentPosition();

                getRemoteMediaClient(castSession);

                try {
                    // A failure to register the callback is printed, and the handover goes on.
                    mCastSession.setMessageReceivedCallbacks(mCastNameSpace, mMessageReceivedCallback);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Only a local player that is playing is paused and handed over.
                if( isPlaying() ) {
                    if ( mExoPlayer != null ) {
                        // Pause local player. Resume Cast media.
                        mExoPlayer.setPlayWhenReady(false);
                    }

                    loadRemoteMedia(currentTime, true);
                }
            }

            private void onApplicationDisconnected() {
                // Resumes locally at the last position the sender computed, then plays.
                releaseCast();
                seekToExact(mCurrentPosition);
                start();
            }
        };
    }

    private void createMessageReceivedCallback() {
        mMessageReceivedCallback = new Cast.MessageReceivedCallback() {
            @Override
            public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                // Any message from the receiver ends the cast handling.
                Log.d(TAG, "[CAST] message from receiver: " + message);
                releaseCast();
            }
        };
    }

    /**
     * Side effects: creates a new mBratetixContent. For non-Bratetix sources it fills it from the
     * media info and opens a QoE session when a session URL is present.
     */
    private MediaSource buildMediaSource(Uri uri, String contentProviderKey) {
        mBratetixContent = new BratetixContent();
        if ( !mIsBratetixVod ) {
            mBratetixContent.setByJson(mMediaInfo);
            // An existing QoE session is released before the new one opens. Without a session URL,
            // the previous session is kept.
            if (!Utils.isNullOrEmpty(mBratetixContent.getQoeSessionUrl())) {
                if (mNetworkQoE != null) {
                    mNetworkQoE.release();
                }
                mNetworkQoE = new NetworkQoE(mContext, mBratetixContent.getQoeSecretKey());
                mNetworkQoE.enqueueSessionInfo(mBratetixContent);
            }
        }

        if (mWvSDK != null) {
            // The DRM SDK's source is used as is, so the OkHttp client below and its QoE listener
            // are not built.
            return mWvSDK.getMediaSource();
        }

        // Example: mUserAgent "App/1.0" with a null key gives "App/1.0/- kp-mobile/-" on a phone.
        String userAgent = String.format("%s/%s ", mUserAgent, contentProviderKey == null ? "-" : contentProviderKey);

        if (Utils.getDeviceType(mContext) == Utils.DEVICE_TYPE.DEVICE_TABLET) {
            userAgent += "kp-tablet/-";
        } else {
            userAgent += "kp-mobile/-";
        }

        Log.d(TAG, String.format("User-Agent: %s", userAgent));

        // All three timeouts use mNetworkTimeout in seconds. A new client, with request ids
        // starting at 0, is built for each source.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .eventListenerFactory(new MyEventListenerFactory())
                .connectTimeout(mNetworkTimeout, TimeUnit.SECONDS)
                .readTimeout(mNetworkTimeout, TimeUnit.SECONDS)
                .writeTimeout(mNetworkTimeout,TimeUnit.SECONDS)
                .build();

        OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(userAgent);

        // The type is inferred from the URI, mostly its extension: .mpd gives DASH, .m3u8 HLS,
        // .ism SmoothStreaming, and unmatched URIs the progressive source. Any other inferred
        // type, such as RTSP, throws.
        switch (Util.inferContentType(uri)) {
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(okHttpDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(okHttpDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(okHttpDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(okHttpDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default:
                throw new IllegalStateException("Unsupported type: " + Util.inferContentType(uri));
        }
    }

    private void loadRemoteMedia(int position, boolean autoplay) {
        Log.e(TAG, "CastSession is Null.");
    }

    private boolean getRemoteMediaClient(CastSession castSession) {
        mCastSession = castSession;
        return getRemoteMediaClient();
    }

    private boolean getRemoteMediaClient() {
        mRemoteClient = mCastSession.getRemoteMediaClient();
        Log.d(TAG, "[CAST] remote media client is null");
        return false;
    }

    /**
     * Parcel layout: key int. For KEY_LOCAL_SETTING: an int that must be KEY_START_TIME, the start
     * time, an int that must be KEY_STRUCT_TEXT, then a byte array naming the charset and a byte
     * array with the text. Any mismatch, KEY_GLOBAL_SETTING or empty text yields null.
     */
    private String getTextInParcel(Parcel parcel) {
        String text = null;
        // Rewinds so the parcel is read from its start whoever wrote it.
        parcel.setDataPosition(0);
        if (parcel.dataAvail() == 0) {
            return null;
        }

        int key = parcel.readInt();
        if (key == KEY_LOCAL_SETTING) {
            if (parcel.readInt() != KEY_START_TIME) {

                return null;
            }
            // Read only to move past it.
            int startTime = parcel.readInt();
            if (parcel.readInt() != KEY_STRUCT_TEXT) {
                return null;
            }
            byte[] variant = parcel.createByteArray();
            byte[] byteText = parcel.createByteArray();
            if ((byteText != null) && (byteText.length != 0)) {
                try {
                    // The charset name is decoded with the platform default charset. An unknown
                    // name prints the exception and leaves the result null.
                    text = new String(byteText, new String(variant));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else if ( key == KEY_GLOBAL_SETTING ) {
            return null;
        } else {
            // Unknown keys are logged and give null.
            Log.d(TAG, "Invalid timed text key found: " + key);
        }
        return text;
    }

    /**
     * Asks the server for bookmarks and parses the reply. It never returns null: an empty list
     * stands for no reply or no bookmarks.
     */
    private List<BratetixBookmark> getBratetixBookmark() {
        Log.d(TAG, "getBratetixBookmark");
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        List<BratetixBookmark> bratetixBookmarkList = null;
        try {
            input.writeInt(INVOKE_ID_GET_BOOKMARK_INFO);
            invoke(input, output);
            // A first int of 1 means a byte array of bookmark text follows; any other value gives
            // an empty list.
            if ( output.readInt() == 1 ) {
                byte[] curByte = output.createByteArray();
                bratetixBookmarkList = BratetixBookmark.getBookmarkInfo(new String(curByte));
            }
        } finally {
            input.recycle();
            output.recycle();
        }
        if ( bratetixBookmarkList == null ) {
            bratetixBookmarkList = new ArrayList<BratetixBookmark>();
        }
        return bratetixBookmarkList;
    }

    /**
     * Fills the existing mBratetixContent from the server's content reply and marks it as Bratetix
     * or external DRM content by mode. Any exception sets the field to null.
     */
    private void getBratetixContent_l() {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_GET_CONTENT_INFO);
            invoke(input, output);
            if ( mIsBratetixVod ) {
                mBratetixContent.setContentType(BratetixContent.ContentType.BRATETIX_CONTENT);
            } else {
                mBratetixContent.setContentType(BratetixContent.ContentType.EXT_DRM_CONTENT);
            }
            mBratetixContent.setForPlay(output);
        } catch ( Exception e ) {
            e.printStackTrace();
            mBratetixContent = null;
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    /**
     * Builds and prepares a new ExoPlayer for mUri. On a storage, download or DRM failure it
     * reports an error and returns early, leaving mPreparing true and mPrepared false.
     */
    private void prepareAsync_l() {
        if ( mUri != null ) {
            Log.d(TAG, "prepareAsync_l mUri:" + mUri);

            mPreparing = true;
            mPrepared = false;
            if( mConnectRequestTime == 0 ) {
                mConnectRequestTime = System.currentTimeMillis();
            }
            // Clearing the list makes onTracksChanged rebuild it for the new source.
            mBandwidthItemList.clear();

            String licenseServerUrl = null;
            String headerName = null;
            String headerValue = null;
            String fairplayKey = null;
            String siteId = null;
            String contentProviderKey = null;
            // Reset so a source without DRM takes the OkHttp path.
            mWvSDK = null;
            if (!mIsBratetixVod) {
                // A downloaded external item must exist in storage, be complete and not have
                // expired; the failures report -8638, -8629 and -7000 respectively.
                if ( mMCK != null ) {
                    BratetixContent bratetixContent = new BratetixContent();
                    if (mBratetixStorage.getBratetixContent(bratetixContent, mMCK) == false) {
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(this, 1, -8638, null);
                        }
                        return;
                    }
                    Log.d(TAG, "Download Content:" + bratetixContent.toString());
                    if ( !bratetixContent.isCompleted() ) {
                        Log.e(TAG, "Download Not Complete.");
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(this, 1, -8629, null);
                        }
                        return;
                    }
                    if ( bratetixContent.isContentExpirated() ) {
                        Log.e(TAG, "Content Expired.");
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(this, 1, -7000, null);
                        }
                        return;
                    }
                }
                // Reads result.common.env.content_provider_key and result.items[mCurIndex] from
                // the media info JSON.
                KJsonObject mediaInfo = new KJsonObject(mMediaInfo);
                KJsonObject drmInfo;
                KJsonObject common = mediaInfo.getJSONObject("result").getJSONObject("common");
                KJsonObject item = mediaInfo.getJSONObject("result").getJSONArray("items").getJSONObject(mCurIndex);
                contentProviderKey = common.getJSONObject("env").getString("content_provider_key");

                // DRM data is read only when drm and its license_url both exist and are not null.
                // The header key is read, but only the header value and the site id reach the DRM
                // configuration.
                if ( item.has("drm") && !item.isNull("drm") ) {
                    drmInfo = item.getJSONObject("drm");
                    if ( drmInfo.has("license_url") && !drmInfo.isNull("license_url")) {
                        licenseServerUrl = drmInfo.getString("license_url");
                        headerName = drmInfo.getJSONObject("custom_header").getString("key");
                        headerValue = drmInfo.getJSONObject("custom_header").getString("value");
                        fairplayKey = item.getJSONObject("attr").getString("upload_file_key");
                        siteId = item.getJSONObject("attr").getJSONObject("cenc_proxy_url").getString("siteid");
                    }
                }
            }
            if ( licenseServerUrl != null && licenseServerUrl.length() > 0 ) {
                // One device model is refused with -1015 and never prepares.
                if(android.os.Build.MODEL.contains("MTAB-ET8404G")){
                    if (mOnErrorListener != null) {
                        mOnErrorListener.onError(this, 1, -1015, null);
                    }
                    Log.e(TAG, "unsupported drm below lollipop.");
                    return;
                } else {
                    try {
                        String videoTitle = fairplayKey;
                        String streamUrl = mUri.toString();
                        String mediaStorage;
                        // Downloaded items use their download path. Streams use the stream path
                        // plus the MD5 of the upload file key, giving each title its own folder.
                        if ( mMCK != null ) {
                            mediaStorage = Utils.getNoBratetixDownloadPath(mContext, mMCK, true);
                        } else {
                            mediaStorage = Utils.getNoBratetixStreamPath(mContext) + "/" + Utils.makeMD5(videoTitle);
                        }
                        ContentData contentData = new ContentData(videoTitle, streamUrl, mediaStorage, new PallyConDrmConfigration(siteId, headerValue), null, null);

                        com.bratetix.sdk.media.util.Log.d(TAG, "Play ContentData:" + contentData);

                        mWvSDK = PallyConWvSDK.createPallyConWvSDK(mContext, contentData);

                        // For a downloaded item, the SDK must report a completed download and
                        // non-negative license and playback durations; otherwise -8629 or -7000 is
                        // reported.
                        if ( mMCK != null ){
                            PallyConDrmInformation drmInformation = mWvSDK.getDrmInformation();
                            Log.d(TAG, "Download State : " + String.valueOf(mWvSDK.getDownloadState()));
                            if(mWvSDK.getDownloadState() != DownloadState.COMPLETED) {
                                Log.e(TAG, "The download was not completed.");
                                if (mOnErrorListener != null) {
                                    mOnErrorListener.onError(this, 1, -8629, null);
                                }
                                return;
                            } else if ( drmInformation.getLicenseDuration() < 0 || drmInformation.getPlaybackDuration() < 0 ) {
                                Log.e(TAG, "The download is expired");
                                if (mOnErrorListener != null) {
                                    mOnErrorListener.onError(this, 1, -7000, String.format("License Duration(%d) Playback Duration(%d)",drmInformation.getLicenseDuration(),drmInformation.getPlaybackDuration()));
                                }
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while setting up DRM is reported as -1015 with the exception
                        // text.
                        e.printStackTrace();
                        if (mOnErrorListener != null) {
                            mOnErrorListener.onError(this, 1, -1015, e.toString());
                        }
                        Log.e(TAG, "Marshmallow or higher, but DRM is not supported.");
                        return;
                    }
                }
            }

            // Keeps 50 s buffered, starts playback after 2.5 s, and resumes after 5 s following a
            // rebuffer.
            int minBufferMs = 50000;
            int maxBufferMs = 50000;
            int bufferForPlaybackMs = 2500;
            int bufferForPlaybackAfterRebufferMs = 5000;

            DefaultLoadControl loadControl =new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                    .build();

            // Build the player.
            // Audio passes mAudioDelayProcessor in the sink, so setAudioDelay shifts it.
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext) {
                @Override
                protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                    return new DefaultAudioSink.Builder(context)
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .setAudioProcessors(new AudioProcessor[] { mAudioDelayProcessor })
                            .build();
                }
            }.setEnableDecoderFallback(true);

            // buildMediaSource replaces mBratetixContent, so any content read before this point is
            // discarded.
            MediaSource mediaSource = buildMediaSource(mUri, contentProviderKey);

            // Media source events are delivered on mHandler.
            mediaSource.addEventListener(mHandler, mMediaSourceEventListener);
            // A fresh selector is built per prepare; setBandwidth_l works against it.
            mTrackSelector = new DefaultTrackSelector(mContext);

            // A player left from an earlier prepare is released first, as skip does.
            if ( mExoPlayer != null ) {
                mExoPlayer.removeListener(mPlayerListener);
                mExoPlayer.removeAnalyticsListener(mAnalyticsListener);
                mExoPlayer.release();
            }
            mExoPlayer = new ExoPlayer.Builder(mContext)
                    .setLoadControl(loadControl)
                    .setTrackSelector(mTrackSelector)
                    .setRenderersFactory(renderersFactory)
                    .build();

            mExoPlayer.setMediaSource(mediaSource);
            // A SurfaceHolder wins over a bare Surface. setDisplay and setSurface clear each
            // other, so normally only one is set.
            if (mSurfaceHolder != null) {
                mExoPlayer.setVideoSurfaceHolder(mSurfaceHolder);
            } else if (mSurface != null) {
                mExoPlayer.setVideoSurface(mSurface);
            }
            mExoPlayer.addListener(mPlayerListener);
            mExoPlayer.addAnalyticsListener(mAnalyticsListener);
            // Loading starts here; the first STATE_READY later ends the prepare.
            mExoPlayer.prepare();
            Log.d(TAG, "prepareAsync_l success.");
        }
    }

    /**
     * mBratetixStorage must be set and the mode fixed before this call, because both are read
     * here. Each request below reuses one input parcel, rewound before it is written.
     */
    @Override
    protected void initialize() {
        mBratetixMediaServer = new BratetixMediaServer(mContext, mEventHandler, mServerPort);

        mBratetixMediaServer.start(mIsBratetixVod);
        mBratetixMediaServer.setStorageManager(mBratetixStorage.getNativeInstance());
        // For non-Bratetix content the media info goes to the server first, and content info is read
        // back right away.
        if ( !mIsBratetixVod && mMediaInfo != null ) {
            mBratetixMediaServer.setMediaInfo(mMediaInfo);
            getBratetixContent_l();
        }

        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.setDataPosition(0);
            // Device identity in three forms: the raw player id, its MD5 and its SHA-1.
            input.writeInt(INVOKE_ID_SET_DEVICE_GUID);
            input.writeString(Utils.getPlayerId(mContext));
            input.writeString(Utils.getPlayerIdMd5(mContext));
            input.writeString(Utils.getPlayerIdSha1(mContext));
            invoke(input, output);

            String path = Utils.getStoragePath(mContext);
            input.setDataPosition(0);
            input.writeInt(INVOKE_ID_SET_STORAGE_PATH);
            input.writeString(path);
            invoke(input, output);

            input.setDataPosition(0);
            input.writeInt(INVOKE_ID_SET_USER_AGENT);
            input.writeString(mUserAgent);
            // The tablet flag is sent as 1 or 0 alongside the user agent.
            boolean isTablet = Utils.getDeviceType(mContext) == Utils.DEVICE_TYPE.DEVICE_TABLET;
            input.writeInt(isTablet ? 1 : 0);
            invoke(input, output);

            input.setDataPosition(0);
            input.writeInt(INVOKE_ID_SET_PREPERENCE);
            input.writeInt(PREFERENCE_NETWORK_TIMEOUT);
            input.writeInt(mNetworkTimeout);
            invoke(input, output);

        } catch (  RuntimeException re ) {
            // invoke catches its own failures, so this catches only failures while building
            // requests; the remaining requests are then skipped.
            re.printStackTrace();
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    /**
     * Sends a request to the server. Any failure, including a non-zero status, is printed and
     * swallowed, so callers cannot tell success from failure.
     */
    public void invoke(Parcel request, Parcel reply) {
        try {
            // Rewinds so the server reads from the start after the caller's writes.
            request.setDataPosition(0);
            int status = mBratetixMediaServer.invoke(request, reply);
            if ( reply != null ) {
                // Rewinds the reply so callers read it from the start.
                reply.setDataPosition(0);
            }
            if (status != 0) {
                throw new RuntimeException("failure code: " + status);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void startCurrentTimeSender() {
        Log.d(TAG, "startCurrentTimeSender");
        // Removing first keeps a single chain running.
        mHandler.removeCallbacks(mCurrentTimeSender);
        mHandler.post(mCurrentTimeSender);
    }

    private void stopCurrentTimeSender() {
        Log.d(TAG, "stopCurrentTimeSender");
        mHandler.removeCallbacks(mCurrentTimeSender);
    }

    private void stayAwake(boolean awake) {
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            // Applied only while a SurfaceHolder is set.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    @Override
    protected SurfaceHolder getDisplay() {
        return mSurfaceHolder;
    }

    protected Renderer getRenderer(int rendererIndex) {
        if ( mExoPlayer == null ) return null;
        return mExoPlayer.getRenderer(rendererIndex);
    }

    protected int getRendererType(int rendererIndex) {
        // Returns -2 when no player exists.
        if ( mExoPlayer == null ) return -2;
        return mExoPlayer.getRendererType(rendererIndex);
    }

    protected void setMediaInfo(String mediainfo) {
        // Switches to non-Bratetix mode; initialize reads the flag, so set this before initialize.
        mIsBratetixVod = false;
        mMediaInfo = mediainfo;
    }

    @Override
    protected void setBratetixStorage(BratetixStorage storage) {
        mBratetixStorage = storage;
    }

    @Override
    protected void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    protected void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    @Override
    protected void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    @Override
    protected void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    @Override
    protected void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    protected void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @Override
    protected void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    protected void setOnTimedTextListener(OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    @Override
    protected void setOnTimedTextDetectListener(OnTimedTextDetectListener listener) {
        mOnTimedTextDetectListener = listener;
    }

    @Override
    protected void setOnMediaRouteInfoListener(OnMediaRouteInfoListener listener) {
        mOnMediaRouteInfoListener = listener;
    }

    @Override
    public void setBratetixPlayerBookmarkListener(BratetixPlayerBookmarkListener listener) {
        mBratetixPlayerBookmarkListener = listener;
    }

    @Override
    protected void setPreferenceVolumeLevel() {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            int volumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolumeLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            input.writeInt(INVOKE_ID_SET_PREPERENCE);
            input.writeInt(PREFERENCE_VOLUME_LEVEL);
            // Volume as a percentage of the maximum, rounded down: 7 of 15 gives 46.
            input.writeInt(volumeLevel * 100 / maxVolumeLevel);
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    protected void setAppStatus(@MediaPlayer.APP_STATUS int status) {
        if (mBratetixMediaServer != null) {
            Parcel input = Parcel.obtain();
            try {
                input.writeInt(INVOKE_ID_SET_APP_STATUS);
                input.writeInt(status);
                // Timestamp in whole seconds.
                input.writeLong(System.currentTimeMillis() / 1000);
                invoke(input, null);
            } finally {
                input.recycle();
            }
        }
    }

    /**
     * Requires mContext to be an Activity, because the session starts from its intent. Any
     * failure, such as a non-Activity context, is printed and leaves the rest of the setup undone.
     */
    protected void setRemoteMediaRouteInfo(String castNameSpace) {
        mCastNameSpace = castNameSpace;
        try {
            mCastContext = CastContext.getSharedInstance(mContext);
            createMessageReceivedCallback();
            createSessionManagerListener();
            createCastStateListener();
            mCastContext.addCastStateListener(mCastStateListener);
            mSessionManager = mCastContext.getSessionManager();
            mSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);
            mSessionManager.startSession(((Activity) mContext).getIntent());
            mCastSession = mSessionManager.getCurrentCastSession();
            Log.d(TAG, "[CAST] CastSession is null");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback.
     */
    @Override
    public void stop() {
        Log.d(TAG, "stop");
        stayAwake(false);
        releaseCast();
        mCastContext = null;
        if ( mExoPlayer != null ) {
            mExoPlayer.stop();
        }
        if ( mBratetixMediaServer != null ) {
            // Passes state code 103 to the server.
            mBratetixMediaServer.setState(103);
        }
    }

    /**
     * Check whether MediaPlayerBase is currently playing.
     */
    @Override
    public boolean isPlaying() {
        if (mExoPlayer == null) return false;
        Log.d(TAG, "isPlaying:" + mExoPlayer.getPlayWhenReady());
        // Returns playWhenReady, so it is true also while buffering or before prepare completes.
        return mExoPlayer.getPlayWhenReady();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Acts only when the value changes.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    @Override
    public String getVersion() {
        return "3.0.8_r6";
    }

    @Override
    public String getPlayerName() {
        return "ExoMediaPlayer";
    }

    @Override
    protected boolean isAiPlaybackRateEnabled() {
        // Reports false while no player exists, whatever was set earlier.
        if ( mExoPlayer != null ) {
            return mAiPlaybackRateEnabled;
        }
        return false;
    }

    @Override
    protected void setAiPlaybackRateEnable(boolean enable) {
        // Ignored while no player exists, so a call before prepare has no effect.
        if ( mExoPlayer != null ) {
            mAiPlaybackRateEnabled = enable;
            Parcel input = Parcel.obtain();
            try {
                input.writeInt(INVOKE_ID_SET_AI_PLAYRATE_ENABLE);
                input.writeInt(mAiPlaybackRateEnabled?1:0);
                invoke(input, null);
            } finally {
                input.recycle();
            }
        }
    }

    @Override
    protected void setAiScriptPath(String path) {
        if ( mExoPlayer != null ) {
            mAiScriptPath = path;
            Parcel input = Parcel.obtain();
            try {
                input.writeInt(INVOKE_ID_SET_AI_PLAYRATE_ENABLE);
                input.writeInt(mAiPlaybackRateEnabled?1:0);
                invoke(input, null);
            } finally {
                input.recycle();
            }
        }
    }

    @Override
    protected void reportCaptureProcess(String capturePath, String filehash) {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_REPORT);
            // Sends the capture path and the file hash to the server as a report.
            input.writeInt(REPORT_CAPTURE_PROCESS_DETECT);
            input.writeString(capturePath);
            input.writeString(filehash);
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    public void setDataSourceByKey(String mcKey, String hintMimeType) {
        Log.d(TAG, "setDataSourceByKey:" + mcKey);
        mMCK = mcKey;
        BratetixContent content = new BratetixContent();
        // A failed lookup returns with mMCK set and mUri unchanged.
        if (mBratetixStorage.getBratetixContent(content, mMCK) == false) {
            return;
        }
        int uri_index = content.getUriIndex();
        Log.d(TAG, "setDataSourceByKey : " + content.toString());
        try {
            if ( content.getContentType() == BratetixContent.ContentType.BRATETIX_CONTENT ) {
                // Downloaded Bratetix content plays through the local server with type 2; other
                // content plays from its stored media URL.
                mUri = Uri.parse(String.format("http://127.0.0.1:%d/%d?type=%d", mServerPort, uri_index, 2));
            }
            else {
                mUri = Uri.parse(content.getMediaUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        Log.d(TAG, "setDisplay");
        // Clearing mSurface lets prepareAsync_l attach this holder.
        mSurface = null;
        mSurfaceHolder = sh;
        if ( mExoPlayer != null ) {
            mExoPlayer.setVideoSurfaceHolder(sh);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        mSurface = surface;
        mSurfaceHolder = null;
        if ( mExoPlayer != null ) {
            mExoPlayer.setVideoSurface(surface);
        }
    }

    @Override
    public void setDataSourceByUrl(String url, String hintMimeType) {
        Log.d(TAG, "setDataSourceByUrl:" + url);
        mUri = Uri.parse(url);
        // Clearing the key makes Bratetix mode load a playlist from this URL on prepare.
        mMCK = null;
    }

    @Override
    public void prepareAsync() {
        Log.d(TAG, "prepareAsync:" + mUri);
        // The work happens later on mHandler, and mUri is read at that point.
        mHandler.post(mPrepareRunnable);
    }

    /**
     * Releases resources associated with this player.
     */
    @Override
    public void release() {
        // Runs under mLocker, so it cannot overlap a prepare runnable or a retry. With mExoPlayer
        // null afterwards, EventHandler drops later messages.
        synchronized (mLocker) {
            Log.d(TAG, "release");
            mHandler.removeCallbacks(mPrepareRunnable);
            stopCurrentTimeSender();
            mHandler.removeCallbacks(mCheckChromeCast);
            releaseCast();
            mCastContext = null;
            if (mExoPlayer != null) {
                mExoPlayer.removeListener(mPlayerListener);
                mExoPlayer.removeAnalyticsListener(mAnalyticsListener);
                mExoPlayer.release();
                mExoPlayer = null;
            }
            if ( mBratetixMediaServer != null ) {
                mBratetixMediaServer.stop();
            }
            if ( mNetworkQoE != null ) {
                mNetworkQoE.release();
            }
            mBratetixMediaServer = null;

            mOnPreparedListener = null;
            mOnBufferingUpdateListener = null;
            mOnCompletionListener = null;
            mOnSeekCompleteListener = null;
            mOnErrorListener = null;
            mOnInfoListener = null;
            mOnVideoSizeChangedListener = null;
            mOnTimedTextListener = null;

            mUri = null;
        }
    }


    @Override
    public void releaseWhenFinishing() {
        Log.d(TAG, "releaseWhenFinishing");
        release();
    }

    private void releaseCast() {
        Log.d(TAG, "[CAST] releaseCast()");
    }

    /**
     * Seeks to a particular time in the stream.
     * @param msec the offset in milliseconds from the start to seek to
     */
    @Override
    public void seekToExact(int msec) {
        Log.d(TAG, "seekToExact:" + msec);
        // Before prepare, the seek completes at once without moving.
        if ( !mPrepared ) {
            Log.w(TAG, "seekToExact Fail >>> Not Prepared.");
            if( mOnSeekCompleteListener != null ) {
                mOnSeekCompleteListener.onSeekComplete(this);
            }
            return;
        }
        // Example: with section start 10000, seekToExact(5000) goes to 15000.
        if ( mBratetixContent.getPlaySectionEnd() > 0 ) {
            msec += mBratetixContent.getPlaySectionStart();
        }
        mSeeking = true;
        if( mExoPlayer != null ) {
            // Pushes the position before the sender stops, so the server has the point the seek
            // left from.
            mBratetixMediaServer.setCurrentTime( getRealCurrentPosition() );
            stopCurrentTimeSender();
            // The seek-complete handler restores PREVIOUS_SYNC afterwards.
            mExoPlayer.setSeekParameters( SeekParameters.EXACT );
            mExoPlayer.seekTo(msec);
        }
    }

    /**
     * Seeks to a particular time in the stream.
     * @param msec the offset in milliseconds from the start to seek to
     */
    @Override
    public void seekTo(int msec) {
        Log.d(TAG, "seekTo:" + msec);
        if( !mPrepared ) {
            Log.w(TAG, "seekTo Fail >>> Not Prepared.");
            if( mOnSeekCompleteListener != null ) {
                mOnSeekCompleteListener.onSeekComplete(this);
            }
            return;
        }

        if ( mBratetixContent.getPlaySectionEnd() > 0 ) {
            msec += mBratetixContent.getPlaySectionStart();
        }
        mSeeking = true;
        if( mExoPlayer != null ) {
            mBratetixMediaServer.setCurrentTime( getRealCurrentPosition() );
            stopCurrentTimeSender();
            // Backward seeks snap to the key frame before the target and forward seeks to the one
            // after; both positions compared are in raw player time.
            if ( mExoPlayer.getCurrentPosition() > msec ) {
                mExoPlayer.setSeekParameters(SeekParameters.PREVIOUS_SYNC);
            } else {
                mExoPlayer.setSeekParameters(SeekParameters.NEXT_SYNC);
            }
            mExoPlayer.seekTo(msec);
        }
    }

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    @Override
    public int getCurrentPosition() {
        if ( mExoPlayer == null || mBratetixContent == null ) {
            return 0;
        }
        // Live content returns the raw content position; the rebased value from
        // getRealCurrentPosition is what the server receives.
        if ( mBratetixContent.isLive() ) {
            return (int) mExoPlayer.getContentPosition();
        }

        return getRealCurrentPosition();
    }

    private int getRealCurrentPosition() {
        if ( mExoPlayer == null || mBratetixContent == null ) {
            return 0;
        }
        long cur = mExoPlayer.getCurrentPosition();
        if ( mBratetixContent.isLive() ) {
            Timeline durationTimeline = mExoPlayer.getCurrentTimeline();
            // Removes the period's offset in the window, as at prepare.
            if ( !durationTimeline.isEmpty() ) {
                Timeline.Period currentPeriod = durationTimeline.getPeriod(mExoPlayer.getCurrentPeriodIndex(), new Timeline.Period());
                cur -= currentPeriod.getPositionInWindowMs();
            }
            // If the player position falls below the baseline (a seek back in the live window),
            // the baseline moves to it and mRollOverTime takes the time last reported. This keeps
            // the reported live time from going backwards.
            if( cur < mSyncCurrentTime ) {
                // Example: with baseline 10000 and rollover 0, a player at 25000 reports 15000.
                // After a seek back to 8000 with 15000 last reported, the rollover becomes 15000
                // and the baseline 8000, so 8000 - (8000 - 15000) = 15000.
                mRollOverTime = mCurrentPosition;
                mSyncCurrentTime = cur;
            }
            cur -= (mSyncCurrentTime - mRollOverTime);
        }
        else if ( mBratetixContent.getPlaySectionEnd() > 0 ) {
            // Non-live positions inside a section are relative to its start.
            cur -= mBratetixContent.getPlaySectionStart();
        }
        // The result is never negative, so times before the section start report 0.
        if ( cur < 0 ) cur = 0;
        Log.d(TAG, String.format("getRealCurrentPosition %d --> %d",mExoPlayer.getCurrentPosition(), cur));
        return (int) cur;
    }

    /**
     * Gets the length of the media in milliseconds.
     *
     * @return the length of the media in milliseconds
     */
    @Override
    public int getDuration() {
        if ( mExoPlayer == null || mBratetixContent == null ) {
            return 0;
        }
        int duration = 0;
        // Returns the section length when a section exists, otherwise the player duration, and 0
        // while that is unknown. Example: start 10000 and end 70000 give 60000.
        if (mBratetixContent.getPlaySectionEnd() > 0) {
            duration = mBratetixContent.getPlaySectionEnd() - mBratetixContent.getPlaySectionStart();
        } else if (mExoPlayer.getDuration() != C.TIME_UNSET) {
            duration = (int)mExoPlayer.getDuration();
        }
        Log.d(TAG, "getDuration:" + duration);
        return duration;
    }

    /**
     * Track changes go to the server; the ExoPlayer's own track selection is not touched.
     */
    @Override
    public void selectTrack(boolean directChange, int position) {
        Log.d(TAG, "selectTrack:" + position);
        Parcel input = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_SELECT_TRACK);
            input.writeInt(directChange?1:0);
            input.writeInt(position);
            invoke(input, null);
        } finally {
            input.recycle();
        }
    }

    @Override
    public void deselectTrack(boolean directChange, int position) {
        Log.d(TAG, "deselectTrack:" + position);
        Parcel input = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_DESELECT_TRACK);
            input.writeInt(directChange?1:0);
            input.writeInt(position);
            invoke(input, null);
        } finally {
            input.recycle();
        }
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        Log.d(TAG, "getTrackInfo");
        // Adds one entry per stored group, by type, and returns null rather than an empty array
        // when there are none.
        List<TrackInfo> list = new ArrayList<>();
        for ( int i = 0; i < mTrackGroups.size(); i++ ) {
            if ( mTrackGroups.get(i) != null ) {
                int type = mTrackGroups.get(i).getMediaTrackGroup().type;
                if (type == C.TRACK_TYPE_VIDEO) {
                    list.add(new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_VIDEO));
                }
                else if(type == C.TRACK_TYPE_AUDIO) {
                    list.add(new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
                }
                else if(type == C.TRACK_TYPE_TEXT) {
                    list.add(new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
                }
                else {
                    list.add(new TrackInfo(TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN));
                }
            }
        }
        if ( list.size() > 0 ) {
            TrackInfo[] array = new TrackInfo[list.size()];
            for( int i=0; i < list.size(); i++ ) {
                array[i] = list.get(i);
            }
            return array;
        }
        return null;
    }

    @Override
    public int getVideoWidth() {
        Log.d(TAG, "getVideoWidth:" + mVideoWidth);
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        Log.d(TAG, "getVideoHeight:" + mVideoHeight);
        return mVideoHeight;
    }

    @Override
    public String getVideoCodecName() {
        Log.d(TAG, "getVideoCodecName");
        if ( mExoPlayer == null ) return "No Video";
        Format format = mExoPlayer.getVideoFormat();
        if( format == null ) return "No Video";
        // The codecs string, which may itself be null.
        return format.codecs;
    }

    /**
     * Indicates whether the looping of the content is enabled.
     *
     * @return true if the content is looping enabled
     */
    @Override
    public boolean isLooping() {
        Log.d(TAG, "isLooping:" + mLooping);
        return mLooping;
    }

    /**
     * Sets whether the content is looping or not.
     *
     * @param looping the flag whether the content should be played as looping or not
     */
    @Override
    public void setLooping(boolean looping) {
        Log.d(TAG, "setLooping:" + looping);
        mLooping = looping;
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        stayAwake(true);
        if ( mExoPlayer != null ) {
            mExoPlayer.setPlayWhenReady(true);
        }
        if ( mBratetixMediaServer != null ) {
            // Passes state code 101 to the server.
            mBratetixMediaServer.setState(101);
        }
    }

    @Override
    public void pause() {
        Log.d(TAG, "pause");
        stayAwake(false);
        if ( mExoPlayer != null ) {
            mExoPlayer.setPlayWhenReady(false);
        }
        if ( mBratetixMediaServer != null ) {
            // Passes state code 102 to the server.
            mBratetixMediaServer.setState(102);
        }
    }

    @Override
    public void destroyDisplay() {
        Log.d(TAG, "destroyDisplay");
        if ( mExoPlayer != null ) {
            mExoPlayer.clearVideoSurface();
        }
    }

    @Override
    public void addTimedTextSource(boolean utf8, String timedTextPath) {
        Log.d(TAG, "addTimedTextSource");

        Parcel input = Parcel.obtain();
        try {
            // Registers the text source with the server, sending the utf8 flag as 1 or 0.
            input.writeInt(INVOKE_ID_ADD_EXTERNAL_SOURCE);
            input.writeInt(utf8?1:0);
            input.writeString(timedTextPath);
            invoke(input, null);
        } finally {
            input.recycle();
        }
    }

    @Override
    public void addTimedTextSource(Context context, boolean utf8, Uri uri) {
        Log.d(TAG, "addTimedTextSource");
        // The context is not used; the URI is passed on as a string.
        addTimedTextSource(utf8, uri.toString());
    }

    @Override
    public boolean setBufferingRatio(int ratio) {
        Log.d(TAG, "setBufferingRatio");
        // Not supported here; always returns false.
        return false;
    }

    @Override
    public boolean setNetworkTimeout(int timeout) {
        Log.d(TAG, "setNetworkTimeout");
        // Takes effect at the next source built and in the next retry check. The server gets the
        // value only through initialize.
        mNetworkTimeout = timeout;
        return true;
    }

    @Override
    public boolean setPlayingRate(float rate) {
        if ( mExoPlayer != null ) {
            // The rate goes to both the player and the server preference. Each prepareAsync sets
            // the preference back to 1, and a new player starts at normal speed.
            mExoPlayer.setPlaybackParameters(new PlaybackParameters(rate));
        }
        setPreferencePlaybackRate(rate);
        return true;
    }

    private void setPreferencePlaybackRate(float rate) {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_SET_PREPERENCE);
            input.writeInt(PREFERENCE_PLAYBACK_RATE);
            input.writeFloat(rate);
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    public void setAudioDelay(int delay) {
        if ( mExoPlayer == null ) {
            return;
        }
        // Applied on the audio thread at the next buffer; ignored while no player exists.
        mAudioDelayProcessor.setAudioDelay(delay);
    }

    @Override
    public void setLmsOffDownloadContent(boolean flag) {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_SET_LMS_OFF_DOWNLOAD_CONTENT);
            // Sent as 1 or 0.
            if( flag ) {
                input.writeInt(1);
            }
            else {
                input.writeInt(0);
            }
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    public void setNotifyLastReport(boolean flag) {
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_SET_NOTIFY_LAST_REPORT);
            if( flag ) {
                input.writeInt(1);
            }
            else {
                input.writeInt(0);
            }
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    public boolean getBratetixContent(BratetixContent bratetixContent) {
        if ( mBratetixContent == null ) {
            return false;
        }
        // Copies into the caller's object; returns false while the content is unknown.
        mBratetixContent.copy(bratetixContent);
        return true;
    }

    @Override
    public int getCachedDuration() {
        if( mExoPlayer == null ) {
            return 0;
        }
        Log.d(TAG, "getCachedDuration:" + mExoPlayer.getBufferedPosition());
        // Buffered position in raw player time, not relative to a section.
        return (int) mExoPlayer.getBufferedPosition();
    }

    @Override
    public int getPlayAt() {
        if( mBratetixMediaServer == null ) {
            return 0;
        }
        Log.d(TAG, "getPlayAt:" + mBratetixMediaServer.getPlayAt());
        return mBratetixMediaServer.getPlayAt();
    }

    @Override
    public void setMute(boolean mute){
        Log.d(TAG, "setMute:" + mute);
        if (mute) {
            // API 34 and later pass FLAG_VIBRATE; earlier versions pass no flags.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, AudioManager.FLAG_VIBRATE);
            } else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_VIBRATE);
            }else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);
            }
        }
    }

    @Override
    public String getErrorString(int module_error_code) {
        String bratetixServerErrorString = "";
        if( mBratetixMediaServer != null ) {
            // The argument is ignored; returns an empty string without a server.
            bratetixServerErrorString = mBratetixMediaServer.getErrorString();
        }
        Log.d(TAG, "getErrorString:" + bratetixServerErrorString);
        return bratetixServerErrorString;
    }

    @Override
    public void setVideoRending(boolean enable) {
        Log.d(TAG, "setVideoRending");
    }

    @Override
    public boolean supportPlaybackrateControl() {
        return true;
    }

    @Override
    public void updateBratetixBookmark(int position, String label) {
        Log.d(TAG, "updateBookmarkInfo");
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_UPDATE_BOOKMARK_INFO);
            // Whole seconds: 90500 ms sends 90.
            input.writeInt(position / 1000);
            input.writeString(label);
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    public void deleteBratetixBookmark(int position) {
        Log.d(TAG, "deleteBratetixBookmark:" + position);
        Log.d(TAG, "deleteBookmarkInfo");
        Parcel input = Parcel.obtain();
        Parcel output = Parcel.obtain();
        try {
            input.writeInt(INVOKE_ID_DELETE_BOOKMARK_INFO);
            // Whole seconds, as in updateBratetixBookmark.
            input.writeInt(position / 1000);
            invoke(input, output);
        } finally {
            input.recycle();
            output.recycle();
        }
    }

    @Override
    public void skip() {
        Log.d(TAG, "skip");
        // Does nothing on the last item. Otherwise it releases the current player, moves to the
        // next server URL and prepares directly, without taking mLocker.
        if ( mCurIndex + 1 < mTotalListCount ) {
            if ( mExoPlayer != null ) {
                stopCurrentTimeSender();
                mExoPlayer.removeListener(mPlayerListener);
                mExoPlayer.removeAnalyticsListener(mAnalyticsListener);
                mExoPlayer.release();
                mExoPlayer = null;
                // Passes state code 103 for the released item.
                mBratetixMediaServer.setState(103);
            }
            mCurIndex++;
            mUri = Uri.parse(String.format("http://127.0.0.1:%d/%d?type=%d", mServerPort, mCurIndex, 1));
            prepareAsync_l();
        }
    }

    @Override
    public void setBandwidth(int bandwidth) {
        Log.d(TAG, "setBandwidth " + bandwidth);

        // An unknown bitrate falls back to 0, meaning automatic.
        boolean found = false;
        for( BandwidthItem item : mBandwidthItemList ) {
            if( item.getBandwidth() == bandwidth ) {
                found = true;
                break;
            }
        }
        if( !found ) {
            bandwidth = 0;
        }

        setBandwidth_l(bandwidth);
    }

    @Override
    public void setBandwidthName(String bandwidthName) {
        Log.d(TAG, "setBandwidthName " + bandwidthName);
        // Names match ignoring case; no match gives 0, meaning automatic.
        int bandwidth = 0;
        for( BandwidthItem item : mBandwidthItemList ) {
            if( item.getBandwidthName().equalsIgnoreCase(bandwidthName) ) {
                bandwidth = item.getBandwidth();
                break;
            }
        }
        setBandwidth_l(bandwidth);
    }

    /**
     * Stores the choice, with 0 meaning automatic, then rebuilds the video overrides of the
     * current track selector.
     */
    private void setBandwidth_l(int bandwidth) {
        mSelectBandwidth = bandwidth;
        mAutoTrackSelection = bandwidth == 0;

        // Update UI
        if( mAutoTrackSelection && mOnInfoListener != null ) {
            // Reports the item at the current bitrate right away, so the listener shows what
            // automatic selection is playing.
            for( BandwidthItem item : mBandwidthItemList ) {
                if( item.getBandwidth() == mCurrentBitrate ){
                    mOnInfoListener.onChangedBandwidth(this, item);
                    break;
                }
            }
        }

        // Mapped info comes from the selector's last selection. Video overrides are cleared on
        // every call, and for a fixed choice each track with exactly that bitrate is forced.
        MappingTrackSelector.MappedTrackInfo info = mTrackSelector.getCurrentMappedTrackInfo();
        DefaultTrackSelector.Parameters.Builder parameters = mTrackSelector.getParameters().buildUpon();
        for (int i = 0; i < info.getRendererCount(); i++) {
            int type = info.getRendererType(i);
            if (type == C.TRACK_TYPE_VIDEO) {
                TrackGroupArray videoGroups = info.getTrackGroups(i);
                parameters.clearOverridesOfType(type);
                if (!mAutoTrackSelection) {
                    for (int j = 0; j < videoGroups.length; j++) {
                        for (int k = 0; k < videoGroups.get(j).length; k++) {
                            if(videoGroups.get(j).getFormat(k).bitrate == bandwidth) {
                                Log.d(TAG, String.format("setBandwidth_l rendererIndex %d groupIndex %d trackIndex %d", i, j, k));
                                // Each matching track adds an override for its own group that
                                // selects only that track.
                                parameters.addOverride(new TrackSelectionOverride(videoGroups.get(j), ImmutableList.of(k)));
                            }
                        }
                    }
                }
            }
        }
        // Setting the parameters makes the selector choose tracks again.
        mTrackSelector.setParameters(parameters);
    }
}
