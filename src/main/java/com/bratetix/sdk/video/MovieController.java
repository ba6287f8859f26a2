/*
 * Defines the contract between a video player and its on-screen controls. The player pushes state
 * and display data into the controls through the setters, such as setPlayState with the STATE_
 * codes, setTimes and the caption and bookmark setters. User actions flow back to the player
 * through the nested Listener, which is registered with setListener. attachMediaController and
 * detachMediaController decide whether the control view is placed in its host layout.
 */
package com.bratetix.sdk.video;

import android.graphics.Bitmap;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;

import com.bratetix.sdk.fragment.VideoView;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.SkinManager;
import com.bratetix.sdk.video.preference.ValuePreference;

import java.util.List;
import java.util.Vector;

public interface MovieController {

    /**
     * Playback state codes passed to setPlayState. STATE_ERROR is the only negative value. The
     * buffering codes 6 and 7 come after STATE_PLAYBACK_COMPLETED (5), so comparing codes by size
     * does not follow the order of playback.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_ERROR = -1;
    public static final int STATE_BUFFERING_START = 6;
    public static final int STATE_BUFFERING_END = 7;

    /**
     * Repeat modes, passed as the int argument of Listener.onRepeatAB and setRepeatABImage.
     */
    public static final int REPEAT_MODE_DISABLE = 0;
    public static final int REPEAT_MODE_A = 1;
    public static final int REPEAT_MODE_B = 2;

    public static final int SHOW_INFO_DURATION = 1500;
    /**
     * Used in MovieControllerPort as a Handler.postDelayed delay, which is in milliseconds, so the
     * controls start hiding 5 seconds after the last show or button click.
     */
    public static final int SHOW_CONTROL_DURATION = 5000;

    /**
     * Callbacks from the controls to the player. MovieControllerPort fires only onPlayPause,
     * onToggleMute and onPlayClose, and only when a listener has been set.
     */
    interface Listener {
        public void onPlayPause();

        public void onRew();

        public void onFf();

        public void onSkip();

        public void onReplay();

        public void onToggleMute();

        public void onSeekStart();

        public void onSeekMove(int sec);

        /**
         * The seek target arrives already split into hours, minutes and seconds rather than as one
         * offset.
         */
        public void onSeekEnd(int hour, int min, int sec);

        public void onHidden();

        public void onShown();

        public void onPlayClose();

        public void onPlaySeek(int seekTime);

        public void onScreenSizeMode(int mode);

        public void onCaptionSelected(int track);

        public void onCaptionHide();

        public void onPlayAction(int mediaActionFlag);

        public void onTimeShiftOff();

        public void onRepeatAB(int repeatMode);

        public void onRepeat(boolean repeat);

        public void onLayoutChange(View v, int left, int top, int right, int bottom);

        /**
         * This method also appears on the outer interface, so the controls and the player each
         * have a way to update the A-B repeat image.
         */
        public void setRepeatABImage(int repeatMode);

        /**
         * The index is limited to the values of the ValuePreference.PLAYING_RATE_MODE annotation,
         * which Android lint checks at call sites.
         */
        public void onPlayingRate(@ValuePreference.PLAYING_RATE_MODE int index);

        public void onScreenCapture();

        public void onScreenRotateLock(boolean enable);

        public void onAudioDelay(int delayValue);

        public void onVR(boolean enable);

        public void supportVR360(boolean enable);

        public void onVR360(boolean enable);

        public void onBookmarkSeek(int bookmarkIndex);

        public void onBookmarkAdd();

        public void onBack();

        public void onBookmarkRemoveView();

        public void onBookmarkKind(int kind);

        public void onBookmarkHidden();

    }

    /**
     * Puts the control view into its host layout; detachMediaController removes it again.
     */
    public void attachMediaController();

    public void detachMediaController();

    public void hide();

    public boolean isShow();

    /**
     * Takes one of the STATE_ codes above.
     */
    public void setPlayState(int state);

    public void setTitle(String title);

    public void show();

    public void screenSizeScaleBegin();

    public void setListener(Listener l);

    public void setPlaying(boolean isPlaying);

    /**
     * The two flags are separate, so seeking and skipping can each be allowed or blocked.
     */
    public void setSeekable(boolean seek, boolean skip);

    public void setLive(boolean live, boolean skip);

    /**
     * Takes five separate time values at once, so the player can refresh every time readout with a
     * single call.
     */
    public void setTimes(int duration, int position, int buffer, int playTime, int totalTime);

    public void setMute(boolean enable);

    public void setRepeatAB(int a, int b);

    public void resetRepeatABImage();

    public void setRepeatABImage(int repeatMode);

    public void toggleRepeatAB();

    public void setVideoView(VideoView videoView);

    public void supportVR360(boolean enable);

    public void toggleScreenSizeMode();

    public void setPlayerTypeText(String playerType);

    public void setCodecText(String codec);

    public void setResolutionText(int width, int height);

    public void setFrameRateText(int decode, int render);

    public void setPlayingRateText(double playingRateText);

    public void setVolumeLabel(int volume);

    public void setBrightnessLabel(int brightness);

    public void setSkinManager(SkinManager manager);

    public void setScreenShot(Bitmap bitmap, int orientation);

    public void setBluetoothConnectChanged(boolean enable);

    public void setSeekLabel(int hour, int min, int sec, int per, Bitmap bitmap, int duration, boolean force);

    public void showSeekingTime(int seekPos, int duration);

    /**
     * Captions arrive as a Vector of BratetixContent.SubtitleInfo. Listener.onCaptionSelected
     * reports the chosen entry back as an int track.
     */
    public void setCaptionList(Vector<BratetixContent.SubtitleInfo> captionInfos);

    public void setCaptionText(Spanned spanned);

    public void setCaptionText(String text);

    public void setSoundPosterImage(Bitmap bitmap);

    public void setDeleteButtonEnable(boolean enable);

    public void setBookmarkLableList(List<String> lableList);

    public void setBookmarkAdapter(final ArrayAdapter adapter);

    public void setBookmarkWritable(boolean bookmarkWritable);

    public void setBookmarkCount(int bookmarkCount, int bookmarkMax);

    public void setBookmarkSelected(int selected);

    public void setBookmarkable(boolean active);


    public void setScreenShotEnabled(boolean enable);

    public void setTalkbackEnabled(boolean enabled);
}
