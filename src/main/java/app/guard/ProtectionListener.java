package app.guard;

/**
 * Receives detector events. onSense carries the detector's active flag, and num a timestamp or 0.
 */
public interface ProtectionListener {
    public void onEvent(int event, boolean onSense, String info1, String info2, String info3, String info4, long num);

}
