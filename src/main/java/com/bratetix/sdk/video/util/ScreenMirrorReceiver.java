/*
 * Keeps the context from the latest broadcast so it can check whether the active network is Wi-Fi
 * while some network of type 13 is also connected.
 */
package com.bratetix.sdk.video.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ScreenMirrorReceiver extends BroadcastReceiver {
	Context mContext;
	
	public ScreenMirrorReceiver() {
		
	}
	
	/**
	 * Needs onReceive to have run first, because mContext stays null until then; it returns false
	 * when there is no active network or when that network is not Wi-Fi.
	 */
	private boolean checkUsingWifiP2P() {
		ConnectivityManager cMgr = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
		NetworkInfo currNetwork = cMgr.getActiveNetworkInfo();
		if (currNetwork==null)
			return false;
		
		if (currNetwork.getType()!=ConnectivityManager.TYPE_WIFI) {
			return false;
		}
		
		// check WiFiP2P
		NetworkInfo[] allNetwork = cMgr.getAllNetworkInfo();
		for(NetworkInfo ni : allNetwork)
		{
			if (ni.getType() == 13 && ni.isConnected() == true) {
				
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
	}

}
