/*
 * Page-load callbacks shaped like the platform WebViewClient ones, each taking the ContentView in
 * place of a web view. shouldOverrideUrlLoading returns whether the client handles the URL itself.
 */
package com.mirivio.android.reading.contentview;

/**
 * Told by a ContentView of its page loads.
 */
public interface ContentViewClient {
    void onPageFinished(ContentView view, String url);

    void onPageLoaded(ContentView view);

    void onContentSizeChanged(ContentView view);

    boolean shouldOverrideUrlLoading(ContentView view, String url);

    void onLoadResource(ContentView view, String url);

    void onReceivedError(ContentView view, int errorCode, String description, String failingUrl);
}
