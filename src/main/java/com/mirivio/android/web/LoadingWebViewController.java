package com.mirivio.android.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * The host of a LoadingWebView: it is told of page loads and of finished web events, and says how
 * the view behaves.
 */
public interface LoadingWebViewController {

    Activity getActivity();

    void onLoadingComplete(KoboEventResult result);

    boolean implementsBackBrowserBehaviour();

    boolean isZoomSupported();

    void onPreUrlLoad(String url);

    void onPageStarted(WebView webView, String url, Bitmap favicon);

    void onPageFinished(WebView webView, String url);
}
