/*
 * Lets a viewer drive a chapter view without naming its concrete type: load URLs or markup, attach
 * script objects, run script, zoom, and pass touches on. getView gives the Android view to place
 * in a layout.
 */
package com.mirivio.android.reading.contentview;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that shows web content of a book: loads pages, runs script and reports to a
 * ContentViewClient.
 */
public interface ContentView {
    View getView();

    void loadUrl(String url);

    /**
     * The parameters follow the order of the platform WebView method of the same name: base URL,
     * data, MIME type, encoding, history URL.
     */
    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void addJavascriptInterface(Object obj, String interfaceName);

    boolean setCurrentFontSet(String current);

    void destroy();

    void disconnect();

    float getZoomScale();

    boolean isZoomedIn();

    boolean zoomOutCompletely(Runnable onComplete);

    void stopLoading();

    void setClient(ContentViewClient client);

    String getLinkHrefAtPoint(Point coord, int slopID);

    boolean toggleZoom(float x, float y);

    void setFLEPubSettings();

    void resumeUpdatePicture();

    void resetScale();

    boolean defaultTouchEvent(MotionEvent ev);

    boolean needCancelEventToAlignGestures();

    int getLoadingDelay();

    void evaluateJavascript(String script);
}
