/*
 * Presents chapter spreads in a content view, acts as that view's delegate for touch, size, load
 * and progress callbacks, and controls the page by sending JavaScript calls into it. Callers must
 * run initialize before touch events or load callbacks arrive, because those paths use the stored
 * gesture detector and controller. Each spread load records the spread number and chapter paths,
 * and a base-document load clears them, so shouldLoadChapterUrl can match resource URLs against
 * what is shown. updateDimensions stores the metrics that later feed
 * calculateMinZoomScaleOverride. onProgressComplete marks the content loaded, resets the zoom and
 * reveals the view.
 */
package com.mirivio.android.reading.fixedlayout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.reading.contentview.ContentView;
import com.mirivio.android.reading.contentview.ContentViewDelegate;
import com.mirivio.android.reading.contentview.ContentViewFactory;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.util.JavaScriptHelper;

public class FLEPubWebView implements ContentViewDelegate {
    private final ContentView contentView;

    private boolean isSkeletonPageLoaded = false;
    private boolean isDoublePageSkeleton = false;

    private FLEPubWebViewController controller;

    private ViewportMetrics metrics;

    private GestureDetector gestureScanner;

    private GestureObserver gestureObserver;

    private boolean isContentLoaded;
    private boolean hasMultimedia;
    private String lastUpdateDimensions;
    private Bitmap snapshot;
    private Runnable onSizeChangedAction;

    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;

    /**
     * Posted by setVisibleIfNecessary; it only turns an INVISIBLE view visible and leaves a GONE
     * view alone.
     */
    private Runnable visibleRunnable = () -> {
        if (this.getView().getVisibility() == View.INVISIBLE) {
            this.getView().setVisibility(View.VISIBLE);
        }
    };

    /**
     * Spread number currently loaded (-1 if not yet known)
     */
    private int currentSpreadNum = -1;
    /**
     * Chapter paths currently loaded in webview (empty if not yet known)
     */
    private ChapterPaths currentChapterPaths = new ChapterPaths();

    public FLEPubWebView(Context context, Content content) {
        // The factory receives this object as delegate, so the view's touch, size and load
        // callbacks are routed to the overrides below.
        this.contentView = ContentViewFactory.INSTANCE.createView(context, this, content);
        this.gestureObserver = new GestureObserver(context);
    }

    public ContentView getContentView() {
        return contentView;
    }

    public View getView() {
        return contentView.getView();
    }

    /**
     * Must run before any touch event or load callback, since onTouchEvent dereferences
     * gestureScanner and onLoadDataWithBaseURL and updateDimensions dereference controller.
     */
    public void initialize(GestureDetector gestureScanner, FLEPubWebViewController controller) {
        this.gestureScanner = gestureScanner;
        this.controller = controller;

        contentView.setFLEPubSettings();
    }

    private void updateMetrics(ViewportMetrics newMetrics) {
        this.metrics = newMetrics;

        // Cached here for calculateMinZoomScaleOverride and for the unchanged-width check in
        // updateDimensions.
        contentWidth = newMetrics.getContentWidth();
        contentHeight = newMetrics.getContentHeight();
    }

    public void pauseEmbeddedAudio() {
        String js = JavaScriptHelper.INSTANCE.encode("pauseEmbeddedAudio", "getKoboInternal().stopAudio()");
        contentView.loadUrl(js);
    }

