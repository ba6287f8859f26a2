/*
 * Builds and drives a landscape control overlay for video playback. It inflates a layout into a
 * supplied RelativeLayout, wires its buttons, a TimeBar scrubber and the caption and bookmark
 * radio groups, and passes each user action to the Listener given to setListener. What is visible
 * depends on shared flags (mControlShow, mBookmarkHidden, mCaptionHidden, mControlHidden, mLive,
 * mTimeShift, mSeekable, mPlayState). show() runs updateViews and schedules a fade on mHandler;
 * when the fade ends, hide() runs. A rotation-vector sensor listener, registered in
 * attachMediaController, catches flips between landscape sides and posts messages that reapply the
 * window layout through setSystemUiVisibility.
 */
package com.bratetix.sdk.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.sdk.fragment.VideoView;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.SkinManager;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.sdk.web.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Vector;

public class MovieControllerLand implements MovieController,
View.OnClickListener, Animation.AnimationListener,
AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Log tag used by the Log.d calls in setBookmarkCount, setScreenShot, setSkinManager and the
     * sensor listener.
     */
    private static final String TAG = "MovieControllerLand";
    /**
     * Reference density that mDensity is divided by in loadUI to scale the seek-thumbnail gap and
     * the thumbnail height.
     */
    private static final float DEFAULT_DENSITY = 1.5f;

    /**
     * Minimum Build.VERSION.SDK_INT at which setSystemUiVisibility applies the per-model left
     * margin in reverse landscape.
     */
    public static final int BUILD_SDK_VERSION = 25;
    /**
     * Compared against Build.MODEL in setSystemUiVisibility. Only this model gets a left margin
     * equal to the portrait navigation bar height when the screen is in reverse landscape.
     */
    public static final String BUILD_MODEL_NEXUS_6P = "Nexus 6P";
    public static final String BUILD_VERSION_RELEASE = "7.1.1";

    /**
     * Audio delay in milliseconds. It is read from the audio-delay preference in loadUI, moved by
     * 100 per AV-sync button click, and shown in seconds with one decimal. For example, 1500 shows
     * as "1.5" followed by the sec string.
     */
    protected int mAVSyncAmount;

    /**
     * Screen-size mode passed to Listener.onScreenSizeMode. The button and toggleScreenSizeMode
     * cycle 0→1→2→3→0. Mode 4 is set only by screenSizeScaleBegin, and the next toggle turns it
     * into 0.
     */
    private int mScreenSizeMode = 0;
	
	/**
	 * Null until setSkinManager is called. While it is null, setBookmarkable and
	 * setTalkbackEnabled show the bookmark button without checking whether the skin enables the
	 * control bar.
	 */
	private SkinManager mSkinManager;
    /**
     * Set by setVideoView. updateViews reads it for a shown, non-live control, so it has to be set
     * before show() can get past that point.
     */
    private VideoView mVideoView;

    private Context mContext;
    private RelativeLayout mRootView;
    private View mMainView;
    private View mTitleBar;
    private LinearLayout mTimeBarLayer;
    private TimeBar mTimeBar;
    private TextView mTitle;
    protected TextView mAVSyncText;
    protected View mAVSyncView;
    private View mBrightLayout;
    private TextView mBrightString;

    private ImageView mBtnCaption;
    private ImageView mBtnBookmark;
    private ImageView mBtnScreenSize;
    private ImageView mBtnRepeat;
    private ImageView mBtnSound;
    private ImageView mBtnScreenRotateLock;
    private ImageView mBtnABRepeat;

    private View mLeftControlLayer;
    private View mCenterControlLayer;
    private View mRightControlLayer;

    private View mBtnRew;
    private ImageView mBtnPlayPause;
    private View mBtnFf;
    private ImageView mBtnPlayingRateUp;
    private TextView mPlayingRateText;
    private ImageView mBtnPlayingRateDown;
    private LinearLayout mCaptionListLayout;
    private RadioGroup mCaptionGroup;
    private ImageView mCapture;

    private RadioGroup mBookmarkKind;
    private List<String> mBookmarkLabels;
    private LinearLayout mBookmarkView;
    private TextView mBookmarkCountView;
    private BookmarkScrollView mBookmarkListView;
    private ImageView mBtnBookmarkAdd;
    private ImageView mBtnBookmarkRemove;

    /**
     * A negative value means the thumbnail width has not been computed yet. The first bitmap given
     * to setScreenShot or setSeekLabel fixes it from that bitmap's aspect ratio, and both
     * thumbnails reuse it afterwards. For example, height 120 and a 320x180 bitmap give
     * 120*320/180 = 213 under integer division.
     */
    private int mScreenShotWidth = -1;
    /**
     * Thumbnail height in pixels at the reference density. loadUI scales it once by mDensity /
     * DEFAULT_DENSITY.
     */
    private int mScreenShotHeight = 120;
    /**
     * Vertical distance in pixels between the touch point and the seek thumbnail in setSeekLabel.
     * It is scaled once in loadUI.
     */
    private int mSeekScreenShotGap = 50;

    private TextView mTextCaption;
    private View mVolumeLayout;
    private ImageView mVolumeView;
    private TextView mVolumeString;
    private View mSeekTimeLayer;
    private TextView mSeekTimeText;
    private TextView mSeekTimeAmountText;

    private RelativeLayout mScreenShotView;
    private ImageView mScreenShot;
    private TextView mScreenShotTime;

    private ImageView mCiView;
    private ImageView mNoTitleCiView;
    private ImageView mSoundOnlyImageView;

    private TextView mWaterMarkView;
    private TextView mLiveLabel;

    private RelativeLayout mSeekScreenShotView;
    private ImageView mSeekScreenShot;
    private TextView mSeekScreenShotTime;

    /**
     * Set both by setBookmarkable and by setBookmarkWritable. It gates the bookmark button and the
     * add/remove buttons in setBookmarkCount.
     */
    private boolean mBookmarkable;
	/**
	 * While true, hide() does nothing and the caption and bookmark buttons are kept gone, so the
	 * overlay stays reachable for accessibility.
	 */
	private boolean mTalkbackEnabled;
    
    private TextView mPlayerText;
    private TextView mCodecText;
    private TextView mResolutionText;
    private TextView mFrameRateText;

    private LinearLayout mLoadingView;
    private TextView mLoadingText;

    /**
     * True from show() until hide() completes. isShow() also requires both the caption list and
     * the bookmark panel to be closed.
     */
    private boolean mControlShow;
    /**
     * Last playback state, one of the MovieController STATE_ constants. It is written by
     * setPlayState and setState and read by updateViews.
     */
    private int mPlayState;
    private boolean mMute;
    private boolean mScreenRotateLock;

    /**
     * Read only in updateViews. While it is true, STATE_IDLE still leaves the center play controls
     * visible.
     */
    private boolean mCanReplay = true;

    /**
     * Set when the skin disables the control bar. updateViews then skips re-showing the left,
     * right and time-bar layers.
     */
    private boolean mControlHidden;
    /**
     * Starts true, as does mBookmarkHidden below, so the first show() lays out the normal controls
     * instead of returning early.
     */
    private boolean mCaptionHidden = true;
    private boolean mBookmarkHidden = true;
    /**
     * Delete-mode toggle of the bookmark panel, mirrored into the remove button's selected state.
     * Opening either panel resets it to false.
     */
    private boolean mSelectBookmarkRemove = false;

    /**
     * Taken from the skin. While true, setScreenShotEnabled ignores its argument.
     */
    private boolean mScreenShotHidden;
    private boolean mScreenShotExist;
    /**
     * Becomes true once a logo has been put into mNoTitleCiView. From then on, hiding the title
     * bar shows that logo view in its place.
     */
    private boolean mHasNoTitleCi;
    /**
     * Raw seekable flag from setSeekable. updateViews uses it to decide whether rewind and
     * fast-forward are visible.
     */
    private boolean mSeekable = true;

    private Listener mListener;
    private Resources mResources;
    private DisplayMetrics mDisplayMetrics;

    private boolean mRepeat;
    /**
     * A-B repeat state. It steps REPEAT_MODE_DISABLE → REPEAT_MODE_A → REPEAT_MODE_B →
     * REPEAT_MODE_DISABLE on each toggle.
     */
    private int mABRepeatMode;

    /**
     * mLive and mTimeShift are always set together by setLive. A live stream without time shift
     * hides the seek-related controls.
     */
    private boolean mLive;
    private boolean mTimeShift;
    /**
     * Cached title, so that loadUI can restore it into a freshly inflated title view.
     */
    private String mStrTitle;

    /**
     * The caption style fields below hold only fallbacks. The constructor overwrites them from
     * preferences before loadUI applies them to mTextCaption.
     */
    private int mCaptionColor = Color.WHITE;
    private int mCaptionSize = 12;
    private int mStrokeColor = Color.BLACK;
    /**
     * Used as the shadow radius of the caption text. When the stroke preference is off it is set
     * to 0, which turns the shadow outline off.
     */
    private float mStrokeWidth = 5.0f;

    /**
     * Created in the constructor, so it runs its callbacks on the constructing thread's Looper.
     * The hide runnables and the network logo result are posted here, so the controller must be
     * built on the UI thread.
     */
    private final Handler mHandler;
    /**
     * Posted by maybeStartHiding after SHOW_CONTROL_DURATION. It starts the fade; onAnimationEnd
     * for hideAnimation then calls hide().
     */
    private final Runnable startHidingRunnable = new Runnable() {
        @Override
        public void run() {
            startHiding();
        }
    };

    /**
     * One animation instance is shared by every control layer. onAnimationEnd recognises it by
     * identity and calls hide().
     */
    private final Animation hideAnimation;

    /**
     * Fades the volume label only if it is still visible. The end of volumeHideAnimation then sets
     * the label to GONE.
     */
    private final Runnable startVolumeHidingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVolumeLayout.getVisibility() == View.VISIBLE) {
                mVolumeLayout.startAnimation(volumeHideAnimation);
            }
        }
    };
    /**
     * Separate instances from hideAnimation so that onAnimationEnd can tell by reference which
     * overlay finished. Ending this one hides only the volume label.
     */
    private final Animation volumeHideAnimation;

    private final Runnable startBrightHidingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBrightLayout.getVisibility() == View.VISIBLE) {
                mBrightLayout.startAnimation(brightHideAnimation);
            }
        }
    };
    /**
     * The brightness counterpart of volumeHideAnimation. When it ends, only mBrightLayout is
     * hidden.
     */
    private final Animation brightHideAnimation;

	/**
	 * The last current and total times applied in setTimes. The live-label update is skipped when
	 * neither has changed.
	 */
	private int mTimeBarCurrentTime;
	private int mTimeBarTotalTime;

	/**
	 * Accepts the flag and ignores it; this controller has no 360-degree UI.
	 */
	@Override
	public void supportVR360(boolean support) {}

	/**
	 * The order of steps matters. loadUI reads mDensity, mSmallestScreenWidthDp and the caption
	 * style, so these are set first. The sensor manager and the baseline orientation are set up
	 * before attachMediaController registers the sensor listener. When attach is false, the caller
	 * must call attachMediaController later to put the overlay on screen.
	 */
	public MovieControllerLand(Context context,
			RelativeLayout rootView, boolean attach) {
		mContext = context;
		mResources = context.getResources();
		mDisplayMetrics = mResources.getDisplayMetrics();
		mRootView = rootView;
		mABRepeatMode = REPEAT_MODE_DISABLE;

		mHandler = new Handler();

		hideAnimation = AnimationUtils.loadAnimation(context,
                R.anim.player_out);
		hideAnimation.setAnimationListener(this);

		volumeHideAnimation = AnimationUtils.loadAnimation(context,
				R.anim.player_out);
		volumeHideAnimation.setAnimationListener(this);

		brightHideAnimation = AnimationUtils.loadAnimation(context,
				R.anim.player_out);
		brightHideAnimation.setAnimationListener(this);

        mDensity = context.getResources().getDisplayMetrics().density;
        // smallestScreenWidthDp is read inside a catch for Error. If the read fails the value
        // stays 0, which is below 600, so the bookmark add and remove buttons get the compact 24dp
        // size.
        try {
            mSmallestScreenWidthDp = context
                    .getResources().getConfiguration().smallestScreenWidthDp;
        } catch (Error e) {}

		SharedPreferences preferences = PreferenceManager.
				getDefaultSharedPreferences(mContext);
		Resources resources = mContext.getResources();
		mCaptionColor = preferences.getInt(
				resources.getString(R.string.preference_caption_color_key),
				resources.getColor(R.color.default_caption_color));
		mCaptionSize = preferences.getInt(
				resources.getString(R.string.preference_caption_size_key),
				resources.getInteger(R.integer.default_caption_size));
		mStrokeColor = preferences.getInt(
				resources.getString(R.string.preference_stroke_color_key),
				resources.getColor(R.color.default_stroke_color));
		// When the stroke preference is off, the shadow radius becomes 0 and the caption is drawn
		// without an outline.
		if (preferences.getBoolean(
				resources.getString(R.string.preference_stroke_key),
				resources.getBoolean(R.bool.default_stroke)) == false) {
			mStrokeWidth = 0.0f;
		}

        int resourceId = 0;

        // Looks up the framework's status bar dimension by name. getIdentifier returns 0 when the
        // name does not exist, so the height then stays 0 and setSystemUiVisibility applies no top
        // offset.
        resourceId = mResources.getIdentifier("status_bar_height", "dimen","android");
        if (resourceId > 0) {
            mStatusBarHeight = mResources.getDimensionPixelSize(resourceId);
        }

        resourceId = mResources.getIdentifier("navigation_bar_height", "dimen","android");
        if (resourceId > 0) {
            mNavigationBarPortraitHeight = mResources.getDimensionPixelSize(resourceId);
        }

        resourceId = mResources.getIdentifier("navigation_bar_height_landscape", "dimen","android");
        if (resourceId > 0) {
            mNavigationBarLandscapeHeight = mResources.getDimensionPixelSize(resourceId);
        }
        
		// The orientation recorded here is the baseline that the sensor listener compares against,
		// so only a real change triggers a relayout.
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mOrientationType = getScreenOrientation();
		
		loadUI();

		if (attach == true) {
			attachMediaController();
		}
	}

	/**
	 * The four setters below fill the debug text fields. For example, setResolutionText(1920,
	 * 1080) shows "1920x1080" and setFrameRateText(30000, 1001) shows "30000/1001". Their
	 * container is made visible only when Log.isDebug().
	 */
	@Override
	public void setCodecText(String text) {
		mCodecText.setText(text);
	}

	@Override
	public void setResolutionText(int width, int height) {
		mResolutionText.setText(String.format("%dx%d", width, height));
	}

	@Override
	public void setFrameRateText(int numerator, int denominator) {
		mFrameRateText.setText(String.format("%d/%d", numerator, denominator));
	}

	@Override
	public void setPlayerTypeText(String text) {
		mPlayerText.setText(text);
	}

	/**
	 * The caption button is shown only when at least one caption entry exists and talkback is off.
	 * The bookmark button is shown only when bookmarking is allowed, talkback is off, and either
	 * there is no skin or the skin enables the control bar. If the skin disables the control bar,
	 * the bookmark button is left as it is.
	 */
	@Override
	public void setTalkbackEnabled(boolean enabled) {
		mTalkbackEnabled = enabled;
		if (mCaptionGroup.getChildCount() > 0 && !mTalkbackEnabled) {
			mBtnCaption.setVisibility(View.VISIBLE);
		} else {
			mBtnCaption.setVisibility(View.GONE);
		}

        if (mBookmarkable && !mTalkbackEnabled) {
            if (mSkinManager == null) {
                mBtnBookmark.setVisibility(View.VISIBLE);
            } else if (mSkinManager.getControlbarEnable()) {
                mBtnBookmark.setVisibility(View.VISIBLE);
            }
        } else {
            mBtnBookmark.setVisibility(View.GONE);
        }
	}

	/**
	 * Also false while either panel is open, so state refreshes and orientation relayouts leave
	 * the panels alone.
	 */
	@Override
	public boolean isShow() {
		return mControlShow && mBookmarkHidden && mCaptionHidden;
	}

	private boolean isLive() {
		return mLive;
	}

    /**
     * Failures to register the sensor are printed and ignored, so the overlay still attaches. The
     * view is removed before it is added so that a second attach does not add a view that already
     * has a parent. It starts in immersive full-screen layout with the controls hidden.
     */
    @Override
    public void attachMediaController() {
        try {
            mSensorManager.registerListener(mSensorManagerEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }catch(Exception e) {
            e.printStackTrace();
        }
        mRootView.removeView(mMainView);
        mRootView.addView(mMainView, LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        setSystemUiVisibility(false);
    }

    /**
     * Unregisters the sensor listener first, so no orientation messages arrive for a detached
     * view, then takes the overlay out of the root.
     */
    @Override
    public void detachMediaController() {
        try {
            mSensorManager.unregisterListener(mSensorManagerEventListener);
        }catch(Exception e) {
            e.printStackTrace();
        }

        mRootView.removeView(mMainView);
    }

    /**
     * Inflates the layout without attaching it to the root, because attachMediaController does the
     * adding. It looks up and wires every child, then reapplies the cached title, play state and
     * mute. The TimeBar is built here with mTimeBarListener; that field initializer runs before
     * the constructor body, so the listener is already non-null.
     */
    @SuppressLint("ClickableViewAccessibility")
	private void loadUI() {

		if (mMainView != null) {
			mRootView.removeView(mMainView);
		}
		mMainView = LayoutInflater.from(mContext).inflate(R.layout.movie_control_land, mRootView, false);

        // Passes each layout change of the overlay to the listener, so the host can reposition
        // content that depends on the overlay's bounds.
        mMainView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mListener != null) {
                    mListener.onLayoutChange(view, left, top, right, bottom);
                }
            }
        });

		mTitleBar = mMainView.findViewById(R.id.title_layout);
		mLiveLabel = (TextView) mMainView.findViewById(R.id.live);
		mTitle = (TextView) mMainView.findViewById(R.id.title);

		mAVSyncView = mMainView.findViewById(R.id.av_sync_layout);
		mBtnAVSyncMinus = mMainView.findViewById(R.id.btn_av_sync_minus);
		mBtnAVSyncMinus.setOnClickListener(this);
        mBtnAVSyncPlus = mMainView.findViewById(R.id.btn_av_sync_plus);
		mBtnAVSyncPlus.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
        // The saved audio delay is rendered as seconds with one decimal. For example, -300 shows
        // as "-0.3" followed by the sec string.
        mAVSyncAmount = preferences.getInt(mResources.getString(R.string.preference_audio_delay_key), 0);

		mAVSyncText = (TextView) mMainView.findViewById(R.id.av_sync_text);
		String str = String.format("%1.1f%s", mAVSyncAmount / 1000.0, mResources.getString(R.string.sec));
		mAVSyncText.setText(str);

		mBtnCaption = (ImageView) mMainView.findViewById(R.id.btn_caption);
		mBtnCaption.setOnClickListener(this);
		mBtnBookmark = (ImageView) mMainView.findViewById(R.id.btn_bookmark);
		mBtnBookmark.setOnClickListener(this);
		mCapture = (ImageView) mMainView.findViewById(R.id.btn_capture);
		mCapture.setOnClickListener(this);
		// The capture button starts hidden and nothing in this class shows it, so onScreenCapture
		// is reached only if the layout or a caller makes the button visible.
		mCapture.setVisibility(View.GONE);

		mBtnSound = (ImageView) mMainView.findViewById(R.id.btn_vol_mute);
		mBtnSound.setOnClickListener(this);
		mBtnScreenSize = (ImageView) mMainView.findViewById(R.id.btn_screen_size);
		mBtnScreenSize.setOnClickListener(this);

        mLeftControlLayer = mMainView.findViewById(R.id.left_control_layout);
		mBtnScreenRotateLock = (ImageView) mMainView.findViewById(R.id.btn_rotate_lock);
		mBtnScreenRotateLock.setOnClickListener(this);

        mBtnABRepeat = (ImageView) mMainView.findViewById(R.id.btn_ab_repeat);
		mBtnABRepeat.setOnClickListener(this);
        mBtnRepeat = (ImageView) mMainView.findViewById(R.id.btn_repeat);
		mBtnRepeat.setOnClickListener(this);

        mCenterControlLayer = mMainView.findViewById(R.id.center_control_layout);
		mBtnRew = mMainView.findViewById(R.id.btn_rew);
		mBtnRew.setOnClickListener(this);
        mBtnFf = mMainView.findViewById(R.id.btn_ff);
		mBtnFf.setOnClickListener(this);
		// The seek-interval preference, with a default of 10, is shown only as the label on the
		// rewind and fast-forward buttons. The seek itself is carried out by the listener's onRew
		// and onFf.
		int seekInterval = preferences.getInt(
				mResources.getString(R.string.preference_seek_interval_key), 10);
		TextView text_rew = (TextView) mMainView.findViewById(R.id.btn_rew_str);
		text_rew.setText(String.valueOf(seekInterval));
		TextView text_ff = (TextView) mMainView.findViewById(R.id.btn_ff_str);
		text_ff.setText(String.valueOf(seekInterval));
		mBtnPlayPause = (ImageView) mMainView.findViewById(R.id.btn_play_pause);
		mBtnPlayPause.setOnClickListener(this);

        mRightControlLayer = mMainView.findViewById(R.id.right_control_layout);
        mBtnPlayingRateUp = (ImageView) mMainView.findViewById(R.id.btn_rate_up);
		mBtnPlayingRateUp.setOnClickListener(this);
		mPlayingRateText = (TextView) mMainView.findViewById(R.id.current_rate);
		mPlayingRateText.setOnClickListener(this);
        mBtnPlayingRateDown = (ImageView) mMainView.findViewById(R.id.btn_rate_down);
		mBtnPlayingRateDown.setOnClickListener(this);

		mTimeBarLayer = (LinearLayout) mMainView.findViewById(R.id.timeline_layout);
		mTimeBar = new TimeBar(mContext, mTimeBarListener);
		mTimeBarLayer.addView(mTimeBar, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		
		mBookmarkView = (LinearLayout) mMainView.findViewById(R.id.bookmark_list_layout);
		mBookmarkView.setVisibility(View.GONE);
		mBookmarkKind = (RadioGroup) mBookmarkView.findViewById(R.id.bookmark_kind);
		mBookmarkKind.setOnCheckedChangeListener(this);
		mBookmarkCountView = (TextView) mBookmarkView.findViewById(R.id.bookmark_count);
		mBookmarkListView = (BookmarkScrollView) mBookmarkView.findViewById(R.id.bookmark_list);
		mBookmarkListView.setOnItemClickListener(this);
		LinearLayout layout = (LinearLayout) mBookmarkView.findViewById(R.id.bookmark_list_layer);
		mBookmarkListView.setLayout(layout);

		mBtnBookmarkAdd = (ImageView) mBookmarkView.findViewById(R.id.bookmark_add);
		// On screens narrower than 600dp, the add and remove buttons are forced to 24dp squares,
		// for example 72 pixels each at density 3.0. The same applies to the remove button below.
		if(mSmallestScreenWidthDp < 600) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnBookmarkAdd
					.getLayoutParams();
			params.width = (int) (24.0f * mDensity);
			params.height = (int) (24.0f * mDensity);
			mBtnBookmarkAdd.setLayoutParams(params);
		}
		mBtnBookmarkAdd.setOnClickListener(this);
		mBtnBookmarkAdd.setVisibility(View.GONE);

		mBtnBookmarkRemove = (ImageView) mBookmarkView.findViewById(R.id.bookmark_delete);
		if(mSmallestScreenWidthDp < 600) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnBookmarkRemove
					.getLayoutParams();
			params.width = (int) (24.0f * mDensity);
			params.height = (int) (24.0f * mDensity);
			mBtnBookmarkRemove.setLayoutParams(params);
		}
		mBtnBookmarkRemove.setOnClickListener(this);
		mBtnBookmarkRemove.setVisibility(View.GONE);

		// When the caption background preference is on, the caption gets the default background
		// color; otherwise the background is transparent.
		boolean bgColor = preferences.getBoolean(mContext.getResources()
				.getString(R.string.preference_caption_bg_color_key), false);

		mTextCaption = (TextView) mMainView.findViewById(R.id.caption_string);
		mTextCaption.setTextColor(mCaptionColor);
		mTextCaption.setTextSize(mCaptionSize);
		mTextCaption.setShadowLayer(mStrokeWidth, 0, 0, mStrokeColor);
		if (bgColor == true) {
			mTextCaption.setBackgroundColor(mContext.getResources().getColor(
					R.color.default_caption_bg_color));
		} else {
			mTextCaption.setBackgroundColor(Color.TRANSPARENT);
		}
		mTextCaption.setText("");

		mSeekTimeLayer = mMainView.findViewById(R.id.seek_time_layer);
		mSeekTimeText = (TextView) mMainView.findViewById(R.id.seek_time_text);
		mSeekTimeAmountText = (TextView) mMainView.findViewById(R.id.seek_time_amount);

		mCaptionListLayout = (LinearLayout) mMainView.findViewById(R.id.caption_list_layout);
        mCaptionListLayout.setVisibility(View.GONE);
		mCaptionGroup = (RadioGroup) mCaptionListLayout.findViewById(R.id.caption_list);
        mCaptionGroup.setOnCheckedChangeListener(this);

		mScreenShotView = (RelativeLayout) mMainView.findViewById(R.id.screenshot_layout);
		mScreenShot = (ImageView) mScreenShotView.findViewById(R.id.screenshot_thumbnail);
		mScreenShotTime = (TextView) mScreenShotView.findViewById(R.id.screenshot_time);

		mVolumeLayout = mMainView.findViewById(R.id.volume_layout);
		mVolumeView = (ImageView)mMainView.findViewById(R.id.volume_view);
		mVolumeString = (TextView)mMainView.findViewById(R.id.volume_string);

		mBrightLayout = mMainView.findViewById(R.id.bright_layout);
		mBrightString = (TextView)mMainView.findViewById(R.id.bright_string);

		// Sizes in this class are tuned for density 1.5 and scaled by this ratio. At density 3.0,
		// scale = 2.0.
		float scale = mDensity / DEFAULT_DENSITY;

		// The seek-thumbnail views, positioned by setSeekLabel next to the touch point while the
		// user drags.
		mSeekScreenShotView = (RelativeLayout) mMainView.findViewById(R.id.seek_thumbnail_layout);
		mSeekScreenShot = (ImageView) mSeekScreenShotView.findViewById(R.id.seek_thumbnail);
		mSeekScreenShotTime = (TextView)mSeekScreenShotView.findViewById(R.id.seek_thumbnail_time);

		// Compound assignment to an int truncates. At density 2.0, scale is about 1.3333, so the gap
		// becomes 66 rather than 66.67 and the height (next line) becomes 160. loadUI runs only
		// from the constructor, so the scaling is applied once per instance.
		mSeekScreenShotGap *= scale;

		mScreenShotHeight *= scale;

		mCiView = (ImageView)mMainView.findViewById(R.id.ci);
        mNoTitleCiView = (ImageView)mMainView.findViewById(R.id.no_title_ci);
		mWaterMarkView = (TextView)mMainView.findViewById(R.id.water_mark);
		mSoundOnlyImageView = (ImageView)mMainView.findViewById(R.id.sound_only);

		// The debug panel is made visible only in debug builds; otherwise it keeps the visibility
		// set in the layout.
		View debugLayout = mMainView.findViewById(R.id.debug_layout);
		if (Log.isDebug()) {
			debugLayout.setVisibility(View.VISIBLE);
		}

		mPlayerText = (TextView) mMainView.findViewById(R.id.player_text);
		mCodecText = (TextView) mMainView.findViewById(R.id.codec_text);
		mResolutionText = (TextView) mMainView.findViewById(R.id.resolution_text);
		mFrameRateText = (TextView) mMainView.findViewById(R.id.frame_rate_text);

		mLoadingView = (LinearLayout) mMainView.findViewById(R.id.loading_layout);
		mLoadingText = (TextView) mMainView.findViewById(R.id.loading_text);

		// Restores state that may have been set before this inflation. The title is cached in
		// mStrTitle, and the play state and mute are pushed back into the new views.
		if (mStrTitle != null && mTitle != null) {
			mTitle.setText(mStrTitle);
		}
		setPlayState(mPlayState);
		setMute(mMute);
	}

	/**
	 * Refreshes the visible controls, marks them shown, notifies the listener, restarts the
	 * auto-hide timer and shrinks the overlay below the status bar. Everything runs inside one
	 * try, so an exception in updateViews or a missing listener is printed and skips the remaining
	 * steps, including setting mControlShow.
	 */
	@Override
	public void show() {
		try {
			updateViews();
			mControlShow = true;
			mListener.onShown();
			maybeStartHiding();
			setSystemUiVisibility(true);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while talkback is on or either panel is open. The center layer becomes
	 * INVISIBLE rather than GONE, so it keeps its space, and the overlay returns to immersive full
	 * screen.
	 */
	@Override
	public void hide() {
		if (mTalkbackEnabled == false && mBookmarkHidden && mCaptionHidden) {
			mAVSyncView.setVisibility(View.GONE);
			mTitleBar.setVisibility(View.GONE);
			mLeftControlLayer.setVisibility(View.GONE);
			mCenterControlLayer.setVisibility(View.INVISIBLE);
			mRightControlLayer.setVisibility(View.GONE);
			mSeekTimeLayer.setVisibility(View.GONE);

			mTimeBarLayer.setVisibility(View.GONE);
			mBookmarkView.setVisibility(View.GONE);
			mCaptionListLayout.setVisibility(View.GONE);
			if(mHasNoTitleCi) {
                mNoTitleCiView.setVisibility(View.VISIBLE);
			}
			mControlShow = false;

			if (mListener != null) {
				mListener.onHidden();
			}
			setSystemUiVisibility(false);
		}
	}

	/**
	 * Returns early while a panel is open, so it never overrides the caption list or the bookmark
	 * layout.
	 */
	private void updateViews() {
        if (!mBookmarkHidden || !mCaptionHidden) {
            return;
        }

		mTitleBar.setVisibility(View.VISIBLE);

		if (mBookmarkHidden == true && mCaptionHidden == true) {
			if (mAVSyncVisible == true) {
				mAVSyncView.setVisibility(View.VISIBLE);
			}
            mNoTitleCiView.setVisibility(View.INVISIBLE);

			// The left, center-side and right layers are re-shown only when the skin has not
			// disabled the control bar.
			if (mControlHidden == false) {
				if (mLeftControlLayer != null) {
					mLeftControlLayer.setVisibility(View.VISIBLE);
				}

				// Live without time shift hides rewind, fast-forward and the time bar, and keeps
				// the repeat buttons INVISIBLE so the row keeps its spacing. Live with time shift
				// behaves like a seekable file. Live streams never show the playback-rate layer.
				if (mLive == true) {
					if (mTimeShift) {
						if (mSeekable) {
							mBtnRew.setVisibility(View.VISIBLE);
							mBtnFf.setVisibility(View.VISIBLE);
						} else {
							mBtnRew.setVisibility(View.GONE);
							mBtnFf.setVisibility(View.GONE);
						}
						mBtnABRepeat.setVisibility(View.VISIBLE);
						mBtnRepeat.setVisibility(View.VISIBLE);
						mTimeBarLayer.setVisibility(View.VISIBLE);
					} else {
                        mBtnRew.setVisibility(View.GONE);
                        mBtnFf.setVisibility(View.GONE);
						mBtnABRepeat.setVisibility(View.INVISIBLE);
						mBtnRepeat.setVisibility(View.INVISIBLE);
						mTimeBarLayer.setVisibility(View.GONE);
					}
					mRightControlLayer.setVisibility(View.GONE);
				} else {
                    if (mSeekable) {
                        mBtnRew.setVisibility(View.VISIBLE);
                        mBtnFf.setVisibility(View.VISIBLE);
                    } else {
                        mBtnRew.setVisibility(View.GONE);
                        mBtnFf.setVisibility(View.GONE);
                    }
                    mBtnABRepeat.setVisibility(View.VISIBLE);
					mBtnRepeat.setVisibility(View.VISIBLE);

                    // The playback-rate controls are shown only when the video view reports rate
                    // control. Otherwise they become INVISIBLE, which keeps the layout width.
                    if (mVideoView.supportPlaybackrateControl() == true) {
                        mRightControlLayer.setVisibility(View.VISIBLE);
                    } else {
                        mRightControlLayer.setVisibility(View.INVISIBLE);
                    }
                    mTimeBarLayer.setVisibility(View.VISIBLE);
				}
			}

			// states 1 and 6 are the buffering states (see setPlayState)
			if (mPlayState == STATE_PREPARING || mPlayState == STATE_BUFFERING_START) {
				mLoadingView.setVisibility(View.VISIBLE);
			} else {
				mLoadingView.setVisibility(View.INVISIBLE);
				// Only STATE_PAUSED shows the play icon; every other non-buffering state shows the
				// pause icon.
				mBtnPlayPause.setBackgroundResource(mPlayState == STATE_PAUSED ?
								R.drawable.btn_play : R.drawable.btn_pause);
				mBtnPlayPause.setContentDescription(
						mResources.getString(mPlayState == STATE_PAUSED ?
										R.string.talkback_play : R.string.talkback_pause));
				// The center controls are hidden after an error, or when idle while replay is off.
				mCenterControlLayer.setVisibility(
						mPlayState == STATE_ERROR
						|| (mPlayState == STATE_IDLE &&
						mCanReplay == false) ?
						View.INVISIBLE : View.VISIBLE);
				mSeekTimeLayer.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Removes any pending hide and detaches animations from each control layer, so nothing fades
	 * while the user is interacting or a panel is open.
	 */
	private void cancelHiding() {
		mHandler.removeCallbacks(startHidingRunnable);
		mAVSyncView.setAnimation(null);
		mTitleBar.setAnimation(null);
		mLeftControlLayer.setAnimation(null);
		mCenterControlLayer.setAnimation(null);
		mRightControlLayer.setAnimation(null);
		mScreenShotView.setAnimation(null);
		mTimeBarLayer.setAnimation(null);

	}

	/**
	 * Restarts the auto-hide timer. It cancels first, so repeated calls only push the deadline
	 * back instead of queuing several fades.
	 */
	private void maybeStartHiding() {
		cancelHiding();
		mHandler.postDelayed(startHidingRunnable, SHOW_CONTROL_DURATION);
	}

	/**
	 * The volume and brightness labels exclude each other: showing volume cancels and hides
	 * brightness. maybeStartBrightHiding below does the reverse.
	 */
	private void maybeStartVolumeHiding() {
		mHandler.removeCallbacks(startVolumeHidingRunnable);
		mVolumeLayout.setAnimation(null);
		mHandler.removeCallbacks(startBrightHidingRunnable);
		mBrightLayout.setAnimation(null);
		mBrightLayout.setVisibility(View.GONE);
		mHandler.postDelayed(startVolumeHidingRunnable, SHOW_INFO_DURATION);
	}

	private void maybeStartBrightHiding() {
		mHandler.removeCallbacks(startVolumeHidingRunnable);
		mVolumeLayout.setAnimation(null);
		mVolumeLayout.setVisibility(View.GONE);
		mHandler.removeCallbacks(startBrightHidingRunnable);
		mBrightLayout.setAnimation(null);
		mHandler.postDelayed(startBrightHidingRunnable, SHOW_INFO_DURATION);
	}

	/**
	 * Only visible views are animated, so layers that are already gone do not fade in and out
	 * again.
	 */
	private void startHideAnimation(View view) {
		if (view.getVisibility() == View.VISIBLE) {
			view.startAnimation(hideAnimation);
		}
	}

	/**
	 * The title bar fades only when both panels are closed, and then the logo that goes without a
	 * title takes its place. The other layers fade in every case.
	 */
	private void startHiding() {
		if (mBookmarkHidden && mCaptionHidden) {
			startHideAnimation(mTitleBar);
			if(mHasNoTitleCi) {
                mNoTitleCiView.setVisibility(View.VISIBLE);
			}
		}
		startHideAnimation(mAVSyncView);
		startHideAnimation(mLeftControlLayer);
		startHideAnimation(mCenterControlLayer);
		startHideAnimation(mRightControlLayer);
		startHideAnimation(mScreenShotView);
		startHideAnimation(mTimeBarLayer);
	}

	/**
	 * Unlike setPlayState, this does not touch the loading view. It only re-runs show() when the
	 * overlay is currently shown, so hidden controls stay hidden.
	 */
	public void setState(int state) {
		mPlayState = state;
		if (isShow() == true) {
			show();
		}
	}

	/**
	 * Tells the three animations apart by reference. The control fade ends in hide(); the volume
	 * and brightness fades only set their own label to GONE.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == hideAnimation) {
			hide();
		} else if (animation == volumeHideAnimation) {
			mVolumeLayout.setVisibility(View.GONE);
		} else if (animation == brightHideAnimation) {
			mBrightLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * Each action goes through the listener, so clicks before setListener have no effect.
	 * Afterwards, the auto-hide timer restarts if both panels are closed. Branches that already
	 * called maybeStartHiding simply reset the timer again.
	 */
	@Override
	public void onClick(View view) {
		if (mListener != null) {
            // The live label is clickable only while setTimes has it registered, which happens
            // when playback is behind the live edge. The click asks the listener to return to
            // live.
            if (view == mLiveLabel) {
                mListener.onTimeShiftOff();
			} else if (view == mBtnAVSyncMinus || view == mBtnAVSyncPlus) {
				// Each click moves the delay by 100 ms. For example, 0 followed by one minus click
				// gives -100, shown as "-0.1", and onAudioDelay(-100) is sent.
				if (view == mBtnAVSyncMinus) {
					mAVSyncAmount -= 100;
				} else {
                    mAVSyncAmount += 100;
				}
				String str = String.format("%1.1f%s", mAVSyncAmount / 1000.0,
						mResources.getString(R.string.sec));
				mAVSyncText.setText(str);
				mListener.onAudioDelay(mAVSyncAmount);
            }
			else if (view == mBtnCaption) {
				if (mCaptionHidden) {
					showCaptionList();
				} else {
					hideCaptionList();
				}
            } else if(view == mBtnBookmark) {
            	if (mBookmarkHidden) {
            		showBookmark();
            	} else {
            		hideBookmark();
            	}
			} else if(view == mBtnSound) {
                maybeStartHiding();
                mListener.onToggleMute();
			} else if(view == mBtnScreenSize) {
                // Same cycle as toggleScreenSizeMode. Mode 4, set by screenSizeScaleBegin, returns
                // to 0.
                if(mScreenSizeMode == 0) {
                    mScreenSizeMode = 1;
                    mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fullscreen_stretch);
					mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_full_stretch));
                } else if(mScreenSizeMode == 1) {
                    mScreenSizeMode = 2;
                    mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_realsize);
					mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_original));
                } else if(mScreenSizeMode == 2) {
                    mScreenSizeMode = 3;
                    mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fit);
					mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_fit));
                } else if(mScreenSizeMode == 3) {
                    mScreenSizeMode = 0;
                    mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fullscreen);
					mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_full));
				} else if(mScreenSizeMode == 4) {
                    mScreenSizeMode = 0;
                    mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fullscreen);
					mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_full));
				}
				mListener.onScreenSizeMode(mScreenSizeMode);
                maybeStartHiding();
			} else if(view == mBtnScreenRotateLock) {
                mScreenRotateLock = !mScreenRotateLock;
				if (mScreenRotateLock) {
					mBtnScreenRotateLock.setBackgroundResource(R.drawable.rotation_lock_on);
					mBtnScreenRotateLock.setContentDescription(mResources.getString(R.string.talkback_rotation_lock));
				} else {
					mBtnScreenRotateLock.setBackgroundResource(R.drawable.rotation_lock);
					mBtnScreenRotateLock.setContentDescription(mResources.getString(R.string.talkback_rotation_lock_off));
				}
				mListener.onScreenRotateLock(mScreenRotateLock);
                maybeStartHiding();
            } else if(view == mBtnABRepeat) {
				// Toggle mode : P->A->B->P
				if(mABRepeatMode == REPEAT_MODE_DISABLE) {
					// Each press advances one step in the A-B cycle and updates the icon and
					// talkback text to match before the listener is told the new mode.
					mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab_a);
					mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat_start));
					mABRepeatMode = REPEAT_MODE_A;
				} else if(mABRepeatMode == REPEAT_MODE_A) {
					mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab_b);
					mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat_end));
					mABRepeatMode = REPEAT_MODE_B;
				} else if(mABRepeatMode == REPEAT_MODE_B) {
					mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab);
					mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat));
					mABRepeatMode = REPEAT_MODE_DISABLE;
				}
				
				mListener.onRepeatAB(mABRepeatMode);
				maybeStartHiding();
            } else if (view == mBtnRepeat) {
            	// Flips single-item repeat and swaps the icon and talkback text before onRepeat
            	// gets the new value.
            	mRepeat = !mRepeat;
				if (mRepeat) {
					mBtnRepeat.setBackgroundResource(R.drawable.repeat_on);
					mBtnRepeat.setContentDescription(mResources.getString(R.string.talkback_repeat_on));
				} else {
					mBtnRepeat.setBackgroundResource(R.drawable.repeat);
					mBtnRepeat.setContentDescription(mResources.getString(R.string.talkback_repeat_off));
				}
				mListener.onRepeat(mRepeat);
				maybeStartHiding();
			}
			else if(view == mBtnRew) {
				mListener.onRew();
				maybeStartHiding();
			}
			else if(view == mBtnPlayPause) {
				mListener.onPlayPause();
				maybeStartHiding();
			}
			else if(view == mBtnFf) {
				mListener.onFf();
				maybeStartHiding();
			}
			else if(view == mBtnPlayingRateUp) {
				// The rate buttons send a step of +1 or -1, and tapping the rate text sends 0. The
				// listener turns these into an actual rate and reports it back through
				// setPlayingRateText.
				mListener.onPlayingRate(+1);
				maybeStartHiding();
			}
			else if(view == mPlayingRateText) {
				mListener.onPlayingRate(0);
				maybeStartHiding();
			}
			else if(view == mBtnPlayingRateDown) {
				mListener.onPlayingRate(-1);
				maybeStartHiding();
			}
			else if(view == mCapture) {
                mListener.onScreenCapture();
			} else if(view == mBtnBookmarkAdd) {
				mListener.onBookmarkAdd();
			} else if(view == mBtnBookmarkRemove) {
				// Toggles delete mode for the bookmark list and mirrors it into the remove
				// button's selected state. The listener decides how the list reacts.
				mSelectBookmarkRemove = !mSelectBookmarkRemove;
				mBtnBookmarkRemove.setSelected(mSelectBookmarkRemove);
				mListener.onBookmarkRemoveView();
			}
		}
		
		// Runs whether or not a listener is set, so any click restarts the hide timer while no
		// panel is open.
		if (mBookmarkHidden && mCaptionHidden) {
			maybeStartHiding();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Passes the row index of the tapped bookmark to the listener, which performs the seek.
		mListener.onBookmarkSeek(position);
	}

	@Override
	public void setTitle(String title) {
		// The title is also cached, so loadUI can reapply it to a newly inflated view.
		if (mTitle != null) {
			mTitle.setText(title);
		}
		mStrTitle = title;
	}

	@Override
	public void setPlayState(int state) {
		// The loading view is shown for preparing, buffering start and idle, and hidden for the
		// six settled states. Any other value leaves it unchanged. The play/pause icon is not
		// changed here; setPlaying or a later updateViews does that.
		mPlayState = state;
		switch (mPlayState) {
		case STATE_PREPARING:
		case STATE_BUFFERING_START:
			mLoadingText.setText(R.string.buffering_str);
			mLoadingView.setVisibility(View.VISIBLE);
			break;

		case STATE_ERROR:
		case STATE_PREPARED:
		case STATE_PLAYING:
		case STATE_PAUSED:
		case STATE_PLAYBACK_COMPLETED:
		case STATE_BUFFERING_END:
			mLoadingView.setVisibility(View.GONE);
			break;

		case STATE_IDLE:
			mLoadingView.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void setTimes(int currentTime, int cacheTime, int totalTime, int estimatedStartTime, int estimatedEndTime) {
        // Only the current and total times reach the TimeBar; the cache and estimated times are
        // dropped. With time shift on, being exactly at the end (current == total) means live: the
        // label gets the round_red background and stops taking clicks. Any earlier position gives
        // the round_gray background and makes the label clickable.
        mTimeBar.setTime(currentTime, 0, totalTime, 0, 0);
		if (mTimeShift && (mTimeBarCurrentTime != currentTime || mTimeBarTotalTime != totalTime)) {
			if (currentTime == totalTime) {
				mLiveLabel.setBackgroundResource(R.drawable.round_red);
				mLiveLabel.setOnClickListener(null);
			} else {
				mLiveLabel.setBackgroundResource(R.drawable.round_gray);
				mLiveLabel.setOnClickListener(this);
			}
			mTimeBarCurrentTime = currentTime;
			mTimeBarTotalTime = totalTime;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void setBookmarkAdapter(ArrayAdapter adapter) {
		// The list shows whatever adapter the caller supplies, and taps on its rows come back
		// through onItemClick.
		mBookmarkListView.setAdapter(adapter);
	}

	@Override
	public void setBookmarkSelected(int position) {
		mBookmarkListView.setSelected(position);
	}

	@Override
	public void setMute(boolean mute) {
		// The flag is kept so that loadUI can restore the icon after re-inflation.
		mMute = mute;
		if (mute == true) {
			mBtnSound.setBackgroundResource(R.drawable.vol_mute_am);
			mBtnSound.setContentDescription(mResources.getString(R.string.talkback_mute));
		} else {
			mBtnSound.setBackgroundResource(R.drawable.vol_am);
			mBtnSound.setContentDescription(mResources.getString(R.string.talkback_unmute));
		}
	}

	/**
	 * Cancels auto-hide so the list stays open and hides the control layers. It also closes the
	 * bookmark panel and notifies onBookmarkHidden, and clears delete mode, because only one panel
	 * may be open at a time.
	 */
	private void showCaptionList() {
		cancelHiding();
        mLeftControlLayer.setVisibility(View.GONE);
		mCenterControlLayer.setVisibility(View.INVISIBLE);
		mRightControlLayer.setVisibility(View.GONE);
		mTimeBarLayer.setVisibility(View.GONE);
		mCaptionListLayout.setVisibility(View.VISIBLE);
		mCaptionHidden = false;
		mBtnCaption.setSelected(true);
        mBookmarkView.setVisibility(View.GONE);
        mBookmarkHidden = true;
		mBtnBookmark.setSelected(false);

        if (mListener != null) {
            mListener.onBookmarkHidden();
        }

        mSelectBookmarkRemove = false;
        mBtnBookmarkRemove.setSelected(mSelectBookmarkRemove);
	}

	/**
	 * show() brings the controls back and restarts the auto-hide timer. It relies on
	 * mCaptionHidden already being true, otherwise updateViews would return early.
	 */
	private void hideCaptionList() {
        mCaptionListLayout.setVisibility(View.GONE);
		mCaptionHidden = true;
		mBtnCaption.setSelected(false);

		show();
	}

    /**
     * The mirror of showCaptionList. It also hides the timeline thumbnail and closes the caption
     * list, but sends no listener callback when the panel opens.
     */
    private void showBookmark() {
        cancelHiding();
        mLeftControlLayer.setVisibility(View.GONE);
        mCenterControlLayer.setVisibility(View.INVISIBLE);
        mRightControlLayer.setVisibility(View.GONE);
        mScreenShotView.setVisibility(View.GONE);
        mTimeBarLayer.setVisibility(View.GONE);
        mBookmarkView.setVisibility(View.VISIBLE);
        mBookmarkHidden = false;
        mBtnBookmark.setSelected(true);
        mSelectBookmarkRemove = false;
        mBtnBookmarkRemove.setSelected(mSelectBookmarkRemove);
        mCaptionListLayout.setVisibility(View.GONE);
        mCaptionHidden = true;
        mBtnCaption.setSelected(false);
    }

    /**
     * Clears the flag before calling show(), so updateViews lays the normal controls out again.
     */
    private void hideBookmark() {
        mBookmarkView.setVisibility(View.GONE);
        mBookmarkHidden = true;
        mBtnBookmark.setSelected(false);

        if (mListener != null) {
            mListener.onBookmarkHidden();
        }

        show();
    }

	/**
	 * Relies on setBookmarkLableList having run first. With several labels, the tab whose id
	 * equals kind (ids are child indices) gets the count; add and remove are hidden for kinds
	 * above 1 while the tabs are visible, and shown otherwise. With a single label, kind indexes
	 * the label list. For example, kind 0, label "Bookmark" and count 3 shows the label followed
	 * by a colored 3.
	 */
	@Override
	public void setBookmarkCount(int kind, int count) {
		if (mBookmarkLabels.size() > 1) {
			int cnt = mBookmarkKind.getChildCount();
			for (int k = 0; k < cnt; ++k) {
				SegmentedControlButton child = (SegmentedControlButton) mBookmarkKind.getChildAt(k);
				Log.d(TAG, String.format("setBookmarkCount type %d count %d childId %d",
						kind, count, child.getId()));
				if (child.getId() == kind) {
					child.setCount(count);
					if (mBookmarkable) {
						if (mBookmarkKind.getVisibility() == View.VISIBLE && kind > 1) {
							mBtnBookmarkAdd.setVisibility(View.GONE);
							mBtnBookmarkRemove.setVisibility(View.GONE);
						} else {
							mBtnBookmarkAdd.setVisibility(View.VISIBLE);
							mBtnBookmarkRemove.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		} else {
			final String label = mBookmarkLabels.get(kind)
					+ String.format(" <font color='#2e7eb4'>%d</font>", count);
			mBookmarkCountView.setText(Html.fromHtml(label));
		}
	}

	@Override
	public void setBookmarkable(boolean bookmarkable) {
		// Same visibility rule for the bookmark button as in setTalkbackEnabled.
		mBookmarkable = bookmarkable;
		if (mBookmarkable && !mTalkbackEnabled) {
			if (mSkinManager == null) {
				mBtnBookmark.setVisibility(View.VISIBLE);
			} else if (mSkinManager.getControlbarEnable()) {
				mBtnBookmark.setVisibility(View.VISIBLE);
			}
		} else {
			mBtnBookmark.setVisibility(View.GONE);
		}
	}

	@Override
	public void setCaptionList(Vector<BratetixContent.SubtitleInfo> list) {
		// The group is rebuilt on every call. Entry 0 is the hide-caption choice and subtitles get
		// ids 1..n in list order, so onCheckedChanged subtracts 1 to get the list index. For
		// example, with two subtitles the ids are 0, 1 and 2, and id 2 maps to
		// onCaptionSelected(1). A null or empty list hides the caption button and leaves the group
		// empty.
		mCaptionGroup.removeAllViews();
		if (list != null && list.size() > 0) {
			if (mTalkbackEnabled == false) {
				mBtnCaption.setVisibility(View.VISIBLE);
			}
			CaptionControlButton button = new CaptionControlButton(mContext);
			button.setId(mCaptionGroup.getChildCount());
			button.setText(R.string.hide_caption);
			mCaptionGroup.addView(button);
			for (BratetixContent.SubtitleInfo info : list) {
				CaptionControlButton subtitleButton = new CaptionControlButton(mContext);
				subtitleButton.setId(mCaptionGroup.getChildCount());
				subtitleButton.setLanguageCode(info.languageCode);
				subtitleButton.setText(info.name);
				mCaptionGroup.addView(subtitleButton);
				// The first subtitle added makes the child count 2, so it becomes the initially
				// checked entry.
				if (mCaptionGroup.getChildCount() == 2) {
					subtitleButton.setChecked(true);
				}
			}

		} else {
			mBtnCaption.setVisibility(View.GONE);
		}
	}

    @Override
    public void setCaptionText(String text) {
        mTextCaption.setText(text);
    }

    @Override
	public void setScreenShotEnabled(boolean enabled) {
		// The value is stored only when the skin has not turned screenshots off.
		if (mScreenShotHidden == false) {
			mScreenShotExist = enabled;		
		}
		
	}
	
	@Override
	public void setScreenShot(Bitmap bitmap, int mseconds) {
		mScreenShot.setImageBitmap(bitmap);
		// Times below one hour (3,600,000 ms) use the MM:SS format; longer times use H:MM:SS.
		if (mseconds < 60*60*1000) {
			mScreenShotTime.setText(com.bratetix.sdk.video.Utils.stringForTimeMMSS(mseconds));
		} else {
			mScreenShotTime.setText(com.bratetix.sdk.video.Utils.stringForTimeHMMSS(mseconds));
		}

		if (mScreenShotWidth < 0) {
			mScreenShotWidth = (mScreenShotHeight * bitmap.getWidth() / bitmap.getHeight());
			Log.d(TAG, String.format("screen shot %d-%d", mScreenShotWidth, mScreenShotHeight));
		}
		// The thumbnail is centred on the scrubber and clamped to the time bar. With width 213, a
		// scrubber at 50 gives left -56, clamped to 0. In a 1000-pixel bar, a scrubber at 980
		// gives right 1087, so left becomes 787.
		int left = mTimeBar.getScrubberX() - mScreenShotWidth / 2;
		int right = left + mScreenShotWidth;
		if (left < 0) {
			left = 0;
		} else if (right > mTimeBar.getWidth()) {
			left = mTimeBar.getWidth() - mScreenShotWidth;
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
				mScreenShotView.getLayoutParams();
		params.width = mScreenShotWidth;
		params.height = mScreenShotHeight;
		params.leftMargin = left;
		mScreenShotView.setLayoutParams(params);
		
		mScreenShotView.setVisibility(View.VISIBLE);
	}
	
    @Override
    public void showSeekingTime(int timeMs, int totalTimeMs) {
        // The gesture-seek readout replaces the center controls and the volume and brightness
        // labels while it is shown.
        mCenterControlLayer.setVisibility(View.INVISIBLE);
        mVolumeLayout.setVisibility(View.GONE);
        mBrightLayout.setVisibility(View.GONE);
        mSeekTimeLayer.setVisibility(View.VISIBLE);

        String sign = "+";
        // The second argument is the signed distance of the seek. It is shown as a sign followed
        // by its absolute value; for example, -15000 is shown with a "-" and the time for 15000.
        if (totalTimeMs < 0) {
            totalTimeMs *= -1;
            sign = "-";
        }

        mSeekTimeText.setText(Utils.stringForTime(timeMs));
        mSeekTimeAmountText.setText(String.format("(%s%s)", sign, Utils.stringForTime(totalTimeMs)));
    }
	
	@Override
	public void setSeekLabel(int totalWidth, int totalHeight, int x, int y,
			Bitmap bitmap, int mseconds, boolean isseeking) {
		
		// While seeking, the thumbnail follows the touch point. A null bitmap hides it for that
		// update. When seeking ends, the thumbnail and the seek time are hidden and the controls
		// are refreshed if the overlay is shown.
		if (isseeking) {
			
			if (bitmap == null) {
				mSeekScreenShotView.setVisibility(View.GONE);
				return ;
			}
			
			mSeekScreenShot.setImageBitmap(bitmap);
			if (mseconds < 60*60*1000) {
				mSeekScreenShotTime.setText(com.bratetix.sdk.video.Utils.stringForTimeMMSS(mseconds));
			} else {
				mSeekScreenShotTime.setText(com.bratetix.sdk.video.Utils.stringForTimeHMMSS(mseconds));
			}


			if (mScreenShotWidth < 0) {
				mScreenShotWidth = (mScreenShotHeight * bitmap.getWidth() / bitmap.getHeight());
			}

			// Horizontal placement centres the thumbnail on x and clamps it to the width.
			// Vertically it sits above y by the gap and flips below when it would go off the top.
			// For example, height 160, gap 66 and y 100 give a top of -126, so the top becomes
			// 166.
			int left = x - mScreenShotWidth / 2;
			int right = left + mScreenShotWidth;
			int top = y - mScreenShotHeight - mSeekScreenShotGap;
			if (left < 0) {
				left = 0;
			} else if (right > totalWidth) {
				left = totalWidth - mScreenShotWidth;
			}
			
			if (top < 0) {
				top = y + mSeekScreenShotGap;
			}
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
					mSeekScreenShotView.getLayoutParams();
			params.width = mScreenShotWidth;
			params.height = mScreenShotHeight;
			params.leftMargin = left;
			params.topMargin = top;
			mSeekScreenShotView.setLayoutParams(params);
			
			if (mSeekScreenShotView.getVisibility() != View.VISIBLE) {
				mSeekScreenShotView.setVisibility(View.VISIBLE);
			}
		} else {
			mSeekScreenShotView.setVisibility(View.GONE);
			mSeekTimeLayer.setVisibility(View.GONE);
			if (mControlShow) {
				updateViews();
			}
		}
	}

	@Override
	public void setBookmarkWritable(boolean enabled) {
		// Also sets mBookmarkable, and shows or hides the add and remove buttons directly, without
		// looking at the skin or at talkback.
		mBookmarkable = enabled;
		if (enabled) {
			mBtnBookmarkAdd.setVisibility(View.VISIBLE);
			mBtnBookmarkRemove.setVisibility(View.VISIBLE);
		} else {
			mBtnBookmarkAdd.setVisibility(View.GONE);
			mBtnBookmarkRemove.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void setDeleteButtonEnable(boolean enabled) {
		// Lets the host set delete mode from outside, for example after a removal finishes.
		mSelectBookmarkRemove = enabled;
		mBtnBookmarkRemove.setSelected(mSelectBookmarkRemove);
	}

    @SuppressLint("NewApi")
    @Override
	public void setSkinManager(SkinManager skinManager) {
		mSkinManager = skinManager;
		if (mSkinManager.hasSkin() == true) {
			String ci_uri = mSkinManager.getCiUri();
			if (ci_uri != null && ci_uri.length() > 0) {
				Log.d(TAG, String.format("Logo '%s'", ci_uri));
				if (ci_uri.startsWith("http://")) {
					// from network, on a thread of its own: the UI thread that sets the skin may
					// not use the network. The logo is read to its end, since available() counts
					// only what has arrived, and the views take it on mHandler's (UI) thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A malformed URL or a read error is printed and the logo stays
								// hidden. Each view decodes the bytes separately, so each one gets
								// its own Bitmap.
								URL url = new URL(ci_uri);
								InputStream stream = url.openStream();
								ByteArrayOutputStream bytes = new ByteArrayOutputStream();
								try {
									byte[] chunk = new byte[8192];
									int read;
									while ((read = stream.read(chunk)) != -1) {
										bytes.write(chunk, 0, read);
									}
								} finally {
									stream.close();
								}
								final byte[] buffer = bytes.toByteArray();
								final int length = buffer.length;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mCiView.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, length));
										mCiView.setVisibility(View.VISIBLE);

										mNoTitleCiView.setImageBitmap(BitmapFactory.decodeByteArray(buffer, 0, length));
										BitmapDrawable drawable = (BitmapDrawable) mNoTitleCiView.getDrawable();
										// The flag is set only if decoding produced a bitmap, so a
										// failed decode never replaces the title bar with an empty
										// logo view.
										if (drawable.getBitmap() != null) {
											mHasNoTitleCi = true;
										}
									}
								});
							} catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					// from system
					mCiView.setImageBitmap(BitmapFactory.decodeFile(ci_uri));
					mCiView.setVisibility(View.VISIBLE);
					mNoTitleCiView.setImageBitmap(BitmapFactory.decodeFile(ci_uri));
					mHasNoTitleCi = true;
				}
			}

			// The skin's colors are applied to the title bar, the played and background parts of
			// the time bar, and the thumbnail background.
			mTitleBar.setBackgroundColor(mSkinManager.getTitleBarBgColor());
            mTimeBar.setPlayedColor(mSkinManager.getProgressBarColor());
            mTimeBar.setProgressColor(mSkinManager.getProgressBarBgColor());
			mScreenShotHidden = !mSkinManager.getScreenShotEnable();
			mScreenShotView.setBackgroundColor(mSkinManager.getScreenShotBgColor());
			
			// A skin without a control bar hides every control layer and button. mControlHidden
			// keeps updateViews from showing them again.
			if (!mSkinManager.getControlbarEnable()) {
				mControlHidden = true;
				mBtnCaption.setVisibility(View.GONE);
				mBtnBookmark.setVisibility(View.GONE);
				mBtnSound.setVisibility(View.GONE);
				mBtnScreenSize.setVisibility(View.GONE);
				mLeftControlLayer.setVisibility(View.GONE);
				mRightControlLayer.setVisibility(View.GONE);
				mBookmarkView.setVisibility(View.GONE);
				mTimeBarLayer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setLive(boolean live, boolean isSupportTimeShift) {
		// mLive and mTimeShift are stored first because updateViews reads them whenever the
		// overlay is next shown. Live without time shift hides the seek-related controls at once.
		mLive = live;
		mTimeShift = isSupportTimeShift;
		if (mLive == true) {
            mLiveLabel.setVisibility(View.VISIBLE);
			if (mTimeShift == false) {
				mRightControlLayer.setVisibility(View.GONE);
				mBtnABRepeat.setVisibility(View.INVISIBLE);
				mBtnRepeat.setVisibility(View.INVISIBLE);
				mTimeBarLayer.setVisibility(View.GONE);
			}
			mTimeBar.setTimeShift(isSupportTimeShift);
		} else {
			mLiveLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * With set false (controls hidden), the overlay fills the parent with no margins and requests
	 * immersive full screen, with the status and navigation bars hidden. With set true (controls
	 * shown), it starts below the status bar and is sized from the display metrics. For example, a
	 * 1920x1080 display with a 72-pixel status bar gives a 1920x1008 overlay with a top margin of
	 * 72.
	 */
	public void setSystemUiVisibility(boolean set) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
		mMainView.getLayoutParams();

		int visibility = 0;

        if (!set) {
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            params.setMargins(0, 0, 0, 0);

            visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            params.topMargin = mStatusBarHeight;

			DisplayMetrics dm = new DisplayMetrics();
	        ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
	        params.width = dm.widthPixels;
	        params.height = dm.heightPixels- mStatusBarHeight;

            // Only on the model in BUILD_MODEL_NEXUS_6P, at BUILD_SDK_VERSION or newer, and in
            // reverse landscape is the left margin set to the portrait navigation bar height. All
            // other cases keep only the top margin.
            if(BUILD_MODEL_NEXUS_6P.equals(Build.MODEL) && BUILD_SDK_VERSION <= Build.VERSION.SDK_INT){
                if(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
                    params.setMargins(mNavigationBarPortraitHeight, params.topMargin, 0, 0);
                }else{
                    params.setMargins(0, params.topMargin, 0, 0);
                }
            }else{
                params.setMargins(0, params.topMargin, 0, 0);
            }

			visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

		mMainView.setLayoutParams(params);
		mMainView.setSystemUiVisibility(visibility);
	}

	@Override
	public void setSoundPosterImage(Bitmap image) {
		// A null image hides the audio-only poster; any other bitmap is shown in its place.
		if (image == null) {
			mSoundOnlyImageView.setVisibility(View.GONE);
		} else {
			mSoundOnlyImageView.setImageBitmap(image);
			mSoundOnlyImageView.setVisibility(View.VISIBLE);
		}
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#setRepeatAB(int, int)
	 */
	@Override
	public void setRepeatAB(int start, int end) {
		// Passes the A and B points to the TimeBar, which draws the marked range.
		mTimeBar.setRepeatAB(start, end);
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#setRepeatABImage(int)
	 */
	@Override
	public void setRepeatABImage(int mode) {
		// Toggle mode : P->A->B->P
		if (mode == REPEAT_MODE_A) {
			// Sets the icon, the talkback text and mABRepeatMode to a mode decided elsewhere,
			// without calling the listener. A value other than the three repeat modes changes
			// nothing.
			mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab_a);
			mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat_start));
			mABRepeatMode = REPEAT_MODE_A;
		} else if (mode == REPEAT_MODE_B) {
			mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab_b);
			mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat_end));
			mABRepeatMode = REPEAT_MODE_B;
		} else if (mode == REPEAT_MODE_DISABLE) {
			mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab);
			mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat));
			mABRepeatMode = REPEAT_MODE_DISABLE;
		}
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#setVideoView(com.bratetix.sdk.fragment.VideoView)
	 */
	@Override
	public void setVideoView(VideoView videoView) {
		// Needed before updateViews runs for non-live content, because that code asks the video
		// view whether it supports rate control.
		mVideoView = videoView;
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#setPlaying(boolean)
	 */
	@Override
	public void setPlaying(boolean isPlaying) {
		// Sets the play/pause icon and its talkback text straight from the flag, without looking
		// at mPlayState.
		if (isPlaying == true) {
			mBtnPlayPause.setBackgroundResource(R.drawable.btn_pause);
			mBtnPlayPause.setContentDescription(mResources.getString(R.string.talkback_pause));
		} else {
			mBtnPlayPause.setBackgroundResource(R.drawable.btn_play);
			mBtnPlayPause.setContentDescription(mResources.getString(R.string.talkback_play));
		}
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#setPlayingRateText(double)
	 */
	@Override
	public void setPlayingRateText(double rate) {
		// Formats the rate with one decimal in the default locale, so 1.5 shows as "1.5x" and 2.0
		// as "2.0x".
		String str = String.format("%1.1fx", rate);
		mPlayingRateText.setText(str);
	}

	@Override
	public void screenSizeScaleBegin() {
		// Mode 4 marks a free pinch scale. Only the icon changes; the talkback text and the
		// listener are not updated, and the next toggle goes back to mode 0.
		mScreenSizeMode = 4;
		mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fit);
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#toggleScreenSizeMode()
	 */
	@Override
	public void toggleScreenSizeMode() {
		// The same cycle as the screen-size button. This version checks for a null listener and
		// does not restart the auto-hide timer.
		if (mScreenSizeMode == 0) {
			mScreenSizeMode = 1;
			mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fullscreen_stretch);
			mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_full_stretch));
		} else if (mScreenSizeMode == 1) {
			mScreenSizeMode = 2;
			mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_realsize);
			mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_original));
		} else if (mScreenSizeMode == 2) {
			mScreenSizeMode = 3;
			mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fit);
			mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_fit));
		} else if (mScreenSizeMode == 3) {
			mScreenSizeMode = 0;
			mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fullscreen);
			mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_full));
		} else if (mScreenSizeMode == 4) {
			mScreenSizeMode = 0;
			mBtnScreenSize.setBackgroundResource(R.drawable.ic_screen_fullscreen);
			mBtnScreenSize.setContentDescription(mResources.getString(R.string.talkback_screen_full));
		}

		if (mListener != null) {
			mListener.onScreenSizeMode(mScreenSizeMode);
		}
	}

	/* (non-Javadoc)
	 * @see com.bratetix.sdk.video.MovieController#toggleRepeatAB()
	 */
	@Override
	public void toggleRepeatAB() {
		// Advances the A-B cycle one step, like the button, and also routes the new mode through
		// setRepeatABImage before telling the listener.
		if (mABRepeatMode == REPEAT_MODE_DISABLE) {
			mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab_a);
			mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat_start));
			mABRepeatMode = REPEAT_MODE_A;
			setRepeatABImage(REPEAT_MODE_A);
		} else if (mABRepeatMode == REPEAT_MODE_A) {
			mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab_b);
			mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat_end));
			mABRepeatMode = REPEAT_MODE_B;
			setRepeatABImage(REPEAT_MODE_B);
		} else if (mABRepeatMode == REPEAT_MODE_B) {
			mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab);
			mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat));
			mABRepeatMode = REPEAT_MODE_DISABLE;
			setRepeatABImage(REPEAT_MODE_DISABLE);
		}
		
		if (mListener != null) {
			mListener.onRepeatAB(mABRepeatMode);
		}
	}

	@Override
	public void resetRepeatABImage() {
		// Returns A-B repeat to disabled and reports that to the listener, so the host can clear
		// its A and B points.
		mBtnABRepeat.setBackgroundResource(R.drawable.repeat_ab);
		mBtnABRepeat.setContentDescription(mResources.getString(R.string.talkback_ab_repeat));
		mABRepeatMode = REPEAT_MODE_DISABLE;

		if(mListener != null) {
			mListener.onRepeatAB(mABRepeatMode);
		}
	}

    @Override
    public void setSeekable(boolean seekable, boolean forceEnable) {
        mSeekable = seekable;
        // mSeekable keeps the raw flag, which updateViews uses for rew/ff visibility. forceEnable
        // only widens the immediate enabling. When both flags are false, seeking is turned off.
        seekable |= forceEnable;
        // When neither flag allows seeking, the repeat buttons and the time bar are disabled and
        // rewind and fast-forward are removed.
        mBtnABRepeat.setEnabled(seekable);
        mBtnRepeat.setEnabled(seekable);
        mTimeBar.setSeekable(seekable);
        if (seekable) {
            mBtnRew.setVisibility(View.VISIBLE);
            mBtnFf.setVisibility(View.VISIBLE);
        } else {
            mBtnRew.setVisibility(View.GONE);
            mBtnFf.setVisibility(View.GONE);
        }
    }

    @Override
	public void setCaptionText(Spanned text) {
		// The Spanned version of setCaptionText keeps the styling spans on the caption text.
		mTextCaption.setText(text);		
	}

	@Override
	public void setBluetoothConnectChanged(boolean connected) {
        // The AV sync panel is offered only while the flag is true. If the overlay is hidden at
        // the time, updateViews shows the panel on the next show().
        mAVSyncVisible = connected;
		if (mAVSyncVisible) {
			if (isShow()) {
				mAVSyncView.setVisibility(View.VISIBLE);
			}
		} else {
			mAVSyncView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Bookmark tabs report their id, which is the tab index. Caption id 0 hides the caption
		// text; any other id selects subtitle id-1 and shows the text. Without a listener, nothing
		// changes.
		if (mBookmarkKind == group) {
			if (mListener != null) {
				mListener.onBookmarkKind(checkedId);
			}
		} else if (mCaptionGroup == group) {
            if (checkedId == 0) {
                if (mListener != null) {
                    mListener.onCaptionHide();
                    setCaptionVisibility(View.GONE);
                }
            } else {
                if (mListener != null) {
                    mListener.onCaptionSelected(checkedId-1);
                    setCaptionVisibility(View.VISIBLE);
                }
            }
		}
	}

	@Override
	public void setBookmarkLableList(List<String> list) {
		// Buttons are appended without clearing, so their ids continue from the current child
		// count, and the first button added to an empty group is checked. With one or zero tabs
		// the strip is hidden and setBookmarkCount uses the count text instead. With more, the
		// tabs get left, center and right backgrounds; for example, three tabs get ids 0, 1 and 2,
		// styled left, center and right.
		mBookmarkLabels = list;
		for (String name : mBookmarkLabels) {
			SegmentedControlButton button = new SegmentedControlButton(mContext);
			button.setId(mBookmarkKind.getChildCount());
			button.setText(name);
			mBookmarkKind.addView(button);
			if (mBookmarkKind.getChildCount() == 1) {
				button.setChecked(true);
			}
		}

		if (mBookmarkKind.getChildCount() <= 1) {
			mBookmarkKind.setVisibility(View.GONE);
		} else {
			for (int k = 0; k < mBookmarkKind.getChildCount(); ++k) {
				SegmentedControlButton button = (SegmentedControlButton)mBookmarkKind.getChildAt(k);
				if (k == 0) {
					button.setBackgroundResource
					(R.drawable.bookmark_tab_press_left, R.drawable.bookmark_tab_normal_left);
				} else if (k + 1 == mBookmarkKind.getChildCount()) {
					button.setBackgroundResource
					(R.drawable.bookmark_tab_press_right, R.drawable.bookmark_tab_normal_right);
				} else {
					button.setBackgroundResource
					(R.drawable.bookmark_tab_press_center, R.drawable.bookmark_tab_noraml_center);
				}
			}
			mBookmarkCountView.setVisibility(View.GONE);
		}
	}

	/**
	 * Scrubbing start and move cancel auto-hide so the bar stays while dragging. Scrubbing end
	 * restarts the timer, restores the center controls, clears the seek overlays and reports the
	 * final time.
	 */
	TimeBar.Listener mTimeBarListener = new TimeBar.Listener() {
		@Override
		public void onScrubbingEnd(int time, int totalPlayCount, int totalIndexCount) {
			maybeStartHiding();
			mCenterControlLayer.setVisibility(View.VISIBLE);
			mSeekTimeLayer.setVisibility(View.GONE);
			mScreenShotView.setVisibility(View.GONE);
			mListener.onSeekEnd(time, totalPlayCount, totalIndexCount);
		}

		@Override
		public void onScrubbingMove(int time) {
			cancelHiding();
			mListener.onSeekMove(time);
		}

		@Override
		public void onScrubbingStart() {
			cancelHiding();
			mListener.onSeekStart();
		}
	};

	@Override
	public void setVolumeLabel(int percent) {
		// Each call restarts the volume fade timer and hides any brightness label. A percent of 0
		// disables the icon view; any other value enables it.
		maybeStartVolumeHiding();
		if(mVolumeLayout.getVisibility() != View.VISIBLE) {
			mVolumeLayout.setVisibility(View.VISIBLE);
		}
		if(percent == 0) {
			mVolumeView.setEnabled(false);
		}
		else {
			mVolumeView.setEnabled(true);
		}
		mVolumeString.setText(""+percent);
	}

	private void setCaptionVisibility(int visibility) {
		mTextCaption.setVisibility(visibility);
	}

	@Override
	public void setBrightnessLabel(int percent) {
		// The counterpart of setVolumeLabel for brightness: each call restarts its own fade timer
		// and hides the volume label.
		maybeStartBrightHiding();
		if(mBrightLayout.getVisibility() != View.VISIBLE) {
			mBrightLayout.setVisibility(View.VISIBLE);
		}
		mBrightString.setText(""+percent);
	}

	/**
	 * The sensor is used only as a trigger to check the display rotation; the event values are
	 * never read. The listener returns while the configuration is portrait or the orientation is
	 * unchanged. Otherwise it records the new orientation and posts a message to
	 * mMovieControlLandHandler. Orientations other than the two landscape ones are logged and
	 * treated as landscape.
	 */
	public SensorEventListener mSensorManagerEventListener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (mResources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
					mOrientationType == getScreenOrientation()) {
				return;
			}

			mOrientationType = getScreenOrientation();

			if (mOrientationType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				mMovieControlLandHandler.sendEmptyMessage(HANDLER_ORIENTATION_LANDSCAPE);

			} else if (mOrientationType == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
				mMovieControlLandHandler.sendEmptyMessage(HANDLER_ORIENTATION_REVERSED_LANDSCAPE);

			} else {
				//Landscape
				Log.d(TAG, "[Default Setting Landscape] Sensor Orientation else == " +mOrientationType);
				mMovieControlLandHandler.sendEmptyMessage(HANDLER_ORIENTATION_LANDSCAPE);
			}
		}
	};

	/**
	 * Combines the rotation with the current width and height, so it also works on devices whose
	 * natural orientation is landscape. For example, rotation 0 with 1280x800 gives LANDSCAPE. On
	 * a phone, rotation 90 with 1920x1080 gives LANDSCAPE and rotation 270 gives
	 * REVERSE_LANDSCAPE.
	 */
	private int getScreenOrientation() {
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point point = new Point();
        int rotation = display.getRotation();
        point.x = display.getWidth();
        point.y = display.getHeight();

        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			if (point.x > point.y) {
				if(rotation == Surface.ROTATION_0) {
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				} else {
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			} else {
				if(rotation == Surface.ROTATION_0) {
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
            }
        } else {
            if (point.x > point.y) {
                if (rotation == Surface.ROTATION_90) {
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else {
                if (rotation == Surface.ROTATION_90) {
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
            }
        }
	}

	/**
	 * Built in a field initializer, so it is bound to the thread that constructs the controller.
	 * Either landscape message reapplies the shown layout, so the margins match the side the
	 * screen now faces.
	 */
	public Handler mMovieControlLandHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case HANDLER_ORIENTATION_LANDSCAPE:
				case HANDLER_ORIENTATION_REVERSED_LANDSCAPE:
					if (isShow()) {
						setSystemUiVisibility(true);
					}
					break;
			}
		}

	};
	/**
	 * Smallest screen width in dp from the constructor. loadUI uses values below 600 to shrink the
	 * bookmark buttons.
	 */
	private int mSmallestScreenWidthDp;
    private float mDensity;
    /**
     * Status bar height in pixels, used as the top margin when the controls are shown. It stays 0
     * when the framework dimension is not found.
     */
    private int mStatusBarHeight;
    private int mNavigationBarPortraitHeight;
    private int mNavigationBarLandscapeHeight;
	/**
	 * Last orientation seen, from getScreenOrientation. The sensor listener posts a relayout
	 * message only when this value changes.
	 */
	private int mOrientationType = 0;
	protected View mBtnAVSyncMinus;
	protected View mBtnAVSyncPlus;
	/**
	 * True while a Bluetooth connection is reported. updateViews then shows the AV sync panel
	 * along with the controls.
	 */
	protected boolean mAVSyncVisible;
	private SensorManager mSensorManager;
	/**
	 * Message codes handled by mMovieControlLandHandler for the two landscape sides.
	 */
	public static final int HANDLER_ORIENTATION_LANDSCAPE = 1100;
    public static final int HANDLER_ORIENTATION_REVERSED_LANDSCAPE = 1101;
}
