package com.mirivio.android.reading.contentview;

/**
 * Turns to pages of the chapter shown in a content view.
 */
public interface PageNavigator {
    boolean goToPageWithElement(String spanId, boolean wouldCallJavaScript);

    int getPageForPoint(int x, int y);
}
