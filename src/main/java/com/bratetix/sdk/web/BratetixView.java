/*
 * Embeds a web page in a full-size BratetixWebView and places a RelativeLayout above it that hosts
 * the video fragment, then routes traffic between the page, the player, the download screen and
 * the microphone. Page requests arrive through the web view client listener and become FragmentMgr
 * calls, VideoView calls, or changes to the activity's orientation or its finishing; player and
 * recorder events flow back as javascript: URLs loaded into the same web view. setSupportSoftN
 * turns on SoftN mode, in which a 100 ms timer pushes the player time to the page and keys go to
 * the page. In that mode recorded PCM also passes through a HandlerThread and mHandler and is
 * Base64-encoded for the page. The page-given video rectangle is kept in mOriginVideoRect so
 * scrolling can move the video layout with the page.
 */
package com.bratetix.sdk.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bratetix.sdk.audio.AudioRecorderHandler;
import com.bratetix.sdk.audio.AudioRecorderThread;
import com.bratetix.sdk.fragment.DownloadHome;
import com.bratetix.sdk.fragment.FragmentMgr;
import com.bratetix.sdk.fragment.VideoView;
import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.video.BratetixAlertDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts a BratetixWebView filling the whole view, with a RelativeLayout on top of it that holds the
 * video fragment. It relays calls between page scripts and the player, the audio recorder and the
 * fragment manager.
 */
public class BratetixView extends RelativeLayout {

    /**
     * Callbacks to the host: onMediaTellerCall receives the web client's data unchanged, and
     * onPageMoved reports each finished page move, or the main page URL when the main page fails
     * and download home is shown instead.
     */
    public interface Listener {
    	void onMediaTellerCall(String ext);
    	void onPageMoved(String url);
    }
 
    private static final String TAG = "BratetixView";
    /**
     * URL prefixes compared with startsWith in onPageMoved; only pages under SUPPORTED_KSS_EDU get
     * their back history cleared.
     */
    public static final String SUPPORTED_KSS_EDU = "http://www.academy.example/appweb/index.asp";
    public static final String SUPPORTED_CON_OR_KR = "http://online.studynet.example";
    
    private AppCompatActivity mMainActivity;	//Main Activity
    private Listener mListener;		//Bratetix View interface 
    
    /**
     * Created lazily by startTimer and dropped by stopTimer, so a later startTimer builds a new
     * Timer.
     */
    private Timer mTimer;
    /**
     * Period in milliseconds for scheduleAtFixedRate, so the player time reaches the page about
     * ten times a second.
     */
    private int mTimerPeriod = 100;
    /**
     * Built in setSupportSoftN on the calling thread's looper; Timer tasks post to it so the
     * VideoView and WebView are touched on that thread, not on the Timer thread.
     */
    public TimerHandler mTimerHandler;
    
    protected BratetixWebView mWebView;
    protected BratetixWebViewClient mWebViewClient;
    
    /**
     * Filled by startAudioRecording and only reported to the page in the recording-start JSON.
     */
    private int mAudioMinBufferSize;
    private AudioRecorderThread mAudioRecorderThread;
    /**
     * isAudioRecording gates stopAudioRecording; isAudioStreaming is true only between the stream
     * handler's start and stop callbacks, and data arriving outside that window is dropped.
     */
    private boolean isAudioRecording = false, isAudioStreaming = false;
    /**
     * Rate and channel count must match the mono 16-bit format given to AudioRecorderThread, since
     * the page receives these values alongside the raw bytes.
     */
    private int SAMPLE_AUDIO_RATE_IN_HZ = 44100;
    private int mAudioChannelCount = 1;
    /**
     * Handler and thread exist only after setSupportSoftN(true); without them recording still
     * starts but nothing reaches the page.
     */
    private AudioRecorderHandler mAudioStreamHandler;
    private HandlerThread mAudioStreamingThread;
 
    /**
     * Message codes handled by mHandler; they only need to differ from one another.
     */
    private static final int HANDLER_AUDIO_RECORDING_START = 9990;
    private static final int HANDLER_AUDIO_RECORDING_DATA_UPDATE = 9991;
    private static final int HANDLER_AUDIO_RECORDING_END = 9992;
    
    /**
     * Names of global page functions called through callSoftNJavascript, e.g.
     * javascript:audioRecorderStart("...").
     */
    private final String CALLBACK_ACTION_AUDIO_RECORDING_START = "audioRecorderStart";
    private final String CALLBACK_ACTION_AUDIO_RECORDING_STOP = "audioRecorderStop";
    private final String CALLBACK_ACTION_AUDIO_RECORDING_UPDATE = "audioRecorderUpdate";
    private final String CALLBACK_ACTION_PLAYER_CURRENT_TIME = "playerCurrentTime";
    private final String CALLBACK_ACTION_BACK_PRESSED = "onBackPressed";
    
    /**
     * Sent through BratetixMobile.callback, not called as a global function.
     */
    private final String CALLBACK_ACTION_GET_CURRENT_TIME = "get_current_time";
    private final String CALLBACK_ACTION_IS_MUTE = "isMute";
    private final String CALLBACK_ACTION_ON_COMPLETE = "onComplete";
    private final String CALLBACK_ACTION_GET_CURRENT_VOLUME = "getCurrentVolume";
    private final String CALLBACK_ACTION_GET_MAX_VOLUME = "getMaxVolume";

    private final String CALLBACK_ACTION_KEY_VOLUME = "keyVolume";

    /**
     * Multiplies the position values sent by the page into pixels in onPlayerStart.
     */
    private float mDensity;				//Display density

