/*
 * Portrait-layout playback controls that inflate a play/pause, mute and close overlay with a
 * loading indicator into a host RelativeLayout. Each button click is forwarded to the
 * MovieController.Listener and restarts a five-second auto-hide timer. When the timer fires it
 * runs a fade-out animation, and the animation's end callback hides the control layer.
 * setPlayState drives the loading indicator. Most other MovieController setters have empty bodies
 * here and change nothing on screen.
 */
package com.bratetix.sdk.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.sdk.fragment.VideoView;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.SkinManager;
import com.bratetix.sdk.web.R;

import java.util.List;
import java.util.Vector;

public class MovieControllerPort implements MovieController, View.OnClickListener, Animation.AnimationListener {
    private static final String TAG = "MovieControllerPort";
    private Context mContext;
    /**
     * Stays null until setListener is called. Clicks made before then still restart the hide timer
     * but reach no player.
     */
    MovieController.Listener mListener;
    private RelativeLayout mRootView;
    private View mMainView;
    private View mControlLayer;
    private ImageView mBtnPlayPause;
    private ImageView mBtnMute;
    private ImageView mBtnClose;
    /**
     * Mirrors the visibility of mControlLayer. Only show, hide, setTitle and setPlayState (idle)
     * change it.
     */
    private boolean mControlShow;
    private LinearLayout mLoadingView;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper. The
     * constructor therefore has to run on a thread that has one, and the hide timer runs on that
     * thread.
     */
    private final Handler mHandler;
    /**
     * A single shared instance. onAnimationEnd tells it apart by identity, so replacing it without
     * re-registering this listener would stop hide() from ever being called.
     */
    private final Animation hideAnimation;
    /**
     * Kept in a field so removeCallbacks can cancel exactly this posted instance.
     */
    private final Runnable startHidingRunnable;
    private TextView mLoadingText;


