/*
 * Plays a video inside an Android fragment. It builds a black RelativeLayout that holds a
 * SurfaceView and both a portrait and a landscape MovieController. It opens a MediaPlayer from
 * either a stream URL or a media content key taken from the fragment arguments, and turns touches,
 * keys and controller callbacks into seeks, rate, volume, brightness and zoom changes. The surface
 * callback starts the chain: surfaceCreated calls openVideo while the creation state is
 * STATE_IDLE, openVideo registers the listeners and calls prepareAsync, and onPrepared reads the
 * content details, fills both controllers and resumes or starts playback. One Handler carries the
 * back-key timer, the stop message, the progress tick and the watermark blink, and stopVideo
 * clears all of them while releasing the player, emptying the layout and popping the fragment.
 */
package com.bratetix.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratetix.sdk.media.CaptureDetectLister;
import com.bratetix.sdk.media.BratetixPlayerBookmarkListener;
import com.bratetix.sdk.media.BratetixPlayerCallbackListener;
import com.bratetix.sdk.media.BratetixPlayerLMSListener;
import com.bratetix.sdk.media.BratetixPlayerThumbnailListener;
import com.bratetix.sdk.media.BratetixStorage;
import com.bratetix.sdk.media.MediaPlayer;
import com.bratetix.sdk.media.content.BandwidthItem;
import com.bratetix.sdk.media.content.BratetixBookmark;
import com.bratetix.sdk.media.content.BratetixContent;
import com.bratetix.sdk.media.os.BadParcelableException;
import com.bratetix.sdk.media.util.ErrorCodes;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.SkinManager;
import com.bratetix.sdk.media.util.Utils;
import com.bratetix.sdk.media.util.emulatordetector.EmulatorDetector;
import com.bratetix.sdk.video.BratetixAlertDialog;
import com.bratetix.sdk.video.MovieController;
import com.bratetix.sdk.video.MovieControllerLand;
import com.bratetix.sdk.video.MovieControllerPort;
import com.bratetix.sdk.video.contents.BookmarkAdapter;
import com.bratetix.sdk.video.preference.ValuePreference;
import com.bratetix.sdk.video.util.DisplayUtil;
import com.bratetix.sdk.web.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.Vector;

/**
 * Keeps the current player in mMediaPlayer; a new source goes through callCreateVideo and
 * mPlayerCreator rather than building a second player beside it. Only one of the two controllers
 * is attached at a time: content-key playback uses the landscape one, and URL playback switches
 * between them in setRequestedOrientation.
 */
public class VideoView extends BaseFragment {
    private static final String TAG = VideoView.class.getSimpleName();
    private Activity mActivity;

    /**
     * Parcelable so the host can place it in the fragment arguments, where onCreateView reads it
     * back. onError comes from the error dialog's button, onNormalScreen when URL playback returns
     * to portrait, onPlayAction with "back" or a script string from the back actions, the volume
     * methods with the new stream level only in IsSupportSoftN mode, and onPlaybackComplete from
     * onCompletion before the player is released.
     */
    public interface Listener extends Parcelable {
        @Override
        int describeContents();

        void onError(int what);
        void onNormalScreen();
        void onPlayAction(String uri);
        void onPlayVolumeDown(int level);
        void onPlayVolumeUp(int level);
        void onPlaybackComplete();

        @Override
        void writeToParcel(Parcel dest, int flags);
    }

    /**
     * Read from the arguments in onCreateView; the calls made on it elsewhere assume it was
     * supplied there.
     */
    private Listener mVideoListener;


    // All the stuff we need for playing and showing a video
    private MediaPlayer mMediaPlayer = null;
    /**
     * At most one of mUri and mMediaContentKey is set, because initVideoStream, initVideoMck and
     * setDataSource each set one and clear the other. openVideo prefers the URL and returns at
     * once when both are null, and a non-null mUri also selects the portrait controller and blocks
     * gestures in portrait.
     */
    private String mUri = null;
    private String mMediaContentKey = null;

    /**
     * Both controllers share mControlListener, and updates are mirrored to each, so the one
     * attached after a rotation already shows the current state.
     */
    private MovieController mControllerLand = null;
    private MovieController mControllerPort = null;
    private SurfaceView mSurfaceView = null;
    
    /**
     * Starts as ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, which equals
     * Configuration.ORIENTATION_PORTRAIT (both 1), so the Configuration comparisons elsewhere
     * treat the initial view as portrait. After that, setRequestedOrientation stores only the
     * Configuration portrait or landscape value.
     */
    private int mOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    
    /**
     * Set by onPrepared when a presentation display other than the default is found, and by the
     * player's external display listener; finishByDetectExternalDisplay reads both fields.
     */
    private boolean mExternalDisplayPlugged = false;
    private MediaPlayer.EXTERNAL_DISPLAY_MODE mExternalDisplayType;

    /**
     * Creation state, kept apart from the controller play state. It goes STATE_IDLE, then
     * STATE_CREATING while openVideo builds the player, STATE_PREPARING after prepareAsync, and
     * STATE_PLAYING once start runs. stopVideo, mPlayerCreator and the early-return branches of
     * onPrepared set it back to STATE_IDLE, and surfaceCreated opens a video only in STATE_IDLE.
     */
    private int mCurrentState = STATE_IDLE;
    private static final int STATE_IDLE = 100;
    private static final int STATE_CREATING = 101;
    private static final int STATE_PREPARING = 102;
    private static final int STATE_PLAYING = 103;

    /**
     * Last value given to setPlayState, a MovieController state; onScroll ignores drags while it
     * is STATE_IDLE or STATE_ERROR.
     */
    private int mPlayState = 0;

    private String mStrTitle = "";
    
    private BratetixStorage mStorage;

    private int mSeekWhenPrepared;	// preferred position to start
    /**
     * Step for fast-forward and rewind in milliseconds; the preference is in seconds, so the
     * default 10 becomes 10000.
     */
    private int mSeekInterval;
    
    private int mSystemVolumeLevel;
    /**
     * Window brightness on the 0 to 255 scale. setBrightnessControl moves it in snapped steps, and
     * onDestroy saves it so the next view starts at the same level.
     */
    private int mSystemBrightness;
    /**
     * Counts steps above the stream maximum. setVolumeControl raises it, up to 15, while the music
     * stream is already at its maximum or when a raise left the stream unchanged; a decrease uses
     * these steps up before the stream itself is lowered.
     */
    private int mSWVolumeLevel;
    
	private int mOriginSystemBrightness;
	private int mOriginSystemBrightnessMode;	
	private static final int CONTROL_INC = 1;
	private static final int CONTROL_DEC = 2;
    private static final int SCREEN_BRIGHTNESS_MODE_MANUAL = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    private static final int SCREEN_BRIGHTNESS_MODE_AUTOMATIC = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	/**
	 * BRIGHTNESS_MIN is 255 / 17 = 15. setBrightnessControl snaps values to 15 plus a multiple of
	 * BRIGHTNESS_UNIT, so the levels are 15, 39, 63, up to 15 + 10 x 24 = 255.
	 */
	private static final int BRIGHTNESS_MAX = 255;
	private static final int BRIGHTNESS_MIN = (BRIGHTNESS_MAX / 17);
	private static final int BRIGHTNESS_UNIT = 24;
	
	private Toast mToast;
	
    /**
     * Port from the arguments, handed to the MediaPlayer constructor in openVideo.
     */
    private int mProxyServerPort;
    
    /**
     * Bookmarks copied from the player's onBookmark callback; null until that callback arrives.
     */
    private ArrayList<BratetixBookmark> mBookmarkList = null;
    /**
     * Created in initMovieConstant for each prepared content and null before the first prepare,
     * which onCached checks before locking on it.
     */
    private BookmarkAdapter mBookmarkAdapter = null;
    /**
     * Last bitmap returned by getScreenShotBitmap. It is recycled on the next call unless it is
     * the shared sound or default bitmap, so a caller must not keep it past that call.
     */
    private Bitmap mCurrentThumbnail = null;
    private Bitmap mSoundBitmap = null;
    private Bitmap mDefaultThumbnail = null;
    /**
     * Set when storage reports a cached file with error code 0, possibly before onPrepared made
     * the adapter; initMovieConstant then builds the screenshot decoder itself.
     */
    private boolean mReceivedThumbnail;
    
    /**
     * The screenshot sheet is one image of equal tiles, ten per row, decoded a tile at a time
     * through mScreenShot. Width and height are per tile, count is the number of tiles, and
     * interval is the seconds of video each tile covers; initScreenShot parses all of them from
     * the sheet's file name.
     */
    private BitmapFactory.Options mScreenShotOption = null;
    private BitmapRegionDecoder mScreenShot = null;
    private int mScreenShotWidth = 0;
    private int mScreenShotHeight = 0;
    private int mScreenShotCount = 0;
    private float mScreenShotInterval = 0;

	/**
	 * 0 fits the video inside the display, 1 fills the display keeping the aspect ratio, 2
	 * stretches to the whole display, 3 uses the video's own size, and 4 is the pinch-zoom state
	 * set by screenSizeScaleBegin.
	 */
	private int mScreenSizeMode = 0;
    /**
     * Saved to preferences by onAudioDelay and handed to the player only while a Bluetooth headset
     * is connected.
     */
    private int mAudioDelayMs = 0;

    /**
     * A-B repeat points in milliseconds, -1 when unset. The loop is live only while 0 <= A < B,
     * and mProgressChecker then jumps back to A whenever the position reaches B.
     */
    private int mRepeatAMs = -1;
    private int mRepeatBMs = -1;
    /**
     * Range that onPlayingRate clamps every new rate to.
     */
    private final float MIN_PLAY_RATE = 0.5f;
    private final float MAX_PLAY_RATE = 2.0f;
    private float mPlayingRate = 1.0f;
    
    /**
     * Subtitle entries from the content. onCaptionSelected indexes into this list, and any failure
     * while loading it sets the field to null.
     */
    private Vector<BratetixContent.SubtitleInfo> mSubtitles = null;
    /**
     * mExit stays true for EXIT_TIME after a first back press, so a second press in that window
     * stops playback. mVideoStopFlag is true while VIDEO_STOP is handled, so back presses do not
     * post another stop meanwhile.
     */
    private boolean mExit = false;
    private boolean mVideoStopFlag = false;

    private BratetixContent mBratetixContent;

    /**
     * End of the seekable range in milliseconds, negative when there is none. Seek targets are
     * clamped to it, and setProgress moves it forward when playback passes it.
     */
    private int mSeekableEnd;
    private boolean mVolumeMute = false;

    /**
     * Limits for the pinch zoom factor, applied both during the gesture and when it ends.
     */
    private static final float MIN_SCALE_FACTOR = 0.5f;
    private static final float MAX_SCALE_FACTOR = 3.0f;
    /**
     * A horizontal drag across the full screen width seeks 90 seconds.
     */
    private static final int SCROLL_SEEK_MOUNT = 90;
    /**
     * Accumulated vertical pixels needed for one volume step.
     */
    private static final int SCROLL_V_DELICACY = 30;
    /**
     * Used as the accumulated vertical pixels needed for one brightness step.
     */
    private static final int SCROLL_H_DELICACY = 45;
    
	private GestureDetector mGestureDetector = null;
	private ScaleGestureDetector mScaleGestureDetector = null;
	private static final int SCROLL_MODE_N = 0;
	private static final int SCROLL_MODE_V = 1;
	private static final int SCROLL_MODE_H = 2;

	/**
	 * Direction of the current drag, chosen on its first scroll event and reset to SCROLL_MODE_N
	 * on ACTION_UP, so one drag controls only one thing.
	 */
	private int mScrollMode = SCROLL_MODE_N;
	/**
	 * Pixels accumulated toward the next step; each resets when the drag reverses or a step fires.
	 */
	private int mVolumeControlDistance = 0;
    private int mBrightnessControlDistance = 0;
    private int mSeekControlDistance = 0;

    /**
     * Heights of the status bar and navigation bar bands; a drag that begins inside either band
     * picks no scroll mode.
     */
    private int mScrollNoActionTop;
    private int mScrollNoActionBottom = 0;
    /**
     * Pinch zoom factor relative to mVideoRect. screenSizeScaleEnd commits it, and any size mode
     * other than 4 resets it to 1.
     */
    private float mScalefactor = 1.0f;
    /**
     * Playback position when a horizontal seek drag began, or -1 when none is in progress; each
     * drag offset is added to this fixed base, not to the moving position.
     */
    private int mSeekScreenShotTimeMs = -1;
    
    /**
     * setProgress skips time-bar updates while the bar is being dragged or is hidden.
     */
    private boolean mTimebarDragging = false;
    private boolean mTimebarShown = false;
    /**
     * Y coordinate of the first move of a horizontal seek drag, which keeps the seek label on one
     * row; -1 between drags.
     */
    private int mScrollAmountH = -1;
    private Handler mVideoLayoutHandler = new Handler();
    
    /**
     * mWindowSize is portrait-shaped: the short side as width and the long side plus the
     * navigation bar as height. mDisplayRect is that size turned to the current orientation, and
     * mVideoRect is where the size mode places the video at zoom 1. mSurfaceViewRect is where the
     * surface actually lies after zoom and panning, and it may extend past the display.
     */
    private Rect mWindowSize;
    private Rect mDisplayRect;
    private Rect mSurfaceViewRect;
    private Rect mVideoRect;
    /**
     * True when the player reports no positive video width and height; the poster bitmap then
     * stands in for screenshot tiles.
     */
    private boolean mSoundOnly = false;
    private boolean mRotationLock = false;
    
    /**
     * Video size rounded up to a multiple of 4 by ALIGN. It stays 0 until the player reports a
     * size, and toggleVideoSize does nothing while either side is 0.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    private float mDensity;
    
    /**
     * Seek queue. mCurrentPosition is the latest requested target and mSeekPosition the one sent
     * to the player, both -1 when idle. A request made while a seek runs only updates
     * mCurrentPosition, and mSeekCompleteListener sends it afterwards, with mSeekExact choosing
     * which seek call to use.
     */
    private int mCurrentPosition = -1;
    private int mSeekPosition = -1;
    private boolean mSeekExact = false;

    /**
     * From the arguments. In this mode the view stays portrait, the touch listener is removed, and
     * the volume keys change the stream directly and report the level to the listener.
     */
    private boolean IsSupportSoftN = false;
    private boolean IsControlShowSoftN = false;	// N Control Show
    
    /**
     * True when a Bluetooth headset was connected at creation or was reported through
     * setBluetoothConnectChanged.
     */
    private boolean mBluetoothConnect;

    /**
     * Measured watermark size and its current top-left margin. mLastControlRect keeps the last
     * controller bounds given to adjustVideoWaterMarkPosition, and it is reused when a new random
     * position is drawn while the landscape controller is shown.
     */
    private int mVideoWatermarkWidth;
    private int mVideoWatermarkHeight;
    private int mVideoWatermarkX;
    private int mVideoWatermarkY;
    private TextView mVideoWatermarkView;
    private boolean mVideoWaterMarkShow;
    private Rect mLastControlRect = new Rect();
    private Random mRandom = new Random();

    /**
     * Delays in milliseconds for mPlayerCreator's first run and for its polling.
     */
    private final int PLAYER_CHECK_INTERVAL = 100;
    private final int PLAYER_CREATE_INTERVAL = 100;
    /**
     * Whether hideVideo found playback running, so that showVideo restarts it.
     */
    private boolean mNeedResume;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them; the
     * playback source arrives through the arguments instead.
     */
    public VideoView() {
        super();
    }

    /*
     * Activity Callback
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    /**
     * Builds the whole view tree in code and applies the saved volume, brightness and seek
     * settings before any player exists; the player is created later, once the surface is ready.
     */
    @SuppressLint("MissingPermission")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();

       
		Log.d(TAG, "video view  onCreateView !!!");
    	
	    mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        
	    DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
        mDensity = metrics.density;

	    mStorage = BratetixStorage.getInstance(mActivity);

	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
    	Resources res = mActivity.getResources();

