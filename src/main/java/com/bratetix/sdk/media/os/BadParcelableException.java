package com.bratetix.sdk.media.os;

/**
 * Thrown when a parcel holds data that cannot be read back as the expected object.
 */
public class BadParcelableException extends RuntimeException {
    public BadParcelableException(String msg) {
        super(msg);
    }

    public BadParcelableException(Exception cause) {
        super(cause);
    }
}
