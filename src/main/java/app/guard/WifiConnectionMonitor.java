/*
 * Decides whether the current Wi-Fi connection is allowed, and owns the receiver that feeds
 * connectivity changes back into it. checkWifi combines two optional rules: a saved pre-shared key
 * for the SSID, and a list of allowed SSIDs or MAC addresses. ConnectivityReceiver calls checkWifi
 * and sets the detector's active flag. enable registers that receiver once; pause unregisters it
 * and drops the list.
 */
package app.guard;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.Logger;

final class WifiConnectionMonitor extends Detector {
    private ConnectivityReceiver connectivityReceiver = null;
    private final IntentFilter connectionFilter = new IntentFilter();
    WifiManager wifiManager = null;
    ArrayList<String> networkList;
    boolean requirePsk;

    protected WifiConnectionMonitor(Context context, ProtectionCore core, ProtectConfig handler, boolean useRetry) {
        super(10, context, core, handler, useRetry);
        connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        networkList = null;
        requirePsk = false;
    }

    /**
     * Returns true only when a saved configuration with exactly this SSID string has a non-empty
     * key.
     */
    final boolean isPskConfigured(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration config : configs) {
            if (config.SSID != null && config.SSID.equals(ssid)) {
                if (config.preSharedKey != null && config.preSharedKey.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean checkWifi() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        String mac = wifiInfo.getMacAddress();

        Logger.info("WiFi SSID: [" + ssid + "]");
        Logger.info("WiFi MAC Address: [" + mac + "]");

        // With the key required and a list present, both checks must pass. The key check runs
        // first, so a failing key skips the list check.
        boolean pskRequired = this.requirePsk;
        boolean hasNetworkList = networkList != null && networkList.size() > 0;

        // PSK 설정만 필수
        if (pskRequired && !hasNetworkList) {
            return isPskConfigured(ssid);
        }

        // 화이트리스트만 검사
        if (!pskRequired && hasNetworkList) {
            return checkEntries(ssid, mac);
        }

        // 둘 다 필요한 경우
        if (pskRequired && hasNetworkList) {
            return isPskConfigured(ssid) && checkEntries(ssid, mac);
        }

        // When neither rule is set, every connection fails the check.
        return false;
    }

    final boolean checkEntries(String ssid, String mac) {
        Iterator<String> iterator = this.networkList.iterator();
        // An entry names the SSID or the MAC address of an allowed connection.
        while (iterator.hasNext()) {
            String entry = iterator.next();
            // SSIDs are compared case-sensitively and MAC addresses ignoring case.
            if (entry.equals(ssid) || entry.equalsIgnoreCase(mac)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected final void enable() {
        super.enable();
        // The null check keeps repeated enable calls from registering a second receiver.
        if (this.connectivityReceiver == null) {
            this.connectivityReceiver = new ConnectivityReceiver(this);
            // The flagged overload exists from API 33. RECEIVER_EXPORTED lets broadcasts from
            // outside the app reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.connectivityReceiver, this.connectionFilter, Context.RECEIVER_EXPORTED);
            } else {
                this.context.registerReceiver(this.connectivityReceiver, this.connectionFilter);
            }
        }

    }

    @Override
    protected final void pause() {
        if (this.connectivityReceiver != null) {
            this.context.unregisterReceiver(this.connectivityReceiver);
        }

        // Clearing the reference lets a later enable register a fresh receiver.
        this.connectivityReceiver = null;
        if (this.networkList != null) {
            this.networkList.clear();
        }

        // checkWifi then sees no list until one is set again.
        this.networkList = null;
        super.pause();
    }
}
