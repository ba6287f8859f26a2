/*
 * Tells whether the device is on Wi-Fi by comparing NetworkUtil's current network type with
 * NETWORK_WIFI.
 */
package util;

import android.content.Context;

import com.bratetix.sdk.web.NetworkUtil;

/**
 * The network the device uses now.
 */
public class NetworkStatus {
    private final Context context;

    public NetworkStatus(Context context) {
        this.context = context;
    }

    public boolean isWifiConnected() {
        return NetworkUtil.getNetworkType(this.context) == NetworkUtil.NETWORK_WIFI;
    }
}
