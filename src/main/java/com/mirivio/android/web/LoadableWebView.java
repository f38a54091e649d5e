/*
 * Callbacks a web view host implements for loading state, page start, page finish and load errors.
 */
package com.mirivio.android.web;

import android.webkit.WebView;

public interface LoadableWebView {
    void setIsLoading(boolean loading);
    void onPageStartedLoading(WebView view, String url);
    void onPageFinishedLoading(WebView view, String url);
    void onReceivedError(String description);
}
