/*
 * Watches for an HDMI connection by listening for several device-specific broadcasts. The
 * constructor builds a list of HdmiAction entries and puts every action name into one
 * IntentFilter. enable registers an HdmiReceiver with that filter once, and pause unregisters it.
 * The receiver reads the same actions list to decode each broadcast and updates this detector's
 * active flag.
 */
package app.guard;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.util.Logger;

import java.util.ArrayList;

final class HdmiProtect extends Detector {

	private HdmiReceiver hdmiReceiver = null;
	private final IntentFilter hdmiFilter = new IntentFilter();
	private final int HDMI_ON = 1;
	private final int HDMI_OFF = 2;
	private final int HDMI_UNKNOWN = 3;

    /**
     * Shared with HdmiReceiver, which walks it in order and takes the first entry whose action
     * name matches case-insensitively, so list order decides the match.
     */
    ArrayList<HdmiAction> actions = null ;

	protected HdmiProtect(
								final Context context,
								final ProtectionCore engine,
								final ProtectConfig config,
								final boolean useRetry) {

		super(3, context, engine, config, useRetry);	

        this.actions = new ArrayList<HdmiAction>();
        this.actions.add(new HdmiAction(this, "com.lge.bridge.HDMI_STATUS", "status", 1)); //lg
        this.actions.add(new HdmiAction(this, "android.intent.action.HDMI_PLUG", "state", 1));
        this.actions.add(new HdmiAction(this, "android.media.action.HDMI_AUDIO_PLUG", "android.media.extra.AUDIO_PLUG_STATE", 1));
        this.actions.add(new HdmiAction(this, "com.sonyericsson.intent.action.HDMI_EVENT", "com.sonyericsson.intent.extra.HDMI_STATE", 3));//sony
        this.actions.add(new HdmiAction(this, "android.intent.action.HDMI_PLUGGED", "state", 2));
        this.actions.add(new HdmiAction(this, "android.intent.action.HDMI_AUDIO_PLUG", "state", 1));

        // The six extra entries below are added only on SDK levels below ICE_CREAM_SANDWICH, so
        // newer devices never listen for these actions.
        if (this.sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.actions.add(new HdmiAction(this, "HDMI_CABLE_CONNECTED", "HDMI_CABLE_CONNECTED", 3));
            this.actions.add(new HdmiAction(this, "HDMI_CABLE_DISCONNECTED", "HDMI_CABLE_DISCONNECTED", 3));
            this.actions.add(new HdmiAction(this, "HDMI_CONNECTED", "HDMI_CONNECTED", 3));
            this.actions.add(new HdmiAction(this, "HDMI_DISCONNECTED", "HDMI_DISCONNECTED", 3));
            this.actions.add(new HdmiAction(this, "com.motorola.intent.action.externaldisplaystate", "hdmi", 1));//moto
            this.actions.add(new HdmiAction(this, "com.motorola.intent.action.EXTDISP_STATUS_CONNECTION", "hdmi", 2));//moto
        }

        for (HdmiAction hdmiAction : this.actions) {
            Logger.event("reg HDMI action -> " + hdmiAction.actionName);
            this.hdmiFilter.addAction(hdmiAction.actionName);
            this.hdmiFilter.addCategory("android.intent.category.DEFAULT");
        }
	}

	@Override
	protected final void enable() {

		super.enable();

		// The null check stops a second enable from registering a second receiver; the receiver
		// stays registered until pause.
		if (this.hdmiReceiver == null) {

			this.hdmiReceiver = new HdmiReceiver(this);
            // From API 33 a receiver needs an export flag, and RECEIVER_EXPORTED lets broadcasts
            // sent by other apps reach it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.context.registerReceiver(this.hdmiReceiver, this.hdmiFilter, Context.RECEIVER_EXPORTED);
            }else {
                this.context.registerReceiver(this.hdmiReceiver, this.hdmiFilter);
            }
		}

	}

	@Override
	protected final void pause() {

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so it is called only when enable has created one.
		if (this.hdmiReceiver != null)
			this.context.unregisterReceiver(this.hdmiReceiver);

		// Clearing the field lets the next enable create and register a fresh receiver.
		this.hdmiReceiver = null;

		super.pause();	

	}

}
