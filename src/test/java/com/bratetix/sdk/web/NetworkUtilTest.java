/*
 * Checks the order in which NetworkUtil picks the network type from ConnectivityManager's per-type
 * NetworkInfo entries, which are faked through Robolectric's shadow. Wi-Fi comes before mobile,
 * and NETWORK_NONE is the result when neither is connected.
 */
package com.bratetix.sdk.web;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    /**
     * Builds a NetworkInfo whose detailed state and state agree: both connected or both
     * disconnected. Its subtype is 0 and it is always marked available, so only the type and the
     * connected flag vary between cases.
     */
    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    @Test
    public void wifiWinsThenMobileThenNone() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, true));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, true));
        // Both networks are connected here, and Wi-Fi is chosen.
        assertEquals(NetworkUtil.NETWORK_WIFI, NetworkUtil.getNetworkType(context));

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, false));
        // Once Wi-Fi is disconnected, the mobile network, which is still connected, is chosen.
        assertEquals(NetworkUtil.NETWORK_MOBUILE, NetworkUtil.getNetworkType(context));

        // Removing the mobile entry leaves only a disconnected Wi-Fi entry, which must count as no
        // network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals(NetworkUtil.NETWORK_NONE, NetworkUtil.getNetworkType(context));
    }
}
