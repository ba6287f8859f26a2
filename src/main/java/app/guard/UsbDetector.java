package app.guard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

/**
 * Reports a USB connection. An HDMI (MHL) cable also shows up as USB, so while HDMI is plugged in
 * the USB state is kept aside in lastState and applied when HDMI is unplugged.
 */
final class UsbDetector extends Detector {

	private UsbReceiver usbReceiver = null;
	private HdmiPlugReceiver hdmiReceiver = null;
	String lastAction = null;
	boolean hdmiPlugged = false;
	boolean lastState = false;

	protected UsbDetector(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(5, context, engine, config, useRetry);
	}

	static void applyUsbState(UsbDetector detector, boolean state) {
		detector.lastState = state;
		if (!detector.hdmiPlugged) {
			detector.updateState(state);
		}
	}

	final void updateState(boolean state) {
		if (this.active != state) {
			this.active = state;
			this.reportCurrent();
		}
	}

	/**
	 * After the USB data link drops, the cable may still be in: the battery then charges over USB.
	 */
	final boolean checkUsbState() {
		Intent battery = this.context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB;
	}

	@Override
	protected final void enable() {

		super.enable();

		if (this.usbReceiver == null) {
			this.usbReceiver = new UsbReceiver(this);
			this.hdmiReceiver = new HdmiPlugReceiver(this);
			IntentFilter usbFilter = new IntentFilter("android.hardware.usb.action.USB_STATE");
			IntentFilter hdmiFilter = new IntentFilter("android.intent.action.HDMI_PLUGGED");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);
                this.context.registerReceiver(this.hdmiReceiver, hdmiFilter, Context.RECEIVER_EXPORTED);
            }else {
                this.context.registerReceiver(this.usbReceiver, usbFilter);
                this.context.registerReceiver(this.hdmiReceiver, hdmiFilter);
            }
		}
	}

	@Override
	protected final void pause() {

		if (this.usbReceiver != null) {
			this.context.unregisterReceiver(this.usbReceiver);
			this.context.unregisterReceiver(this.hdmiReceiver);
		}
		this.usbReceiver = null;
		this.hdmiReceiver = null;

		super.pause();
	}

}
