/*
 * Every override calls the superclass method with the same arguments and returns its result, so it
 * behaves exactly like FLEPubJavaScriptCallback. The controller installs it as the "Epub3" bridge
 * when the native web view preference is on.
 */
package com.mirivio.android.reading.fixedlayout;

public class NativeFLEPubJavaScriptCallback extends FLEPubJavaScriptCallback {

    public NativeFLEPubJavaScriptCallback(FLEPubViewer viewer,FLEPubWebView webView) {
        super(viewer,webView);
    }

    @Override
    public String lastUpdateDimensions() {
        return super.lastUpdateDimensions();
    }

    @Override
    public String assetURLPrefix() {
        return super.assetURLPrefix();
    }

    @Override
    public void saveTap(int x, int y) {
        super.saveTap(x, y);
    }

    @Override
    public boolean processLink(String href) {
        return super.processLink(href);
    }

    @Override
    public void processDefaultTap() {
        super.processDefaultTap();
    }

    @Override
    public void showVideo(String src) {
        super.showVideo(src);
    }
}
