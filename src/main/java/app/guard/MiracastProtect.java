/*
 * Watches for a wireless display (Miracast) connection. On SDK levels from ICE_CREAM_SANDWICH up,
 * the constructor gets the Wi-Fi P2P manager, sets the initial active state from the selected
 * live-video route, reports it, and registers interest in P2P connection changes. enable and pause
 * register and unregister a MiracastReceiver, which reads p2pManager and updates active. On older
 * SDK levels the constructor returns early, and disable, enable and pause do no registration work.
 */
package app.guard;

import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaRouter;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

final class MiracastProtect extends Detector {

	/**
	 * Left null on older SDK levels; MiracastReceiver treats a null manager as disconnected.
	 */
	WifiP2pManager p2pManager = null;
	private MiracastReceiver miracastReceiver = null;
	private final IntentFilter miracastFilter = new IntentFilter();
	private final String serviceName = "wifip2p";
	private final String connectionAction = "android.net.wifi.p2p.CONNECTION_STATE_CHANGE";
	private final String networkInfoKey = "networkInfo";
	private MediaRouter mMediaRouter = null;
	private MediaRouter.RouteInfo route = null;

	protected MiracastProtect(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(4, context, engine, config, useRetry);	
		if (this.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return;
		}

		// "wifip2p" is the system service name behind Context.WIFI_P2P_SERVICE.
		this.p2pManager = (WifiP2pManager)this.context.getSystemService(this.serviceName);

		this.mMediaRouter = (MediaRouter)this.context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
		this.route = this.mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
		// If the selected live-video route already shows on a presentation display, the detector
		// starts active; otherwise it starts inactive. Either way the first state is reported at
		// once.
		this.active = this.route.getPresentationDisplay() != null; 
		this.reportCurrent();

		this.miracastFilter.addAction(this.connectionAction);
	}

	@Override
	protected final void disable() {

		// On older SDK levels super.disable is skipped entirely.
		if (this.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		super.disable();

	}

	@Override
	protected final void enable() {

		// Unlike disable and pause, super.enable runs before the SDK check, so it runs on every
		// SDK level.
		super.enable();

		if (this.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		// The null check keeps a repeated enable from registering a second receiver.
		if (this.miracastReceiver == null) {

			this.miracastReceiver = new MiracastReceiver(this);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.miracastReceiver, this.miracastFilter, Context.RECEIVER_EXPORTED);
            }else {
                this.context.registerReceiver(this.miracastReceiver, this.miracastFilter);
            }
		}

	}

	@Override
	protected final void pause() {

		if (this.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return;

		if (this.miracastReceiver != null)
			this.context.unregisterReceiver(this.miracastReceiver);

		// Clearing the field lets the next enable register again.
		this.miracastReceiver = null;

		super.pause();	

	}

}
