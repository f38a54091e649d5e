package com.garridex.android_epubviewer.webkit;

import android.graphics.Rect;

/**
 * Stand-in for the web view fork's text-selection callbacks: the stand-in web view calls them for
 * the selection it is handed (WebView.select) and when that selection is done.
 */
public class SelectionHandleClient {

    public void onStartSelection() {
    }

    public void onUpdatePosition(int startX, int startY, int endX, int endY) {
    }

    public void onSelectionDone() {
    }

    public void onSelectionChanged(int startNodeIndex, int startOffset, int endNodeIndex, int endOffset, Rect anchorRectDip, Rect focusRectDip) {
    }
}
