/*
 * Drives the fixed-layout reader's web view: it builds the view, registers the util, device and
 * Epub3 JavaScript bridges, and loads spreads into it. Loading happens in two stages.
 * loadChapterContent zooms out and calls loadContents, which first loads a skeleton page built
 * from an asset template. The inner client's onPageFinished then marks the skeleton loaded, sets
 * dog-ear sizes and calls loadContents again, which now loads one or two chapter pages into that
 * skeleton. Coordinate helpers map overlay touches through scroll and zoom into content space for
 * links, dog ears and the touch marker. After destroy the web view field is null and pending
 * spread loads are skipped.
 */
package com.mirivio.android.reading.fixedlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.common.AbstractEPubViewerInputListener;
import com.mirivio.android.reading.common.AbstractWebViewController;
import com.mirivio.android.reading.contentview.ContentView;
import com.mirivio.android.reading.contentview.ContentViewClient;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.BaseAnimationListener;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.JavaScriptHelper;

/**
 * Implementation detail of FLEPubViewer, to control the functionality of the webview
 * presented to the user
 */
public class FLEPubWebViewController extends AbstractWebViewController {
    private ViewGroup webviewContainer;
    private FLEPubWebView webview;
    private FLEPubViewer viewer;
    private ImageView touchMarker;
    private FLEPubWebViewInputListener inputListener;
    private Display display;
    /**
     * Set by destroy and checked when a deferred spread load finishes, so content is never loaded
     * into a web view that has already been torn down.
     */
    private boolean isDestroyed;
    /** The js bridge */
    private FLEPubJavaScriptCallback javaScriptCallback;

    private boolean displayedDisableHardwareAccelerationDialog = false;
    /**
     * Read once at construction; it decides whether the Native* subclasses or the standard classes
     * back the three JavaScript bridges.
     */
    private boolean useNativeWebview = DebugPrefs.getInstance().useNativeWebview();
    
    /**
     * The spread last requested through loadChapterContent, or -1 when unknown (initially, or
     * after a configuration change that needs a reload).
     */
    private int currentSpreadNum = -1;

