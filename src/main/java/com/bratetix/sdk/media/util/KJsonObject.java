/*
 * Wraps org.json's JSONObject and JSONArray so callers never handle JSONException. Reads fall back
 * to empty wrappers or null instead of throwing. Every wrapper holds a non-null origin, so chained
 * getters stay usable on missing data.
 */
package com.bratetix.sdk.media.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject without checked exceptions. A missing or mistyped object reads as an empty one, a
 * missing string as null, and text that does not parse as an empty object.
 */
public class KJsonObject {
    private final JSONObject mOrigin;

    public KJsonObject() {
        mOrigin = new JSONObject();
    }

    public KJsonObject(String json) {
        JSONObject origin;
        try {
            origin = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            origin = new JSONObject();
        }
        mOrigin = origin;
    }

    public KJsonObject(JSONObject origin) {
        mOrigin = origin != null ? origin : new JSONObject();
    }

    public JSONObject getOrigin() {
        return mOrigin;
    }

    /**
     * A rejected put only prints the stack trace. The object is returned unchanged so calls can
     * still be chained.
     */
    public KJsonObject put(String name, Object value) {
        try {
            mOrigin.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * The cast boxes the value so it goes through the Object overload and its exception handling.
     */
    public KJsonObject put(String name, int value) {
        return put(name, (Object) value);
    }

    public KJsonObject put(String name, long value) {
        return put(name, (Object) value);
    }

    public boolean has(String name) {
        return mOrigin.has(name);
    }

    public boolean isNull(String name) {
        return mOrigin.isNull(name);
    }

    public String getString(String name) {
        // isNull is true both for a missing name and for JSON null, so both read as null. Other
        // values, such as numbers, come back as their text.
        return mOrigin.isNull(name) ? null : mOrigin.optString(name);
    }

    public KJsonObject getJSONObject(String name) {
        // optJSONObject yields null when the name is missing or not an object, and the constructor
        // turns that into an empty wrapper.
        return new KJsonObject(mOrigin.optJSONObject(name));
    }

    public KJsonArray getJSONArray(String name) {
        return new KJsonArray(mOrigin.optJSONArray(name));
    }

    @Override
    public String toString() {
        return mOrigin.toString();
    }

    public static class KJsonArray {
        private final JSONArray mOrigin;

        /**
         * Package-private, so arrays are only obtained through KJsonObject.getJSONArray. A null
         * array becomes an empty one, giving length 0.
         */
        KJsonArray(JSONArray origin) {
            mOrigin = origin != null ? origin : new JSONArray();
        }

        public int length() {
            return mOrigin.length();
        }

        public KJsonObject getJSONObject(int index) {
            return new KJsonObject(mOrigin.optJSONObject(index));
        }
    }
}
