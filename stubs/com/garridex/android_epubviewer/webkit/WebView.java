package com.garridex.android_epubviewer.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import org.chromium.content.browser.ContentViewCore;

/**
 * Stand-in for the maker's web view fork (a Chromium-based WebView with pagination, custom fonts
 * and selection handles). It holds an android.webkit.WebView filling it and hands loading,
 * scripts, settings, clients and touches on to it. The fork's extras are kept as plain state:
 * custom font files are remembered but not applied, the text selection is the one handed to select. It lays nothing
 * out: the host gives the loaded document's size (setDocumentSize), from which it sends the fork's
 * layout reports and cuts the pagination. Methods of a JavaScript interface object are reached only if they also carry
 * android.webkit.JavascriptInterface.
 */
@SuppressWarnings("deprecation")
public class WebView extends FrameLayout {
    private final android.webkit.WebView mWebView;
    private final WebSettings mSettings;
    private WebChromeClient mChromeClient;
    private WebViewClient mClient;
    private SelectionHandleClient mSelectionHandleClient;
    private ContentViewCore.SelectionInfo mSelection;
    private String mCustomFontXML;
    private String mCustomFallbackFontXML;
    private int mPageWidth;
    private int mPageHeight;
    private int mDocumentWidth;
    private boolean mDocumentClosed;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new android.webkit.WebView(context);
        addView(mWebView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSettings = new WebSettings(mWebView.getSettings());
        setWillNotDraw(false);
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        android.webkit.WebView.setWebContentsDebuggingEnabled(enabled);
    }

    public WebSettings getSettings() {
        return mSettings;
    }

    public void setWebChromeClient(WebChromeClient client) {
        mChromeClient = client;
        mWebView.setWebChromeClient(client == null ? null : new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
                return mChromeClient.onConsoleMessage(new ConsoleMessage(consoleMessage));
            }

            @Override
            public void onProgressChanged(android.webkit.WebView view, int newProgress) {
                mChromeClient.onProgressChanged(WebView.this, newProgress);
            }
        });
    }

    public void setWebViewClient(WebViewClient client) {
        mClient = client;
        mWebView.setWebViewClient(client == null ? new android.webkit.WebViewClient() : new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                mClient.onPageFinished(WebView.this, url);
            }

            @Override
            public void onLoadResource(android.webkit.WebView view, String url) {
                mClient.onLoadResource(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                mClient.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return mClient.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale) {
                mClient.onScaleChanged(WebView.this, oldScale, newScale);
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                WebResourceResponse response = mClient.shouldInterceptRequest(WebView.this, url);
                return response == null ? null : response.toAndroid();
            }
        });
    }

    public void setSelectionHandleClient(SelectionHandleClient client) {
        mSelectionHandleClient = client;
    }

    public void setCustomFontXMLString(String fontXML, String fontDirectory) {
        mCustomFontXML = fontXML;
    }

    public void setCustomFallbackFontXMLString(String fontXML, String fontDirectory) {
        mCustomFallbackFontXML = fontXML;
    }

    public void updateCustomFontFamily() {
    }

    public boolean setCurrentFontSet(String fontSet) {
        return false;
    }

    public void initializeSelectionHandle(Drawable leftHandle, Drawable rightHandle, boolean isRightToLeft) {
    }

    /**
     * The renderer's selection as the user makes or moves it (the host hands it over, since this
     * stand-in lays nothing out): kept, then reported as the fork does, onStartSelection for a new
     * selection, then onSelectionChanged with the caret rects of its two ends, in dips.
     */
    public void select(int startNodeIndex, int startOffset, int endNodeIndex, int endOffset, String text, Rect anchorRectDip, Rect focusRectDip) {
        boolean starting = mSelection == null;
        mSelection = new ContentViewCore.SelectionInfo(startNodeIndex, startOffset, endNodeIndex, endOffset, text);
        if (mSelectionHandleClient != null) {
            if (starting) {
                mSelectionHandleClient.onStartSelection();
            }
            mSelectionHandleClient.onSelectionChanged(startNodeIndex, startOffset, endNodeIndex, endOffset, anchorRectDip, focusRectDip);
        }
    }

    public ContentViewCore.SelectionInfo getSelectionInfo() {
        return mSelection;
    }

    public String getSelection() {
        return mSelection == null ? null : mSelection.text();
    }

    /**
     * Ends the selection, and the client hears onSelectionDone.
     */
    public void selectionDone() {
        if (mSelection != null) {
            mSelection = null;
            if (mSelectionHandleClient != null) {
                mSelectionHandleClient.onSelectionDone();
            }
        }
    }

    /**
     * The size (CSS pixels) of the document loaded last, as laid out: the host gives it, since this
     * stand-in lays nothing out. The client hears of it as the fork reports a layout: the first size
     * of a page closes its document (onDidDocumentImplicitClose with width and height), then the
     * content size follows (onContentSizeChanged), as it does on each later size.
     */
    public void setDocumentSize(int width, int height) {
        mDocumentWidth = width;
        if (mClient != null) {
            if (!mDocumentClosed) {
                mDocumentClosed = true;
                mClient.onDidDocumentImplicitClose(width, height);
            }
            mClient.onContentSizeChanged(width, height);
        }
    }

    /**
     * Splits the document into pages of the given size (in CSS pixels), side by side from its right
     * edge, and tells the client the page count.
     */
    public void doPagination(final int pageWidth, final int pageHeight) {
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
        post(new Runnable() {
            @Override
            public void run() {
                int pages = pageWidth <= 0 ? 1 : Math.max(1, (mDocumentWidth + pageWidth - 1) / pageWidth);
                if (mClient != null) {
                    mClient.onDidPagination(pages);
                }
            }
        });
    }

    /**
     * Page rects are measured from the document's right edge: page 0 ends there.
     */
    public Rect getPageRect(int page) {
        return new Rect(-(page + 1) * mPageWidth, 0, -page * mPageWidth, mPageHeight);
    }

    public int getTextImgRectsNum() {
        return 0;
    }

    public Rect getTextImgRect(int index) {
        return new Rect();
    }

    public int getPageCandidateRectsNum() {
        return 0;
    }

    public Rect getPageCandidateRect(int index) {
        return new Rect();
    }

    public void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            newDocument();
        }
        mWebView.loadUrl(url);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        newDocument();
        mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    private void newDocument() {
        mDocumentWidth = 0;
        mDocumentClosed = false;
    }

    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        mWebView.evaluateJavascript(script, resultCallback);
    }

    public void addJavascriptInterface(Object object, String name) {
        mWebView.addJavascriptInterface(object, name);
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public boolean canZoomOut() {
        return mWebView.canZoomOut();
    }

    /**
     * Zooms all the way out.
     */
    public void zoomReset() {
        while (mWebView.canZoomOut() && mWebView.zoomOut()) {
        }
    }

    public void destroy() {
        removeView(mWebView);
        mWebView.destroy();
    }

    /**
     * Touches go to this view's onTouchEvent first, which hands them on to the android web view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mWebView.dispatchTouchEvent(event);
    }
}