    @SuppressLint("NewApi")
    public FLEPubWebViewController(FLEPubViewer viewer, ViewGroup layout) {
        super(viewer);

        // Kept so getDogearSize can read the current display width in pixels.
        this.display = ((WindowManager) viewer.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        this.viewer = viewer;

        webviewContainer = (ViewGroup) layout.findViewById(R.id.flePubContainer);
        spinner = layout.findViewById(R.id.fle_pub_webview_spinner);
        webview = new FLEPubWebView(viewer, viewer.getContent());
        webview.getContentView().setCurrentFontSet(getFontSet());
        // The gesture scanner and this controller are handed to the web view, so its gestures
        // reach the shared input handling.
        webview.initialize(gestureScanner, this);

        // The page script reaches these objects under the names "util", "device" and "Epub3"; the
        // names must match what the skeleton page's JavaScript calls.
        webview.getContentView().addJavascriptInterface(useNativeWebview ? new NativeFLEPubUtilJavascriptCallbacks(viewer) : new FLEPubUtilJavascriptCallbacks(viewer), "util");
        webview.getContentView().addJavascriptInterface(useNativeWebview ? new NativeFLEPubReadingJavaScriptCallbacks(viewer, webview) : new FLEPubReadingJavaScriptCallbacks(viewer, webview), "device");

        javaScriptCallback = useNativeWebview ? new NativeFLEPubJavaScriptCallback(viewer, webview) : new FLEPubJavaScriptCallback(viewer, webview);
        webview.getContentView().addJavascriptInterface(javaScriptCallback, "Epub3");

        // make the webview invisible while the spinner is visible
        webview.getView().setOnTouchListener(inputListener);
        webview.getView().setVisibility(View.INVISIBLE);
        touchMarker = (ImageView) layout.findViewById(R.id.fle_pub_webview_touch_marker);

        webview.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 puts the web view beneath the container's other children, so views such as the
        // touch marker draw on top of it.
        webviewContainer.addView(webview.getView(), 0);
    }

    @Override
    public FLEPubWebViewInputListener getInputListener() {
        return inputListener;
    }

    /**
     * Zooming out must finish before the new viewport metrics are applied and the spread is
     * loaded. Only then do the skeleton dimensions match an unzoomed view.
     */
    public void loadChapterContent(final int newSpreadNum, final ViewportMetrics metrics) {
        viewer.onStartChapterLoading();

        final int currentSpreadNum = this.currentSpreadNum;

        webview.getContentView().zoomOutCompletely(new Runnable() {
            @Override
            public void run() {
                webview.updateDimensions(metrics);
                loadContents(webview, newSpreadNum);
            }
        });
        
        // Updated right away rather than in the callback, so it holds the requested spread even
        // while zooming and loading are still under way.
        this.currentSpreadNum = newSpreadNum;
    }

    @Override
    protected AbstractEPubViewerInputListener initializeInputListener(AbstractEPubViewer viewer) {
        inputListener = new FLEPubWebViewInputListener(viewer, this);
        return inputListener;
    }

    /**
     * Set the state of whether touches should be consumed or passed to the overlay
     *
     * @param consumeInput - Whether or not touches should be consumed
     */
    public void setConsumeInput(boolean consumeInput) {
        inputListener.setConsumeInput(consumeInput);
    }

    public void clearHighlights() {
        if (webview != null) {
            webview.clearHighlights();
        }
    }

    public void highlight(String currentSpanID, boolean isLeftFrame) {
        if (webview != null) {
            webview.highlight(currentSpanID, isLeftFrame);
        }
    }

    public void pauseEmbeddedAudio() {
        if (webview != null) {
            webview.pauseEmbeddedAudio();
        }
    }

    /**
     * The field is cleared before teardown, so the null checks in the highlight and audio helpers
     * turn later calls into no-ops. The view is removed from the container and then disconnected
     * before it is destroyed.
     */
    public void destroy() {
        isDestroyed = true;
        if (webview != null) {
            FLEPubWebView localWebView = webview;
            webview = null;
            webviewContainer.removeView(localWebView.getView());
            localWebView.getContentView().disconnect();
            localWebView.getContentView().destroy();
        }
    }

    /**
     * Does nothing if the skeleton is already present. Otherwise it installs a client that carries
     * spreadNum, so the spread can be loaded once the skeleton's onPageFinished fires.
     */
    private void loadSkeletonPage(FLEPubWebView webview, int spreadNum) {
        if (webview == null || webview.isSkeletonPageLoaded()) {
            return;
        }

        webview.getContentView().setClient(new FLEPubWebViewClient(webview, spreadNum, spreadNum));
        final String skeletonHtml = getSkeletonHtml(webview);

        // Pretend to load this html as if it were from the base folder
        webview.getContentView().loadDataWithBaseURL(ContentManager.INSTANCE.baseURL(), skeletonHtml, "application/xhtml+xml", "UTF-8", null);
    }

    /**
     * Both results start with a comma so they can be appended after other viewport entries in the
     * template. A native web view before KitKat gets device-dpi targeting; every other case gets a
     * very low minimum scale.
     */
    public String getDeviceViewportParams() {
        return useNativeWebview && !DeviceFactory.INSTANCE.isKitKatOrLater() ? ", target-densitydpi=device-dpi" : ", minimum-scale=0.001";
    }

    /**
     * Fills placeholders in the asset template with the current viewport metrics and content URLs.
     * replaceFirst changes only the first match and replaceAll changes every match; both treat the
     * placeholder as a regular expression.
     */
    private String getSkeletonHtml(FLEPubWebView webview) {
        ViewportMetrics metrics = webview.getMetrics();

        String containerPath = "resources/xhtml/fixed-layout-viewer.xhtml";
        String flepubSkeletonHtml = FileUtil.INSTANCE.loadAssetFileAsString(containerPath, 7048);
        // Set substitution values in the html file
        flepubSkeletonHtml = flepubSkeletonHtml.replaceFirst("IFRAME_MARGIN_VERTICAL", Integer.toString(metrics.verticalMargin));
        flepubSkeletonHtml = flepubSkeletonHtml.replaceAll("IFRAME_MARGIN_HORIZONTAL", Integer.toString(metrics.horizontalMargin));
        flepubSkeletonHtml = flepubSkeletonHtml.replaceFirst("TOTAL_CONTENT_WIDTH", Integer.toString(metrics.getTotalWidth()));
        flepubSkeletonHtml = flepubSkeletonHtml.replaceFirst("TOTAL_CONTENT_HEIGHT", Integer.toString(metrics.getTotalHeight()));
        flepubSkeletonHtml = flepubSkeletonHtml.replaceFirst("VIEWPORT_PARAMS", getDeviceViewportParams());

        flepubSkeletonHtml = flepubSkeletonHtml.replaceFirst("IFRAME_CONTAINER_WIDTH", Integer.toString(metrics.getContentWidth()));
        flepubSkeletonHtml = flepubSkeletonHtml.replaceFirst("IFRAME_CONTAINER_HEIGHT", Integer.toString(metrics.frameViewportHeight));

        flepubSkeletonHtml = flepubSkeletonHtml.replaceAll("IFRAME_WIDTH_LEFT", Integer.toString(metrics.frameViewportWidth));
        // The right frame has zero width unless the skeleton is double-page. For example, with
        // frameViewportWidth 600, a single-page skeleton gets a left width of 600 and a right
        // width of 0.
        flepubSkeletonHtml = flepubSkeletonHtml.replaceAll("IFRAME_WIDTH_RIGHT", Integer.toString(webview.isDoublePageSkeleton() ? metrics.frameViewportWidth : 0));
        flepubSkeletonHtml = flepubSkeletonHtml.replaceAll("IFRAME_HEIGHT", Integer.toString(metrics.frameViewportHeight));

        flepubSkeletonHtml = flepubSkeletonHtml.replaceAll("BLANK_ASSET_URL", ContentManager.INSTANCE.getEmptyFrameURL());
        flepubSkeletonHtml = flepubSkeletonHtml.replaceAll("ASSET_DIR_URL", ContentManager.INSTANCE.getAssetURLPrefix());
        
        return flepubSkeletonHtml;
    }

    /**
     * Called twice during a first load: once to build the skeleton, and again from onPageFinished
     * to load the chapters. A double-page skeleton loads the left and right chapter paths;
     * otherwise the centre path is loaded alone.
     */
    private void loadContents(FLEPubWebView webview, int spreadNum) {
        if (webview == null) {
            return;
        }
        if (!webview.isSkeletonPageLoaded()) {
            loadSkeletonPage(webview, spreadNum);
        } else {
            if (webview.isDoublePageSkeleton()) {
                final String leftPath = viewer.getChapterPath(spreadNum, false);
                final String rightPath = viewer.getChapterPath(spreadNum, true);
                loadSpreadWithMimeType(webview, spreadNum, leftPath, rightPath);
            } else {
                String sourcePath = viewer.getCenterChapterPath(spreadNum);
                loadSpreadWithMimeType(webview, spreadNum, sourcePath, null);
            }
        }
    }

    /**
     * The task's work step is empty, so the actual load runs in onPostExecute. A null rightPath
     * selects the single-page load; when both paths are null, the load is logged and skipped.
     */
    private void loadSpreadWithMimeType(final FLEPubWebView webview, final int spreadNum, final String leftPath, final String rightPath) {
        if (leftPath == null && rightPath == null) {
            Log.e(getClass().getSimpleName(), "Cannot load chapter because chapter paths are null");
            return;
        }

        webview.startLoadingContent();
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
            }

            @Override
            protected void onPostExecute() {
                if (!isDestroyed) {
                    if (rightPath == null) {
                        webview.loadSinglePageSpread(leftPath, spreadNum);
                    } else {
                        webview.loadTwoPageSpread(leftPath, rightPath, spreadNum);
                    }
                }
            }
        }.submit(new Void[0]);
    }

    public int getScrollX() {
        return getActiveWebView().getView().getScrollX();
    }

    public int getScrollY() {
        return getActiveWebView().getView().getScrollY();
    }

    public float getScale() {
        return getActiveWebView().getContentView().getZoomScale();
    }

    /**
     * Adds the scroll offset, divides by the zoom scale and then removes the skeleton margins. For
     * example, scrollX 100 plus x 50 at scale 2 gives 75, and with horizontalMargin 10 the result
     * is 65. Returns null when there is no web view or no metrics.
     */
    public Point getContentCoordinates(int x, int y) {
        FLEPubWebView webview = getActiveWebView();
        if (webview != null) {
            ViewportMetrics metrics = webview.getMetrics();
            if (metrics != null) {
                return new Point((int) ((getScrollX() + x) / getScale()) - metrics.horizontalMargin, (int) ((getScrollY() + y) / getScale()) - metrics.verticalMargin);
            }
        }
        return null;
    }    
    
    /**
     * Updates the overlay display area after a configuration change.
     * @param needsReload - Whether the current spread should be forgotten
     */
    void onConfigurationChanged(boolean needsReload) {
        Log.d(getClass().getSimpleName(), "onConfigurationChanged");
        inputListener.setOverlayDisplayArea();
        if (needsReload) {
            // Mark the current spread as unknown
            currentSpreadNum = -1;
        }
    }

    /**
     * Fades the marker out over 150 ms and hides it only when the animation ends.
     */
    public void clearTouchMarker() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(150);
        fadeOut.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                touchMarker.setVisibility(View.INVISIBLE);
            }
        });

        touchMarker.startAnimation(fadeOut);
    }

    public void showTouchMarker(float x, float y) {
        // Cancels any pending fade, so a running clearTouchMarker animation cannot hide the marker
        // that is about to be shown.
        touchMarker.clearAnimation();

        ViewGroup.MarginLayoutParams marginLayout = (ViewGroup.MarginLayoutParams)touchMarker.getLayoutParams();
        // The margins centre the marker on (x, y) inside the web view. For example, a 40 px marker
        // at x 200 gets leftMargin 180, and in a 1000 px wide view rightMargin is 1000 - (40 +
        // 180) = 780.
        marginLayout.leftMargin = (int)x - touchMarker.getWidth() / 2;
        marginLayout.rightMargin = webview.getView().getWidth() - (touchMarker.getWidth() + marginLayout.leftMargin);
        marginLayout.topMargin = (int)y - touchMarker.getHeight() / 2;
        marginLayout.bottomMargin = webview.getView().getHeight() - (touchMarker.getHeight() + marginLayout.topMargin);
        touchMarker.setLayoutParams(marginLayout);

        touchMarker.setVisibility(View.VISIBLE);
    }

    public void setDoublePageSkeleton(final boolean isDoublePageSpread) {
        webview.setDoublePageSkeleton(isDoublePageSpread);
    }

    void resumeUpdatePicture() {
        webview.getContentView().resumeUpdatePicture();
    }

    public FLEPubWebView getActiveWebView() {
        return webview;
    }

    /**
     * Runs JavaScript through loadUrl, passing the web view's minimum zoom override as the scale
     * for both dog ears.
     */
    void updateDogEarScale(FLEPubWebView webview) {
        webview.getContentView().loadUrl(
                JavaScriptHelper.INSTANCE.encode(
                        "updateDogEarScale",
                        "getKoboInternal().setBothDogEarsScale("
                        + webview.calculateMinZoomScaleOverride() + ")"
                )
        );
    }

    public ViewportMetrics getViewportMetrics() {
        return getActiveWebView().getMetrics();
    }

    /**
     * Get the dog ear hit area in relation to the view
     * @return the dog ear hit area, scaled from the display width to the content width
     */
    public int getDogearSize() {
        int dogearPixels = viewer.getResources().getDimensionPixelSize(R.dimen.flepub_dogear_hit_area);
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int displayWidthPixels = dm.widthPixels;
        int viewAdjustedDogearWidth = dogearPixels * getViewportMetrics().getContentWidth() / displayWidthPixels;
        return viewAdjustedDogearWidth;
    }

    /**
     * Try to get the link at a specific point.
     * @param x - The overlay x coordinate to check
     * @param y - The overlay y coordinate to check
     * @return The link at the point specified, or null if it could not be retrieved
     */
    public String getLink(int x, int y) {
        String link = null;
        try {
            FLEPubWebView webview = getActiveWebView();
            Point adjustedCoords = convertToContentCoordinates(x, y, webview);
            link = getActiveWebView().getContentView().getLinkHrefAtPoint(adjustedCoords, R.dimen.touch_link_extended_amount);
        } catch(Exception ex){
            Log.e(FLEPubWebViewController.this.getClass().getName(), "Could not retrieve link for point (" + x + ", " + y + ").", ex);
        }
        return link;
    }

    /**
     * Convert coordinates on overlay to coordinates in visible viewport
     * @param x - x coordinate from Overlay
     * @param y - y coordinate from Overlay
     * @param webView - The active WebView
     * @return Point with the coordinates converted to zoomed viewport
     */
    public Point convertToContentCoordinates(int x, int y, FLEPubWebView webView) {
        // Take the x and y coordinates of the touch gesture, and adjust it for
        // the current scroll position and zoom scale
        int adjustedX = (int)((webView.getView().getScrollX() + x) / webView.getContentView().getZoomScale());
        int adjustedY = (int)((webView.getView().getScrollY() + y) / webView.getContentView().getZoomScale());
        return new Point(adjustedX, adjustedY);
    }

    /**
     * Toggle the zoom level at the given point.
     *
     * @param x The x location of the point, relative to the Overlay, to toggle at.
     * @param y The y location of the point, relative to the Overlay, to toggle at.
     * @return True if the zoom was handled.
     */
    public boolean toggleZoom(int x, int y) {
        // The content view decides whether the toggle was handled; a null active web view is not
        // checked here.
        return getActiveWebView().getContentView().toggleZoom(x, y);
    }

    public void cleanupBitmaps() {
        webview.cleanupBitmaps();
    }

    public FLEPubJavaScriptCallback getTapHandlerJavaScriptCallback() {
        return javaScriptCallback;
    }

    /**
     * Used only for skeleton loads. Its onPageFinished hooks the follow-up chapter load, and its
     * URL checks block any navigation that is neither a resource nor an expected chapter.
     */
    private class FLEPubWebViewClient implements ContentViewClient {
        private FLEPubWebView webview;
        private int loadSpreadNum;

        public FLEPubWebViewClient(FLEPubWebView webview, int spreadNum, int loadSpreadNum) {
            this.webview = webview;
            this.loadSpreadNum = loadSpreadNum;
        }

        @Override
        public void onPageFinished(ContentView view, String url) {
            // Later page-finished events, such as those from chapter loads, fail this check, so
            // the dog-ear setup and follow-up load run once per skeleton.
            if (!webview.isSkeletonPageLoaded()) {
                webview.setSkeletonPageLoaded(true);

                webview.getContentView()
                        .loadUrl(
                                JavaScriptHelper.INSTANCE.encodeArgs(
                                        "FLEPubWebViewClient#onPageFinished",
                                        "getKoboInternal().setDogearSizes(%d)",
                                        getDogearSize()
                                )
                        );
                
                // The skeleton now counts as loaded, so this call goes on to load the chapters for
                // the stored spread.
                loadContents(webview, loadSpreadNum);
            }
        }

        @Override
        public void onPageLoaded(ContentView view) {
            // not used yet
        }

        // Stop loading urls that are neither resources nor chapters to be loaded
        @Override
        public void onLoadResource(ContentView view, String url) {
            // Resources the viewer does not accept are stopped while they load; a failure to stop
            // is logged and ignored.
            if (!isValidUrlToLoad(url)) {
                try {
                    Log.d(this.getClass().getName(), "Intercepting (via stop) loading of url " + url);
                    view.stopLoading();
                } catch (Exception e) {
                    Log.d(this.getClass().getName(), "Couldn't stop loading of url: " +url, e);
                }
            }
        }

        @Override
        public void onContentSizeChanged(ContentView view) {
            // not used yet
        }

        @Override
        public void onReceivedError(ContentView contentView, int errorCode, String description, String failingUrl) {
            Log.e("WebViewClient", "onReceivedError()  errorCode : " + errorCode
                                   + "\tdescription : " + description
                                   + "\tfailingUrl : " + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(ContentView view, String url) {
            boolean result = false;

            if (!isValidUrlToLoad(url)) {
                // Returning true keeps the content view from navigating to the URL.
                result = true;
                Log.d(this.getClass().getName(), "Intercepting (via override) loading of url " +url);
            }
            return result;
        }

        private boolean isValidUrlToLoad(String url) {
            // Resource URLs always pass. Chapter URLs pass only when the web view says it expects
            // that chapter.
            return viewer.isResourceUrl(url) || (viewer.isChapterUrl(url) && webview.shouldLoadChapterUrl(url));
        }
    }
}
