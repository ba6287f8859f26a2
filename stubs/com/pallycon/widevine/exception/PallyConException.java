package com.pallycon.widevine.exception;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): the SDK's failure, with the
 * kinds PallyconDownloader tells apart.
 */
public class PallyConException extends Exception {
    private final String msg;

    public PallyConException(String msg) {
        super(msg);
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    /** The licence was refused or the DRM session failed. */
    public static class DrmException extends PallyConException {
        public DrmException(String msg) { super(msg); }
    }

    /** The content could not be read or stored. */
    public static class DownloadException extends PallyConException {
        public DownloadException(String msg) { super(msg); }
    }

    public static class DetectedDeviceTimeModifiedException extends PallyConException {
        public DetectedDeviceTimeModifiedException(String msg) { super(msg); }
    }

    /** The content's server could not be reached. */
    public static class NetworkConnectedException extends PallyConException {
        public NetworkConnectedException(String msg) { super(msg); }
    }

    public static class PallyConLicenseCipherException extends PallyConException {
        public PallyConLicenseCipherException(String msg) { super(msg); }
    }
}