        mSystemVolumeLevel = 0;
        mSystemVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        
        try{
            // The saved preference wins over the current system brightness; the system value
            // serves only as its default and is kept in mOriginSystemBrightness.
            mOriginSystemBrightness = android.provider.Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            mSystemBrightness = pref.getInt(res.getString(R.string.preference_save_brightness_level_key), mOriginSystemBrightness);
        }
        catch(Settings.SettingNotFoundException e){
            // No system value: the saved level, else full brightness, rather than a black window.
            mSystemBrightness = pref.getInt(res.getString(R.string.preference_save_brightness_level_key), BRIGHTNESS_MAX);
        }
        
        mSeekWhenPrepared = 0;
        mSeekInterval = pref.getInt(res.getString(R.string.preference_seek_interval_key), 10) * 1000;

        // Restores the music volume that onDestroy saved, defaulting to the current level, and
        // applies the saved brightness to this window only.
        int systemVolume = pref.getInt(res.getString(R.string.preference_save_volume_level_key), mSystemVolumeLevel);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
        setSystemBrightness(mSystemBrightness);

        // Shown on the first back press; a second press within EXIT_TIME stops playback.
        mRepressForFinish = Toast.makeText(mActivity, R.string.repress_backkey_for_play, Toast.LENGTH_SHORT);

        AccessibilityManager accessManager = (AccessibilityManager)mActivity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With touch exploration on, the touch listener consumes every event and runs no gesture.
        mTalkbackEnabled = accessManager.isEnabled() && accessManager.isTouchExplorationEnabled();

        mGestureDetector = new GestureDetector(mActivity, new SimpleGestureListener());
    	mScaleGestureDetector = new ScaleGestureDetector(mActivity, new SimpleScaleGestureListener());
    	
    	// Platform resource lookups; getIdentifier returns 0 when the resource is absent, which
    	// leaves the band heights at 0.
    	int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if (resId > 0) {
    		mScrollNoActionTop = getResources().getDimensionPixelSize(resId);
    	}
    	
    	// The navigation bar band counts only when the platform reports that a navigation bar is
    	// shown.
    	resId = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
    	if (resId > 0 && getResources().getBoolean(resId)) {
	    	resId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
	    	if (resId > 0) {
	    		mScrollNoActionBottom = getResources().getDimensionPixelSize(resId);
	    	}
    	}
    	
