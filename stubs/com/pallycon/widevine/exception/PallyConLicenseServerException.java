package com.pallycon.widevine.exception;

/**
 * Stand-in for the PallyCon Widevine SDK (not served by any registry): a licence server's answer
 * with its own error code. The stand-in has no licence server, so it never raises this.
 */
public class PallyConLicenseServerException extends Exception {
    private final int errorCode;

    public PallyConLicenseServerException(int errorCode, String msg) {
        super(msg);
        this.errorCode = errorCode;
    }

    public int errorCode() {
        return errorCode;
    }
}
