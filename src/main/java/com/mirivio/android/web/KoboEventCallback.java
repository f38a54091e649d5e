package com.mirivio.android.web;

import android.webkit.WebView;

/**
 * Gets the first say on each URL a KoboEventWebClient is asked to load.
 */
public interface KoboEventCallback {

    /**
     * @return true when the callback handled the URL and the web view must not load it
     */
    boolean shouldOverrideUrlLoading(WebView view, String url);
}
