package com.garridex.android_epubviewer.webkit;

import java.io.InputStream;

/**
 * Stand-in for the web view fork's resource response; WebView hands it on as an
 * android.webkit.WebResourceResponse.
 */
public class WebResourceResponse {
    private final String mMimeType;
    private final String mEncoding;
    private final InputStream mData;

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        mMimeType = mimeType;
        mEncoding = encoding;
        mData = data;
    }

    android.webkit.WebResourceResponse toAndroid() {
        return new android.webkit.WebResourceResponse(mMimeType, mEncoding, mData);
    }
}
