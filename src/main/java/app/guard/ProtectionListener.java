package app.guard;

/**
 * Receives detector events. active carries the detector's active flag, and timestamp a time or 0.
 */
public interface ProtectionListener {
    public void onEvent(int event, boolean active, String info1, String info2, String info3, String info4, long timestamp);

}
