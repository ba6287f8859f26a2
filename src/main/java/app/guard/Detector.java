/*
 * Base for the per-slot detectors that ProtectionCore creates. It reads the device model, SDK code
 * and build detail once from DeviceInfo and keeps an active flag that subclasses set. A separate
 * enabled flag gates every event sent to the listener, so events raised while disabled are
 * dropped, not queued.
 */
package app.guard;

import android.content.Context;

import common.DeviceInfo;

abstract class Detector {
    protected boolean active;
    Context context;
    ProtectionCore engine;
    private boolean enabled;
    protected int sdkVersion;
    protected String buildNumber;
    protected String model;
    private ProtectionListener listener;
    protected boolean useRetry;
    private int type;
    private DeviceInfo info;

    protected boolean isActive() {
        return this.active;
    }

    protected void disable() {
        this.enabled = false;
    }

    protected int getType() {
        return this.type;
    }

    /**
     * Passes the engine's result straight through; ProtectionCore.checkPackage as shown gives -200
     * for any name.
     */
    protected int queryCode(String packageName) {
        return this.engine.checkPackage(packageName);
    }

    protected void enable() {
        this.enabled = true;
    }

    /**
     * A new detector is inactive and disabled, so it sends nothing until ProtectionCore.start2
     * calls enable. The model is lowercased so string comparisons against it ignore case.
     */
    protected Detector(int type, Context context, ProtectionCore engine, ProtectionListener listener, boolean needCheckPackage) {
        this.context = context;
        this.engine = engine;
        this.type = type;
        this.active = false;
        this.enabled = false;
        this.listener = listener;
        this.info = new DeviceInfo(context);
        this.model = this.info.getName().toLowerCase();
        this.sdkVersion = this.info.getCode();
        this.buildNumber = this.info.getDetail();
        this.useRetry = needCheckPackage;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    protected void reportCurrent() {
        // Reports with no detail strings and a zero timestamp.
        sendEvent(this.type, this.active, null, null, null, null, 0);
    }

    protected void sendEvent(int type, boolean status, String info1, String info2, String info3, String info4, long timestamp) {
        if (this.enabled) {
            this.listener.onEvent(type, status, info1, info2, info3, info4, timestamp);
        }
    }

    protected void reportWithDetail(String info1, String info2, String info3, String info4, long timestamp) {
        sendEvent(this.type, this.active, info1, info2, info3, info4, timestamp);
    }

    /**
     * Has the same effect as disable. ProtectionCore uses this for slot 18 and on reset, and
     * disable for the other slots.
     */
    protected void pause() {
        this.enabled = false;
    }
}
