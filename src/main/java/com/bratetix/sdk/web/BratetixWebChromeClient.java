package com.bratetix.sdk.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets a file input of the page pick a file: the chooser goes out for a result, and the result,
 * handed on by BratetixWebView.onActivityResult, goes back to the page.
 */
public class BratetixWebChromeClient extends WebChromeClient {
	private static final int REQUEST_FILE_CHOOSER = 1001;

	private AppCompatActivity mActivity;
	private ValueCallback<Uri[]> mFilePathCallback;

	public BratetixWebChromeClient(AppCompatActivity activity) {
		this.mActivity = activity;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		mFilePathCallback = filePathCallback;
		mActivity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_FILE_CHOOSER);
		return true;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_FILE_CHOOSER && mFilePathCallback != null) {
			Uri[] result = null;
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				result = new Uri[] {data.getData()};
			}
			mFilePathCallback.onReceiveValue(result);
			mFilePathCallback = null;
		}
	}
}
