/*
 * Wraps a WebView with DOM storage, JavaScript, and file and content access turned on. A chrome
 * client receives activity results that the host forwards to it. The back key walks back through
 * page history. Scroll changes go to one optional listener, and the soft flag decides whether
 * pausing drops focusability.
 */
package com.bratetix.sdk.web;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bratetix.sdk.media.util.Log;

public class BratetixWebView extends WebView {
    private static final String TAG = BratetixWebView.class.getSimpleName();
    private Listener mListener;
    private AppCompatActivity mMainActivity;
    private WebSettings mWebSetting;
    private BratetixWebChromeClient mWebChromeClient;
    private boolean IsSupportSoftN=false;

    public interface Listener {
        public void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }

    public boolean isSupportSoftN() {
        return IsSupportSoftN;
    }

    public BratetixWebView(AppCompatActivity activity){
        super(activity);
        this.mMainActivity = activity;

		mWebSetting = getSettings();
		mWebSetting.setDomStorageEnabled(true);
		mWebSetting.setJavaScriptEnabled(true);
		mWebSetting.setAllowFileAccess(true);
		mWebSetting.setAllowContentAccess(true);

		// The client is kept in a field so that onActivityResult below can hand results to this
		// same instance; the host activity must call it for results to arrive.
		mWebChromeClient = new BratetixWebChromeClient(mMainActivity);
    	setWebChromeClient(mWebChromeClient);
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, String.format("onActivityResult requestCode %d resultCode %d", requestCode, resultCode));
		mWebChromeClient.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (null != mListener) {
			mListener.onScrollChanged(l, t, oldl, oldt);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only ACTION_DOWN events reach the back handling; any other action goes straight to the
		// default path.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
		{
			return super.onKeyDown(keyCode, event);
		}

		Log.d(TAG, " webview onKeyDown code:" + keyCode + " action:" + event.getAction());
		Log.d(TAG, " webview canGoBack():" + canGoBack());
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed only while there is history to return to; on the first page it
			// falls through to the default handling, which lets the host see it.
			if (canGoBack())
			{
				goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	public void setSupportSoftN(boolean isSupportSoftN) {
		this.IsSupportSoftN = isSupportSoftN;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setUserAgent(String appendString){
		// Adds a space and the given text to the current agent string, so repeated calls stack up:
		// calling twice with "X" ends in "... X X".
		StringBuffer sb = new StringBuffer(mWebSetting.getUserAgentString()).append(" "+ appendString);
		mWebSetting.setUserAgentString(sb.toString());
	}

	@Override
	public void onResume() {
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void onPause() {
		// When the flag is false, the view gives up focus on pause; onResume always makes it
		// focusable again.
		if (!IsSupportSoftN){
			setFocusable(false);
			setFocusableInTouchMode(false);
		}
	}
}
