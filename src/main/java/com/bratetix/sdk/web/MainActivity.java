package com.bratetix.sdk.web;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start: shows a BratetixView, gives it the local media server's port (a setting, the server
 * runs on 127.0.0.1) and loads the main page URL the activity is started with (its intent data).
 * Keys, lifecycle, configuration changes and activity results are handed on to the view. The
 * boolean extra EXTRA_SOFT_N turns the view's SoftN mode on.
 */
public class MainActivity extends AppCompatActivity implements BratetixView.Listener {
	public static final String EXTRA_SOFT_N = "soft_n";

	private BratetixView mBratetixView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBratetixView = new BratetixView(this);
		setContentView(mBratetixView);
		mBratetixView.setListener(this);
		mBratetixView.setProxyServerPort(getResources().getInteger(R.integer.media_server_port));
		if (getIntent().getBooleanExtra(EXTRA_SOFT_N, false)) {
			mBratetixView.setSupportSoftN(true);
		}
		mBratetixView.setMainPage(getIntent().getDataString());
	}

	@Override
	public void onMediaTellerCall(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	@Override
	public void onPageMoved(String url) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mBratetixView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBratetixView.onResume();
	}

	@Override
	protected void onPause() {
		mBratetixView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mBratetixView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mBratetixView.setOrientation(newConfig.orientation);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mBratetixView.onActivityResult(requestCode, resultCode, data);
	}
}
