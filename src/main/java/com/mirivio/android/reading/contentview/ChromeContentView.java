/*
 * Renders book content in a bundled web view and forwards touch, draw, scroll, size, configuration
 * and load events to a ContentViewDelegate, and page events to a ContentViewClient. The
 * constructor applies the default settings, registers custom font XML against the Japanese and
 * Traditional Chinese font directories, and sizes an in-memory cache for image bytes. Once a
 * client is set, WebViewClientAdapter intercepts image requests, resolves them to EPub items,
 * reads their bytes (decrypting them when the item has a key) and serves them through that cache.
 * Subclasses react to layout, pagination and scale events through the empty protected handle
 * methods. disconnect clears both delegates, and each forward checks its delegate for null first.
 */
package com.mirivio.android.reading.contentview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.android_epubviewer.webkit.ConsoleMessage;
import com.garridex.android_epubviewer.webkit.WebChromeClient;
import com.garridex.android_epubviewer.webkit.WebResourceResponse;
import com.garridex.android_epubviewer.webkit.WebSettings;
import com.garridex.android_epubviewer.webkit.WebView;
import com.garridex.android_epubviewer.webkit.WebViewClient;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.fontdownload.FontDownloadInfo;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("deprecation")
class ChromeContentView extends WebView implements ContentView {

    /**
     * Receives view events. It is null after disconnect, so every use is guarded.
     */
    private ContentViewDelegate     delegate;
    private ContentViewClient       clientDelegate;
    /**
     * Starts as the display density and is replaced by the page scale that onScaleChanged reports.
     * getZoomScale returns it.
     */
    private float                   scale;
    /**
     * Real window size. checkIfSizeChanged compares viewSize against it.
     */
    private Point                   screenSize;
    private Point                   viewSize;
    private Point                   oldViewSize;
    /**
     * Set by setFLEPubSettings. When true, any change to the scale limits resets the zoom.
     */
    private boolean 				isFlepub = false;
    /**
     * Image bytes keyed by the EPub item's full path, with the budget measured in kilobytes.
     */
    private LruCache<String, byte[]> mMemoryCache;
    /**
     * Set by destroy so that a NullPointerException from a later load is swallowed instead of
     * rethrown.
     */
    private boolean destroyed;

    /**
     * Read only by safeScrollTo. Starting at -1 means that any target of zero or more counts as a
     * change.
     */
    private int 					currentScrollPositionX = -1;
    private int 					currentScrollPositionY = -1;


    /**
     * delegate is assigned before updateSize because checkIfSizeChanged reads it. At that point
     * viewSize is still 0x0, so the delegate is told of a size only if the window size is also
     * zero.
     */
    ChromeContentView(Context context, ContentViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        setWebContentsDebuggingEnabled(false);

        // For example 2.0 on an xhdpi screen. This serves as the zoom scale until the page reports
        // its own.
        this.scale = context.getResources().getDisplayMetrics().density;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null /* paint */);
        setDefaultSettings();
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebChromeClient(createClient());
        screenSize = new Point();
        viewSize = new Point();
        oldViewSize = new Point();
        updateSize(context);

