/*
 * Forwards chaptersLoaded unchanged to the superclass; the controller registers it as the "device"
 * bridge when the native web view is used.
 */
package com.mirivio.android.reading.fixedlayout;

class NativeFLEPubReadingJavaScriptCallbacks extends FLEPubReadingJavaScriptCallbacks {

    NativeFLEPubReadingJavaScriptCallbacks(FLEPubViewer viewer, FLEPubWebView webView) {
        super(viewer, webView);
    }

    @Override
    public void chaptersLoaded(boolean hasMultimedia, String href, String secondHref) {
        super.chaptersLoaded(hasMultimedia, href, secondHref);
    }
}
