package com.garridex.android_epubviewer.webkit;

/**
 * Stand-in for the web view fork's chrome client; WebView hands android.webkit's calls on to it.
 */
public class WebChromeClient {

    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
    }

    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return false;
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }
}
