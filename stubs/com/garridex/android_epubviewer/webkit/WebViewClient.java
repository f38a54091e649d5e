package com.garridex.android_epubviewer.webkit;

/**
 * Stand-in for the web view fork's client. WebView hands android.webkit's calls on to it, and sends
 * the fork's own layout reports (implicit close, content size, pagination) from the document size
 * that the host gives it; scale limits have no android.webkit counterpart and are never sent.
 */
public class WebViewClient {

    public void onPageFinished(WebView view, String url) {
    }

    public void onLoadResource(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onScaleChanged(WebView view, float oldScale, float newScale) {
    }

    public void onScaleLimitsChanged(WebView view, float minimumScale, float maximumScale) {
    }

    public void onDidDocumentImplicitClose(int width, int height) {
    }

    public void onDidPagination(int totalLength) {
    }

    public void onContentSizeChanged(int width, int height) {
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return null;
    }
}
