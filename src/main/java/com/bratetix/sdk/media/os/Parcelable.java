package com.bratetix.sdk.media.os;

/**
 * An object that writes itself into a {@link Parcel}; a static CREATOR reads it back.
 */
public interface Parcelable {
    int describeContents();

    void writeToParcel(Parcel dest, int flags);

    interface Creator<T> {
        T createFromParcel(Parcel source);

        T[] newArray(int size);
    }
}
