/*
 * `WebView` that turns JavaScript on as soon as it is built, so every page loaded into it can run
 * scripts.
 */
package com.dorbevex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * A WebView with JavaScript turned on.
 */
public class FAWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public FAWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