    private String mMainPage;			//Main page Url (web page)
    private int mProxyServerPort;
    /**
     * Last value given to setOrientation; portrait selects mVideoLayoutPortraitParams, any other
     * value the landscape params.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    
    private RelativeLayout mVideoLayout;
    /**
     * Portrait params are resized by onPlayerStart and moved by scrolling; landscape params stay
     * MATCH_PARENT so the video fills the view.
     */
    private RelativeLayout.LayoutParams mVideoLayoutPortraitParams;
    private RelativeLayout.LayoutParams mVideoLayoutLandscapeParams;

    /**
     * Lowest top margin, in pixels, that scrolling may push the video layout to.
     */
    private int mOriginVideoMarginTop;
    /**
     * Video area in pixels as placed by the page, before any scrolling.
     */
    private Rect mOriginVideoRect;
    
    private FragmentMgr mFragmentMgr;
    /**
     * Set once the main-page loading toast has been shown.
     */
    private boolean mShowMsgLoadingMainPage;
    
    public BratetixView(AppCompatActivity context) {
    	this(context, null);
	}

	public BratetixView(AppCompatActivity context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BratetixView(AppCompatActivity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(AppCompatActivity activity){
        this.setId(R.id.fragment_layout);

	    mMainActivity = activity;

	    // Window setup failures are only logged so the view still gets built.
	    try {
	        Window window = activity.getWindow();
	        window.setStatusBarColor(Color.parseColor("#000000"));
		    // Outside debug builds FLAG_SECURE keeps the window content out of screenshots and
		    // non-secure displays.
		    if(false == Log.isDebug()) {
	            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	        }
        } catch (Exception e) {
	        e.printStackTrace();
        }

		// The listener fields are instance initializers, so they already exist when this
		// constructor body runs; the web view listener reports scrolling, the client listener
		// every page request.
		mWebView = new BratetixWebView(mMainActivity);
		mWebView.setListener(mWebViewListener);
	
		mWebViewClient = new BratetixWebViewClient(mMainActivity);
		mWebViewClient.setListener(mWebViewClientListener);
		mWebView.setWebViewClient(mWebViewClient);

		CookieManager webCookieMgr = CookieManager.getInstance();
		webCookieMgr.setAcceptCookie(true);
		webCookieMgr.setAcceptThirdPartyCookies(mWebView, true);
	       
		mFragmentMgr = new FragmentMgr(mMainActivity, mWebView);
		
		mDensity = getResources().getDisplayMetrics().density;
		
		mOriginVideoRect = new Rect();
		
		// The web view is added first and the video layout last, so the RelativeLayout draws the
		// video above the page.
		addView(mWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWebView.onResume();
		
		/** 
		 * create video relative layout 
		 **/
		mVideoLayout = new RelativeLayout(getContext());
		mVideoLayout.setId(R.id.video_layout);
		// Both parameter sets start at MATCH_PARENT; the layout begins with the portrait set,
		// which onPlayerStart later shrinks to the page's rectangle.
		mVideoLayoutPortraitParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mVideoLayoutLandscapeParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(mVideoLayout, mVideoLayoutPortraitParams);
    }

	/**
	 * Sends an action to the page's BratetixMobile.callback. JSONObject.quote turns it into an
	 * escaped string literal, so "play" becomes javascript:BratetixMobile.callback("play") and
	 * quotes inside the text cannot end the script string.
	 */
	private void callJavascript(String action) {
		Log.d(TAG, String.format("callJavascript action '%s'", action));
		String jsString = String.format("javascript:BratetixMobile.callback(%s)", JSONObject.quote(action));
		mWebView.loadUrl(jsString);
	}

	/**
	 * Both values are quoted, e.g. ("get_current_time", "12") loads
	 * javascript:BratetixMobile.callback("get_current_time", "12").
	 */
	private void callJavascript(String action, String param) {
		Log.d(TAG, String.format("callJavascript action '%s' data '%s'", action, param));
		String jsString = String.format("javascript:BratetixMobile.callback(%s, %s)", JSONObject.quote(action), JSONObject.quote(param));
		mWebView.loadUrl(jsString);
	}
    
    /** SoftN Variable **/
    private boolean IsSupportSoftN = false;
    /**
     * Set by onControllerShow and onControllerHide and passed to each new video fragment as
     * FRAGMENT_SOFT_N_CONTROL, so the controller state carries over to the next video.
     */
    private boolean IsSoftNControllerView = false;
    /**
     * SoftN audio recording start
     **/
    private boolean startAudioRecording()
    {
    	// Reset first so an exception below makes the method return false.
    	isAudioRecording = false;
    	
    	try
		{
			mAudioMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_AUDIO_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

			mAudioRecorderThread = new AudioRecorderThread(SAMPLE_AUDIO_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			Log.d(TAG, "startAudioRecording  mAudioMinBufferSize == " + mAudioMinBufferSize + " , mAudioChannelCount == " + mAudioChannelCount);
			// Runs on the recorder thread and hands each buffer, with its level in arg1, to
			// mAudioStreamHandler's looper thread.
			mAudioRecorderThread.setAmplitudeListener(new AudioRecorderThread.AmplitudeListener() {

				@Override
				public void onAmplitudeReceiveListener(byte[] buffer, int db) {
					// RECORD_AUDIO_SEND carries a buffer with its level in arg1. RECORD_AUDIO_END
					// marks the stop and RECORD_AUDIO_START is sent below. These are the only codes
					// this class sends to mAudioStreamHandler.
					if(null != mAudioStreamHandler) {
						Message msg = Message.obtain(mAudioStreamHandler, AudioRecorderHandler.RECORD_AUDIO_SEND, buffer);
						msg.arg1 = db;
						mAudioStreamHandler.sendMessage(msg);
					}
				}

				@Override
				public void onAmplitudeStopListener() {
					if(null != mAudioStreamHandler) {
						mAudioStreamHandler.sendEmptyMessage(AudioRecorderHandler.RECORD_AUDIO_END);
					}
				}
			});

			mAudioRecorderThread.start();
			
			if(null != mAudioStreamHandler) {
				// The stream handler's callbacks hop back to mHandler, which loads the page
				// scripts: START leads to audioRecorderStart, each buffer to audioRecorderUpdate
				// and END to audioRecorderStop.
				mAudioStreamHandler.setOnAmplitudeListenerListener(new AudioRecorderHandler.CallbackAmplitudeListener() {
					
					@Override
					public void onAudioRecorderAmplitudeStopListener() {
						isAudioStreaming  = false;
						mHandler.sendEmptyMessage(HANDLER_AUDIO_RECORDING_END);
					}
					
					@Override
					public void onAudioRecorderAmplitudeStartListener() {
						mHandler.sendEmptyMessage(HANDLER_AUDIO_RECORDING_START);
						isAudioStreaming = true;
					}
					
					@Override
					public void onAudioRecorderAmplitudeReceiveListener(byte[] data, int db) {
						// Buffers are forwarded only while streaming, so data before the start
						// callback or after the stop callback is dropped.
						if(true == isAudioStreaming) {
		                	// The Message carries the byte array itself; mHandler does the
		                	// encoding.
		                	Message mess = new Message();
		                	mess.what = HANDLER_AUDIO_RECORDING_DATA_UPDATE;
		                	mess.obj = data;
		                	mess.arg1 = db;
		                	mHandler.sendMessage(mess);
		                }
					}
				});

				// Sent after the callback listener is set, so the handler has a listener when it
				// processes START.
				mAudioStreamHandler.sendEmptyMessage(AudioRecorderHandler.RECORD_AUDIO_START);
			}
			
    		// Becomes true even without a streaming handler, since only an exception keeps it
    		// false.
    		isAudioRecording = true;
		}
		catch(Exception e)
		{
		    e.printStackTrace();
		}
		
		return isAudioRecording;
    }

    private void stopAudioRecording()
    {
		Log.d(TAG, "stopAudioRecording !!!");
    	// Stopping goes through the recorder thread. Its stop callback then sends RECORD_AUDIO_END, which
    	// ends in audioRecorderStop on the page.
    	if( isAudioRecording )
    	{
			if(null != mAudioRecorderThread) {
				mAudioRecorderThread.stopAudioRecording();
			}
    	}
    }
    
    /**
     * Runs on the looper of the thread that called setSupportSoftN. INCREASE_TIMER reads the
     * player time and sends it to the page's playerCurrentTime function; APP_EXIT cancels the
     * timer.
     */
    private class TimerHandler extends Handler {
		final static int INCREASE_TIMER = 1;
		final static int APP_EXIT = 2;
		public void handleMessage(Message msg){
		      switch(msg.what){
		      case INCREASE_TIMER:
		    	  VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
		    	  if (videoView != null) {
		    	  	// -1 from WebUpdateCurrentTime means there is no time to report, so the page
		    	  	// is not called.
		    	  	int ret_current_time = videoView.WebUpdateCurrentTime();
				  	if(ret_current_time != -1)
					{
						Log.i(TAG, "ret_current_time : " + ret_current_time);
						try 
					    {
							callSoftNJavascript(CALLBACK_ACTION_PLAYER_CURRENT_TIME, Integer.toString(ret_current_time));
					    }
					    catch(Exception e) 
					    {
							e.printStackTrace();
					    }
					}
		    	  }
		         break;
		      case APP_EXIT:
					stopTimer();
			    break;
		      }
		}
    }
 
    /**
     * Schedules a task every mTimerPeriod ms starting at once. The task only posts messages, so
     * the work happens on mTimerHandler's thread; once onDestroy has set mWebView to null, each
     * tick also posts APP_EXIT, which cancels the timer. mTimerHandler must exist first, as
     * setSupportSoftN ensures.
     */
    public void startTimer(){
    	Log.i(TAG, "startTimer : ");
        if( null == mTimer ) {
        	mTimer = new Timer();
        }
 
        mTimer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
            	mTimerHandler.obtainMessage(TimerHandler.INCREASE_TIMER).sendToTarget();
            	if( null == mWebView )
			{
				mTimerHandler.obtainMessage(TimerHandler.APP_EXIT).sendToTarget();
			}
            }
        }, 0, mTimerPeriod);
    }

    /**
     * Cancels pending runs; a second call finds mTimer null and does nothing.
     */
    public void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
    
    /**
     * Calls a global page function by name: the action is inserted unquoted as the function name
     * and only info is quoted, so ("keyVolume", "7") loads javascript:keyVolume("7").
     */
    @JavascriptInterface
    public void 	callSoftNJavascript(String action, String info){
		Log.d(TAG, String.format("javascript:%s('%s')", action, info));
        String jsString = String.format("javascript:%s(%s)" , action , JSONObject.quote(info));
        mWebView.loadUrl(jsString);
    }
    
    /**
     * No-argument form, e.g. javascript:onBackPressed().
     */
    @JavascriptInterface
    public void callSoftNJavascript(String action) {
		Log.d(TAG, String.format("javascript:%s()", action));
        String jsString = String.format("javascript:%s()", action);
        mWebView.loadUrl(jsString);
    }
	
    /**
     * Turning SoftN on starts the audio streaming thread and its handler, creates TimerHandler on
     * the calling thread and starts the player-time timer, then wipes history, form data and cache
     * before switching the web view into SoftN mode. Passing false only stores the flag and stops
     * nothing started earlier.
     */
    public void setSupportSoftN(boolean IsSoftN) {
    	IsSupportSoftN = IsSoftN;
    	
    	if(IsSupportSoftN == true)
    	{
    	    mAudioStreamingThread = new HandlerThread("AudioStreamingThread");
    	    mAudioStreamingThread.start();
    	    // getLooper waits until the freshly started thread has prepared its looper.
    	    mAudioStreamHandler = new AudioRecorderHandler(mAudioStreamingThread.getLooper());
    	}
    	
    	if( IsSupportSoftN )
    	{
    		mTimerHandler = new TimerHandler();
    		startTimer();
    	}
	
    	if( IsSupportSoftN && (null != mWebView) )
    	{
    		mWebView.clearHistory();
    		mWebView.clearFormData();
    		mWebView.clearCache(true);
    		mWebView.clearView();
    		mWebView.setSupportSoftN(IsSupportSoftN);
    	}
    }

    public boolean isSupportSoftN() {
    	return IsSupportSoftN;
    }

	/**
	 * In SoftN mode every key is consumed: only key-down events act, back goes to the page's
	 * onBackPressed and other keys to FragmentMgr.onSoftNKeyDown. Otherwise FragmentMgr gets the
	 * first chance and the web view the second; false means neither handled it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If playing media is SoftN, skip mFragmentMgr key event
		if(isSupportSoftN()) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {

				if( keyCode == KeyEvent.KEYCODE_BACK ) {
					Log.d(TAG, "CALLBACK_ACTION_BACK_PRESSED");
					callSoftNJavascript(CALLBACK_ACTION_BACK_PRESSED);
				}
				else {
					mFragmentMgr.onSoftNKeyDown(keyCode, event);
				}
			}

			return true;
		}

		if(mFragmentMgr.onKeyDown(keyCode, event))
			return true;

		return (mWebView != null) && mWebView.onKeyDown(keyCode, event);
	}

    /**
     * Shows the video when the host resumes, as onPause hides it; without a video fragment both do
     * nothing.
     */
    public void onResume() {
		VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
		if( videoView != null )
			videoView.showVideo();
    }
    
    public void onPause() {
		VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
		if( videoView != null )
			videoView.hideVideo();
    }
    
    /**
     * Cleanup happens only in SoftN mode. quitSafely lets queued messages finish. The recorder is
     * stopped after it, so its stop message no longer reaches the page. After mWebView is set to
     * null, methods that load into it throw NullPointerException.
     */
    public void onDestroy() {
    	try
    	{
    		if( IsSupportSoftN ) {
				if(mAudioStreamingThread != null)
					mAudioStreamingThread.quitSafely();
				stopAudioRecording();
    			stopTimer();     		
    			mWebView = null;
    		}
    	} 
    	catch( Exception e ) 
		{
    		e.printStackTrace();
    	}
    }
    
    public void setListener(Listener listener) {
    	mListener = listener;
    }
    
    /**
     * With no network, SoftN mode shows a non-cancelable error dialog whose button finishes the
     * activity; other modes open download home with the main-page-error flag and tell the host the
     * main page was reached. With a network the page just loads, and failures arrive later in
     * onPageError.
     */
    public void setMainPage(String mainPage) {
    	mMainPage = mainPage;
    	Log.d(TAG, "setMainPage:" + mMainPage);
    	
    	if( NetworkUtil.getNetworkType(mMainActivity) == NetworkUtil.NETWORK_NONE ) {
    		Log.d(TAG, "setMainPage >>> Not Connected Network");
    		if( IsSupportSoftN ) {
				new BratetixAlertDialog(mMainActivity).setTitle(R.string.error_title).setMessage(R.string.softn_network_connection_fail)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mMainActivity.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
    		}
    		else {
	    		Bundle bundle = new Bundle();
	        	bundle.putParcelable(FragmentMgr.FRAGMENT_DOWNLOAD_LIST_LISTENER, mDownloadListListener);
	        	bundle.putBoolean(FragmentMgr.FRAGMENT_MAIN_PAGE_ERROR, true);
	         	mFragmentMgr.addFragment(FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME, bundle, true);
	         	
	         	mListener.onPageMoved(mMainPage);
    		}
    	}
    	else {
    		Log.d(TAG, "setMainPage >>> Loading MainPage");
        	mWebView.loadUrl(mMainPage);
    	}
    }
    
    /**
     * Stores the orientation and, only when a video fragment exists, switches the video layout
     * between the scrolled portrait rectangle and full-size landscape before passing the value to
     * the video.
     */
    public void setOrientation(int orientation) {
    	mOrientation = orientation;
		VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
		if( videoView != null ) {
			if( mOrientation == Configuration.ORIENTATION_PORTRAIT )
				mVideoLayout.setLayoutParams(mVideoLayoutPortraitParams);
			else
				mVideoLayout.setLayoutParams(mVideoLayoutLandscapeParams);
			
			videoView.setRequestedOrientation(orientation);
		}
		else {
			Log.d(TAG, "setOrientation >>> VideoView is null.");
		}
    }
    
    /**
     * Handed to each new video fragment through FRAGMENT_PROXY_SERVER_PORT, so it must be set
     * before playback starts.
     */
    public void setProxyServerPort(int port) {
    	mProxyServerPort = port;
    }
    
    public void setUserAgent(String userAgent) {
    	mWebView.setUserAgent(userAgent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		mWebView.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * Forwarded only when a video fragment exists; otherwise the change is not kept.
     */
    public void setBluetoothConnectChanged(boolean IsConnect) {
		VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
		if( videoView != null )
			videoView.setBluetoothConnectChanged(IsConnect);
    }
    
    /**
     * Keeps the video over its spot in the page: the top margin is the original top minus the
     * scroll offset t, but never below mOriginVideoMarginTop. E.g. top 600 and scroll 500 give
     * 100; with a margin top of 150 it stays 150. The margin is always updated but applied only in
     * portrait, so full-screen landscape is not moved.
     */
    private BratetixWebView.Listener mWebViewListener = new BratetixWebView.Listener() {
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			if( mVideoLayout != null ) {
				mVideoLayoutPortraitParams.topMargin = mOriginVideoRect.top - t;
				if( mVideoLayoutPortraitParams.topMargin < mOriginVideoMarginTop ) 
		    		mVideoLayoutPortraitParams.topMargin = 	mOriginVideoMarginTop;

				if( mOrientation == Configuration.ORIENTATION_PORTRAIT )
					mVideoLayout.setLayoutParams(mVideoLayoutPortraitParams);
			}
		}
    };
    
    protected BratetixWebViewClient.Listener mWebViewClientListener = new BratetixWebViewClient.Listener() {
		// Prefixes are checked in order and only the first match counts; only pages under
		// SUPPORTED_KSS_EDU clear history, so back navigation cannot return past them. The host
		// listener is told in every case when set.
		@Override
		public void onPageMoved(String url) {
			Log.i(TAG, "onPageMoved:" + url);

	    	if(url.startsWith("http://lessonhub.example")) {
	            Log.i(TAG, "lessonhub page history clear skip!!!");
	    	}
	    	else if(url.startsWith(SUPPORTED_CON_OR_KR)) {
	    		Log.i(TAG, "studynet page history clear skip!!!");
	    	}
	    	else if(url.startsWith(SUPPORTED_KSS_EDU)) {
	            if(mWebView != null) {
	            	mWebView.clearHistory();
	            }
	    	}

			
			if( mListener != null )
				mListener.onPageMoved(url);
		}
		
		// Any navigation closes the video fragment and returns the activity to portrait, so no
		// player stays over a page that has left. Reaching the main page shows the loading toast.
		@Override
		public void onPageMoving(String url) {
			Log.i(TAG, "onPageMoving:" + url);
			
	    	mFragmentMgr.popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);

	    	// Orientation errors are only logged so navigation handling continues.
	    	try {
	    		mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	} 
			catch( IllegalStateException e ) 
			{
				e.printStackTrace();
	    	} 
			catch( Exception e ) 
			{
				e.printStackTrace();
	    	}
	    	
	    	if( url.equals(mMainPage) ) {
	    		// The loading toast appears at most once for each BratetixView.
	    		if( !mShowMsgLoadingMainPage ) {
	    			mShowMsgLoadingMainPage = true;
		    		Toast.makeText(mMainActivity, R.string.loading_main_page, Toast.LENGTH_SHORT).show();
	    		}
	    	}

		}
		
		// Stops the failed load, then splits like setMainPage without network: SoftN shows the
		// finishing dialog unless the activity is already finishing, other modes open download
		// home in error mode.
		@Override
		public void onPageError(String url, int errorType) {
			Log.e(TAG, String.format("'%s' PageError --> %d", url, errorType));
			if(mWebView != null) {
				mWebView.stopLoading();
			}

			if( IsSupportSoftN == true )
			{
				if(!mMainActivity.isFinishing()) {
					new BratetixAlertDialog(mMainActivity).setTitle(R.string.error_title).setMessage(R.string.softn_network_connection_fail)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mMainActivity.finish();
                                }
                            })
                            .setCancelable(false)
                            .show();
				}
			}
			else
			{
	    		Bundle bundle = new Bundle();
	        	bundle.putParcelable(FragmentMgr.FRAGMENT_DOWNLOAD_LIST_LISTENER, mDownloadListListener);
	        	bundle.putBoolean(FragmentMgr.FRAGMENT_MAIN_PAGE_ERROR, true);
	    		mFragmentMgr.addFragment(FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME, bundle, true);

				mListener.onPageMoved(mMainPage);
			}
		}
		
		// Removes the video and returns the activity to portrait.
		@Override
		public void onPlayerStop() {
			Log.i(TAG, "onPlayerStop");
	    	mFragmentMgr.popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);

	    	try {
	    		mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	} 
	    	catch( IllegalStateException e ) 
			{
				e.printStackTrace();
	    	}
		}

		@Override
		public void onPlayerResume() {
			Log.i(TAG, "onPlayerResume");
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				videoView.PlayerResume();
			}
		}

		// Acts only with a video present: the layout becomes full size and both the video and the
		// activity go landscape.
		@Override
		public void onPlayerFullScreen() {
			Log.i(TAG, "onPlayerFullScreen");
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				mVideoLayout.setLayoutParams(mVideoLayoutLandscapeParams);
				videoView.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				try {
		    		mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		    	} 
		    	catch( IllegalStateException e ) 
				{
					e.printStackTrace();
		    	}
			}
		}

		@Override
		public void onPlayerPause() {
			Log.i(TAG, "onPlayerPause");
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				videoView.PlayerPause();
			}
		}

		// The page's seek time is multiplied by 1000 before PlayerSeek, e.g. 90 becomes 90000, and
		// playback resumes after the seek.
		@Override
		public void onPlayerSeek(int seek_time) {
			Log.i(TAG, "onPlayerSeek seek_time : " + seek_time);
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				videoView.PlayerSeek(seek_time * 1000);
				videoView.PlayerResume();
			}
		}

		// Hides without removing the fragment, so onPlayerShow can show the same video again.
		@Override
		public void onPlayerHide() {
			Log.i(TAG, "onPlayerHide");
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				videoView.hideVideo();
			}

	    	try {
	    		mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	    	} 
	    	catch( IllegalStateException e ) 
			{
				e.printStackTrace();
	    	}
		}

		// SoftN keeps portrait; other modes let the orientation follow the sensor.
		@Override
		public void onPlayerShow() {
			Log.i(TAG, "onPlayerShow");
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				videoView.showVideo();
			}

			try {
				if(IsSupportSoftN == true)
						mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			}
			catch( IllegalStateException e )
			{
				e.printStackTrace();
			}
		}

		// Closes the video through FragmentMgr.getIntrance() and opens download home without the
		// error flag.
		@Override
		public void onDownloadHome() {
			Log.i(TAG, "onDownloadHome");
			FragmentMgr.getIntrance().popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
    		Bundle bundle = new Bundle();
        	bundle.putParcelable(FragmentMgr.FRAGMENT_DOWNLOAD_LIST_LISTENER, mDownloadListListener);
        	bundle.putBoolean(FragmentMgr.FRAGMENT_MAIN_PAGE_ERROR, false);
    		mFragmentMgr.addFragment(FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME, bundle, true);
		}
		
		@Override
		public void onPlayerError(int errorCode) {
			Log.i(TAG, "onPlayerError");
		}

		// Volume queries reply by calling getCurrentVolume or getMaxVolume on the page with the
		// level as text; outside SoftN or without a video nothing is sent back.
		@Override
		public void onCurrentVolume() {
			Log.i(TAG, "onCurrentVolume!!!");
			if( IsSupportSoftN == true )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					try {
						int current_volume = videoView.getCurrentVolumeLevel();
						callSoftNJavascript(CALLBACK_ACTION_GET_CURRENT_VOLUME, Integer.toString(current_volume));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onMaxVolume() {
			Log.i(TAG, "onMaxVolume!!!");
			if( IsSupportSoftN == true )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					try {
						int max_volume = videoView.getMaxVolumeLevel();
						callSoftNJavascript(CALLBACK_ACTION_GET_MAX_VOLUME, Integer.toString(max_volume));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		// The level goes to the video unchanged, only in SoftN mode.
		@Override
		public void onSetVolume(int set_volume) {
			Log.i(TAG, "onSetVolume!!!");
			if( IsSupportSoftN == true )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					try {
						videoView.setVolumeLevel(set_volume);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onUnMute() {
			Log.i(TAG, "onUnMute ");
			if( IsSupportSoftN == true )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					videoView.PlayerSetMute(false);
				}
			}
		}

		@Override
		public void onMute() {
			Log.i(TAG, "onMute ");
			if( IsSupportSoftN == true )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					videoView.PlayerSetMute(true);
				}
			}
		}

		// Replies to the page's isMute function with "1" when muted and "0" otherwise.
		@Override
		public void onIsMute() {
			Log.i(TAG, "onIsMute");
			if( IsSupportSoftN )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					int ismute = videoView.PlayerIsMute() ? 1 : 0;
					try {
						callSoftNJavascript(CALLBACK_ACTION_IS_MUTE, Integer.toString(ismute));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Same read as the timer tick, but the reply goes through BratetixMobile.callback as
		// get_current_time instead of to playerCurrentTime.
		@Override
		public void onGetCurrentTime() {
			Log.i(TAG, "onGetCurrentTime");
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				int ret_current_time = videoView.WebUpdateCurrentTime();
				if(ret_current_time != -1)
				{
					Log.i(TAG, "onGetCurrentTime ret_current_time : " + ret_current_time);
					try 
				    {
						callJavascript(CALLBACK_ACTION_GET_CURRENT_TIME, Integer.toString(ret_current_time));
				    }
				    catch(Exception e) 
				    {
						e.printStackTrace();
				    }
				}
			}
		}

		// Page-requested actions are sent straight back through BratetixMobile.callback.
		@Override
		public void onCallJS(String action) {
			callJavascript(action);
		}
		
		@Override
		public void onCallJS(String action, String param) {
			callJavascript(action, param);
		}
		
		// Opens the URL outside this view. Clearing component and selector leaves the system to
		// pick among activities that accept BROWSABLE VIEW intents for the URL.
		@Override
		public void setWebViewUrl(String url) {
			Log.i(TAG, "setWebViewUrl:" + url);
	        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        intent.addCategory(Intent.CATEGORY_BROWSABLE);
	        intent.setComponent(null);
	        intent.setSelector(null);
	        mMainActivity.startActivity(intent);
		}
		
		@Override
		public void onPlayerStart(String streamURL, String option) {
			// Every "/r/" becomes "/i/" and every "/sr" becomes "/si", e.g. ".../r/a/sr1" becomes
			// ".../i/a/si1", before the URL is given to the player.
			Log.i(TAG, "onPlayerStart");
			
	    	/** Change Stream Server Url */
	    	String new_stream_url = streamURL.replace("/r/", "/i/").replace("/sr", "/si");
	
			/** Video area from the JSON position value */
			try {
				// A null option is read as "{}", giving the 640 by 480 default at the origin.
				JSONObject json = new JSONObject(option == null ? "{}" : option);
				if(json.has("position")) {
					JSONObject positionObj = json.getJSONObject("position");
					int x = 0;
					// Each missing or non-integer field keeps its default. With density 2, left
					// 10, top 20, width 320 and height 180 the rect is (20, 40, 660, 400), i.e.
					// 640 by 360 pixels.
					try { x = positionObj.getInt("left"); } catch (Exception e) { }
    				mOriginVideoRect.left = (int)(x * mDensity);
					int y = 0;
					try { y = positionObj.getInt("top"); } catch (Exception e) { }
	    			mOriginVideoRect.top = (int)(y * mDensity);
					int w = 640;
					try { w = positionObj.getInt("width"); } catch (Exception e) { }
	    			mOriginVideoRect.right = (int)(w * mDensity) + mOriginVideoRect.left;
					int h = 480;
					try { h = positionObj.getInt("height"); } catch (Exception e) { }
	    			mOriginVideoRect.bottom = (int)(h * mDensity) + mOriginVideoRect.top;
					int marginTop = 0;
					try { marginTop = positionObj.getInt("marginTop"); } catch (Exception e) { }
					mOriginVideoMarginTop = (int)(marginTop* mDensity);
				}
				else {
					// mOriginVideoMarginTop keeps its previous value in this branch.
					mOriginVideoRect.left = 0;
					mOriginVideoRect.top = 0;
	    			mOriginVideoRect.right = (int)(640 * mDensity) + mOriginVideoRect.left;
	    			mOriginVideoRect.bottom = (int)(480 * mDensity) + mOriginVideoRect.top;
				}
			} catch (Exception e) {
				// Invalid JSON leaves the rectangle from the previous start in place, and the
				// layout below still uses it.
				Log.e(TAG, "JSON Error:" + e.toString());
			}
			
	    	// Portrait params take the rect's top as margin plus its width and height; its left is
	    	// not applied.
	    	mVideoLayoutPortraitParams.topMargin = mOriginVideoRect.top;
			mVideoLayoutPortraitParams.width = mOriginVideoRect.width();
			mVideoLayoutPortraitParams.height = mOriginVideoRect.height();
			if( mOrientation == Configuration.ORIENTATION_PORTRAIT )
				mVideoLayout.setLayoutParams(mVideoLayoutPortraitParams);
			else
				mVideoLayout.setLayoutParams(mVideoLayoutLandscapeParams);
	
			VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
			if( videoView != null ) {
				// An existing video switches source and is unmuted instead of being recreated.
				videoView.setDataSource(new_stream_url);
				videoView.PlayerSetMute(false);
			} else {
				// A new fragment goes into R.id.video_layout with the port, rewritten URL, player
				// listener and both SoftN flags.
				Bundle bundle = new Bundle();
				bundle.putInt(FragmentMgr.FRAGMENT_PROXY_SERVER_PORT, mProxyServerPort);
				bundle.putString(FragmentMgr.FRAGMENT_STREAM_URL, new_stream_url);
				bundle.putParcelable(FragmentMgr.FRAGMENT_VIDEO_LISTENER, mBratetixVideoViewListener);
				bundle.putBoolean(FragmentMgr.FRAGMENT_SOFT_N_SUPPORT, isSupportSoftN());
				bundle.putBoolean(FragmentMgr.FRAGMENT_SOFT_N_CONTROL, IsSoftNControllerView);
			
				mFragmentMgr.addFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW, R.id.video_layout, bundle, true);
			}
		}

		// Recording starts and stops only in SoftN mode; other modes ignore these requests.
		@Override
		public void onAudioRecorderStart() {
			Log.i(TAG, "onAudioRecorderStart");
			if( IsSupportSoftN == true )
				startAudioRecording();
		}

		@Override
		public void onAudioRecorderStop() {
			Log.i(TAG, "onAudioRecorderStop");
			if( IsSupportSoftN == true )
				stopAudioRecording();
		}

		// The flag is recorded even without a video, so the next video fragment starts with the
		// controller shown.
		@Override
		public void onControllerShow() {
			Log.i(TAG, "onControllerShow");
			if( IsSupportSoftN == true ) {
				IsSoftNControllerView = true;
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null )
					videoView.PlayerControllerShow();
			}

		}
		
		@Override
		public void onControllerHide() {
			Log.i(TAG, "onControllerHide");
			if( IsSupportSoftN == true ) {
				IsSoftNControllerView = false;
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null )
					videoView.PlayerControllerHide();
			}
		}

		// Only in SoftN mode: removes any video first, then finishes the activity; onClose does
		// the same in every mode with errors only logged.
		@Override
		public void onAppExit() {
			Log.i(TAG, "onAppExit!!!");
			if( IsSupportSoftN == true )
			{
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					mFragmentMgr.popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				}

				mMainActivity.finish();
			}
		}

		// The page's URL list goes to download home unchanged, after any video is removed.
		@Override
		public void onDownload(String urlList) {
			Log.i(TAG, "onDownload");
			mFragmentMgr.popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
    		Bundle bundle = new Bundle();
    		bundle.putString(FragmentMgr.FRAGMENT_DOWNLOAD_URL_LIST, urlList);
        	bundle.putParcelable(FragmentMgr.FRAGMENT_DOWNLOAD_LIST_LISTENER, mDownloadListListener);
        	bundle.putBoolean(FragmentMgr.FRAGMENT_MAIN_PAGE_ERROR, false);
    		mFragmentMgr.addFragment(FragmentMgr.FRAGMENT_TYPE_DOWNLOAD_HOME, bundle, true);
		}

		@Override
		public void onClose() {
			Log.d(TAG, "onClose !!!");
			try {
				VideoView videoView = (VideoView)mFragmentMgr.findFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				if( videoView != null ) {
					mFragmentMgr.popFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW);
				}
				
				mMainActivity.finish();
			} 
			catch ( Exception e ) 
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onMediaTellerCall(String data) {
			if(null != mListener) {
				mListener.onMediaTellerCall(data);
			}
		}
	};
	
	/**
	 * Placed in each video fragment's Bundle; its Parcelable methods write nothing. Completion and
	 * volume keys reach the page only in SoftN mode, while play actions always go through
	 * BratetixMobile.callback.
	 */
	private VideoView.Listener mBratetixVideoViewListener = new VideoView.Listener() {
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
		}

		@Override
		public void onPlaybackComplete() {
			Log.i(TAG, "onPlaybackComplete");
			if( IsSupportSoftN == true )
				callSoftNJavascript(CALLBACK_ACTION_ON_COMPLETE);
		}

		@Override
		public void onPlayAction(String action) {
			Log.i(TAG, "onPlayAction " + action);
			callJavascript(action);
		}

		@Override
		public void onError(int error) {
			Log.i(TAG, "onError:" + error);
		}

		@Override
		public void onNormalScreen() {
			Log.i(TAG, "onNormalScreen");
		}

		// Both volume keys send keyVolume with the new level as text, e.g. "5".
		@Override
		public void onPlayVolumeDown(int key_volume) {
			Log.i(TAG, "onPlayVolumeDown");
			if( IsSupportSoftN == true )
				callSoftNJavascript(CALLBACK_ACTION_KEY_VOLUME, key_volume+"");
		}

		@Override
		public void onPlayVolumeUp(int key_volume) {
			Log.i(TAG, "onPlayVolumeUp");
			if( IsSupportSoftN == true )
				callSoftNJavascript(CALLBACK_ACTION_KEY_VOLUME, key_volume+"");
		}
	};
	
	/**
	 * Given to download home: starting an item opens a video fragment by content key through the
	 * addFragment form without a container id, unlike onPlayerStart, and onFinish closes the
	 * activity.
	 */
	private DownloadHome.Listener mDownloadListListener = new DownloadHome.Listener() {
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
		}

    	// SoftN fixes portrait while other modes follow the sensor, the same choice onPlayerShow
    	// makes.
    	@Override
		public void onPlayerStart(String media_content_id) {
    		Bundle bundle = new Bundle();
    		
    		bundle.putInt(FragmentMgr.FRAGMENT_PROXY_SERVER_PORT, mProxyServerPort);
    		bundle.putString(FragmentMgr.FRAGMENT_MEDIA_CONTENT_KEY, media_content_id);
    		bundle.putParcelable(FragmentMgr.FRAGMENT_VIDEO_LISTENER, mBratetixVideoViewListener);
			bundle.putBoolean(FragmentMgr.FRAGMENT_SOFT_N_SUPPORT, isSupportSoftN());
			bundle.putBoolean(FragmentMgr.FRAGMENT_SOFT_N_CONTROL, IsSoftNControllerView);
    		mFragmentMgr.addFragment(FragmentMgr.FRAGMENT_TYPE_VIDEO_VIEW, bundle, true);

			try {
				if(IsSupportSoftN == true)
					mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			}
			catch( IllegalStateException e )
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onFinish() {
			mMainActivity.finish();
		}
	};

    /**
     * Bound to the looper of the thread that builds this view; all recording messages end here, so
     * recording scripts load on that thread.
     */
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			 switch(msg.what) {
	    			case HANDLER_AUDIO_RECORDING_START:
	    				try {
	    					// The page receives
	    					// {"recorder_info":{"recorder_sample_rate":44100,"recorder_channel":1,"recorder_audio_buffer_size":...}}
	    					// as one quoted string.
	    					JSONObject start_jsonObj = new JSONObject();
	    					JSONObject jsonRecorderInfo = new JSONObject();
	    					jsonRecorderInfo.put("recorder_sample_rate", SAMPLE_AUDIO_RATE_IN_HZ);
	    					jsonRecorderInfo.put("recorder_channel", mAudioChannelCount);
	    					jsonRecorderInfo.put("recorder_audio_buffer_size", mAudioMinBufferSize);
	    					start_jsonObj.put("recorder_info", jsonRecorderInfo);
	    					Log.i(TAG, "HANDLER_AUDIO_RECORDING_START.toString() : " + start_jsonObj.toString());
	    					callSoftNJavascript(CALLBACK_ACTION_AUDIO_RECORDING_START, start_jsonObj.toString());
	    				} 
	    				catch( Exception e ) 
	    				{
	    					e.printStackTrace();
	    				}
	    				break;
	    			case HANDLER_AUDIO_RECORDING_DATA_UPDATE:
	    				try {
	    					byte[] block = (byte[])msg.obj;
	    					// DEFAULT Base64 wraps lines and ends with a newline; trim removes
	    					// only the ends, and JSONObject.quote escapes the inner line breaks.
	    					String record_data64 = Base64.encodeToString(block, Base64.DEFAULT);
	    					record_data64 = record_data64.trim();
	    					callSoftNJavascript(CALLBACK_ACTION_AUDIO_RECORDING_UPDATE, record_data64);
	    				} 
	    				catch( Exception e ) 
	    				{
	    					e.printStackTrace();
	    				}
	    				break;
	    			case HANDLER_AUDIO_RECORDING_END:
	    				callSoftNJavascript(CALLBACK_ACTION_AUDIO_RECORDING_STOP);
	    				break;
	    			default:
	    				Log.i(TAG, "handler event fail !!");
	    				break;
			}
		}
    };

}
