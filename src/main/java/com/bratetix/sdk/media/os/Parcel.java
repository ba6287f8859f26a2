package com.bratetix.sdk.media.os;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A plain-Java parcel: a byte buffer with a position, used for the player's invoke(request,
 * reply) calls with the local media server. Values are stored in the order they are written, ints
 * as 4 bytes (big-endian), longs as 8, floats as their int bits, strings and byte arrays as an int
 * length (-1 for null) followed by the UTF-8 bytes or the array. Reads past the end give 0 or null.
 */
public final class Parcel {
    private byte[] mData = new byte[64];
    private int mSize;
    private int mPosition;

    private Parcel() {
    }

    public static Parcel obtain() {
        return new Parcel();
    }

    public void recycle() {
        mSize = 0;
        mPosition = 0;
    }

    public int dataSize() {
        return mSize;
    }

    public int dataPosition() {
        return mPosition;
    }

    public int dataAvail() {
        return mSize > mPosition ? mSize - mPosition : 0;
    }

    public void setDataPosition(int pos) {
        mPosition = pos;
    }

    private void ensure(int len) {
        if (mPosition + len > mData.length) {
            mData = Arrays.copyOf(mData, Math.max(mData.length * 2, mPosition + len));
        }
    }

    private void put(long value, int bytes) {
        ensure(bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            mData[mPosition++] = (byte) (value >>> (i * 8));
        }
        if (mPosition > mSize) {
            mSize = mPosition;
        }
    }

    private long get(int bytes) {
        if (mPosition + bytes > mSize) {
            mPosition = mSize;
            return 0;
        }
        long value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (mData[mPosition++] & 0xFF);
        }
        return value;
    }

    public void writeInt(int val) {
        put(val, 4);
    }

    public void writeLong(long val) {
        put(val, 8);
    }

    public void writeFloat(float val) {
        put(Float.floatToIntBits(val), 4);
    }

    public void writeByteArray(byte[] b) {
        if (b == null) {
            writeInt(-1);
            return;
        }
        writeInt(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, mData, mPosition, b.length);
        mPosition += b.length;
        if (mPosition > mSize) {
            mSize = mPosition;
        }
    }

    public void writeString(String val) {
        writeByteArray(val == null ? null : val.getBytes(StandardCharsets.UTF_8));
    }

    public int readInt() {
        return (int) get(4);
    }

    public long readLong() {
        return get(8);
    }

    public float readFloat() {
        return Float.intBitsToFloat((int) get(4));
    }

    public byte[] createByteArray() {
        int len = readInt();
        if (len < 0 || mPosition + len > mSize) {
            return null;
        }
        byte[] b = Arrays.copyOfRange(mData, mPosition, mPosition + len);
        mPosition += len;
        return b;
    }

    public String readString() {
        byte[] b = createByteArray();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
