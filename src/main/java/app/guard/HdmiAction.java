/*
 * Describes one HDMI broadcast to watch: its action name, the extra key to read from it, and a
 * value type (1, 2 or 3) that HdmiReceiver uses to pick how that extra is decoded.
 */
package app.guard;

final class HdmiAction {

    private HdmiProtect owner = null;
    protected String actionName = null;
    protected String extraKey = null;
    protected int valueType = 0;

    protected HdmiAction(final HdmiProtect owner, final String actionName, final String extraKey, final int valueType) {
        this.owner = owner;
        this.actionName = actionName;
        this.extraKey = extraKey;
        this.valueType = valueType;
    }

}
