package com.bratetix.sdk.web;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView keeps only the last loaded URL: this one keeps every javascript: call the page receives and the last page. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    static final List<String> calls = new ArrayList<>();
    static String page;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url.startsWith("javascript:")) {
            calls.add(url);
        } else {
            page = url;
        }
        super.loadUrl(url);
    }
}
