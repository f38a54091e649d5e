package com.garridex.android_epubviewer.webkit;

/**
 * Stand-in for the web view fork's console message; hands on an android.webkit.ConsoleMessage.
 */
public class ConsoleMessage {
    private final android.webkit.ConsoleMessage mMessage;

    ConsoleMessage(android.webkit.ConsoleMessage message) {
        mMessage = message;
    }

    public String message() {
        return mMessage.message();
    }

    public int lineNumber() {
        return mMessage.lineNumber();
    }

    public String sourceId() {
        return mMessage.sourceId();
    }
}
