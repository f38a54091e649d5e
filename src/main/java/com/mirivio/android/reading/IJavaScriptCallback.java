package com.mirivio.android.reading;

/**
 * Marks an object whose JavascriptInterface methods a content view's page script calls.
 */
public interface IJavaScriptCallback {
}
