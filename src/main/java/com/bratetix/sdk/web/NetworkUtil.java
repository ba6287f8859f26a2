/*
 * Reports the device's connection as one of three int codes, checking Wi-Fi before mobile.
 */
package com.bratetix.sdk.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public final static int NETWORK_NONE = 0;
    public final static int NETWORK_WIFI = 1;
    public final static int NETWORK_MOBUILE = 2;

    /**
     * 네트워크 연결 여부를 확인한다.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cmgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Wi-Fi wins when both are connected; a null info, returned when the device lacks that
        // network type, counts as not connected.
        if (wifi != null && wifi.isConnected()) {
            return NETWORK_WIFI;
        } else if (mobile != null && mobile.isConnected()) {
            return NETWORK_MOBUILE;
        }

        // Also the result when both networks exist but neither is connected.
        return NETWORK_NONE;
    }
}