    /**
     * The layout is inflated with attachToRoot false, so nothing appears in the anchor until
     * attachMediaController runs. isManaging true does that attach right away.
     */
    public MovieControllerPort(Context context, RelativeLayout anchor, boolean isManaging) {
        this.mContext = context;
        this.mRootView = anchor;

        LayoutInflater inflate = LayoutInflater.from(this.mContext);
        mMainView = inflate.inflate(R.layout.movie_control_port, mRootView, false);
        mMainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // layout changes are not forwarded to the listener
            }
        });

        mControlLayer = mMainView.findViewById(R.id.control_layer);
        mBtnPlayPause = mMainView.findViewById(R.id.btn_play_pause);
        mBtnPlayPause.setOnClickListener(this);
        mBtnMute = mMainView.findViewById(R.id.btn_volume);
        mBtnMute.setOnClickListener(this);
        mBtnClose = mMainView.findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(this);

        mLoadingView = mMainView.findViewById(R.id.loading_layout);
        mLoadingText = mMainView.findViewById(R.id.loading_text);

        startHidingRunnable = new Runnable() {
            @Override
            public void run() {
                startHiding();
            }
        };

        mHandler = new Handler();
        hideAnimation = AnimationUtils.loadAnimation(context, R.anim.player_out);
        hideAnimation.setAnimationListener(this);

        if (isManaging) {
            attachMediaController();
        }
    }

    /**
     * Cancels a pending hide and detaches any animation set on mMainView. It is called before
     * every new post, so at most one hide is ever queued.
     */
    private void cancelHiding() {
        mHandler.removeCallbacks(startHidingRunnable);
        mMainView.setAnimation(null);
    }

    /**
     * Each call pushes the deadline back. For example, show at 0 ms followed by a click at 3000 ms
     * starts the fade at 8000 ms, not 5000 ms.
     */
    private void maybeStartHiding() {
        cancelHiding();
        mHandler.postDelayed(startHidingRunnable,
                SHOW_CONTROL_DURATION);
    }

    /**
     * Sets only SYSTEM_UI_FLAG_LAYOUT_STABLE. The flags are the same whichever value is passed.
     */
    private void setSystemUiVisibility(final boolean isAttachedToWindow) {
        int systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        mMainView.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * If the target is not VISIBLE, no animation starts, onAnimationEnd never fires and the
     * control layer stays as it is.
     */
    private void startHideAnimation(View target) {
        if (target.getVisibility() == View.VISIBLE) {
            target.startAnimation(hideAnimation);
        }
    }

    /**
     * The fade runs on the whole mMainView, including the loading view, but hide() afterwards
     * makes only mControlLayer GONE.
     */
    private void startHiding() {
        startHideAnimation(mMainView);
    }

    @Override
    public void attachMediaController() {
        // Removing first lets repeated attach calls succeed. Adding a view that already has a
        // parent throws, while removing a view that is not a child does nothing.
        mRootView.removeView(mMainView);
        mRootView.addView(mMainView,
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        setSystemUiVisibility(true);
    }

    @Override
    public void detachMediaController() {
        mRootView.removeView(mMainView);
    }

    /**
     * Does not cancel a pending hide timer. If that timer fires later, it still starts the fade on
     * mMainView.
     */
    @Override
    public void hide() {
        mControlLayer.setVisibility(View.GONE);
        mControlShow = false;
    }

    @Override
    public boolean isShow() {
        return mControlShow;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == hideAnimation) {
            hide();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Each button forwards its action and then restarts the hide timer. Exceptions from the
     * listener are caught and printed, so they do not propagate out of the click dispatch.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v == mBtnPlayPause) {
                if (mListener != null) {
                    mListener.onPlayPause();
                }
                maybeStartHiding();
            } else if (v == mBtnMute) {
                if (mListener != null) {
                    mListener.onToggleMute();
                }
                maybeStartHiding();
            } else if (v == mBtnClose) {
                if (mListener != null) {
                    mListener.onPlayClose();
                }
                maybeStartHiding();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Methods with empty bodies, like this one, accept their arguments and leave the screen
     * unchanged in this layout.
     */
    @Override
    public void resetRepeatABImage() {

    }

    @Override
    public void screenSizeScaleBegin() {

    }

    @Override
    public void setBluetoothConnectChanged(boolean enable) {

    }

    @Override
    public void setBookmarkAdapter(ArrayAdapter adapter) {

    }

    @Override
    public void setBookmarkCount(int bookmarkCount, int bookmarkMax) {

    }

    @Override
    public void setBookmarkLableList(List<String> lableList) {

    }

    @Override
    public void setBookmarkSelected(int selected) {

    }

    @Override
    public void setBookmarkWritable(boolean bookmarkWritable) {

    }

    @Override
    public void setBookmarkable(boolean active) {

    }

    @Override
    public void setBrightnessLabel(int brightness) {

    }

    @Override
    public void setCaptionList(Vector<BratetixContent.SubtitleInfo> captionInfos) {

    }

    @Override
    public void setCaptionText(Spanned spanned) {

    }

    @Override
    public void setCaptionText(String text) {

    }

    @Override
    public void setCodecText(String codec) {

    }

    @Override
    public void setDeleteButtonEnable(boolean enable) {

    }

    @Override
    public void setFrameRateText(int decode, int render) {

    }

    @Override
    public void setListener(Listener l) {
        mListener = l;
    }

    @Override
    public void setLive(boolean live, boolean skip) {

    }

    /**
     * true selects icon_sound_on and false selects icon_sound_off, as the button background.
     */
    @Override
    public void setMute(boolean enable) {
        if (enable) {
            mBtnMute.setBackgroundResource(R.drawable.icon_sound_on);
        } else {
            mBtnMute.setBackgroundResource(R.drawable.icon_sound_off);
        }
    }

    /**
     * Every STATE_ constant is handled, and any other int changes nothing. STATE_ERROR hides the
     * loading view but leaves the controls untouched. STATE_IDLE also hides the controls and
     * clears mControlShow. For example, STATE_BUFFERING_START (6) shows the loading view with the
     * buffering text, and STATE_BUFFERING_END (7) hides it again.
     */
    @Override
    public void setPlayState(int state) {
        switch (state) {
            case STATE_ERROR:
                mLoadingView.setVisibility(View.GONE);
                break;
            case STATE_IDLE:
                mControlLayer.setVisibility(View.GONE);
                mControlShow = false;
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case STATE_BUFFERING_START:
            case STATE_PREPARING:
                // Only the preparing and buffering cases set the text. The idle case shows the
                // loading view with whatever text it last had.
                mLoadingText.setText(R.string.buffering_str);
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case STATE_BUFFERING_END:
            case STATE_PREPARED:
            case STATE_PLAYING:
            case STATE_PAUSED:
            case STATE_PLAYBACK_COMPLETED:
                mLoadingView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void setPlayerTypeText(String playerType) {

    }

    /**
     * The background shows the action the next tap will take: btn_pause while playing, btn_play
     * otherwise.
     */
    @Override
    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            mBtnPlayPause.setBackgroundResource(R.drawable.btn_pause);
        } else {
            mBtnPlayPause.setBackgroundResource(R.drawable.btn_play);
        }
    }

    @Override
    public void setPlayingRateText(double playingRateText) {

    }

    @Override
    public void setRepeatAB(int a, int b) {

    }

    @Override
    public void setRepeatABImage(int repeatMode) {

    }

    @Override
    public void setResolutionText(int width, int height) {

    }

    @Override
    public void setScreenShot(Bitmap bitmap, int orientation) {

    }

    @Override
    public void setScreenShotEnabled(boolean enable) {

    }

    @Override
    public void setSeekLabel(int hour, int min, int sec, int per, Bitmap bitmap, int duration, boolean force) {

    }

    @Override
    public void setSeekable(boolean seek, boolean skip) {

    }

    @Override
    public void setSkinManager(SkinManager manager) {

    }

    @Override
    public void setSoundPosterImage(Bitmap bitmap) {

    }

    @Override
    public void setTalkbackEnabled(boolean enabled) {

    }

    @Override
    public void setTimes(int duration, int position, int buffer, int playTime, int totalTime) {

    }

    /**
     * The title string is not shown anywhere. The call only hides the control layer and clears
     * mControlShow, and leaves any pending hide timer in place.
     */
    @Override
    public void setTitle(String title) {
        mControlLayer.setVisibility(View.GONE);
        mControlShow = false;
    }

    @Override
    public void setVideoView(VideoView videoView) {

    }

    @Override
    public void setVolumeLabel(int volume) {

    }

    /**
     * Showing restarts the five-second timer, so the controls fade out on their own unless a
     * button click pushes the timer back.
     */
    @Override
    public void show() {
        mControlLayer.setVisibility(View.VISIBLE);
        mControlShow = true;
        maybeStartHiding();
    }

    @Override
    public void showSeekingTime(int seekPos, int duration) {

    }

    @Override
    public void supportVR360(boolean enable) {
    }

    @Override
    public void toggleRepeatAB() {

    }

    @Override
    public void toggleScreenSizeMode() {

    }
}