    	// Example: 1080 x 1920 metrics and a 126 pixel navigation bar give a 1080 x 2046 rect
    	// whatever the current rotation, because min and max pick the sides.
    	mWindowSize = new Rect(0, 0, Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels) + mScrollNoActionBottom);
    	mDisplayRect = new Rect();
    	mVideoRect = new Rect();
    	mSurfaceViewRect = new Rect();

        mMainView = new RelativeLayout(mActivity);
        // Focus in touch mode lets the key listener below receive hardware keys.
        mMainView.setFocusableInTouchMode(true);
        mMainView.requestFocus();
        mMainView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only down and up actions are handled; any other action is logged and not
                // consumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    return onKeyUp(keyCode, event);
                }else if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    return onKeyDown(keyCode, event);

                } else {
                    Log.d(TAG, String.format( "VideoView setOnKeyListener else keyCode %d repeat count %d", keyCode, event.getRepeatCount() ) );
                }
                return false;
            }
        });
        mMainView.setBackgroundColor(getResources().getColor(android.R.color.black));
        // Replaced by null in IsSupportSoftN mode further down.
        mMainView.setOnTouchListener(mTouchListener);

        mSurfaceView = new SurfaceView(mActivity);
        // The surface callback is what opens the video once the surface exists.
        mSurfaceView.getHolder().addCallback(mSHCallback);
        
        ((RelativeLayout) mMainView).addView(mSurfaceView);

        // Both controllers attach to the same layout, above the surface.
        mControllerPort = new MovieControllerPort(mActivity, (RelativeLayout) mMainView, false);
        mControllerLand = new MovieControllerLand(mActivity, (RelativeLayout) mMainView, false);
        
        // The audio delay is loaded before the headset check so that onPrepared can apply it. Any
        // exception in this block is only logged, and the headset then counts as not connected.
        try{
            mAudioDelayMs = pref.getInt(res.getString(R.string.preference_audio_delay_key), 0);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if( adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ) {
            	mControllerLand.setBluetoothConnectChanged(true);
            	mBluetoothConnect = true;
            }
        }catch( Exception e ) {
    		e.printStackTrace();
        }
        
        // Arguments are optional; without them no source is set, and openVideo returns at once.
        Bundle args = getArguments();

        if (args != null){
        	
	        String streamUrl = "", mediaContentKey = "";

	        // Each read is guarded on its own, so a failing URL read does not prevent the key
	        // read.
	        try {
            	streamUrl = args.getString(FragmentMgr.FRAGMENT_STREAM_URL, "");
	        } catch (BadParcelableException e) {
	        	e.printStackTrace();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }

	        try {
            	mediaContentKey = args.getString(FragmentMgr.FRAGMENT_MEDIA_CONTENT_KEY, "");
	        } catch (BadParcelableException e) {
	        	e.printStackTrace();
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
            // The URL wins when both are present, and an empty string selects nothing.
            if( streamUrl != null && !streamUrl.equals("") && !streamUrl.isEmpty() ) {
        		initVideoStream(streamUrl);
            }else if( mediaContentKey != null && !mediaContentKey.equals("") && !mediaContentKey.isEmpty() ) {
        		initVideoMck(mediaContentKey);
            }

	        mVideoListener = args.getParcelable(FragmentMgr.FRAGMENT_VIDEO_LISTENER);
            // getInt yields 0 when the port key is absent.
            mProxyServerPort = args.getInt(FragmentMgr.FRAGMENT_PROXY_SERVER_PORT);
	        IsSupportSoftN = args.getBoolean(FragmentMgr.FRAGMENT_SOFT_N_SUPPORT, false);
	        // In IsSupportSoftN mode the controller visibility comes from the arguments instead of
	        // from taps.
	        if( IsSupportSoftN ) {  
	        	IsControlShowSoftN = args.getBoolean(FragmentMgr.FRAGMENT_SOFT_N_CONTROL, false);
	        	Log.d(TAG, "VideoView onCreateView IsControlShowSoftN " + IsControlShowSoftN);
	        
	        	mMainView.setOnTouchListener( null );
	        	if( IsControlShowSoftN ) {
	        		PlayerControllerShow();
	        	} else {
	        		PlayerControllerHide();
	        	}
	        }
        }

		Log.d(TAG, "VideoView onCreateView IsSupportSoftN " + IsSupportSoftN);
        // A rejected orientation request throws, and the exception is only logged.
        try {
        	if (IsSupportSoftN) {
        		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	} else {
        		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch( Exception e ) {
			e.printStackTrace();
		} 
        

		return mMainView;
	}
	

	/**
	 * Saves the current music volume and the window brightness level, which onCreateView reads
	 * back as defaults, then stops and releases playback.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		int systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
		
		edit.putInt(mActivity.getResources().getString(R.string.preference_save_volume_level_key), systemVolume);
		edit.putInt(mActivity.getResources().getString(R.string.preference_save_brightness_level_key), mSystemBrightness);
		edit.commit();

		stopVideo();
		
	}
	
	/**
	 * Frees bookmark thumbnails and the default thumbnail, skipping bitmaps that are shared: a
	 * bookmark may hold mDefaultThumbnail, and mDefaultThumbnail is compared against mSoundBitmap.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		try{
			if (mBookmarkList != null) {
				for (BratetixBookmark item : mBookmarkList) {
					Bitmap thumbnail = item.getThumbnail();
					if (thumbnail != null && thumbnail != mDefaultThumbnail) {
						thumbnail.recycle();
					}
				}
			}
	    	if (mDefaultThumbnail != null && mDefaultThumbnail != mSoundBitmap) {
				mDefaultThumbnail.recycle();
			}
	     }
	     catch( Exception e )
	     {
	    	e.printStackTrace();
	    	return;
	     }
		
		 try{
			 // The progress and watermark runnables touch this fragment's views, so they are
			 // removed together with the view.
			 mHandler.removeCallbacks(mProgressChecker);
		 }
	     catch( Exception e )
	     {
	     }

		 try{
			 mHandler.removeCallbacks(mVideoWaterMarkRunnable);
		 }
	     catch( Exception e )
	     {
	     }
	}

    /**
     * Content-key playback is shown only with the landscape controller, and the display rect
     * starts portrait-shaped until setRequestedOrientation turns it.
     */
    private void initVideoMck(String mediaContentKey) {
        Log.d(TAG, "initVideoMck " + mediaContentKey);
        mMediaContentKey = mediaContentKey;
        mUri = null;

        mControllerPort.detachMediaController();
        mControllerLand.attachMediaController();
        mControllerLand.hide();
        setPlayState(MovieController.STATE_IDLE);

        mDisplayRect.set(0, 0, Math.min(mWindowSize.width(), mWindowSize.height()), Math.max(mWindowSize.width(), mWindowSize.height()));
    }

    /**
     * URL playback starts with the portrait controller and the main view filling its parent;
     * setRequestedOrientation attaches the landscape controller later.
     */
    private void initVideoStream(String uri) {
        Log.d(TAG, "initVideoStream " + uri);
        mMediaContentKey = null;
        mUri = uri;

        mMainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Log.d(TAG, "initVideoStream setLayoutParams mMainView == " + mMainView.getWidth());

        mControllerPort.attachMediaController();
        mControllerPort.hide();
        mControllerLand.detachMediaController();
        setPlayState(MovieController.STATE_IDLE);
    }
	
    /*
     * Back 처리 
     */
    @Override
    public boolean onBackPressed(){
        // Every path consumes the key. The first press only shows the hint and arms mExit, which
        // CHECK_EXIT clears after EXIT_TIME (1.5 s). A second press inside that window posts
        // VIDEO_STOP and, in landscape, also tells the listener to go back.
        Log.d(TAG, "onBackPressed");
        if( mExit == false )
        {
            mRepressForFinish.show();
            mExit = true;
            mHandler.sendEmptyMessageDelayed( CHECK_EXIT, EXIT_TIME );
            return true;
        }
        
        if( mVideoStopFlag == false  )
        	mHandler.sendEmptyMessage( VIDEO_STOP );
        
        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
        	mVideoListener.onPlayAction("back");
        }
        
        return true;
    }        

	/*
	 * Service functions
	 */
    private static boolean isMediaKey(int keyCode)
    {
    	// onKeyDown returns this for repeated presses and onKeyUp for releases, so repeats and
    	// releases of these keys are consumed.
    	return  keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
				|| keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }
    
    /**
     * Message codes for mHandler; EXIT_TIME is the back-press window in milliseconds.
     */
    private static final int CHECK_EXIT = 1;
    private static final int VIDEO_STOP = 2;
    private static final long EXIT_TIME = 1500;

    private Toast mRepressForFinish;
    
    private boolean mTalkbackEnabled;

    private AudioManager mAudioManager;
    
    /*
	 * thread process
	 */
    private final Runnable mPlayerCreator = new Runnable() {

		@Override
		public void run() {
			if (mCurrentState == STATE_CREATING || mCurrentState == STATE_PREPARING ) {
				Log.d(TAG, "Next Time create Player. State is " + mCurrentState);
				mHandler.postDelayed(mPlayerCreator, PLAYER_CREATE_INTERVAL);
				return;
			}
			
            if (mMediaPlayer != null) {
            	mMediaPlayer.stop();
            	mMediaPlayer.release();
			}

			mMediaPlayer = null;
			mSurfaceView.setVisibility(View.INVISIBLE);
			
			// Hiding the surface on the previous run and showing it here lets the surface be
			// created again; surfaceCreated, seeing STATE_IDLE, then calls openVideo for the new
			// source.
			if (mCurrentState == STATE_IDLE) {
				mSurfaceView.setVisibility(View.VISIBLE);
				return;
			}else {
				setState(STATE_IDLE);
			}
			
			mHandler.postDelayed(mPlayerCreator, PLAYER_CREATE_INTERVAL);
		}
    };

    /**
     * Bound to the looper of the thread that constructs the fragment; the progress, watermark and
     * creator runnables are posted here as well, and stopVideo clears every message and callback
     * at once.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch( msg.what )
            {
	        	case CHECK_EXIT:
	        	{
	                mExit = false;
	        	}break;
	        	
	        	case VIDEO_STOP:
	        	{
	        		try
	        		{
	        			mVideoStopFlag = true;

	        			if( mMediaPlayer != null )
	        			{
	        				stopVideo();
	        			}
	        			
	        			removeMessages(VIDEO_STOP);
	        			mVideoStopFlag = false;

	        		}
	        		catch (Exception error)
	        		{
	        			error.printStackTrace();
	        		}
                }break;

            }
            super.handleMessage( msg );
        }
    };
    
    /**
     * Runs about once a second while playing. It first enforces the A-B loop, then updates the
     * time bar and re-posts itself at the position's next whole second. Example: position 12345 ms
     * gives a delay of 1000 - 345 = 655 ms; when setProgress returns 0 because the bar is hidden
     * or dragged, the delay is a full 1000 ms.
     */
    private final Runnable mProgressChecker = new Runnable() {
        @Override
        public void run() {

        	if ((mRepeatAMs >= 0) && (mRepeatAMs < mRepeatBMs) && (mRepeatBMs <= mMediaPlayer.getCurrentPosition()))
        	{
        		mMediaPlayer.seekToExact(mRepeatAMs);
        	}

        	int pos = setProgress();
            mHandler.postDelayed(mProgressChecker, 1000 - (pos % 1000));
        }
    };
    
    /**
     * Alternates the watermark between shown and hidden, using the content's show and hide times
     * in seconds; the first run shows it, because the flag starts false.
     */
    private final Runnable mVideoWaterMarkRunnable = new Runnable() {
        @Override
        public void run() {

            mVideoWaterMarkShow = !mVideoWaterMarkShow;

            if (mVideoWaterMarkShow) {
                showVideoWaterMark();
                mHandler.postDelayed(mVideoWaterMarkRunnable, mBratetixContent.getVideoWaterMarkShowTime() * 1000);
            } else {
                hideVideoWaterMark();
                mHandler.postDelayed(mVideoWaterMarkRunnable, mBratetixContent.getVideoWaterMarkHideTime() * 1000);
            }
        }
    };
    
    /**
     * Rounds x up to a multiple of y, and y must be a power of two for the mask to work. Example:
     * ALIGN(1081, 4) = 1084 & ~3 = 1084, while ALIGN(1080, 4) stays 1080.
     */
    private int ALIGN(int x, int y)
    {
        return (x+y-1) & ~(y - 1);
    }

    /**
     * Touch entry point for the main view: two or more pointers go to the scale detector,
     * everything else to the gesture detector. On ACTION_UP, a horizontal seek drag is finished
     * through setSeekLabel with seeking false, which performs the seek, and the scroll mode and
     * label row are reset.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if( mTalkbackEnabled ) {
				return true;
			}
			if( motionEvent.getPointerCount() > 1 ) {
				return mScaleGestureDetector.onTouchEvent(motionEvent);
			}else if( motionEvent.getAction() == MotionEvent.ACTION_UP )
			{
				if( mScrollMode == SCROLL_MODE_H )
				{
					DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
					setSeekLabel(metrics.widthPixels, metrics.heightPixels, (int)motionEvent.getX(), mScrollAmountH, mSeekControlDistance * 1000, false);
					mSeekControlDistance = 0;
				}
				mScrollMode = SCROLL_MODE_N;
				mScrollAmountH = -1;
			}

			return mGestureDetector.onTouchEvent(motionEvent);
		}
    };

    /**
     * Receives actions from both controllers. Most handlers act on mMediaPlayer directly and
     * expect a player to exist.
     */
    MovieController.Listener mControlListener = new MovieController.Listener() {

		// Ignores the index: it returns to portrait, stops playback and tells the host to go back.
		@Override
		public void onPlayAction(int index) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	stopVideo();
			mVideoListener.onPlayAction("back");
		}

		// Decides on the player's own playing flag and sets the controller state before calling
		// start or pause.
		@Override
		public void onPlayPause() {
			if (mMediaPlayer.isPlaying()) {
				setPlayState(MovieController.STATE_PAUSED);
				pause();
			}
			else{
				setPlayState(MovieController.STATE_PLAYING);
				start();
			}
		}

		@Override
		public void onPlayClose() {
			stopVideo();
		}

		// Live content keeps playing while the host handles the back event, and other content is
		// stopped first; here the host receives a script string instead of "back".
		@Override
		public void onBack() {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (mMediaPlayer != null && (mBratetixContent.isLive() == false)) {
				stopVideo();
			}
			
			mVideoListener.onPlayAction("javascript:BratetixALScript._bratetix_fire_event('back')");
		}

		// Pauses while the time bar is dragged; mTimebarDragging keeps setProgress from moving the
		// bar under the finger.
		@Override
		public void onSeekStart() {
			mTimebarDragging = true;
			mMediaPlayer.pause();
		}

		// Only previews: the target is clamped to mSeekableEnd, the screenshot tile and the offset
		// from the current position are shown when a sheet exists, and both time bars move, but no
		// seek is sent.
		@Override
		public void onSeekMove( int nSeekTimeMS ) {
			if((mSeekableEnd >= 0) && (nSeekTimeMS > mSeekableEnd)) {
				nSeekTimeMS = mSeekableEnd;
			}
			if( mScreenShot != null ) {
				mControllerPort.setScreenShot(getScreenShotBitmap(nSeekTimeMS), nSeekTimeMS);
				mControllerLand.setScreenShot(getScreenShotBitmap(nSeekTimeMS), nSeekTimeMS);
				mControllerPort.showSeekingTime( nSeekTimeMS, nSeekTimeMS - mMediaPlayer.getCurrentPosition() );
				mControllerLand.showSeekingTime( nSeekTimeMS, nSeekTimeMS - mMediaPlayer.getCurrentPosition() );
	        }
			
			// Update Current position and Duration.
			mControllerPort.setTimes(nSeekTimeMS, mSeekableEnd, mMediaPlayer.getDuration(), 0, 0);
			mControllerLand.setTimes(nSeekTimeMS, mSeekableEnd, mMediaPlayer.getDuration(), 0, 0);
		}

		// Seeks to nStartProgress, not nSeekTimeMS. For live seekable content the player duration
		// is added to that value first, the result is clamped to mSeekableEnd, and playback
		// resumes through start.
		@Override
		public void onSeekEnd(int nStartProgress, int nSeekTimeMS, int nCurProgress ) {
			if ((mBratetixContent.isLive()) && (mBratetixContent.getSeekable() == true)) {
				nStartProgress += mMediaPlayer.getDuration();
			}

			if((mSeekableEnd >= 0) && (nStartProgress > mSeekableEnd)) {
				nStartProgress = mSeekableEnd;
			}

			mTimebarDragging = false;
			resetRepeatAB(nStartProgress);
			mMediaPlayer.seekTo(nStartProgress);
			start();
		}

		@Override
		public void onSkip() {
		}

		// Sends the seek straight to the player, outside the queue in seekTo; leaving the loop
		// range only resets the A-B image.
		@Override
		public void onPlaySeek(int seekTime) {
			resetRepeatAB(seekTime);
			mMediaPlayer.seekTo(seekTime);
		}

		// Example: position 55000 ms, interval 10000 and duration 60000 give 65000, clamped to
		// 60000. A paused player is started after the seek.
		@Override
		public void onFf() {
			int currentPos = mMediaPlayer.getCurrentPosition();

			int destPos = currentPos + mSeekInterval;
			if (destPos > mMediaPlayer.getDuration())
				destPos = mMediaPlayer.getDuration();

			mMediaPlayer.seekTo(destPos);
			if (!mMediaPlayer.isPlaying()) {
				setPlayState(MovieController.STATE_PLAYING);
				start();
			}
		}

		// Clamped at 0: position 4000 with a 10000 ms interval seeks to 0. A paused player is
		// started after the seek.
		@Override
		public void onRew() {
			int currentPos = mMediaPlayer.getCurrentPosition();

			int destPos = currentPos - mSeekInterval;
			if (destPos < 0)
				destPos = 0;

			mMediaPlayer.seekTo(destPos);
			if (!mMediaPlayer.isPlaying()) {
				setPlayState(MovieController.STATE_PLAYING);				
				start();
			}
		}

		@Override
		public void onReplay() {
			start();
		}

		// Seeks to the end of the stream as getDuration reports it.
		@Override
		public void onTimeShiftOff() {
			if (mMediaPlayer != null) {
				mMediaPlayer.seekTo(mMediaPlayer.getDuration());
			}
		}

		// Looping the whole stream is left to the player; the A-B loop is separate and driven by
		// mProgressChecker.
		@Override
		public void onRepeat(boolean bRepeat) {
			mMediaPlayer.setLooping(bRepeat);
		}

		// A takes the current position, and B takes it too if it is after A; otherwise the two
		// swap so that A stays smaller. Example: A = 50000 and B pressed at 30000 give A = 30000,
		// B = 50000. With A unset (-1), B is stored but the loop stays off because A < 0. Whenever
		// the pair is valid, playback jumps to A at once.
		@Override
		public void onRepeatAB(int nType) {
			// type - 0: CLEAR, 1: SET_A, 2: SET_B
			if (nType == MovieController.REPEAT_MODE_A) {
				mRepeatAMs = mMediaPlayer.getCurrentPosition();
			}
			else if (nType == MovieController.REPEAT_MODE_B) {
				int   nPos = mMediaPlayer.getCurrentPosition();
				if (mRepeatAMs < nPos)
				{
					mRepeatBMs = nPos;
				}
				else
				{
					int   nTemp = mRepeatAMs;
					mRepeatAMs = nPos;
					mRepeatBMs = nTemp;
				}
			}
			else if (nType == MovieController.REPEAT_MODE_DISABLE) {
				mRepeatAMs = -1;
				mRepeatBMs = -1;
			}

			if ((mRepeatAMs >= 0) && (mRepeatAMs < mRepeatBMs))
			{
				mMediaPlayer.seekToExact(mRepeatAMs);
			}

			mControllerPort.setRepeatAB(mRepeatAMs, mRepeatBMs);
			mControllerLand.setRepeatAB(mRepeatAMs, mRepeatBMs);
		}

		@Override
		public void setRepeatABImage(int nType) {
			// type - 0: CLEAR, 1: SET_A, 2: SET_B
			mControllerPort.setRepeatABImage(nType);
			mControllerLand.setRepeatABImage(nType);
		}

		// Hides the landscape controller around the capture and saves a 1280 x 720 image of the
		// surface in the Pictures folder of external storage, named with a timestamp down to
		// milliseconds.
		@Override
		public void onScreenCapture() {
			mControllerLand.hide();

		    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		    String strLocation = String.format("%s/ScreenShot_%s.png", Environment.getExternalStorageDirectory() + "/Pictures", df.format(new Date()));
		    
		    DisplayUtil.saveScreenShot(mSurfaceView, 1280, 720, strLocation);
		    
		    mControllerLand.show();
		    
		    Toast.makeText(mActivity, strLocation+" Captured.", Toast.LENGTH_LONG).show();
		}

		// Adds the chosen entry's URL as a timed text source; a null list or an out-of-range index
		// throws inside the try and is ignored.
		@Override
		public void onCaptionSelected(int nIndex) {
			try {
				BratetixContent.SubtitleInfo subtitle = mSubtitles.get(nIndex);
				if( subtitle.url  != null )
				{
					mMediaPlayer.addTimedTextSource(false, subtitle.url);
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onCaptionHide() {
			// NOP
		}

		// Applied at once only while in playback state, and saved so that the next view loads it
		// in onCreateView.
		@Override
		public void onAudioDelay(int nDelay) {
			mAudioDelayMs = nDelay;
			setAudioDelay(mAudioDelayMs);
			
	    	Resources res = mActivity.getResources();
	    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    	SharedPreferences.Editor edit = pref.edit();
	    	
	    	edit.putInt(res.getString(R.string.preference_audio_delay_key), mAudioDelayMs);
	    	edit.commit();
		}

		// IsSupportSoftN pins sensor portrait. With the lock on, the current rotation picks sensor
		// portrait for 0 or 180 degrees and sensor landscape otherwise; with the lock off, the
		// sensor decides freely.
		@Override
		public void onScreenRotateLock(boolean lock) {
			Log.d(TAG, "onScreenRotateLock " + lock);
			mRotationLock = lock;
			
			try {
				
				if (IsSupportSoftN) {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}else if (mRotationLock) {
					int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
					
					if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}
					else {
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);		
					}
				}
				else {
					mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			
		}

		// Steps by 0.1, or by 0.5 above 2.0, and direction 0 resets to 1.0. Rounding to one
		// decimal removes float drift: 1.1f + 0.1f, about 1.2000000477, becomes 1.2. The result is
		// clamped to 0.5..2.0, so 2.0 raised gives 2.5 and falls back to 2.0. The stored rate and
		// the labels change only when the player accepts the new rate.
		@Override
		public void onPlayingRate(@ValuePreference.PLAYING_RATE_MODE int iDirection ) {
			float nextPlayRate;

			float diffRate = 0.1f;
			if( ( iDirection == -1 && mPlayingRate > 2.0f )
					|| ( iDirection == 1 && mPlayingRate >= 2.0f ) ) {
				diffRate = 0.5f;
			}

			float curPlayRate = mPlayingRate;
			switch ( iDirection ) {
			case 1 :
				nextPlayRate = curPlayRate + diffRate;
				break;
			case -1 :
				nextPlayRate = curPlayRate - diffRate;
				break;
			default:
				nextPlayRate = 1.0f;
				break;
			}

			nextPlayRate = (float)Math.round(nextPlayRate*10f)/10f;

			if( nextPlayRate < MIN_PLAY_RATE ) {
				nextPlayRate = MIN_PLAY_RATE;
			}else if( nextPlayRate > MAX_PLAY_RATE ) {
				nextPlayRate = MAX_PLAY_RATE;
			}

			if( mMediaPlayer.setPlayingRate(nextPlayRate) ) {
				mControllerPort.setPlayingRateText(nextPlayRate);
				mControllerLand.setPlayingRateText(nextPlayRate);

				mPlayingRate = nextPlayRate;
			}

		}

		// Refreshes the time at once so the bar does not show a stale value until the next tick.
		@Override
		public void onShown() {
			mTimebarShown = true;
			setProgress();
		}

		@Override
		public void onHidden() {
			mTimebarShown = false;
		}

		// Uses the platform mute adjustment, so the stream's volume level is kept and comes back
		// on unmute.
		@Override
		public void onToggleMute() {
			mVolumeMute = !mVolumeMute;
			mControllerPort.setMute(mVolumeMute);
			mControllerLand.setMute(mVolumeMute);
			if (mVolumeMute) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			}
			else {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			}
		}

		// The controller's layout bounds are the area the watermark is kept inside.
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom) {

			adjustVideoWaterMarkPosition(left, top, right, bottom);
		}

		// Counts only level-0 bookmarks against the limit of 1000. The adapter returns the new
		// entry's position, which both controllers select, and the player is told the new time
		// with an empty label.
		@Override
		public void onBookmarkAdd() {
			int currentPos = mMediaPlayer.getCurrentPosition();
			int markCount = 0;		
			for (BratetixBookmark item : mBookmarkList)
				if (item.getLevel() == 0) markCount++;
			
			if (markCount < 1000)
			{
				try {
					int position = mBookmarkAdapter.add(currentPos);
					mControllerPort.setBookmarkSelected(position);
					mControllerPort.setBookmarkCount(mBookmarkAdapter.getBookmarkKind(), mBookmarkAdapter.getBookmarkCount());
					mControllerLand.setBookmarkSelected(position);
					mControllerLand.setBookmarkCount(mBookmarkAdapter.getBookmarkKind(), mBookmarkAdapter.getBookmarkCount());
					mMediaPlayer.updateBratetixBookmark(currentPos, "");
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			else
			{				
				String alertMessage = String.format(mActivity.getResources().getString(R.string.ERROR_MAX_BOOKMARK), 1000);
				showToastMessage(alertMessage);
			}
		}

		// Changing the kind filter refreshes the count each controller shows for that kind.
		@Override
		public void onBookmarkKind(int position) {
			mBookmarkAdapter.setBookmarkKind(position);
			mControllerPort.setBookmarkCount(position, mBookmarkAdapter.getBookmarkCount());	
			mControllerLand.setBookmarkCount(position, mBookmarkAdapter.getBookmarkCount());	
		}
		
		// A negative time from the adapter is skipped and nothing is sought.
		@Override
		public void onBookmarkSeek(int index) {
			int time = mBookmarkAdapter.getBookmarkTime(index);
			if (time >= 0)
			{
				resetRepeatAB(time);
				mMediaPlayer.seekToExact(time);
			}
			
			Log.d(TAG, String.format("onBookmarkSeek index %d time %d", index, time));
		}

		@Override
		public void onBookmarkRemoveView() {
			mBookmarkAdapter.updateBookmarkRemoveView();
		}

		@Override
		public void onBookmarkHidden() {
			mBookmarkAdapter.hideBookmarkRemoveView();
		}

		// Any mode other than 0, 1 and 2 shows the real-size message.
		@Override
		public void onScreenSizeMode(int nMode) {
			toggleVideoSize(nMode);
			
			Resources res = mActivity.getResources();
			if (nMode == 1)
				showToastMessage(res.getString(R.string.FULL_SCREEN));
			else if (nMode == 2)
				showToastMessage(res.getString(R.string.FULL_SCREEN_STRETCH));
			else if (nMode == 0)
				showToastMessage(res.getString(R.string.FIT_SCREEN));
			else
				showToastMessage(res.getString(R.string.REAL_SIZE_SCREEN));
		}

		// The VR callbacks have no effect in this view.
		@Override
		public void onVR(boolean enabled) {
			
		}

		@Override
		public void onVR360(boolean enabled) {
			
		}

		@Override
		public void supportVR360(boolean support) {
			
		}
    };
    
    /**
     * Resets the per-content state and rebuilds what depends on the newly prepared content: title,
     * sound-only poster, screenshot sheet, thumbnails, watermark view and subtitles. onPrepared
     * calls it only for the current player, before initMovieController, which reads the fields set
     * here. The player must already report its video size, since mSoundOnly is decided from it.
     */
    private void initMovieConstant()
    {
    	mStrTitle = "";

    	mSoundBitmap = null;
    	mCurrentThumbnail = null;
    	
    	if (mBookmarkAdapter != null) {
    		mBookmarkAdapter.clear();
    	}

    	if (mBookmarkList != null) {
    		mBookmarkList.clear();
    	}
    		
    	if (mScreenShot != null)
    	{
    		mScreenShot.recycle();
    	}
    	
        mScreenShotWidth = 0;
        mScreenShotHeight = 0;
        mScreenShotCount = 0;
        mScreenShotInterval = 0f;

        mScreenSizeMode = 0;
        mRepeatAMs = -1;
        mRepeatBMs = -1;
        mPlayingRate = 1.0f;
        
    	if( mSubtitles != null )
    	{
    		mSubtitles.clear();
    	}

        mTimebarShown = false;
        mTimebarDragging = false;
        mRotationLock =	false;

        // Sound-only is decided before the poster and thumbnail setup below, which both depend on
        // it.
        if (mMediaPlayer.getVideoWidth() > 0 && mMediaPlayer.getVideoHeight() > 0) mSoundOnly = false;
    	else mSoundOnly = true;
        
        mVolumeMute = mBratetixContent.getMute();
        // A muted content starts with the stream muted, as its mute icon shows.
        if (mVolumeMute) mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        mSeekableEnd = mBratetixContent.getSeekableEnd();
        Log.i(TAG, "initMovieConstant mSeekableEnd == " + mSeekableEnd);
        
        String strMultiCourse = mBratetixContent.getCourse();
        String strMultiSubCourse = mBratetixContent.getSubCourse();

        // Example: course "Math" with sub course "Unit 2" gives "Math(Unit 2)"; without a course,
        // the sub course alone is used, and it may be null or empty.
        if( (strMultiCourse != null) && (strMultiCourse.length() > 0) )
        {
            if( (strMultiSubCourse != null) && (strMultiSubCourse.length() > 0) )
            	mStrTitle = (strMultiCourse + "(" + strMultiSubCourse + ")");
            else
            	mStrTitle = strMultiCourse;
        }
        else
        	mStrTitle = strMultiSubCourse;

        try
        {
        	// Exceptions from parsing the sheet's file name or decoding the poster are only logged
        	// here.
        	initScreenShot();
	    	if (mSoundOnly)
	        {            
	    		String thumbnailfile = mBratetixContent.getThumbnailPath();

	    		// A local path is decoded from disk, while a remote URL or a missing path falls
	    		// back to the bundled sound-only image.
	    		if( thumbnailfile != null && !thumbnailfile.startsWith("http"))
	            {
	                mSoundBitmap = BitmapFactory.decodeFile(thumbnailfile);
	            }
	            else
	            {
	                Resources res = mActivity.getResources();
	                mSoundBitmap = BitmapFactory.decodeResource(res, R.drawable.sound_only);
	            }
	        }
        }
        catch( Exception e )
        {
        	e.printStackTrace();
        }
        
        mBookmarkAdapter = new BookmarkAdapter(mActivity);
        mBookmarkAdapter.setOnBookmarkRemoveListener(mOnBookmarkRemoveListener);
        
        if (mBratetixContent.isThumbnailEnable())
        {
        	// Shares the lock with onCached, which also rebuilds the decoder and calls
        	// setThumbnailInfo.
        	synchronized (mBookmarkAdapter) {
        		// The sheet is loaded here when the content downloads it before playback, or when
        		// onCached already reported it while no decoder existed.
        		if (mBratetixContent.isThumbnailDownloadSync() || (mReceivedThumbnail == true && mScreenShot == null))
        		{
        			initScreenShot();
        			mBookmarkAdapter.setThumbnailInfo(mScreenShot, mSoundOnly == true ? mSoundBitmap : mDefaultThumbnail, mScreenShotWidth, mScreenShotHeight, mScreenShotCount, mScreenShotInterval);
        		}
        	}
        }
        else
        {
        	// Without thumbnails, every bookmark gets a 192 x 108 gray tile, or the poster for
        	// sound-only content.
        	makeDefaultThumbnail(192, 108);
        	mBookmarkAdapter.setThumbnailInfo(null, mSoundOnly == true ? mSoundBitmap : mDefaultThumbnail, 0, 0, 0, 0);
        }
        
        // An empty watermark code means no watermark. OR-ing in 0xFF000000 forces the color
        // opaque, and transparency comes from the alpha field instead: alpha 128 gives a view
        // alpha of about 0.5.
        if (!mBratetixContent.getVideoWaterMarkCode().isEmpty()) {
            Log.d(TAG, String.format("VideoWaterMark code '%s' size %d color #%X alpha %d", mBratetixContent.getVideoWaterMarkCode(), mBratetixContent.getVideoWaterMarkFontSize(), mBratetixContent.getVideoWaterMarkFontColor(), mBratetixContent.getVideoWaterMarkAlpha() ) );
            
            TextView textview = new TextView(mActivity);
            textview.setText(mBratetixContent.getVideoWaterMarkCode());
            textview.setTextSize(mBratetixContent.getVideoWaterMarkFontSize());
            textview.setTextColor(mBratetixContent.getVideoWaterMarkFontColor() | 0xFF000000);
            textview.setAlpha((float) mBratetixContent.getVideoWaterMarkAlpha() / 255.0f);
            Log.d(TAG, "addVideoWaterMark");
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setVideoWaterMark measures and hides the view before it is added, so the first
            // runnable pass can place it.
            setVideoWaterMark(textview);
            ((RelativeLayout) mMainView).addView(mVideoWatermarkView, params);

            mHandler.post(mVideoWaterMarkRunnable);
        }
        
        // Replaces any default thumbnail made above with one sized to the screenshot tiles, when
        // the sheet gave a tile size.
        if (mScreenShotWidth > 0 && mScreenShotHeight > 0) {
        mDefaultThumbnail = Bitmap.createBitmap(mScreenShotWidth, mScreenShotHeight, Bitmap.Config.ARGB_8888);
        mDefaultThumbnail.eraseColor(0xFF999999);
        }
        // Final thumbnail info for the adapter, after all the branches above.
        mBookmarkAdapter.setThumbnailInfo(mScreenShot, mSoundOnly == true ? mSoundBitmap : mDefaultThumbnail, mScreenShotWidth, mScreenShotHeight, mScreenShotCount, mScreenShotInterval);
        
        try {
            
        	mSubtitles = mBratetixContent.getSubtitleInfo();
            
            if( mSubtitles.size() > 0 ) {
	            BratetixContent.SubtitleInfo subtitle = mSubtitles.get(0);
	            if( subtitle.url != null && subtitle.url.startsWith("http://") == true ) {
	                mMediaPlayer.addTimedTextSource(false, subtitle.url);
	            }
	        }
        } catch (Exception e) {
        	if (mSubtitles != null) mSubtitles.clear();
        	mSubtitles = null;
            e.printStackTrace();
        }
    }

    /**
     * The bookmark's time is read before removal because the index no longer refers to it
     * afterwards, and the player deletes by time. The delete buttons are disabled once no bookmark
     * is left.
     */
    BookmarkAdapter.onBookmarkRemoveListener mOnBookmarkRemoveListener = new BookmarkAdapter.onBookmarkRemoveListener() {
		@Override
		public void onBookmarkRemove(int index) {
			try
			{
				int time = mBookmarkAdapter.getBookmarkTime(index);
				mBookmarkAdapter.remove(index);
				mControllerPort.setBookmarkCount(mBookmarkAdapter.getBookmarkKind(), mBookmarkAdapter.getBookmarkCount());
				mControllerLand.setBookmarkCount(mBookmarkAdapter.getBookmarkKind(), mBookmarkAdapter.getBookmarkCount());
								
				if(mBookmarkAdapter.getBookmarkCount() == 0 ) {
					mControllerPort.setDeleteButtonEnable(false);
					mControllerLand.setDeleteButtonEnable(false);
				}
				
				mMediaPlayer.deleteBratetixBookmark(time);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
    };
    
    /**
     * Pushes the current content state into one controller; onPrepared calls it for both after
     * initMovieConstant. Bookmarks start disabled, and onBookmark enables them unless the content
     * is an intro.
     */
    private void initMovieController(MovieController controller)
    {
        controller.setListener(mControlListener);
        controller.setVideoView(this);

        controller.setTitle(mStrTitle);
        controller.setMute(mVolumeMute);
        
        controller.setBookmarkAdapter(mBookmarkAdapter);		    	
        
        controller.setSoundPosterImage(mSoundBitmap);
        
        controller.setSkinManager(new SkinManager(mBratetixContent.getSkinString()));
        
        controller.setBookmarkable(false);

        // A negative mSeekableEnd means there is no seekable-end limit.
        boolean hasSeekableEnd = mSeekableEnd >= 0;
        controller.setSeekable(mBratetixContent.getSeekable(), hasSeekableEnd);
        
        // Screenshot previews are offered when a sheet decoder exists or when the poster can stand
        // in.
        controller.setScreenShotEnabled(mScreenShot != null || mSoundOnly);
        controller.setPlayingRateText(mPlayingRate);
        controller.resetRepeatABImage();
        
        controller.setLive(mBratetixContent.isLive(), mBratetixContent.isLive() && mBratetixContent.getSeekable());
        controller.setCaptionList(mSubtitles);
        
        controller.setCaptionText("");
        controller.setPlaying(false);
        controller.setPlayState(MovieController.STATE_IDLE);
        
        controller.setPlayerTypeText(mMediaPlayer.getPlayerName());
        controller.setCodecText(mMediaPlayer.getVideoCodecName());
        controller.setResolutionText(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
    }

    /**
     * Used when a replacement player from setDataSource is prepared: it reloads the subtitle list
     * and clears both controllers' caption text without the full setup of initMovieConstant.
     */
    private void setRefreshSubTitle()
    {
        Log.d(TAG, "setRefreshSubTitle ");

        try {
        	mSubtitles = mBratetixContent.getSubtitleInfo();

            if( mSubtitles.size() > 0 ) {
	            BratetixContent.SubtitleInfo subtitle = mSubtitles.get(0);
	            if( subtitle.url != null && subtitle.url.startsWith("http://") == true ) {
	                mMediaPlayer.addTimedTextSource(false, subtitle.url);
	            }
	        }
        } catch (Exception e) {
        	if (mSubtitles != null) mSubtitles.clear();
        	mSubtitles = null;
            e.printStackTrace();
        }

        mControllerPort.setCaptionText("");
        mControllerLand.setCaptionText("");
        mControllerPort.setCaptionList(mSubtitles);
        mControllerLand.setCaptionList(mSubtitles);
    }

    /**
     * Splits seconds into hours, minutes and seconds, and uses the shorter format when there are
     * no hours. Example: 3725 gives 1, 2, 5 in the long format, and 125 gives 2, 5 in the short
     * one.
     */
    private String formatDuration(Context context, int durationSec) {

        int h = durationSec / 3600;
        int m = (durationSec - h * 3600) / 60;
        int s = durationSec - (h * 3600 + m * 60);
        String durationValue;
        if (h == 0) {
            durationValue = String.format(context.getString(R.string.details_ms), m, s);
        } else {
            durationValue = String.format(context.getString(R.string.details_hms), h, m, s);
        }
        return durationValue;
    }
    
    /**
     * Picks the tile for a time from the screenshot sheet, or the poster for sound-only content,
     * and returns null otherwise. The time is shifted by the play section start when the content
     * has a section end, divided by 1000, divided by the tile interval, rounded, offset by 3 and
     * capped at the last tile. Example: 65000 ms with a 10 s interval gives round(6.5) + 3 = 10,
     * which is column 0 of row 1 at ten tiles per row.
     */
    private Bitmap getScreenShotBitmap(int nSeekTime) {
    	
        Bitmap bitmap = null;

        if (mBratetixContent == null)
        	return null;
        
        int playSectionStart = 0;
        if (mBratetixContent.getPlaySectionEnd() > 0)
        {
        	playSectionStart = mBratetixContent.getPlaySectionStart();
        }
        
        try
    	{
	    	if (mScreenShot != null)
	    	{
	        	int nIndex = Math.round( (nSeekTime + playSectionStart) / 1000 / mScreenShotInterval) + 3;
	        	if (nIndex >= mScreenShotCount)	nIndex = mScreenShotCount -1;
	        	
	        	int nWidth =  (nIndex % 10);	        	
	        	int nHeight = (nIndex / 10);
	        	
	        	int posLeft = nWidth * mScreenShotWidth;
	        	int posTop = nHeight * mScreenShotHeight;
	        	Rect srcRect = new Rect(posLeft, posTop, posLeft + mScreenShotWidth, posTop + mScreenShotHeight);
	        	bitmap = mScreenShot.decodeRegion(srcRect, mScreenShotOption);
	    	}
	    	else if (mSoundOnly)
	    	{
	    		bitmap = mSoundBitmap;
	    	}

    	}catch( Exception e )
    	{
    		e.printStackTrace();
    	}
        
        // The previous preview is freed unless it is one of the shared bitmaps, so only the newest
        // preview stays alive.
        if( mCurrentThumbnail != null
        		&& mCurrentThumbnail != mSoundBitmap
        		&& mCurrentThumbnail != mDefaultThumbnail )
            mCurrentThumbnail.recycle();
        
        mCurrentThumbnail = bitmap;

        return bitmap;
    }

    /**
     * True once zooming has made the surface larger than the display in either direction; onScroll
     * then pans instead of changing volume, brightness or position.
     */
    private boolean canMoveVideoScreen()
    {
    	return mSurfaceViewRect.width() > mDisplayRect.width() || mSurfaceViewRect.height() > mDisplayRect.height();
    }
    
    /**
     * Pans the zoomed surface by the finger distance while keeping the display covered. On a wider
     * axis the move is cut so the surface edge stops at the display edge, and a narrower axis is
     * centered with no move. Example: display width 1920 and a surface from -300 to 2700; a move
     * of +500 would open a gap, so it is cut to +300 and the left edge lands at 0. mVideoRect
     * moves by the same amount, so a later zoom starts from the panned spot.
     */
    private void moveVideoFrame(float distanceX, float distanceY)
    {
    	if (canMoveVideoScreen() == false)		return;
    	    	
    	int left = mSurfaceViewRect.left;
    	int top = mSurfaceViewRect.top;
    	int right = mSurfaceViewRect.right;
    	int bottom = mSurfaceViewRect.bottom;
    	
    	int surfaceWidth = mSurfaceViewRect.width();
    	int surfaceHeight = mSurfaceViewRect.height();
    	
    	int displayWidth = mDisplayRect.width();
    	int displayHeight = mDisplayRect.height();
    	
    	if (surfaceWidth > displayWidth)
		{
    		if (distanceX >= 0.0f)
    		{
    			distanceX = (left + (int)distanceX) < 0 ? distanceX : -left;
    		}
    		else
    		{
    			distanceX = (right + (int)distanceX) > mDisplayRect.right ? distanceX : mDisplayRect.right - right;
    		}
		}
    	else
    	{
    		distanceX = 0.0f;
    		left = (displayWidth - surfaceWidth)/2;
    		right = left + surfaceWidth;
    	}
    	
    	if (surfaceHeight > displayHeight)
		{
    		if (distanceY > 0.0f)
    		{
    			distanceY = (top + (int)distanceY) < 0 ? distanceY : -top;
    		}
    		else
    		{
    			distanceY = (bottom + (int)distanceY) > mDisplayRect.bottom ? distanceY : mDisplayRect.bottom - bottom;
    		}
		}
    	else
    	{
    		distanceY = 0.0f;
    		top = (displayHeight - surfaceHeight)/2;
    		bottom = top + surfaceHeight;
    	}
    	
    	mVideoRect.set(mVideoRect.left + (int)distanceX, mVideoRect.top + (int)distanceY, mVideoRect.right + (int)distanceX, mVideoRect.bottom + (int)distanceY);
    	mSurfaceViewRect.set(left + (int)distanceX, top + (int)distanceY, right + (int)distanceX, bottom + (int)distanceY);
    	layoutVideoView();
    }

	/**
	 * When the seek target falls outside A..B, only the controllers' A-B images are reset; the
	 * stored points are kept.
	 */
	private void resetRepeatAB(int seekTime)
    {
    	if ((mRepeatAMs >= 0) && (mRepeatBMs >= 0) && (seekTime < mRepeatAMs || seekTime > mRepeatBMs))
    	{
    		mControllerPort.resetRepeatABImage();
    		mControllerLand.resetRepeatABImage();
    	}
    }

    /**
     * Opaque gray placeholder for bookmarks that have no tile.
     */
    private void makeDefaultThumbnail(int width, int height)
    {
    	mDefaultThumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	mDefaultThumbnail.eraseColor(0xFF999999);
    }
    
    /**
     * Reads the tile layout from the sheet's file name, between its last two dots:
     * "sheet.160x90x120.jpg" gives 160 x 90 tiles, 120 of them. The interval is duration / count /
     * 1000.0 seconds, so a 600000 ms video gives 5.0 s per tile. The else branch runs only when
     * the path has no dot at all, with both indexes -1, and then the 192 x 108 default size is
     * used.
     */
    private void initScreenShot()
    {
        String strOrgPath = mBratetixContent.getScreenShotPath();
        int dotfirst = strOrgPath.lastIndexOf('.');
        int dotsecond = strOrgPath.lastIndexOf('.', dotfirst-1);
        
        if (dotsecond < dotfirst)
        {
	        String strInfo = strOrgPath.substring(dotsecond+1, dotfirst);
	        
	        Scanner sc = new Scanner(strInfo);
	        sc.useDelimiter("x");
	    	mScreenShotWidth = sc.nextInt();
	    	mScreenShotHeight = sc.nextInt();
	    	mScreenShotCount = sc.nextInt();
	    	mScreenShotInterval = (float)(mBratetixContent.getDuration() / mScreenShotCount / 1000.0);
	        sc.close();   
	        
	        // Decoder failures, including running out of memory, are logged, and the earlier
	        // decoder then stays in mScreenShot.
	        try
	        {
	        	// A decoder made by an earlier call is freed once this one replaces it.
	        	BitmapRegionDecoder oldScreenShot = mScreenShot;
	        	mScreenShot = BitmapRegionDecoder.newInstance(strOrgPath, true);
	        	if (oldScreenShot != null) oldScreenShot.recycle();
	        	if (mScreenShot != null)
	        	{
	        		Log.d(TAG, String.format("ScreenShot width %d height %d", mScreenShot.getWidth(), mScreenShot.getHeight()) );
	        		mScreenShotOption = new BitmapFactory.Options();
	        	}
	        	else
	        	{
	        		Log.e(TAG, "ScreenShot null");
	        	}
	        }
	        catch(Exception err)
	        {
	        	Log.e(TAG, "ScreenShot Exception");
	        	err.printStackTrace();
	        }
	        catch(OutOfMemoryError err)
	        {
	        	Log.e(TAG, "ScreenShot OutOfMemoryError");
	        	err.printStackTrace();
	        }
	        
	        makeDefaultThumbnail(mScreenShotWidth, mScreenShotHeight);
	    	
	    	Log.d(TAG, String.format("ScreenShot w %d h %d count %d duration %d", mScreenShotWidth, mScreenShotHeight, mScreenShotCount, mBratetixContent.getDuration()));
        }
        else
        {
        	mScreenShotWidth = 192;
        	mScreenShotHeight = 108;
        }

    	// The placeholder is made at the parsed tile size so that it matches the real tiles.
    	makeDefaultThumbnail(mScreenShotWidth, mScreenShotHeight);
    }

    /**
     * Returns true and blocks playback when an external display is plugged in, the content forbids
     * TV output and the device is not a television. The player is paused, and a dialog that cannot
     * be cancelled ends playback through onCompletion when confirmed. Without content details,
     * nothing is checked.
     */
    private boolean finishByDetectExternalDisplay(){
    	
    	if(mBratetixContent == null){
    		return false;
    	}
    	
    	if(mExternalDisplayPlugged && mBratetixContent.getDisableTvOut() && !mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)){
    		if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
        		setPlayState(MovieController.STATE_PAUSED);
        		mMediaPlayer.pause();
    		}
    		mAlertDialog = new BratetixAlertDialog(mActivity)
    				.setTitle(R.string.error_title)
    				.setMessage(R.string.restart_after_not_allowed)
    				.setPositiveButton(R.string.VideoView_error_button, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int whichButton) {
    						onCompletion();
    					}
    				})
    				.setCancelable(false)
    				.show();
    		
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Creates and prepares a player for the current source. The state goes to CREATING first so
     * mPlayerCreator waits, and to PREPARING only after prepareAsync returns; onPrepared continues
     * the setup. The storage listeners registered here are the ones stopVideo unregisters.
     */
    private void openVideo() {
        if (mUri == null && mMediaContentKey == null) {
            return;
        }

        setState(STATE_CREATING);

        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mActivity.sendBroadcast(i);
        
        Log.d(TAG, "createMediaPlayer [[");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
    	Resources res = mActivity.getResources();
        
        try {
            // create the media player
            mMediaPlayer = new MediaPlayer(mActivity, mStorage, mProxyServerPort);

            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setBratetixPlayerBookmarkListener(mBratetixPlayerBookmarkListener);
            mMediaPlayer.setBratetixPlayerLMSListener(mBratetixPlayerLMSListener);
            mMediaPlayer.setOnTimedTextDetectListener(mOnTimedTextDetectListener);
            mMediaPlayer.setOnTimedTextListener(mOnTimedTextListener);
            mMediaPlayer.setOnExternalDisplayDetectListener(mOnExternalDisplayDetectListener);
            mMediaPlayer.setCaptureDetectLister(mCaptureDetectLister);
            
            setBratetixPlayerThumbnailListener(mBratetixPlayerThumbnailListener);
            setBratetixPlayerCallbackListener(mBratetixPlayerCallbackListener);

            // The surface is attached before the data source is set and prepareAsync is called.
            if (mSurfaceView != null)
            {
            	mMediaPlayer.setDisplay( mSurfaceView.getHolder());
            }

            if (mUri != null)
            {
                mMediaPlayer.setDataSourceByUrl(mUri, null);
            }
            else if (mMediaContentKey != null)
            {
                mMediaPlayer.setDataSourceByKey(mMediaContentKey, null);
            }

            mMediaPlayer.prepareAsync();

            mMainView.setKeepScreenOn(true);
            setState(STATE_PREPARING);
        }
		catch (IllegalArgumentException e)
        {
            // An unusable source goes through the same dialog path as a player error.
            Log.w(TAG, "Unable to open content: " + mUri + ":" + e);
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }

        Log.d(TAG, "createMediaPlayer ]]");
        // The controllers show the idle state until start switches them to playing.
        setPlayState(MovieController.STATE_IDLE);
    }

    /**
     * Schedules a replacement player. Pending progress ticks and creator runs are cancelled,
     * mPlayerCreator runs after PLAYER_CHECK_INTERVAL ms, and mWillCreatePlayer makes later
     * onPrepared and onBookmark calls take the short replacement path.
     */
    private void callCreateVideo(){

        mHandler.removeCallbacks(mProgressChecker);
        mHandler.removeCallbacks(mPlayerCreator);
        mHandler.postDelayed(mPlayerCreator, PLAYER_CHECK_INTERVAL);
        mWillCreatePlayer = true;
    }

    boolean mWillCreatePlayer;

    /**
     * Called when a player finishes preparing. The content details are read first because every
     * path below uses mBratetixContent.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {

        	Log.d(TAG, "onPrepared >>>  mBratetixContent = new BratetixContent.");

            mBratetixContent = new BratetixContent();
            mMediaPlayer.getBratetixContent(mBratetixContent);

            // A replacement player only refreshes the subtitles and starts; the controllers keep
            // their earlier setup.
            if(mWillCreatePlayer){
                Log.d(TAG, "onPrepared >>> create next player. nothing to do.");
                setRefreshSubTitle();
                setState(STATE_IDLE);
                start();
                return;
            }

            // A player that is no longer current is ignored, and the state is left idle.
            if( mMediaPlayer != mp ) {
            	Log.d(TAG, "onPrepared >>> It is different between created player and prepared player. nothing to do.");
            	setState(STATE_IDLE);
            	return;
            }

            // Take the details from the media player
            
            initMovieConstant();
            initMovieController(mControllerPort);
            initMovieController(mControllerLand);
            
            // Content that requires a real device is refused on an emulator, and the dialog's
            // button ends playback.
            if ((mBratetixContent.isVmCheck() == true) && (EmulatorDetector.isEmulator() == true))
            {
            	mAlertDialog = new BratetixAlertDialog(mActivity)
                .setTitle( R.string.ERROR_CODE )
                .setMessage( R.string.error_vm )
                .setPositiveButton( R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                    	onCompletion();
                    }
                } ).show();
            }
            else {
            	// Any presentation display other than the default one counts as a connected Wi-Fi
            	// display.
            	DisplayManager displayManager = (DisplayManager) mActivity.getSystemService(Context.DISPLAY_SERVICE);
            	final Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
            	
            	Log.d(TAG, "display connected count " + displays.length);
            	
            	int connectedCount = 0;
            	for( int i=0; i<displays.length; i++ ) {
            		int displayId = displays[i].getDisplayId(); // get display ID
            		if( displayId != Display.DEFAULT_DISPLAY ) { // if it's not a primary display
            			connectedCount++;
            		}
            		
            		Log.d(TAG, i + "th display ==> " + displays[i]);
                	Log.d(TAG, i + "th display name ==> " + displays[i].getName());
            	}

            	// set variables assigned via listener.
            	if( connectedCount > 0 ) {
            		mExternalDisplayType = MediaPlayer.EXTERNAL_DISPLAY_MODE.EXTERNAL_WIFI_DISPLAY;
                    mExternalDisplayPlugged = true;
            	}
            	
            	// Playback continues only when the external display rule does not block it.
            	if(!finishByDetectExternalDisplay()){

            		if( mBluetoothConnect ) {
            			mMediaPlayer.setAudioDelay(mAudioDelayMs);
            		}

                	// move to last position
                	int playTime = mMediaPlayer.getPlayAt();

            		// A positive resume position either seeks and starts directly, when the
            		// content or the resume preference forces it, or asks the user first; 0 or
            		// less starts from the beginning.
            		if (playTime > 0) {
                    	SharedPreferences pref_mp = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    	Resources res_mp = mActivity.getResources();
                        boolean force_nscreen = pref_mp.getBoolean(res_mp.getString(R.string.preference_resume_play_key), res_mp.getBoolean(R.bool.default_force_nscreen));
                         
                        if( mBratetixContent.getForceNScreen() || force_nscreen ) {
                        	mMediaPlayer.seekToExact( playTime );
                        	start();
                        }
                        else {
                        	showResumeDialog(mActivity, playTime);
                        }
                    }
                    else {
                        start();
                    }

            		// Content-key playback lays out the surface here, while URL playback is laid
            		// out by setRequestedOrientation.
            		if( mMediaContentKey != null ) {
            			toggleVideoSize(mScreenSizeMode);
            		}
            	}
            }
		}
    };
    
    /**
     * Reads the size from the player and rounds each side up to a multiple of 4: 1918 x 1080
     * becomes 1920 x 1080.
     */
    MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mVideoWidth = ALIGN(mp.getVideoWidth(), 4);
            mVideoHeight = ALIGN(mp.getVideoHeight(), 4);
        }
    };

    MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
        	VideoView.this.onCompletion();
        }
    };
    
    /**
     * Drains the seek queue. Example: a seek to 10000 is running (mSeekPosition 10000) when a
     * request for 20000 arrives (mCurrentPosition 20000). On completion the two differ, so the
     * queue is cleared and 20000 is sent in the same exact or normal mode; when that seek
     * completes they match, and both reset to -1.
     */
    MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer mp) {
			if (mSeekPosition != mCurrentPosition) {
				// seek-to-request was invoked while seek was progress - seek to last requested position
		        Log.d(TAG, "Executing queued seekTo : " + mCurrentPosition );
				mSeekPosition = -1;
		
				if (mSeekExact == true)	seekToExact(mCurrentPosition);
				else						seekTo(mCurrentPosition);
			}
			else {
				Log.d(TAG, "All seekTo complete - return to regularly scheduled program" );
		
				mCurrentPosition = -1;
				mSeekPosition = -1;
			}
		}
    };

    /**
     * Pauses, builds a title and a message from the error code, and shows a dialog that cannot be
     * cancelled. Its button reports the code to the host, marks the controllers as failed and
     * stops playback.
     */
    MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int whatError, int extra) {

			if( mMediaPlayer != null )
				mMediaPlayer.pause();

            Resources res = mActivity.getResources();
            String strTitle = res.getString(R.string.ERROR_CODE);
            // For the three codes that have their own format strings below, the extra value is not
            // appended to the title.
            if (whatError != -8643 &&
            		whatError != -8644 &&
            		whatError != -8683)
            	strTitle += " (" + extra + ")";
            
            String message;
            // Each code fills its format string differently: a storage name from the player, the
            // raw extra value, or extra seconds written as a day, hour, minute and second text.
            // Any other code looks up a message by extra, first from the player and then from
            // ErrorCodes.
            if (whatError == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK)
            {
            	message = res.getString(R.string.VideoView_error_text_invalid_progressive_playback);
            }
            else if (whatError == -8643)
            {
            	String format = ErrorCodes.getInstance(mActivity).getErrorString(whatError);
            	String storage = mMediaPlayer.getErrorString(extra);
            	message = String.format(format, storage);
            }
            else if (whatError == -8644)
            {
            	String format = ErrorCodes.getInstance(mActivity).getErrorString(whatError);
            	message = String.format(format, extra);
            }
            else if (whatError == -8683)
            {
            	String day = res.getString(R.string.day);
            	String hours = res.getString(R.string.hours);
            	String min = res.getString(R.string.min);
            	String sec = res.getString(R.string.sec);

            	String format = ErrorCodes.getInstance(mActivity).getErrorString(whatError);
            	String duration = Utils.stringForTime(day, hours, min, sec, extra * 1000);
            	message = String.format(format, duration);
            }
            else
            {
            	if (mMediaPlayer != null)	message = mMediaPlayer.getErrorString(extra);
		        else                    	message = null;
		
		        if (message == null) {
		        	message = ErrorCodes.getInstance(mActivity).getErrorString(extra);
		        }
            }

            mAlertDialog = new BratetixAlertDialog(mActivity)
                    .setTitle(strTitle)
                    .setMessage(message)
                    .setPositiveButton(
                            R.string.VideoView_error_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	mVideoListener.onError(whatError);
                                	setPlayState(MovieController.STATE_ERROR);
                                    stopVideo(); 
                                }
                            })
                    .setCancelable(false)
                    .show();

            return false;
        }
    };

    MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }
    };

	/**
	 * Copies the player's bookmarks into a new list, hands it to the adapter and enables
	 * bookmarking in both controllers unless the content is an intro; the count starts with kind
	 * 0. The callback is ignored for a replacement player.
	 */
	private BratetixPlayerBookmarkListener mBratetixPlayerBookmarkListener = new BratetixPlayerBookmarkListener() {
		@Override
		public void onBookmark(List<BratetixBookmark> bookmarks, boolean isWriterable) {

			if(mWillCreatePlayer){
                Log.d(TAG, "onBookmark >>> create next player. bookmark nothing to do.");
				return;
			}

			mBookmarkList = new ArrayList<>();
			mBookmarkList.addAll(bookmarks);
			
			mBookmarkAdapter.setArrayList(mBookmarkList, isWriterable);
			
			mControllerPort.setBookmarkLableList(mBookmarkAdapter.getBookmarkLableList());
			mControllerLand.setBookmarkLableList(mBookmarkAdapter.getBookmarkLableList());

            if (!mBratetixContent.isIntro()) {
                mControllerPort.setBookmarkable(true);
                mControllerLand.setBookmarkable(true);
            }
			mControllerPort.setBookmarkWritable(isWriterable);
			mControllerPort.setBookmarkCount(0, mBookmarkList.size());
			
			mControllerLand.setBookmarkWritable(isWriterable);
			mControllerLand.setBookmarkCount(0, mBookmarkList.size());
			
			mBookmarkAdapter.notifyDataSetChanged();

			Log.d(TAG, "onBookmarkInfoDetected " + mBookmarkList.size());
		}

		@Override
		public void onBookmarkUpdated(int errorCode, boolean isWriterable) {
		}

		@Override
		public void onBookmarkDeleted(int errorCode, boolean isWriterable) {
		}

		@Override
		public void onGetBookmarkError(int errorCode) {
		}		
	};

	/**
	 * Callback responses are only logged.
	 */
	private BratetixPlayerCallbackListener mBratetixPlayerCallbackListener = new BratetixPlayerCallbackListener ()
	{
		@Override
		public void onCallbackMessage(String request, String response) {
			
			Log.i(TAG, String.format("onPlaycallback request '%s' response '%s'", request, response));
		}
	};
	
	/**
	 * LMS responses are only logged.
	 */
	private BratetixPlayerLMSListener mBratetixPlayerLMSListener = new BratetixPlayerLMSListener() {

		@Override
		public void onLMS(String request, String response) {

			Log.d(TAG, String.format("request '%s' response '%s'", request, response));
		}
	};
	
	/**
	 * Handles a file cached by storage. Before onPrepared there is no adapter, so only the success
	 * flag is kept. After that, a successful download whose path equals the content's screenshot
	 * path rebuilds the decoder and updates the adapter under the same lock as initMovieConstant.
	 */
	private BratetixPlayerThumbnailListener mBratetixPlayerThumbnailListener = new BratetixPlayerThumbnailListener() {

		@Override
		public void onCached(int index, int errorCode, String path) {

			Log.d(TAG, String.format("onCachedThumbnail index %d nErrorCode %d path '%s'", index, errorCode, path) );
			// Before the first prepare there is no adapter yet; onPrepared makes the decoder then.
			if (mBookmarkAdapter == null) {
				if (errorCode == 0) mReceivedThumbnail = true;
				return;
			}
			
			synchronized (mBookmarkAdapter)
			{
				if (errorCode == 0)
				{
					mReceivedThumbnail = true;
					if (mBratetixContent != null && path.equals(mBratetixContent.getScreenShotPath()))
					{
						initScreenShot();
						mBookmarkAdapter.setThumbnailInfo(mScreenShot, mDefaultThumbnail, mScreenShotWidth, mScreenShotHeight, mScreenShotCount, mScreenShotInterval);
					}
				}
			}
		}
	};

	/**
	 * Tracks reported through the sub detection are deselected, and those reported through the
	 * main detection are selected.
	 */
	private MediaPlayer.OnTimedTextDetectListener mOnTimedTextDetectListener = new MediaPlayer.OnTimedTextDetectListener()
	{
		@Override
		public void onSubTimedTextDetect(MediaPlayer mp, int track) 
		{
			if (mMediaPlayer != null)
			{
				mMediaPlayer.deselectTrack(true, track);
			}
		}

		@Override
		public void onTimedTextDetect(MediaPlayer mp, int track) 
		{
			mMediaPlayer.selectTrack(false, track);
		}
	};

	/**
	 * Caption text may carry HTML markup, rendered through Html.fromHtml; a null caption clears
	 * both controllers.
	 */
	private MediaPlayer.OnTimedTextListener mOnTimedTextListener = new MediaPlayer.OnTimedTextListener() {

		@Override
		public void onTimedText(MediaPlayer mp, String caption) {
			if (caption != null)
			{
				mControllerPort.setCaptionText(Html.fromHtml(caption));
				mControllerLand.setCaptionText(Html.fromHtml(caption));
			}
			else
			{
				mControllerPort.setCaptionText("");
				mControllerLand.setCaptionText("");
			}
		}

		@Override
		public void onTimedImage(MediaPlayer mp, byte[] image, int startTime, int endTime) {
			
		}

		@Override
		public void onSubTimedText(MediaPlayer mp, String caption) {

		}
	};
	
	/**
	 * Draws a new watermark position inside whichever is smaller on each axis, the surface or the
	 * display, starting from the surface's top-left when that lies on screen. Example: bound width
	 * 1920 and label width 300 give x in 0..1619, and a label as wide as the bound gets x 0. With
	 * the landscape controller shown, the position is then clamped to its last bounds.
	 */
	private void randomVideoWaterMarkPosition()
	{
		if (mVideoWatermarkView != null)
		{
			int bw = (mSurfaceViewRect.width() < mDisplayRect.width() ? mSurfaceViewRect : mDisplayRect).width();
			int bh = (mSurfaceViewRect.height() < mDisplayRect.height() ? mSurfaceViewRect : mDisplayRect).height();

			int tw = mVideoWatermarkWidth;
			int th = mVideoWatermarkHeight;
			
			int randomWidth = (bw - tw);
			int randomHeight = (bh - th);
			int tx = randomWidth > 0 ? mRandom.nextInt(randomWidth) : 0;
			int ty = randomHeight > 0 ? mRandom.nextInt(randomHeight) : 0;
			
			int surfaceLeft = mSurfaceViewRect.left;
			int surfaceTop = mSurfaceViewRect.top;
			
			int newx = (surfaceLeft <= 0 ? 0 : surfaceLeft) + tx;
			int newy = (surfaceTop <= 0 ? 0 : surfaceTop) + ty;
			
			mVideoWatermarkX = newx;
			mVideoWatermarkY = newy;

			ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams)mVideoWatermarkView.getLayoutParams();
			lp.setMargins(mVideoWatermarkX, mVideoWatermarkY, 0, 0);
			mVideoWatermarkView.setLayoutParams(lp);

			if (mControllerLand.isShow())
			{
				adjustVideoWaterMarkPosition(mLastControlRect.left, mLastControlRect.top, mLastControlRect.right, mLastControlRect.bottom);
			}

		}
	}

	private CaptureDetectLister mCaptureDetectLister = new CaptureDetectLister() {

		@Override
		public void onCaptureDetected(String path, String statusArguments) {
			
		}
	};


	/**
	 * Stores the new display state and re-checks the TV-out rule, which may pause and end
	 * playback.
	 */
	private MediaPlayer.OnExternalDisplayDetectListener mOnExternalDisplayDetectListener = new MediaPlayer.OnExternalDisplayDetectListener() {

		@Override
		public void onExternalDisplayDetect(MediaPlayer.EXTERNAL_DISPLAY_MODE type, boolean plugged) {
			Log.d(TAG, String.format("onExternalDisplayDetect type %s plugged %b", type, plugged ));
			mExternalDisplayType = type;
			mExternalDisplayPlugged = plugged;
			finishByDetectExternalDisplay();
		}
	};



    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {

		@Override
		public void onFrameDrop(MediaPlayer mp) {
			
		}
		
		@Override
		public void onChangedBandwidth(MediaPlayer mp, BandwidthItem bandwidthItem) {
			
		}
		
		// Frame rates arrive packed in extra, input in the high 16 bits and output in the low 16:
		// 0x001E003C gives 30 in and 60 out. Every info event is reported as handled.
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// frame rate info: upper 16 bits and lower 16 bits
			if (what == MediaPlayer.MEDIA_INFO_FRAME_RATE)
			{
				int inputRate = (extra >> 16) & 0xFFFF;
				int outputRate = extra & 0xFFFF;

				mControllerPort.setFrameRateText(inputRate, outputRate);
				mControllerLand.setFrameRateText(inputRate, outputRate);
			}

			return true;
		}

		// Buffering start and end only change the state the controllers show.
		@Override
		public void onBufferingStart(MediaPlayer mp) {
			setPlayState(MovieController.STATE_BUFFERING_START);
		}

		@Override
		public void onBufferingEnd(MediaPlayer mp) {
			setPlayState(MovieController.STATE_BUFFERING_END);
		}

		@Override
		public void onCodecInitFail(MediaPlayer mp, String message) {
			
		}

		@Override
		public void onDownloadRate(MediaPlayer mp, int rate) {
			
		}

		@Override
		public void onDetectBandwidthList(MediaPlayer mp, List<BandwidthItem> bandwidthList) {

		}
	};

	/**
	 * Surface lifetime drives the player: creation opens a video in STATE_IDLE or re-attaches the
	 * surface to the existing player, and destruction only detaches the display, so the player is
	 * not released with the surface.
	 */
	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            Log.i(TAG, "Video display surface changed");
        }

        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "Video display surface created");
            if(mCurrentState == STATE_IDLE) {
            	openVideo();
            }
            else {
                mMediaPlayer.setDisplay(holder);
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "Video display surface destroyed");
            
            if (mMediaPlayer != null)
            {
            	mMediaPlayer.destroyDisplay();
            }
        }
    };

    /**
     * Both the player and the content must allow rate control; before the first prepare this is
     * false.
     */
    public boolean supportPlaybackrateControl() {
    	if (mMediaPlayer == null)
    		return false;

		if (mBratetixContent == null)
			return false;

    	return (mMediaPlayer.supportPlaybackrateControl() && mBratetixContent.getDisablePlayRate() == false);
    }

    public void setAudioDelay(int audiodelay)
    {
    	// The delay is applied only once the player is in a playback state. onPrepared, still in
    	// STATE_PREPARING, hands the saved delay to the player itself when Bluetooth is connected.
    	if (isInPlaybackState())
    	{
    		mMediaPlayer.setAudioDelay(audiodelay);
    	}
    }

    /**
     * Registered with the shared storage object; stopVideo unregisters this fragment's own
     * listeners.
     */
    public void setBratetixPlayerThumbnailListener(BratetixPlayerThumbnailListener listener)
    {
    	mStorage.registerBratetixPlayerThumbnailListener(listener);
    }
    
    public void setBratetixPlayerCallbackListener(BratetixPlayerCallbackListener listener)
    {
    	mStorage.registerBratetixPlayerCallbackListener(listener);
    }
    
    /**
     * A disconnected headset sets the delay to 0 without losing the saved mAudioDelayMs.
     */
    public void setBluetoothConnectChanged( boolean con ) {
    	mBluetoothConnect = con;
    	if( mBluetoothConnect ) {
	        setAudioDelay(mAudioDelayMs);
    	}else {
    		setAudioDelay( 0 );
    	}
    }
    
    /**
     * Switches to a URL source and schedules a replacement player through callCreateVideo; the
     * current player keeps running until mPlayerCreator releases it.
     */
    public void setDataSource(String path) {
        Log.d(TAG, "setDataSource " + path);
        mMediaContentKey = null;
        mUri = path;
       
        callCreateVideo();
    }

    /**
     * measure(0, 0) passes unspecified specs for both sides, so the measured size is the text's
     * natural size. The view starts hidden until the watermark runnable shows it.
     */
    public void setVideoWaterMark(TextView textview)
    {
    	mVideoWatermarkView = textview;
    	mVideoWatermarkView.measure(0, 0);
    	mVideoWatermarkWidth = mVideoWatermarkView.getMeasuredWidth();
    	mVideoWatermarkHeight = mVideoWatermarkView.getMeasuredHeight();
    	
    	mVideoWatermarkView.setVisibility(View.GONE);
    }
    
    /**
     * Keeps the watermark inside the given controller bounds (width right - left, height bottom -
     * top) and then inside the surface. Example: x 1700, width 300 and a 1920 canvas give an end
     * of 2000, so x becomes 1620; a surface from 0 to 1600 moves it again to 1300. The bounds are
     * stored even without a watermark, for later random positions.
     */
    public void adjustVideoWaterMarkPosition(int left, int top, int right, int bottom)
    {
    	mLastControlRect.set(left, top, right, bottom);
    	if (mVideoWatermarkView == null)
    		return;
    	
    	final int canvasWidth = right - left;
        final int canvasHeight = bottom - top;
        
        int startX = mVideoWatermarkX;
        int startY = mVideoWatermarkY;

    	int endX = startX + mVideoWatermarkWidth;
    	int endY = startY + mVideoWatermarkHeight;

        if( endX > canvasWidth ) {
            startX = canvasWidth - mVideoWatermarkWidth;
            endX = startX + mVideoWatermarkWidth;
        }

        // set Start Position
        if( endX > mSurfaceViewRect.right )
        {
            startX = mSurfaceViewRect.right - mVideoWatermarkWidth;
        }
        if( startX < mSurfaceViewRect.left )
        {
            startX = mSurfaceViewRect.left;
        }
        
        if( endY > canvasHeight ) {
            startY = canvasHeight - mVideoWatermarkHeight;
            endY = startY + mVideoWatermarkHeight;
        }

        // set Start Position
        if( endY > mSurfaceViewRect.bottom )
        {
            startY = mSurfaceViewRect.bottom - mVideoWatermarkHeight;
        }
        if( startY < mSurfaceViewRect.top )
        {
            startY = mSurfaceViewRect.top;
        }
        
        mVideoWatermarkX = startX;
        mVideoWatermarkY = startY;

		ViewGroup.MarginLayoutParams lp = (RelativeLayout.LayoutParams)mVideoWatermarkView.getLayoutParams();
		lp.setMargins(mVideoWatermarkX, mVideoWatermarkY, 0, 0);
		mVideoWatermarkView.setLayoutParams(lp);
    }

    public void showVideoWaterMark()
    {
    	Log.d(TAG, "showVideoWaterMark");
    	randomVideoWaterMarkPosition();
    	mVideoWatermarkView.setVisibility(View.VISIBLE);
    }

    public void hideVideoWaterMark()
    {
    	Log.d(TAG, "hideVideoWaterMark");
    	mVideoWatermarkView.setVisibility(View.GONE);
    }

    /**
     * Sets STATE_PLAYING before starting the player and begins the progress ticks; without a
     * player it does nothing.
     */
    public void start() {
        if (mMediaPlayer != null) {
        	Log.d(TAG, "start() >>> STATE_PLAYING.");
        	setState(STATE_PLAYING);
        	
            mMainView.setKeepScreenOn(true);
            mControllerPort.setPlaying(true);
            mControllerLand.setPlaying(true);
        	mMediaPlayer.start();
        	
        	mHandler.post(mProgressChecker);

        	setPlayState(MovieController.STATE_PLAYING);
        }
    }

    /**
     * The host is told before stopVideo runs, because stopVideo may pop this fragment.
     */
    private void onCompletion() {
        setPlayState(MovieController.STATE_PLAYBACK_COMPLETED);
        mVideoListener.onPlaybackComplete();
        stopVideo();
    }

    /**
     * Tears playback down. It removes every queued message and runnable, releases the player,
     * removes all child views including the surface, hides both controllers, unregisters the
     * storage listeners, returns to portrait, and pops this fragment unless the activity is
     * finishing. Afterwards the layout no longer holds the surface.
     */
    private void stopVideo() {
    	mHandler.removeCallbacksAndMessages(null);
        mExit = false;

        if (mMediaPlayer != null) {
            try {
            	mMediaPlayer.stop();
            	mMediaPlayer.release();            	
				mMediaPlayer = null;

				mMainView.setKeepScreenOn(false);
            }catch( Exception e ) {}
        }

        if( mMainView != null ) {
        	((ViewGroup) mMainView).removeAllViews();
        }

        mControllerPort.hide();
        mControllerLand.hide();

        // The storage listeners registered in openVideo are unregistered, prepared or not.
        if( mStorage != null ) {
	        if( mBratetixPlayerCallbackListener != null )
	        	mStorage.unregisterBratetixPlayerCallbackListener( mBratetixPlayerCallbackListener );
	        if( mBratetixPlayerThumbnailListener != null )
	        	mStorage.unregisterBratetixPlayerThumbnailListener( mBratetixPlayerThumbnailListener );
        }
        
        try {
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
        setState(STATE_IDLE);
        setPlayState(MovieController.STATE_IDLE);
        
    	try
		{
			if (mActivity.isFinishing() == false)
			{
				FragmentMgr.getIntrance().popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Computes mVideoRect for a size mode inside mDisplayRect and centers it; negative offsets
     * mean the video overflows the display. Example with a 1920 x 1080 display and a 1440 x 1080
     * video: mode 0 compares 1080 x 1440 = 1555200 with 1920 x 1080 = 2073600 and narrows the
     * width to 1440 at left 240. Mode 1 instead grows the height to 1440 at top -180. Mode 4
     * scales mVideoRect by mScalefactor, and every other mode resets the zoom to 1.
     */
    private void toggleVideoSize(int nMode)
    {
    	if (mVideoWidth <= 0 || mVideoHeight <= 0)
    		return;
    	
        int left = mDisplayRect.left;
    	int top = mDisplayRect.top;
    	int right = mDisplayRect.right;
    	int bottom = mDisplayRect.bottom;
        
        int videoWidth = mDisplayRect.width();
        int videoHeight = mDisplayRect.height();

    	mScreenSizeMode = nMode;

    	if (nMode == 1)		// Full Screen
    	{
    		int widthByHeight = videoWidth * mVideoHeight;
        	int heightByWidth = videoHeight * mVideoWidth;

            if (heightByWidth > widthByHeight) {
                videoWidth = heightByWidth / mVideoHeight;
            } else if (heightByWidth < widthByHeight) {
                videoHeight = widthByHeight / mVideoWidth;
            }
    	}
    	else if (nMode == 0)		// Fit Screen
    	{
    		int widthByHeight = videoWidth * mVideoHeight;
        	int heightByWidth = videoHeight * mVideoWidth;

            if (heightByWidth > widthByHeight) {
                videoHeight = widthByHeight / mVideoWidth;
            } else if (heightByWidth < widthByHeight) {
                videoWidth = heightByWidth / mVideoHeight;
            }
    	}
    	else if (nMode == 3)		// Default Size
    	{
    		videoWidth = mVideoWidth;
            videoHeight =  mVideoHeight;
    	}
        
    	if (nMode == 4)		// Scale Video Screen
    	{
    		float scaleFactor = mScalefactor;
    		
    		int sizeWidth = mVideoRect.width();
    		int sizeHeight = mVideoRect.height();
     
    		int moveWidth = (int)(sizeWidth * scaleFactor);
    		int moveHeight = (int)(sizeHeight * scaleFactor);
    		
    		int moveLeft = (videoWidth - moveWidth)/2;
    		int moveTop = (videoHeight - moveHeight)/2;
    		
    		mSurfaceViewRect.set(moveLeft, moveTop, moveLeft + moveWidth, moveTop + moveHeight);
    	}
    	else
    	{
    		mScalefactor = 1.0f;
    		
    		left = (right - left - videoWidth)/2;
        	top = (bottom - top - videoHeight)/2;
        	
    		mVideoRect.set(left, top, left + videoWidth, top + videoHeight);
    		mSurfaceViewRect.set(mVideoRect);
    	}
    	
        layoutVideoView();
    }
    
	/**
	 * Turns mSurfaceViewRect into the surface's margins and size; the margins are negative where
	 * the video is larger than the display.
	 */
	private void layoutVideoView()
	{
		if (mSurfaceView != null)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();
            
            params.leftMargin = mSurfaceViewRect.left;
            params.topMargin = mSurfaceViewRect.top;
            params.rightMargin = (mDisplayRect.right - mSurfaceViewRect.right);
            params.bottomMargin = (mDisplayRect.bottom - mSurfaceViewRect.bottom);
            
            params.width = mSurfaceViewRect.width();
            params.height = mSurfaceViewRect.height();
            
           	mSurfaceView.setLayoutParams(params);
            
            Log.d(TAG, String.format("layoutVideoView SurfaceView Margin(%d %d %d %d) Resolution(%d %d)",
											            			params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin,
											            			params.width, params.height));
        }
	}
    
    /**
     * A new message cancels the previous toast instead of queueing behind it.
     */
    private void showToastMessage(String message) {
    	if (mToast != null)
    		mToast.cancel();
    	
        mToast = Toast.makeText(mActivity, message, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    /**
     * Returns 0 without touching the bar while the bar is hidden or dragged, and otherwise the
     * current position. A seekable end that playback has passed is moved up to the position.
     */
    private int setProgress() {
        if (mTimebarDragging || !mTimebarShown) {
            return 0;
        }

        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        Log.i(TAG, "setProgress position == " + position);
        Log.i(TAG, "setProgress duration == " + duration);
        Log.i(TAG, "setProgress mSeekableEnd == " + mSeekableEnd);

        if( (mSeekableEnd >= 0) && (mSeekableEnd < position)) {
        	mSeekableEnd = position;
        }

		mControllerPort.setTimes(position, mSeekableEnd, duration, 0, 0);
		mControllerLand.setTimes(position, mSeekableEnd, duration, 0, 0);

        return position;
    }

    /**
     * Moves brightness by one unit and snaps it to 15 plus a multiple of 24. Example: 100 raised
     * gives 124, then 124 / 24 = 5 and 5 x 24 + 15 = 135, labelled 5. Lowering 15 gives -9, which
     * is clamped and snapped to 15. Raising 255 stays at 255, labelled 10.
     */
    private void setBrightnessControl(int mode){
    	
    	int brightness = mSystemBrightness;
    	if (mode == CONTROL_INC) {
			brightness = mSystemBrightness + BRIGHTNESS_UNIT;
		}else if (mode == CONTROL_DEC) {
			brightness = mSystemBrightness - BRIGHTNESS_UNIT;
		}
    	
    	if (brightness > BRIGHTNESS_MAX) {
			brightness = BRIGHTNESS_MAX;
		}else if(brightness < BRIGHTNESS_MIN){
			brightness = BRIGHTNESS_MIN;
		}
    	
    	
    	mSystemBrightness = brightness / BRIGHTNESS_UNIT; 
    	mSystemBrightness = (mSystemBrightness * BRIGHTNESS_UNIT) + BRIGHTNESS_MIN;	
    	
    	if (mSystemBrightness > BRIGHTNESS_MAX) {
    		mSystemBrightness = BRIGHTNESS_MAX;
		}
    	
    	setSystemBrightness(mSystemBrightness);
    	mControllerPort.setBrightnessLabel(mSystemBrightness / BRIGHTNESS_UNIT);
    	mControllerLand.setBrightnessLabel(mSystemBrightness / BRIGHTNESS_UNIT);
    }
    
    /**
     * Raises the music stream up to its maximum, after which extra steps go into mSWVolumeLevel,
     * up to 15; a raise that leaves the stream unchanged below the maximum also counts there.
     * Lowering uses those extra steps up before it lowers the stream. Nothing happens without a
     * player.
     */
    private void setVolumeControl(int mode){
    	if (mMediaPlayer != null) {
			int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (mode == CONTROL_INC) {
				if (current == max) {
					mSWVolumeLevel++;
					if (mSWVolumeLevel > 15) {
						mSWVolumeLevel = 15;
					}
				}
				else {
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0);						
				}
				
				if ((mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == current) && (current != max)) {
					mSWVolumeLevel++;
					if (mSWVolumeLevel > 15) {
						mSWVolumeLevel = 15;
					}
				}
			}
			else if (mode == CONTROL_DEC) {
				if (mSWVolumeLevel > 0) {
					mSWVolumeLevel--;										
				}
				else {
					mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,0);
				}
			}
			
			mControllerPort.setVolumeLabel(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			mControllerLand.setVolumeLabel(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
    }

    /**
     * Acts only in STATE_PLAYING. URL playback in portrait uses the portrait controller and
     * everything else uses the landscape one, and any throwable from the controllers is logged and
     * ignored.
     */
    private void toggleMediaControlsVisibility() {
        if (mCurrentState == STATE_PLAYING) {
        	try
        	{
        		if (mUri != null && mOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        		{
		            if (mControllerPort.isShow()) {
		                Log.d(TAG, "toggleMediaControlsVisibility portrait hide");
		            	mControllerPort.hide();
		            } else {
		                Log.d(TAG, "toggleMediaControlsVisibility portrait show");
		            	mControllerPort.show();
		            }
        		}
        		else
        		{
        			if(mControllerLand.isShow()) {
		            	Log.d(TAG, "toggleMediaControlsVisibility landsacpe hide");
		            	mControllerLand.hide();
		            } else {
		            	Log.d(TAG, "toggleMediaControlsVisibility landsacpe show");
		            	mControllerLand.show();
		            }
        		}
        	}
        	catch( NullPointerException e )
            {
        		e.printStackTrace();
            }
            catch( RuntimeException e )
            {
                e.printStackTrace();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            catch( Error e )
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sets only this window's brightness, as a fraction of 255: 135 gives about 0.53. The system
     * setting is not changed.
     */
    private void setSystemBrightness(int value)
    {
    	Window window = mActivity.getWindow();
    	WindowManager.LayoutParams layoutParams = window.getAttributes();
    	layoutParams.screenBrightness = (float)value / BRIGHTNESS_MAX;
    	window.setAttributes(layoutParams);
    }

    /**
     * Cancelling the dialog ends playback through onCompletion. Resume seeks exactly to the stored
     * time and starts, and restart starts from the beginning. The message shows the time through
     * formatDuration, so 3725000 ms appears as 1 hour, 2 minutes, 5 seconds.
     */
    private void showResumeDialog(Context context, final int destPlayTime) {
        Log.d(TAG, "showResumeDialog !!!");
        mAlertDialog = new BratetixAlertDialog(context)
                .setTitle(R.string.resume_playing_title)
                .setMessage(
                        String.format(context.getString(R.string.resume_playing_message), formatDuration(context, destPlayTime / 1000)))
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        onCompletion();
                    }
                })
                .setPositiveButton(R.string.resume_playing_resume,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(TAG, "showResumeDialog resume mMediaContentKey : "  + mMediaContentKey + " , mOrientation == " + mOrientation);
                            	// mOrientation only ever holds the Configuration portrait or
                            	// landscape value, so this test reduces to the player null check.
                            	if ((mMediaContentKey != null || mOrientation == Configuration.ORIENTATION_LANDSCAPE || mOrientation == Configuration.ORIENTATION_PORTRAIT)
                            			&& mMediaPlayer != null) {
                                    mMediaPlayer.seekToExact(destPlayTime);
                            	}
                            	start();
                            }
                        })
                .setNegativeButton(R.string.resume_playing_restart,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(TAG, "showResumeDialog restart mMediaContentKey : "  + mMediaContentKey + " , mOrientation == " + mOrientation);
                            	 start();
                            }
                        })
                .show();
    }

    /*
     * State and process function.
     */
    private void setState(int state)
    {
    	Log.d(TAG, "setState " + state);
    	mCurrentState = state;
    }

    /**
     * Records the controller play state and mirrors it to both controllers; the creation state is
     * changed separately through setState.
     */
    private void setPlayState(int state) {

        Log.d(TAG, "setPlayState:" + state);

        mPlayState = state;
        if (mControllerPort != null) {
            mControllerPort.setPlayState(state);
        }

        if (mControllerLand != null) {
            mControllerLand.setPlayState(state);
        }
    }
    
    /**
     * Seeks by a drag offset from the position where the drag began. The first call stores that
     * base, and each call clamps base plus offset to mSeekableEnd, to 0, or to the duration. While
     * seeking it pauses and only previews; the final call, with seeking false, resets the A-B
     * image when needed, seeks exactly, clears the base and resumes. Example: base 60000 and a
     * drag worth 45 s preview 105000. Live content and content without a seek range are ignored.
     */
    public void setSeekLabel(int width, int height, int x, int y, int screenshottime, boolean seeking)
    {
    	if (mBratetixContent == null || (mBratetixContent.getSeekable() == false && mSeekableEnd < 0) || mBratetixContent.isLive() == true)
    	{
    		return;
    	}
    	
    	if (seeking)
    		mMediaPlayer.pause();
    	
    	if (mSeekScreenShotTimeMs < 0)
    	{
    		mSeekScreenShotTimeMs = mMediaPlayer.getCurrentPosition();
    	}
    	
    	    	
    	int nSeekTimeMs = mSeekScreenShotTimeMs + screenshottime;
    	if((mSeekableEnd >= 0) && (nSeekTimeMs > mSeekableEnd)) {
    		nSeekTimeMs = mSeekableEnd;
    	}
    	else if (nSeekTimeMs < 0)
    	{
    		nSeekTimeMs = 0;
    	}
    	else
    	{
    		if (nSeekTimeMs > mMediaPlayer.getDuration())
    		{
        		nSeekTimeMs = mMediaPlayer.getDuration();
    		}
    	}
    		
    	if (seeking == false)
    	{
    			resetRepeatAB(nSeekTimeMs);
    			mMediaPlayer.seekToExact(nSeekTimeMs);
    			mSeekScreenShotTimeMs = -1;
    	}
    	
    	mControllerPort.showSeekingTime(nSeekTimeMs, nSeekTimeMs - mMediaPlayer.getCurrentPosition());
    	mControllerPort.setSeekLabel(width, height, x, y, getScreenShotBitmap(nSeekTimeMs),  nSeekTimeMs, seeking);

		mControllerLand.showSeekingTime(nSeekTimeMs, nSeekTimeMs - mMediaPlayer.getCurrentPosition());
		mControllerLand.setSeekLabel(width, height, x, y, getScreenShotBitmap(nSeekTimeMs),  nSeekTimeMs, seeking);

    	if (seeking == false)
    		mMediaPlayer.start();
    }
    
	/**
	 * Applies the pinch so far on top of the committed mScalefactor, clamped to 0.5..3.0, and
	 * scales mVideoRect around its center. On each axis the result is centered when smaller than
	 * the display and otherwise pulled so that no gap opens at an edge. Example: a 1920 x 1080
	 * rect at 1.5 becomes 2880 x 1620 at left -480 and top -270. Stretch mode 2 ignores pinches.
	 */
	private void screenSizeScale(ScaleGestureDetector detector)
	{
		if (mScreenSizeMode == 2)
			return;
		
		float scaleFactor = mScalefactor + (detector.getScaleFactor() - 1.0f);
		
		if (scaleFactor < MIN_SCALE_FACTOR)
		{
			scaleFactor = MIN_SCALE_FACTOR;
		}
		else if (scaleFactor > MAX_SCALE_FACTOR)
		{
			scaleFactor = MAX_SCALE_FACTOR;
		}

		int sizeWidth = mVideoRect.width();
		int sizeHeight = mVideoRect.height();
 
		int moveWidth = (int)(sizeWidth * scaleFactor);
		int moveHeight = (int)(sizeHeight * scaleFactor);
		
		int moveLeft = (mVideoRect.width() - moveWidth)/2;
		int moveTop = (mVideoRect.height() - moveHeight)/2;
		
		moveLeft = mVideoRect.left + moveLeft;
		moveTop = mVideoRect.top + moveTop;
		
		int displayWidth = mDisplayRect.width();
		int displayHeight = mDisplayRect.height();
	    	
		int left = moveLeft;
		int right = moveLeft + moveWidth;
		int top = moveTop;
		int bottom = moveTop + moveHeight;
	    
	    if (moveWidth < displayWidth)
	    {
	    	left = (displayWidth - moveWidth)/2;
	    	right = left + moveWidth;
	    }
	    else
	    {
	    	if (moveLeft > 0)
	    	{
		    	left = 0;
		        right = left + moveWidth;
	    	}
	    	else if ((left + moveWidth) < displayWidth)
	    	{
	    		right = displayWidth;
	    		left = right - moveWidth;	    		 
	    	}
	    }
	    
	    if (moveHeight < displayHeight)
	    {
	    	top = (displayHeight - moveHeight)/2;
	    	bottom = top + moveHeight;
	    }
	    else
	    {
	    	if (moveTop > 0)
	    	{
	    		top = 0;
	    		bottom = top + moveHeight;	    		 
	    	}
	    	else if ((top + moveHeight) < displayHeight)
	    	{
	    		bottom = displayHeight;		    		
	    		top = bottom - moveHeight;		    		 
	    	}
	    }

    	mSurfaceViewRect.set(left, top, right, bottom);
        layoutVideoView();
    }
    
    /**
     * Switches to zoom mode 4 so that later layouts keep the zoomed surface.
     */
    private void screenSizeScaleBegin(ScaleGestureDetector detector)
    {
    	if(mScreenSizeMode == 2)
    		return;

    	mControllerPort.screenSizeScaleBegin();
    	mControllerLand.screenSizeScaleBegin();
	    
    	mScreenSizeMode = 4;
    }

    /**
     * Commits the gesture's final factor so that the next pinch continues from it, clamped the
     * same way as during the gesture.
     */
    private void screenSizeScaleEnd(ScaleGestureDetector detector)
    {
    	mScalefactor += detector.getScaleFactor() - 1.0f;
    	if (mScalefactor < MIN_SCALE_FACTOR)
    	{
    		mScalefactor = MIN_SCALE_FACTOR;
    	}
    	else if (mScalefactor > MAX_SCALE_FACTOR)
    	{
    		mScalefactor = MAX_SCALE_FACTOR;
    	}
    }
    
    /**
     * Single-pointer gestures; portrait URL playback ignores double taps and drags.
     */
    private class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

    	@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT)
				return true;
			
			// The double-tap action comes from preferences: 0 cycles the size mode, 1 toggles play
			// and pause, and any other value does nothing.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
			int action = pref.getInt( mActivity.getResources().getString( R.string.preference_double_tab_key ), 0 );
			if( action == 0 ) {
				mControllerPort.toggleScreenSizeMode();
				mControllerLand.toggleScreenSizeMode();
			}else if( action == 1 ) {
				if( mControlListener != null ) {
					mControlListener.onPlayPause();
				}
			}
			return super.onDoubleTap(e);
		}

		/**
		 * Returning true on down is what makes GestureDetector deliver the later scroll and tap
		 * events.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		/**
		 * A zoomed surface is panned. Otherwise the first move picks vertical or horizontal mode,
		 * unless the drag began in the status or navigation bar band. Vertical drags change volume
		 * on the right half and brightness on the left, and horizontal drags preview a seek.
		 * distanceY is positive when the finger moves up, so upward drags raise volume and
		 * brightness.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT)
				return true;
			
			if (mPlayState == MovieController.STATE_IDLE || mPlayState == MovieController.STATE_ERROR)
				return true;
			
			if( canMoveVideoScreen() )
			{
				moveVideoFrame(-distanceX, -distanceY);
			}
			else
			{
				DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		    	final int halfScreenWidth = metrics.widthPixels/2;

		    	final float distanceXDiff = Math.abs(e1.getX() - e2.getX());
	            final float distanceYDiff = Math.abs(e1.getY() - e2.getY());

	            Log.d( TAG, String.format("onScroll e1 (%1.2f %1.2f) disp (%d %d)", e1.getX(), e1.getY(), metrics.widthPixels, metrics.heightPixels ) );
	            
	            if( mScrollMode == SCROLL_MODE_N )
	            {
	            	if( e1.getY() < mScrollNoActionTop || e1.getY() > metrics.heightPixels - mScrollNoActionBottom )
	            	{
	            		return super.onScroll(e1, e2, distanceX, distanceY);
	            	}
	            	
		            if( distanceXDiff > distanceYDiff )
		            {
		            	mScrollMode = SCROLL_MODE_H;
		            }
		            else
		            {
		            	mScrollMode = SCROLL_MODE_V;
		            }
	            }

	            if( mScrollMode == SCROLL_MODE_V)
	            {
	            	if( e1.getX() > halfScreenWidth )
					{
						// Volume Control
						if( ( mVolumeControlDistance > 0 && distanceY < 0 ) || ( mVolumeControlDistance < 0 && distanceY > 0 ) )
						{
							// Reversing direction restarts the count, so a step fires only after
							// more than 30 px in one direction.
							mVolumeControlDistance = 0;
						}
						
						mVolumeControlDistance += distanceY;
						
						if( Math.abs(mVolumeControlDistance) > SCROLL_V_DELICACY )
						{
							if( distanceY < 0 )
							{
								setVolumeControl(CONTROL_DEC);
							}
							else
							{
								setVolumeControl(CONTROL_INC);	
							}
	
							mVolumeControlDistance = 0;
						}
						
					}
					else
					{
						// Brightness Control
						if( ( mBrightnessControlDistance > 0 && distanceY < 0 ) || ( mBrightnessControlDistance < 0 && distanceY > 0 ) )
						{
							mBrightnessControlDistance = 0;
						}
	
						mBrightnessControlDistance += distanceY;
						
						if(Math.abs(mBrightnessControlDistance) > SCROLL_H_DELICACY)
						{
							if( distanceY < 0 )
							{
								setBrightnessControl(CONTROL_DEC);
							}
							else
							{
								setBrightnessControl(CONTROL_INC);
							}
							
							mBrightnessControlDistance = 0;
						}
					}
	            }	            	
				// Seek Control
	            else if( e2.getAction() == MotionEvent.ACTION_MOVE )
	            {
					// Seek Function
	            	mSeekControlDistance = (int)((e2.getX() - e1.getX()) * SCROLL_SEEK_MOUNT / metrics.widthPixels);
					
					if( mScrollAmountH < 0 )
					{
						mScrollAmountH = (int)e2.getY();
					}
					
					// The offset is in whole seconds across the width, measured from the drag's
					// start: 540 px on a 1080 px screen is 540 x 90 / 1080 = 45 s, sent as 45000
					// ms.
					setSeekLabel(metrics.widthPixels, metrics.heightPixels, (int)e2.getX(), mScrollAmountH, mSeekControlDistance * 1000, true );
				}
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/**
		 * Runs only once a double tap is ruled out, so a double tap does not also toggle the
		 * controls.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			toggleMediaControlsVisibility();
			return super.onSingleTapConfirmed(e);
		}
	}

    /**
     * Pinch zoom; portrait URL playback ignores it.
     */
    private class SimpleScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{	    
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT)
				return true;
			
		    screenSizeScale(detector);
			return super.onScale(detector);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			if (mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT)
				return true;

			screenSizeScaleBegin(detector);
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			if (mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				super.onScaleEnd(detector);
				return;
			}			
	    	
	    	screenSizeScaleEnd(detector);
			super.onScaleEnd(detector);
		}
	}  
    
    /**
     * Clamps the level to 0..max before setting the music stream, with no UI flag.
     */
    public void setVolumeLevel(int level) {
    	if (mAudioManager != null) {
			int maxV = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			if (level >= maxV) {
				level = maxV;
			}
			
			if (level < 0) {
				level = 0;
			}
			
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
		}
    }

    public int getMaxVolumeLevel() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getCurrentVolumeLevel() {
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Restarts playback only when hideVideo found it playing.
     */
    public void showVideo() {
    	if (mMainView != null)
    		mMainView.setVisibility(View.VISIBLE);
    	
    	if (mNeedResume)
    		start();
    }
    
    /**
     * Records whether playback was running before pausing, for showVideo.
     */
    public void hideVideo() {
    	if (mMainView != null)
    		mMainView.setVisibility(View.INVISIBLE);

    	mNeedResume = (mCurrentState == STATE_PLAYING);
        pause();
    }

    /**
     * Stops the progress ticks together with the player. The creation state stays STATE_PLAYING,
     * and callers set the controller play state themselves.
     */
    public void pause() {
        if (mMediaPlayer != null) {
        	mMediaPlayer.pause();
        	mMainView.setKeepScreenOn(false);
            mControllerPort.setPlaying(false);
            mControllerLand.setPlaying(false);
            mHandler.removeCallbacks(mProgressChecker);
        }
    }
    
	/**
	 * True once a player exists and the state is STATE_CREATING or STATE_PLAYING.
	 */
	private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != -1 &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    /**
     * Queues a seek: if none is in flight it is sent now, otherwise only the target is updated and
     * mSeekCompleteListener sends it later. Before playback the position goes to mSeekWhenPrepared
     * instead.
     */
    public void seekTo(int msec) {

    	if (isInPlaybackState()) {
            mCurrentPosition = msec;
    		mSeekExact = false;
    		if (mSeekPosition < 0) {
    			mSeekPosition = msec;
    			mMediaPlayer.seekTo(msec);
    		}
    		else
		        Log.d(TAG, "Seek in progress - queue up seekTo :%d" + msec);
    		mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * Same queue as seekTo, marked exact so that a queued re-send also uses seekToExact.
     */
    public void seekToExact(int msec) {
    	if (isInPlaybackState()) {
            mCurrentPosition = msec;
    		mSeekExact = true;
    		if (mSeekPosition < 0) {
    			mSeekPosition = msec;
    			mMediaPlayer.seekToExact(msec);
    		}
    		else
		        Log.d(TAG, "Seek in progress - queue up seekTo :%d" + msec);
    		mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    /**
     * In IsSupportSoftN mode the stream is raised directly and the new level is reported to the
     * host; otherwise the shared volume step with its extra levels is used.
     */
    @Override
    public void onVolumeUp() {
    	
		if (IsSupportSoftN) {
			if (mVideoListener != null && mAudioManager != null ) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,0);
				int nGetPlayVolumeUp = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVideoListener.onPlayVolumeUp(nGetPlayVolumeUp);
				
			}
		} else {
			setVolumeControl(CONTROL_INC); 
		}

	}
    
    @Override
    public void onVolumeDown() {
    	
		if (IsSupportSoftN) {
			if (mVideoListener != null && mAudioManager != null ) { 
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,0);
				int nGetPlayVolumeDown = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVideoListener.onPlayVolumeDown(nGetPlayVolumeDown);
				
			}
		} else {
			setVolumeControl(CONTROL_DEC); 
		}

	}

    /**
     * Maps keys to controller actions. Left or previous rewinds, right or next fast-forwards, and
     * C, X and Z raise, lower or reset the rate. M toggles mute, space and the play-pause keys
     * toggle playback, the brackets set A or B, and P or backslash clears the loop. Repeats are
     * consumed only for media keys and are otherwise passed on.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	Log.d( TAG, String.format( "onKeyDown keyCode %d repeat count %d", keyCode, event.getRepeatCount() ) );

    	if( event.getRepeatCount() > 0 )
    	{
    		return isMediaKey(keyCode);
    	}
    	if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
    		mControlListener.onRew();
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
    		mControlListener.onFf();
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_C) {
    		mControlListener.onPlayingRate(1);
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_X) {
    		mControlListener.onPlayingRate(-1);
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_Z) {
    		mControlListener.onPlayingRate(0);
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_M) {
    		mControlListener.onToggleMute();
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_SPACE ||
    				keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
		    			keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ) {
    		if (mMediaPlayer.isPlaying()) {
    			setPlayState(MovieController.STATE_PAUSED);
				pause();
			}
    		else{
    			setPlayState(MovieController.STATE_PLAYING);
				start();
			}
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ) {
    		if (!mMediaPlayer.isPlaying()) {
    			setPlayState(MovieController.STATE_PLAYING);
				start();
			}
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ) {
    		if (mMediaPlayer.isPlaying()) {
    			setPlayState(MovieController.STATE_PAUSED);
				pause();
			}
    		return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
			mControlListener.onRepeatAB(MovieController.REPEAT_MODE_A);
			mControlListener.setRepeatABImage(MovieController.REPEAT_MODE_A);
			return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
			mControlListener.onRepeatAB(MovieController.REPEAT_MODE_B);
			mControlListener.setRepeatABImage(MovieController.REPEAT_MODE_B);
			return true;
		}
    	else if (keyCode == KeyEvent.KEYCODE_P || keyCode == KeyEvent.KEYCODE_BACKSLASH) {
    		mControlListener.onRepeatAB(MovieController.REPEAT_MODE_DISABLE);
			mControlListener.setRepeatABImage(MovieController.REPEAT_MODE_DISABLE);
			return true;
		}
    	
    	return false;
    }
    /**
     * Consumes the release of media keys, matching onKeyDown.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	
    	return isMediaKey(keyCode);
    }
    
    /**
     * URL playback switches controllers: portrait reattaches the portrait controller and makes the
     * surface fill the view, and landscape attaches the landscape one and lays out for the current
     * size mode. Content-key playback keeps the landscape controller and only turns the display
     * rect. In stretch mode 2, mVideoRect is set to the display first, so the zoom base is the
     * whole screen.
     */
    public void setRequestedOrientation(int requestedOrientation) {
    	if (mMainView == null) {
    		Log.d(TAG, "setRequestedOrientation >>> MainView is null.");
    		return;
    	}

    	// Callers pass Configuration or ActivityInfo values; anything but portrait is landscape.
    	mOrientation = requestedOrientation == Configuration.ORIENTATION_PORTRAIT ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

    	if (mUri != null) {

    		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {

                mVideoListener.onNormalScreen();

    			mControllerLand.detachMediaController();
    			mControllerPort.attachMediaController();
    			mControllerPort.hide();

    			RelativeLayout.LayoutParams paramc = (RelativeLayout.LayoutParams)mSurfaceView.getLayoutParams();

                paramc.leftMargin = 0;
                paramc.topMargin = 0;
                paramc.rightMargin = 0;
                paramc.bottomMargin = 0;

                paramc.width = ViewGroup.LayoutParams.MATCH_PARENT;
                paramc.height = ViewGroup.LayoutParams.MATCH_PARENT;

    			mSurfaceView.setLayoutParams(paramc);
    		}
    		else {
    			mControllerPort.detachMediaController();
    			mControllerLand.attachMediaController();	    					
    			mControllerLand.hide();

    			mDisplayRect.set(0, 0, Math.max(mWindowSize.width(), mWindowSize.height()), Math.min(mWindowSize.width(), mWindowSize.height()));

	    		if (mScreenSizeMode == 2)
	    			mVideoRect.set(mDisplayRect);

	    		toggleVideoSize(mScreenSizeMode);    		
    		}
    	} else {
    		mControllerLand.hide();
			if( mOrientation == Configuration.ORIENTATION_PORTRAIT ) {
				mDisplayRect.set(0, 0, Math.min(mWindowSize.width(), mWindowSize.height()), Math.max(mWindowSize.width(), mWindowSize.height()));
			}else {
				mDisplayRect.set(0, 0, Math.max(mWindowSize.width(), mWindowSize.height()), Math.min(mWindowSize.width(), mWindowSize.height()));
			}

    		if (mScreenSizeMode == 2)	mVideoRect.set(mDisplayRect);
    		
    		toggleVideoSize(mScreenSizeMode);
    	}
    }

    /**
     * Current position for the host, or -1 unless playing.
     */
    public int WebUpdateCurrentTime()
    {
    	if (mCurrentState == STATE_PLAYING && mMediaPlayer != null)
    	{
    		return mMediaPlayer.getCurrentPosition();
    	}
    	
    	return -1;
    }
    
    public boolean PlayerIsMute(){
    	return mVolumeMute;
    }
     
    /**
     * Shows the controller in use; the portrait one is chosen only for URL playback in portrait.
     */
    public void PlayerControllerShow()
    {
    	Log.d(TAG, "PlayerControllerShow mCurrentState : " + mCurrentState + " ,mOrientation : " + mOrientation);

    	if( mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
    		mControllerPort.show();
    	}else {
    		mControllerLand.show();

    	}
    }
    
    public void PlayerControllerHide()
    {	 
    	Log.d(TAG, "PlayerControllerHide mCurrentState : " + mCurrentState + " ,mOrientation : " + mOrientation);

    	if( mUri != null && mOrientation == Configuration.ORIENTATION_PORTRAIT ) {
    		mControllerPort.hide();
    	}else {
    		mControllerLand.hide();
    	}
    }
    
    /**
     * Pauses only a playing player; unlike pause, it leaves the progress ticks and the screen-on
     * flag as they are.
     */
    public void PlayerPause()
    {
    	if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
    		setPlayState(MovieController.STATE_PAUSED);
    		mMediaPlayer.pause();
    	}
    }
    
    /**
     * Clamps to 0..duration and goes straight to the player, outside the seek queue.
     */
    public void PlayerSeek(int msec)
	{
		if (msec < 0)
    		msec = 0;
    	else if (msec > mMediaPlayer.getDuration())
    		msec = mMediaPlayer.getDuration();
    		
		mMediaPlayer.seekTo(msec);
	}
    
    /**
     * The flag is set in every case, but the controllers and the stream mute change only when a
     * player exists.
     */
    public void PlayerSetMute(boolean mode)
    {
    	mVolumeMute = mode;
		if (mMediaPlayer != null)
		{
			if (mControllerPort != null)
		    	mControllerPort.setMute(mode);
			if (mControllerLand != null)
		    	mControllerLand.setMute(mVolumeMute);

			if (mVolumeMute)
			{
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
			}
			else
			{
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
			}
		}
    }

    /**
     * Starts only a player that exists and is not already playing.
     */
    public void PlayerResume()
    {
    	if(mMediaPlayer != null && mMediaPlayer.isPlaying() == false){
    		setPlayState(MovieController.STATE_PLAYING);
    		start();
    	}
    }

	/**
	 * Holds the last dialog shown; each new dialog replaces the reference.
	 */
	private BratetixAlertDialog mAlertDialog;
    
}
