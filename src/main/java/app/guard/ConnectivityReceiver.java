/*
 * Tracks whether a Wi-Fi connection has put the monitor into its active state, and reports on each
 * change. When Wi-Fi connects to a network that checkWifi rejects, the monitor becomes active, may
 * retry a package check, and reports. When Wi-Fi drops while active, the monitor becomes inactive
 * and reports again. The monitor's active flag is the state shared with WifiConnectionMonitor.
 */
package app.guard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import util.Logger;
import util.NetworkStatus;

final class ConnectivityReceiver extends BroadcastReceiver {
    private WifiConnectionMonitor monitor = null;

    ConnectivityReceiver(WifiConnectionMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkStatus status = new NetworkStatus(this.monitor.context);
            // Only an inactive monitor reacts, so repeated broadcasts on the same connection do
            // not report twice.
            if (!this.monitor.active && status.isWifiConnected() && !this.monitor.checkWifi()) {
                Logger.debug("status:" + this.monitor.active + ", wifi:" + status.isWifiConnected() + ", check:" + this.monitor.checkWifi());
                Logger.warn("@@@ WiFi Connect @@@");
                // Set before the retries, so broadcasts that arrive meanwhile take neither branch.
                this.monitor.active = true;
                if (this.monitor.useRetry) {
                    int attempt = 0;

                    // 최대 3회 시도
                    while(attempt < 3) {
                        // A result of 0 stops the retries, and any other result counts one
                        // attempt. An exception also ends the loop, so at most three calls are
                        // made.
                        try {
                            if (this.monitor.engine.checkPackage("A010") == 0) {
                                break;
                            }

                            ++attempt;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // Runs whether or not a retry succeeded.
                this.monitor.reportCurrent();
            } else if (this.monitor.active && !status.isWifiConnected()) {
                // Clearing active here is what lets the next rejected connection report again.
                Logger.debug("status:" + this.monitor.active + ", wifi:" + status.isWifiConnected());
                Logger.warn("@@@ WiFi Disconnect @@@");
                this.monitor.active = false;
                this.monitor.reportCurrent();
            }
        }

    }
}
