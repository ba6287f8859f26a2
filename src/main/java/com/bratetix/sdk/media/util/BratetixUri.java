package com.bratetix.sdk.media.util;

/**
 * A URL split into its query parameters without decoding them, so a value that the caller
 * decodes itself (e.g. "ret_url") is decoded only once.
 */
public class BratetixUri {
    private final String mQuery;

    private BratetixUri(String query) {
        mQuery = query;
    }

    public static BratetixUri parse(String url) {
        int fragment = url.indexOf('#');
        if (fragment >= 0) {
            url = url.substring(0, fragment);
        }
        int question = url.indexOf('?');
        return new BratetixUri(question >= 0 ? url.substring(question + 1) : "");
    }

    /** The raw value of the first parameter with this name, "" for a name without '=', or null. */
    public String getQueryParameter(String name) {
        for (String pair : mQuery.split("&")) {
            int equal = pair.indexOf('=');
            String key = equal >= 0 ? pair.substring(0, equal) : pair;
            if (key.equals(name)) {
                return equal >= 0 ? pair.substring(equal + 1) : "";
            }
        }
        return null;
    }
}