        // Both font assets are read into strings once and registered against each font directory.
        // If either read fails, all registration is skipped and the error is only logged.
        try {
            String fontFileContents = FileUtil.INSTANCE.readStreamIntoStringBuilder(
                    getResources().getAssets().open("custom_system_fonts.xml"), 1000).toString();
            String fallbackFontFileContents = FileUtil.INSTANCE.readStreamIntoStringBuilder(
                    getResources().getAssets().open("custom_fallback_fonts.xml"), 1000).toString();

            // The Japanese build uses fonts from the native library directory. Other builds use
            // the downloaded Japanese font unzip directory.
            if (Application.IS_JAPAN_APP) {
                setCustomFontXMLString(fontFileContents, context.getApplicationInfo().nativeLibraryDir);
                setCustomFallbackFontXMLString(fallbackFontFileContents, context.getApplicationInfo().nativeLibraryDir);
            } else {
                setCustomFontXMLString(fontFileContents, FontDownloadInfo.JAPANESE.getUnzipDirectory());
                setCustomFallbackFontXMLString(fallbackFontFileContents, FontDownloadInfo.JAPANESE.getUnzipDirectory());
            }

            // Traditional Chinese fonts are registered in both cases. updateCustomFontFamily then
            // runs once, after all registrations.
            setCustomFontXMLString(fontFileContents, FontDownloadInfo.TRADITIONAL_CHINESE.getUnzipDirectory());
            setCustomFallbackFontXMLString(fallbackFontFileContents, FontDownloadInfo.TRADITIONAL_CHINESE.getUnzipDirectory());
            updateCustomFontFamily();
        } catch (IOException e) {
            Log.e(ChromeContentView.class.getName(), "Error reading fonts file", e);
        }
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Get max available memory for LruCache, in kilobytes.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Worked example: a 256 MB heap gives maxMemory 262144 KB and a 32768 KB cache. Because
        // sizeOf divides by 1024, an image under 1024 bytes counts as 0 and uses no budget.
        mMemoryCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] data) {
                // The cache size will be measured in kilobytes rather than
                // number of items. (1024 data byte in one kiloBytes)
                return data.length / 1024;
            }
        };
    }

    /**
     * Keeps the first value stored for a key, so a later call with the same key leaves the entry
     * unchanged. The lookup also marks an existing key as recently used.
     */
    public void addBytesToMemoryCache(String key, byte[] data) {
        if (getBytesFromMemoryCache(key) == null) {
            mMemoryCache.put(key, data);
        }
    }

    /**
     * Returns null on a miss or after the entry has been evicted.
     */
    public byte[] getBytesFromMemoryCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Subclasses override this to supply their own chrome client. The constructor calls it before
     * the subclass constructor body runs.
     */
    protected WebChromeClient createClient() {
        return new WebChromeClientAdapter();
    }

    /**
     * Refreshes screenSize and then checks again whether the view now fills it.
     */
    private void updateSize(Context context) {
        screenSize = DeviceFactory.INSTANCE.getRealWindowSize();
        checkIfSizeChanged();
    }

    @Override
    public float getZoomScale() {
        return scale;
    }

    /**
     * The view counts as zoomed in while the web view can still zoom out.
     */
    @Override
    public boolean isZoomedIn() {
        return super.canZoomOut();
    }

    /**
     * Returns true when the view is already zoomed out. In both cases the runnable runs later on
     * the UI queue, 500 ms after zoomReset when a reset was needed, so it has not run yet when
     * this returns.
     */
    @Override
    public boolean zoomOutCompletely(final Runnable runnable) {
        boolean isAlreadyZoomedOut = true;
        if(isZoomedIn()) {
            isAlreadyZoomedOut = false;
            post(() -> {
                zoomReset();
                if (runnable != null) {
                    postDelayed(runnable, 500);
                }
            });
        } else {
            if (runnable != null) {
                post(runnable);
            }
        }
        return isAlreadyZoomedOut;
    }

    @Override
    public void stopLoading() {
    }

    @Override
    public boolean needCancelEventToAlignGestures() {
        return false;
    }

    /**
     * Baseline for reflowable content: JavaScript on, no wide viewport, no zoom, no universal
     * access from file URLs, and serif as the standard font.
     */
    @SuppressWarnings("deprecation")
    protected void setDefaultSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setNeedInitialFocus(false);
        settings.setUseWideViewPort(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setStandardFontFamily("serif");
    }

    /**
     * Fixed-layout mode: wide viewport in overview mode, pinch zoom without on-screen controls.
     * Text zoom cancels the system font scale; for example fontScale 1.15 gives (int)(100/1.15) =
     * 86, and 86% times 1.15 keeps text near 100%.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setFLEPubSettings() {
        WebSettings settings = getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setMinimumFontSize(2);
        settings.setStandardFontFamily("serif");
        settings.setTextZoom((int) (100f / getResources().getConfiguration().fontScale));
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        isFlepub = true;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The flag is set before super.destroy so that a NullPointerException raised afterwards is
     * recognised.
     */
    @Override
    public void destroy() {
        this.destroyed = true;
        super.destroy();
    }

    /**
     * After this call events are no longer forwarded. onTouchEvent then reports every touch as
     * consumed, and performLongClick returns false.
     */
    @Override
    public void disconnect() {
        delegate = null;
        clientDelegate = null;
    }

    /**
     * Called off the UI thread, it reposts itself and returns, so the load happens later.
     * javascript: URLs run inside the current page and keep the layout state; any other URL resets
     * it first.
     */
    @Override
    public void loadUrl(final String url) {
        if(!Helper.isOnUIThread()) {
            super.post(() -> loadUrl(url));
            return;
        }
        if(!url.startsWith("javascript:")) {
            resetLayoutState();
        }
        try {
            super.loadUrl(url);
        } catch (NullPointerException npe) {
            checkIfDestroyed(npe);
        }
    }

    /**
     * Rethrows unless the view was destroyed, so null-pointer failures are hidden only after
     * destroy.
     */
    private void checkIfDestroyed(NullPointerException npe) {
        if (!destroyed) {
            throw npe;
        }
    }

    /**
     * The delegate decides how each touch is handled and can reach the web view's own handling
     * through defaultTouchEvent. With no delegate, or when it throws IllegalArgumentException, the
     * event is reported as consumed without being processed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        try {
            if (delegate != null) {
                result = delegate.onTouchEvent(event);
            }
        } catch (IllegalArgumentException iae) {
        }

        return result;
    }

    @Override
    public boolean defaultTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performLongClick() {
        return delegate != null && delegate.onLongClick();
    }

    /**
     * The delegate draws first, and the page content is drawn over it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (delegate != null) {
            delegate.onDraw(canvas);
        }
        super.onDraw(canvas);
    }

    /**
     * The delegate is notified after the load call, even when a NullPointerException from a
     * destroyed view was swallowed.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
            String encoding, String historyUrl) {
        resetLayoutState();
        try {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException npe) {
            checkIfDestroyed(npe);
        }
        if (delegate != null) {
            delegate.onLoadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        viewSize = new Point(w, h);
        oldViewSize = new Point(ow, oh);
        checkIfSizeChanged();
    }

    /**
     * Forwards only when the view exactly matches the window, for example a 1080x2340 view in a
     * 1080x2340 window. Intermediate sizes during layout and views smaller than the window are not
     * reported.
     */
    private void checkIfSizeChanged() {
        if (viewSize.x == screenSize.x && viewSize.y == screenSize.y && delegate != null) {
            delegate.onSizeChanged(viewSize.x, viewSize.y, oldViewSize.x, oldViewSize.y);
        }
    }

    @Override
    public void resumeUpdatePicture() {
    }

    @Override
    public void resetScale() {
        zoomReset();
    }

    @Override
    public boolean toggleZoom(float x, float y) {
        return false;
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (delegate != null) {
            delegate.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Scrolls to the origin before the platform handles the change. It then refreshes screenSize
     * so that the next onSizeChanged compares against the new orientation, and notifies the
     * delegate last.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        safeScrollTo(0, 0);
        super.onConfigurationChanged(newConfig);
        updateSize(getContext());
        if (delegate != null) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Skips scrollTo when the target equals the recorded position.
     */
    protected void safeScrollTo(int x, int y) {
        if(currentScrollPositionX != x || currentScrollPositionY != y) {
            scrollTo(x, y);
        }
    }

    /**
     * The adapter reads clientDelegate each time a callback fires, so replacing the client takes
     * effect at once.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void setClient(ContentViewClient client) {
        clientDelegate = client;
        setWebViewClient(new WebViewClientAdapter());
    }

    protected final ContentViewClient getClient() {
        return clientDelegate;
    }

    /**
     * No-op hooks for subclasses. The adapters call them on layout completion, page finish,
     * content size change, pagination and scale change.
     */
    protected void handleLayoutDone(int width, int height) {
    }

    protected void resetLayoutState() {        
    }

    protected void handlePageFinished(String url) {
    }

    protected void handleContentSizeChanged(int width, int height) {
    }

    protected void handlePaginationDone(int totalLength) {
    }

    protected void notifyScaleChange() {
    }

    @Override
    public String getLinkHrefAtPoint(Point position, int slopping) {
        return null;
    }

    @Override
    public int getLoadingDelay() {
        return 250;
    }

    /**
     * Posts the script so it runs on the UI thread, and discards its result.
     */
    @Override
    public void evaluateJavascript(String script) {
        post(() -> evaluateJavascript(script, null));
    }

    /**
     * Calls the static getVersionNumber by reflection. Any failure is logged and yields null.
     */
    public String getVersionNumber(){
        String versionNumber;
        try {
            versionNumber = (String) WebSettings.class.getMethod("getVersionNumber")
                    .invoke(WebSettings.class);
        } catch (Exception e) {
            Log.e(ChromeContentView.class.getName(), "getVersionNumber failed", e);
            versionNumber = null;
        }
        return versionNumber;
    }

    private class WebViewClientAdapter extends WebViewClient {

        /**
         * The subclass hook runs before the client hears of the finished page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            handlePageFinished(url);
            if (clientDelegate != null) {
                clientDelegate.onPageFinished(ChromeContentView.this, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if (clientDelegate != null) {
                clientDelegate.onLoadResource(ChromeContentView.this, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            if (clientDelegate != null) {
                clientDelegate.onReceivedError(ChromeContentView.this, errorCode, description,
                        failingUrl);
            }
        }

        /**
         * Without a client every navigation is overridden, so the view itself loads nothing.
         * Otherwise the client decides.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return clientDelegate == null
                    || clientDelegate.shouldOverrideUrlLoading(ChromeContentView.this, url);
        }

        /**
         * Records the new scale before notifying, so getZoomScale already returns it inside
         * notifyScaleChange.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            scale = newScale;
            notifyScaleChange();
        }
        
        @Override
        public void onScaleLimitsChanged(WebView view, float minimumScale, float maximumScale) {
            if (isFlepub) {
                zoomReset();
            }
        }

        @Override
        public void onDidDocumentImplicitClose(int width, int height) {
            handleLayoutDone(width, height);
        }

        @Override
        public void onDidPagination(int totalLength) {
            handlePaginationDone(totalLength);
        }

        @Override
        public void onContentSizeChanged(int width, int height) {
            handleContentSizeChanged(width, height);
        }

        /**
         * Returns null for any extension not listed here.
         */
        private String getMimeTypeFromExtension(String extension) {
            HashMap<String,String> mapMimeType = new HashMap<>();

            mapMimeType.put("svg","image/svg+xml");
            mapMimeType.put("gif","image/gif");
            mapMimeType.put("png","image/png");
            mapMimeType.put("jpg","image/jpeg");
            mapMimeType.put("jpeg","image/jpeg");
            mapMimeType.put("pjpeg","image/pjpeg");
            return mapMimeType.get(extension);
        }

        /**
         * Only image extensions are intercepted; any other request returns null, so the view loads
         * it normally. The extension is the lowercased text after the last dot, so
         * ".../img/Cover.PNG" gives "png", while a URL with no dot gives the whole URL, which
         * matches nothing.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response = null;
            String extension = url.substring(url.lastIndexOf('.') + 1).toLowerCase();
            if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("png") || extension.equals("gif") || extension.equals("svg")) {
                byte[] data;
                InputStream inputStream;
                EPubItem item = ContentManager.INSTANCE.epubItemFromURL(url);
                if (item != null) {
                    // Because the cache key is the item path, each image is read and decrypted
                    // only once while its entry stays in the cache.
                    data = getBytesFromMemoryCache(item.getFullPath());
                    if (data == null) {
                        if (item.getDecryptKey() == null) {
                            data = EPubUtil.getInstance().getFileBytes(item.getFullPath());
                        } else {
                            data = EPubUtil.getInstance().getDecryptedFileBytes(item.getFullPath(), item.getDecryptKey());
                        }
                        // Unreadable bytes yield a null response, which leaves the request to the
                        // view.
                        if (data == null) {
                            return response; //error with we can not get image bytes...
                        } else {
                            addBytesToMemoryCache(item.getFullPath(), data);
                        }
                    }
                } else {
                    Log.d("shouldInterceptRequest[PATH]",url+" can not be found.");
                    return response; //can not find this path in table of content.
                }
                inputStream = new ByteArrayInputStream(data);
                String mimeType = getMimeTypeFromExtension(extension);
                // Passes a null encoding because the body is binary image data.
                response = new WebResourceResponse(mimeType, null, inputStream);
            }
            return response;
        }
    }

    protected class WebChromeClientAdapter extends WebChromeClient {

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            // Produces text such as "msg at file.js:12".
            final String logMessage = String.format(Locale.US, "%s at %s:%d", message, sourceID, lineNumber);
            Log.e("onConsoleMessage()", logMessage);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            // Returning true marks the message as handled after it has been logged.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("onProgressChanged()", String.valueOf(newProgress) + "% in " + this.toString());

            super.onProgressChanged(view, newProgress);

            // The delegate is notified only when progress reaches 100.
            if(newProgress == 100 && delegate != null) {
                delegate.onProgressComplete();
            }
        }
    }
}