    public void highlight(String currentSpanID, boolean isLeftFrame) {
        // The span id is placed inside a double-quoted JavaScript string, and the boolean is
        // concatenated as the literal true or false.
        String js = JavaScriptHelper.INSTANCE.encode("highlight", "getKoboInternal().highlight(\"" + currentSpanID + "\", " + isLeftFrame + ")");
        contentView.evaluateJavascript(js);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean retval = true;

        // The observer sees every event first, so its scroll, fling and scale state is current for
        // the branch tests below.
        this.gestureObserver.observe(ev);

        // When no alignment is needed, both the gesture scanner and the view's default handling
        // receive the event, and the method reports it as consumed.
        if (!contentView.needCancelEventToAlignGestures()) {
            this.gestureScanner.onTouchEvent(ev);
            contentView.defaultTouchEvent(ev);
        } else if (contentView.needCancelEventToAlignGestures()
                && !gestureObserver.isScaleGesture() && !contentView.isZoomedIn()
                && (this.gestureObserver.isScrollingInProgress() || this.gestureObserver.isFlingGesture())) {

            // cancel the gesture the content view has started so that only our scanner handles it
            MotionEvent cancelEvent = this.gestureObserver.createEventFromLastDown(MotionEvent.ACTION_CANCEL);
            // A null event means there is no recorded down to rebuild, so no cancel is sent;
            // otherwise the synthetic event is released after delivery.
            if (cancelEvent != null) {
                contentView.defaultTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }

            // In this branch only the scanner sees the event; the view already got a cancel, and
            // the result stays true.
            this.gestureScanner.onTouchEvent(ev);

        } else {
            // Other cases, such as a pinch or a drag while zoomed in, go to the scanner first and
            // fall through to the view only when the scanner does not consume them.
            retval = this.gestureScanner.onTouchEvent(ev);
            if (retval == false) {
                retval = contentView.defaultTouchEvent(ev);
            }
        }
        return retval;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean onLongClick() {
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {

    }

    @Override
    public void onLoadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // A new base document means no spread is known yet, so the spread number returns to -1 and
        // the paths become null on both sides until the next spread load.
        currentSpreadNum = -1;
        currentChapterPaths = new ChapterPaths();

        controller.hideSpinner();
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        viewWidth = w;
        viewHeight = h;

        // One-shot: the action runs after the new size is stored, so it sees the updated viewWidth
        // and viewHeight, and it is cleared so later resizes do not repeat it.
        if (onSizeChangedAction != null) {
            onSizeChangedAction.run();
            onSizeChangedAction = null;
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

    }

    public void setOnSizeChangedAction(Runnable action) {
        this.onSizeChangedAction = action;
    }

    public boolean hasOnSizeChangedAction() {
        return onSizeChangedAction != null;
    }

    public void startLoadingContent() {
        isContentLoaded = false;
    }

    protected void loadTwoPageSpread(String chapterLeft, String chapterRight, int spreadNum) {
        // Recorded before the script is sent, so chapter requests made by the page while loading
        // already pass shouldLoadChapterUrl.
        currentSpreadNum = spreadNum;
        currentChapterPaths = new ChapterPaths(chapterLeft, chapterRight);

        String chapterLeftURL = ContentManager.INSTANCE.chapterPathToURL(chapterLeft, true);
        String chapterRightURL = ContentManager.INSTANCE.chapterPathToURL(chapterRight, false);

        // The view's loading delay is passed as the third argument to the page's loader.
        int delay = contentView.getLoadingDelay();
        String js = JavaScriptHelper.INSTANCE.encode("loadTwoPageSpread", "getKoboInternal().loadNextChapters('" + chapterLeftURL + "','" + chapterRightURL + "'," + delay + ")");
        contentView.loadUrl(js);
    }

    protected void loadSinglePageSpread(String chapter, int spreadNum) {
        currentSpreadNum = spreadNum;
        currentChapterPaths = new ChapterPaths(chapter);

        String chapterLeftURL = ContentManager.INSTANCE.chapterPathToURL(chapter, true);
        // The right frame gets the URL built from an empty path, while only the left chapter is
        // recorded in currentChapterPaths.
        String chapterRightURL = ContentManager.INSTANCE.chapterPathToURL("", false);
        int delay = contentView.getLoadingDelay();
        String js = JavaScriptHelper.INSTANCE.encode("loadSinglePageSpread", "getKoboInternal().loadNextChapters('" + chapterLeftURL + "','" + chapterRightURL + "'," + delay + ")");
        contentView.loadUrl(js);
    }

    public float calculateMinZoomScaleOverride() {
        // Example: a 1080x1920 view with 1200x1600 content gives 0.9 and 1.2, so 0.9 fits the
        // whole page. Before any metrics arrive the content sizes are 0, and the float division
        // yields Infinity, or NaN if the view size is also 0.
        return Math.min((float) viewWidth / contentWidth,
                (float) viewHeight / contentHeight);
    }

    private void setNewZoomScale() {
        try {
            // The exception is caught and logged so that onProgressComplete and updateDimensions
            // continue after a failed reset.
            contentView.resetScale();
        } catch (NullPointerException e) {
            Log.w(this.toString(), "cannot set new zoom scale", e);
        }
    }

    public void clearHighlights() {
        String js = JavaScriptHelper.INSTANCE.encode("clearHighlights", "getKoboInternal().clearHighlights()");
        contentView.loadUrl(js);
    }

    @Override
    public void onProgressComplete() {
        Log.d(this.toString(), "Content is 100% loaded.");

        // Set before setVisibleIfNecessary, which reveals the view only when this flag is true.
        isContentLoaded = true;
        contentView.resumeUpdatePicture();
        setNewZoomScale();
        setVisibleIfNecessary();
    }

    public boolean isContentLoaded() {
        return isContentLoaded;
    }

    public void setHasMultimedia(boolean hasMultimedia) {
        this.hasMultimedia = hasMultimedia;
    }

    public void updateDimensions(ViewportMetrics metrics) {
        final int pageWidth;

        // Compared before updateMetrics overwrites contentWidth, so the zoom is reset only when
        // the width is unchanged, e.g. 1200 before and 1200 after.
        if (this.contentWidth == metrics.getContentWidth()) {
            // Make sure the zoom is reset
            setNewZoomScale();
        }

        updateMetrics(metrics);

        contentView.resumeUpdatePicture();

        // A single-page skeleton sends 0 as the page width; a double-page skeleton sends the frame
        // viewport width.
        pageWidth = isDoublePageSkeleton() ? metrics.frameViewportWidth : 0;
        // The encoded script is kept so getLastUpdateDimensions can return exactly what was last
        // sent.
        lastUpdateDimensions = JavaScriptHelper.INSTANCE.encodeArgs(
                "updateDimensions",
                "getKoboInternal().updateDimensions(%d,%d,%d,%d,%d,%d,%d,%d,%d,'%s')",
                metrics.frameViewportWidth, pageWidth,
                metrics.frameViewportHeight,
                metrics.getTotalWidth(), metrics.getTotalHeight(),
                metrics.horizontalMargin, metrics.verticalMargin,
                metrics.getContentWidth(), metrics.getContentHeight(),
                controller.getDeviceViewportParams());

        contentView.loadUrl(lastUpdateDimensions);
    }

    public String getLastUpdateDimensions() {
        return lastUpdateDimensions;
    }

    private void setVisibleIfNecessary() {
        if (getView().getVisibility() == View.INVISIBLE && this.isContentLoaded()) {
            // Posting defers the visibility change to the view's message queue instead of changing
            // it inside this callback.
            getView().post(visibleRunnable);
        }
    }

    /**
     * Get the spread number of the chapter loaded inside the web view.
     *
     * @return Spread number loaded in this web view, -1 if not yet known
     */
    public int getCurrentSpreadNum() {
        return currentSpreadNum;
    }

    /**
     * Returns whether the chapter url belongs to the chapters currently loaded in the web view.
     *
     * @param url the url of the chapter to be tested
     * @return true if chapter is currently loaded, else false.
     */
    public boolean shouldLoadChapterUrl(String url) {
        // The URL is reduced to an item path and compared with the left and right chapters, so a
        // URL for either page of a spread matches.
        String path = ContentManager.INSTANCE.itemPathFromURL(url);
        return currentChapterPaths.contains(path);
    }

    ViewportMetrics getMetrics() {
        return metrics;
    }

    boolean isDoublePageSkeleton() {
        return isDoublePageSkeleton;
    }

    void setDoublePageSkeleton(boolean isDoublePageSkeleton) {
        this.isDoublePageSkeleton = isDoublePageSkeleton;
    }

    boolean isSkeletonPageLoaded() {
        return isSkeletonPageLoaded;
    }

    void setSkeletonPageLoaded(boolean skeletonPageLoaded) {
        isSkeletonPageLoaded = skeletonPageLoaded;
    }

    public void cleanupBitmaps() {
        if (snapshot != null) {
            snapshot.recycle();
        }
    }

    @Override
    public String toString() {
        return contentView.toString();
    }

    /**
     * Data class to hold the file paths of the chapters loaded in the web view.
     */
    private class ChapterPaths {
        /**
         * A side is null when no chapter is recorded for it, for example the right side of a
         * single-page spread.
         */
        private String left, right;

        ChapterPaths() {
            this(null, null);
        }

        ChapterPaths(String leftPageChapterPath) {
            this(leftPageChapterPath, null);
        }

        ChapterPaths(String leftPageChapterPath, String rightPageChapterPath) {
            this.left = leftPageChapterPath;
            this.right = rightPageChapterPath;
        }

        boolean contains(String chapterPath) {
            // TextUtils.equals is null-safe and treats two nulls as equal, so a null path matches
            // any side that is null.
            return TextUtils.equals(left, chapterPath) || TextUtils.equals(right, chapterPath);
        }

        @Override
        public boolean equals(Object o) {
            boolean eq = false;
            if (o instanceof ChapterPaths) {
                ChapterPaths cp = (ChapterPaths) o;
                // Equal only when both sides match pairwise, so [a | b] differs from [b | a].
                eq = TextUtils.equals(left, cp.left) && TextUtils.equals(right, cp.right);
            }

            return eq;
        }

        @Override
        public String toString() {
            // Only the last path segment of each side is printed, e.g. "dir/pages/p1.xhtml" and
            // null give "[ p1.xhtml | null ]".
            String lp = left == null ? "null" : left, rp = right == null ? "null" : right;
            String[] lpt, rpt;
            lpt = lp.split("/");
            lp = lpt[lpt.length - 1];
            rpt = rp.split("/");
            rp = rpt[rpt.length - 1];

            return "[ " + lp + " | " + rp + " ]";
        }
    }
}
