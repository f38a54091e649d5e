package com.mirivio.android.reading.fixedlayout;

import com.garridex.android_epubviewer.webkit.JavascriptInterface;
import com.mirivio.android.reading.AbstractEPubJavaScriptCallback;

/**
 * Exposed to the fixed-layout page script as "Epub3": taps, links, video, and the last
 * dimensions sent to the spread.
 */
public class FLEPubJavaScriptCallback extends AbstractEPubJavaScriptCallback<FLEPubViewer> {

    private final FLEPubWebView webView;

    public FLEPubJavaScriptCallback(FLEPubViewer viewer, FLEPubWebView webView) {
        super(viewer);
        this.webView = webView;
    }

    @Override
    public FLEPubWebViewController getWebviewController() {
        return viewer.getWebviewController();
    }

    /** @return the last updateDimensions call, for the page script to run again after a reload. */
    @JavascriptInterface
    public String lastUpdateDimensions() {
        return webView.getLastUpdateDimensions();
    }
}
