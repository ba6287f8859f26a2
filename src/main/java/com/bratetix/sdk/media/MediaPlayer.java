/*
 * Wraps an ExoMediaPlayer back end behind the player API the app uses. The constructor builds the
 * back end, gives it the storage and initializes it before any other call can reach it. Afterwards
 * every playback, track, bookmark and query method passes its call straight to that back end and
 * returns its result unchanged. The public listener setters wrap each app listener in an adapter
 * that reports this wrapper as the source, and a null listener clears the back end's slot. The
 * LMS, capture and external display listeners are only stored here.
 */
package com.bratetix.sdk.media;

import android.content.Context;
import android.view.SurfaceHolder;

import com.bratetix.sdk.media.content.BandwidthItem;
import com.bratetix.sdk.media.content.BratetixContent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * The player the app creates. It drives an ExoMediaPlayer in the order that player needs (storage
 * first, then initialize, which starts the local media server) and passes itself, not the back end,
 * to its listeners.
 */
public class MediaPlayer extends MediaPlayerBase
{
    public enum MediaRouteState {
        STARTING,
        STARTED,
        RESUME,
        END
    }

    /**
     * The app state reported to the local media server (INVOKE_ID_SET_APP_STATUS).
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface APP_STATUS {}

    /**
     * App-facing counterparts of the MediaPlayerBase listener interfaces: the same callbacks, but
     * the player argument is typed MediaPlayer, so app code never handles the back end object.
     */
    public interface OnPreparedListener
    {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener
    {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener
    {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener
    {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener
    {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnTimedTextListener
    {
        void onTimedText(MediaPlayer mp, String text);
        void onTimedImage(MediaPlayer mp, byte[] image, int nWidth, int nHeight);
        void onSubTimedText(MediaPlayer mp, String text);
    }

    public interface OnTimedTextDetectListener
    {
        void onTimedTextDetect(MediaPlayer mp, int nCount);
        void onSubTimedTextDetect(MediaPlayer mp, int nCount);
    }

    /**
     * Unlike the back end's onError, there is no message string; the adapter in setOnErrorListener
     * drops it and passes only what and extra.
     */
    public interface OnErrorListener
    {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * onCodecInitFail takes a player here although the back end's version gives only the codec
     * name; the adapter supplies this wrapper as that argument.
     */
    public interface OnInfoListener
    {
        boolean onInfo(MediaPlayer mp, int what, int extra);

        void onCodecInitFail(MediaPlayer mp, String codecName);

        void onBufferingStart(MediaPlayer mp);

        void onBufferingEnd(MediaPlayer mp);

        void onFrameDrop(MediaPlayer mp);

        void onDownloadRate(MediaPlayer mp, int rate);

        void onChangedBandwidth(MediaPlayer mp, BandwidthItem curBandwidth);

        void onDetectBandwidthList(MediaPlayer mp, List<BandwidthItem> bandwidthList);
    }

    /**
     * Nothing in this class calls this listener; it is only held in
     * mOnExternalDisplayDetectListener.
     */
    public interface OnExternalDisplayDetectListener
    {
        void onExternalDisplayDetect(EXTERNAL_DISPLAY_MODE type, boolean plugged);
    }

    /**
     * The back end that does all the work; final and set once in the constructor, so every
     * forwarding method below can use it without a null check.
     */
    private final MediaPlayerBase mPlayer;
    /**
     * Held only: no method in this class reads these three fields back, so setting them has no
     * effect on playback.
     */
    private BratetixPlayerLMSListener mBratetixPlayerLMSListener;
    private CaptureDetectLister mCaptureDetectLister;
    private OnExternalDisplayDetectListener mOnExternalDisplayDetectListener;

    /**
     * Must be called on a thread with a Looper; the player's events are delivered there.
     */
    public MediaPlayer(Context context, BratetixStorage storage, int port) {
        // The wrapper is itself a MediaPlayerBase, so it can stand wherever the base type is
        // expected, although all playback state lives in mPlayer.
        super(context);
        // The port is handed to the back end unchanged; this class makes no use of it.
        ExoMediaPlayer player = new ExoMediaPlayer(context, port);
        player.setBratetixStorage(storage);
        player.initialize();
        // mPlayer is assigned only after initialize returns, so if setBratetixStorage or
        // initialize throws, the constructor fails and no wrapper with a partly set up back end is
        // ever returned.
        mPlayer = player;
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        // A null listener is passed through as null so the back end's slot is cleared; wrapping
        // null would give an adapter that throws a NullPointerException on the first event.
        mPlayer.setOnPreparedListener(listener == null ? null : new MediaPlayerBase.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayerBase mp) {
                // MediaPlayer.this is reported, not mp, because mp is the back end; the app gets
                // back the object it created and holds.
                listener.onPrepared(MediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        // Same pattern as setOnPreparedListener: null clears the back end's slot, otherwise each
        // callback is re-sent with this wrapper as the player.
        mPlayer.setOnCompletionListener(listener == null ? null : new MediaPlayerBase.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayerBase mp) {
                listener.onCompletion(MediaPlayer.this);
            }
        });
    }

    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayerBase.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayerBase mp, int percent) {
                listener.onBufferingUpdate(MediaPlayer.this, percent);
            }
        });
    }

    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener == null ? null : new MediaPlayerBase.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayerBase mp) {
                listener.onSeekComplete(MediaPlayer.this);
            }
        });
    }

    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener == null ? null : new MediaPlayerBase.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayerBase mp, int width, int height) {
                listener.onVideoSizeChanged(MediaPlayer.this, width, height);
            }
        });
    }

    public void setOnTimedTextListener(final OnTimedTextListener listener) {
        // All three timed-text callbacks are forwarded with their arguments unchanged; only the
        // player argument is swapped for this wrapper.
        mPlayer.setOnTimedTextListener(listener == null ? null : new MediaPlayerBase.OnTimedTextListener() {
            @Override
            public void onTimedText(MediaPlayerBase mp, String text) {
                listener.onTimedText(MediaPlayer.this, text);
            }

            @Override
            public void onTimedImage(MediaPlayerBase mp, byte[] image, int nWidth, int nHeight) {
                listener.onTimedImage(MediaPlayer.this, image, nWidth, nHeight);
            }

            @Override
            public void onSubTimedText(MediaPlayerBase mp, String text) {
                listener.onSubTimedText(MediaPlayer.this, text);
            }
        });
    }

    public void setOnTimedTextDetectListener(final OnTimedTextDetectListener listener) {
        mPlayer.setOnTimedTextDetectListener(listener == null ? null : new MediaPlayerBase.OnTimedTextDetectListener() {
            @Override
            public void onTimedTextDetect(MediaPlayerBase mp, int nCount) {
                listener.onTimedTextDetect(MediaPlayer.this, nCount);
            }

            @Override
            public void onSubTimedTextDetect(MediaPlayerBase mp, int nCount) {
                listener.onSubTimedTextDetect(MediaPlayer.this, nCount);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        // The back end's extra msg argument is dropped here; the listener's boolean is returned so
        // the back end learns whether the app handled the error.
        mPlayer.setOnErrorListener(listener == null ? null : new MediaPlayerBase.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayerBase mp, int what, int extra, String msg) {
                return listener.onError(MediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener == null ? null : new MediaPlayerBase.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayerBase player, int what, int extra) {
                // The boolean from the app listener goes back to the back end unchanged, as with
                // onError.
                return listener.onInfo(MediaPlayer.this, what, extra);
            }

            @Override
            public void onCodecInitFail(String codecName) {
                // The back end passes no player for a codec failure, so the adapter adds this
                // wrapper before calling the app.
                listener.onCodecInitFail(MediaPlayer.this, codecName);
            }

            @Override
            public void onBufferingStart(MediaPlayerBase mp) {
                listener.onBufferingStart(MediaPlayer.this);
            }

            @Override
            public void onBufferingEnd(MediaPlayerBase mp) {
                listener.onBufferingEnd(MediaPlayer.this);
            }

            @Override
            public void onFrameDrop(MediaPlayerBase mp) {
                listener.onFrameDrop(MediaPlayer.this);
            }

            @Override
            public void onDownloadRate(MediaPlayerBase mp, int rate) {
                listener.onDownloadRate(MediaPlayer.this, rate);
            }

            @Override
            public void onChangedBandwidth(MediaPlayerBase mp, BandwidthItem curBandwidth) {
                // Bandwidth items and the list are passed on as the back end gives them; the
                // adapter makes no copy.
                listener.onChangedBandwidth(MediaPlayer.this, curBandwidth);
            }

            @Override
            public void onDetectBandwidthList(MediaPlayerBase mp, List<BandwidthItem> bandwidthList) {
                listener.onDetectBandwidthList(MediaPlayer.this, bandwidthList);
            }
        });
    }

    /**
     * Kept for the app; the ExoPlayer back end sends no LMS, capture or external display events.
     */
    public void setBratetixPlayerLMSListener(BratetixPlayerLMSListener listener) {
        mBratetixPlayerLMSListener = listener;
    }

    public void setCaptureDetectLister(CaptureDetectLister listener) {
        mCaptureDetectLister = listener;
    }

    public void setOnExternalDisplayDetectListener(OnExternalDisplayDetectListener listener) {
        mOnExternalDisplayDetectListener = listener;
    }

    /**
     * The bookmark listener goes to the back end unwrapped, unlike the event listeners above.
     */
    @Override
    public void setBratetixPlayerBookmarkListener(BratetixPlayerBookmarkListener listener) {
        mPlayer.setBratetixPlayerBookmarkListener(listener);
    }

    /**
     * Overloads of the base setters taking base-type listeners: the listener goes to the back end
     * as is, so its callbacks receive the back end, not this wrapper, as the player.
     */
    @Override
    protected void setOnPreparedListener(MediaPlayerBase.OnPreparedListener listener) {
        mPlayer.setOnPreparedListener(listener);
    }

    @Override
    protected void setOnCompletionListener(MediaPlayerBase.OnCompletionListener listener) {
        mPlayer.setOnCompletionListener(listener);
    }

    @Override
    protected void setOnBufferingUpdateListener(MediaPlayerBase.OnBufferingUpdateListener listener) {
        mPlayer.setOnBufferingUpdateListener(listener);
    }

    @Override
    protected void setOnSeekCompleteListener(MediaPlayerBase.OnSeekCompleteListener listener) {
        mPlayer.setOnSeekCompleteListener(listener);
    }

    @Override
    protected void setOnVideoSizeChangedListener(MediaPlayerBase.OnVideoSizeChangedListener listener) {
        mPlayer.setOnVideoSizeChangedListener(listener);
    }

    @Override
    protected void setOnTimedTextListener(MediaPlayerBase.OnTimedTextListener listener) {
        mPlayer.setOnTimedTextListener(listener);
    }

    @Override
    protected void setOnTimedTextDetectListener(MediaPlayerBase.OnTimedTextDetectListener listener) {
        mPlayer.setOnTimedTextDetectListener(listener);
    }

    @Override
    protected void setOnErrorListener(MediaPlayerBase.OnErrorListener listener) {
        mPlayer.setOnErrorListener(listener);
    }

    @Override
    protected void setOnInfoListener(MediaPlayerBase.OnInfoListener listener) {
        mPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setDataSourceByKey(String contentKey, String playURL) {
        mPlayer.setDataSourceByKey(contentKey, playURL);
    }

    @Override
    public void setDataSourceByUrl(String path, String boundary) {
        mPlayer.setDataSourceByUrl(path, boundary);
    }

    @Override
    public void setDisplay(SurfaceHolder display) {
        mPlayer.setDisplay(display);
    }

    @Override
    public void destroyDisplay() {
        mPlayer.destroyDisplay();
    }

    @Override
    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        mPlayer.start();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void release() {
        mPlayer.release();
    }

    @Override
    public void releaseWhenFinishing() {
        mPlayer.releaseWhenFinishing();
    }

    @Override
    public void seekTo(int msec) {
        mPlayer.seekTo(msec);
    }

    @Override
    public void seekToExact(int msec) {
        mPlayer.seekToExact(msec);
    }

    @Override
    public int getPlayAt() {
        return mPlayer.getPlayAt();
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getDuration() {
        return mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public int getCachedDuration() {
        return mPlayer.getCachedDuration();
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        return mPlayer.getTrackInfo();
    }

    @Override
    public void addTimedTextSource(boolean nSubTimedText, String path) {
        mPlayer.addTimedTextSource(nSubTimedText, path);
    }

    @Override
    public void selectTrack(boolean nSubTimedText, int nIndex) {
        mPlayer.selectTrack(nSubTimedText, nIndex);
    }

    @Override
    public void deselectTrack(boolean nSubTimedText, int nIndex) {
        mPlayer.deselectTrack(nSubTimedText, nIndex);
    }

    @Override
    public void setVideoRending(boolean bFlag) {
        mPlayer.setVideoRending(bFlag);
    }

    @Override
    public void setMute(boolean bFlag) {
        mPlayer.setMute(bFlag);
    }

    @Override
    public int getVideoWidth() {
        return mPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mPlayer.getVideoHeight();
    }

    @Override
    public String getVideoCodecName() {
        return mPlayer.getVideoCodecName();
    }

    @Override
    public void setScreenOnWhilePlaying(boolean bScreenOnWhilePlaying) {
        mPlayer.setScreenOnWhilePlaying(bScreenOnWhilePlaying);
    }

    @Override
    public void setLooping(boolean bLooping) {
        mPlayer.setLooping(bLooping);
    }

    @Override
    public boolean isLooping() {
        return mPlayer.isLooping();
    }

    @Override
    public boolean setNetworkTimeout(int nNetworkTimeout) {
        return mPlayer.setNetworkTimeout(nNetworkTimeout);
    }

    @Override
    public String getPlayerName() {
        return mPlayer.getPlayerName();
    }

    @Override
    public boolean getBratetixContent(BratetixContent bratetixContent) {
        return mPlayer.getBratetixContent(bratetixContent);
    }

    @Override
    public boolean setPlayingRate(float playingRate) {
        return mPlayer.setPlayingRate(playingRate);
    }

    @Override
    public boolean supportPlaybackrateControl() {
        return mPlayer.supportPlaybackrateControl();
    }

    @Override
    public void setAudioDelay(int delayMS) {
        mPlayer.setAudioDelay(delayMS);
    }

    @Override
    public void updateBratetixBookmark(int bookmarkSeq, String name) {
        mPlayer.updateBratetixBookmark(bookmarkSeq, name);
    }

    @Override
    public void deleteBratetixBookmark(int bookmarkSeq) {
        mPlayer.deleteBratetixBookmark(bookmarkSeq);
    }

    @Override
    public String getErrorString(int errCode) {
        return mPlayer.getErrorString(errCode);
    }
}
