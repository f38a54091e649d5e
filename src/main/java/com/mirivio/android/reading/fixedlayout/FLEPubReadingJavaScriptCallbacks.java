/*
 * Receives calls from page JavaScript under the interface name "device". chaptersLoaded arrives
 * off the UI thread and hops onto it. There it refreshes the dog-ears for this web view, then
 * posts a second step that sets the multimedia flag and notifies the viewer.
 */
package com.mirivio.android.reading.fixedlayout;

import com.garridex.android_epubviewer.webkit.JavascriptInterface;
import com.mirivio.android.reading.IJavaScriptCallback;

class FLEPubReadingJavaScriptCallbacks implements IJavaScriptCallback {

    public static final String INTERFACE_NAME = "device";

    private FLEPubViewer viewer;
    private FLEPubWebView webview;

    FLEPubReadingJavaScriptCallbacks(FLEPubViewer viewer, FLEPubWebView webview) {
        this.viewer = viewer;
        this.webview = webview;
    }

    @JavascriptInterface
    public void chaptersLoaded(final boolean hasMultimedia, final String currentSpreadLeftPage, final String currentSpreadRightPage) {
        viewer.runOnUiThread(() -> runChaptersLoaded(hasMultimedia, currentSpreadLeftPage, currentSpreadRightPage));
    }

    private void runChaptersLoaded(final boolean hasMultimedia, final String currentSpreadLeftPage, final String currentSpreadRightPage) {
        viewer.updateDogEarsOnChapterLoaded(webview);

        // Posting to the view's queue runs this step after the current UI task, so dog-ears are
        // updated before onChapterLoaded runs.
        webview.getView().post(() -> {
            webview.setHasMultimedia(hasMultimedia);
            viewer.onChapterLoaded(hasMultimedia);
        });
    }
}
