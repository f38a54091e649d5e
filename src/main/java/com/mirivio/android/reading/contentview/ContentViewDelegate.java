/*
 * The drawing, touch, scroll, long-click, size and configuration events of a content view, handed
 * to another object. It also receives data loads with the same five arguments as
 * ContentView.loadDataWithBaseURL.
 */
package com.mirivio.android.reading.contentview;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Receives the touches, drawing and size changes of a ContentView.
 */
public interface ContentViewDelegate {
    void onDraw(Canvas canvas);

    boolean onTouchEvent(MotionEvent motionEvent);

    void onScrollChanged(int l, int t, int oldl, int oldt);

    boolean onLongClick();

    void onLoadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);

    void onSizeChanged(int w, int h, int ow, int oh);

    void onProgressComplete();

    void onConfigurationChanged(Configuration newConfig);
}
