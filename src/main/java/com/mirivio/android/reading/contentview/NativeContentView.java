/*
 * Adapts a WebView into a ContentView. Page loads, touch, long click, drawing, scroll, size
 * changes and configuration changes are passed to a ContentViewDelegate, and a ContentViewClient
 * receives page events through an inner WebViewClient adapter. Three pieces of state tie the
 * methods together: scale is written by the adapter's onScaleChanged and read by getZoomScale;
 * size holds the default display size, is refreshed on configuration changes and filters
 * onSizeChanged; destroyed is set by destroy so that loads can swallow a NullPointerException
 * afterwards. Actions posted through this view run at once when Helper.isOnUIThread() is true and
 * are queued otherwise.
 */
package com.mirivio.android.reading.contentview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

import java.util.Locale;

public class NativeContentView extends WebView implements ContentView {

    /**
     * Stays 1.0 until the WebViewClient adapter reports a scale change, which can only happen
     * after setClient has installed that adapter.
     */
    private float scale = 1.0f;
    /**
     * Filled from the default display in the constructor and again after each configuration
     * change; onSizeChanged compares the view's new size against it.
     */
    private final Point size;

    /**
      * If this content view has been destroyed.
      */
    private boolean destroyed;

    public NativeContentView(final Context context, final ContentViewDelegate delegate) {
        super(context);

        // Every event override below calls this delegate without a null check, so a null delegate
        // fails at the first touch, draw, scroll or load.
        this.delegate = delegate;

        // Software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // These defaults turn zoom off; setFLEPubSettings later turns zoom and the wide viewport
        // back on.
        setDefaultSettings();
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setWebChromeClient(new WebChromeClientImpl());

        size = new Point();
        updateSize(context);
    }

    private void updateSize(final Context context) {
        final Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getSize writes into the existing final Point, so only its x and y change.
        display.getSize(size);
    }

    @Override
    public float getZoomScale() {
        return scale;
    }

    @Override
    public boolean isZoomedIn() {
        // Being zoomed in is defined as the WebView still being able to zoom out, so at the
        // minimum scale this returns false.
        return canZoomOut();
    }

    @Override
    public boolean zoomOutCompletely(final Runnable onComplete) {
        // Returns true when nothing needed doing and false when a zoom-out was scheduled; in both
        // cases onComplete goes to post. Because post runs inline on the UI thread, a UI-thread
        // caller has the zoom-out and onComplete already done before false comes back, while from
        // another thread both are queued.
        if (isZoomedIn()) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The state is checked again because it can change between queuing and
                    // running; zoomOut is called at most once per call.
                    if (isZoomedIn()) {
                        zoomOut();
                    }
                    if (onComplete != null) {
                        post(onComplete);
                    }
                }
            });
            return false;
        } else {
            if (onComplete != null) {
                post(onComplete);
            }
            return true;
        }
    }

    protected void setDefaultSettings() {
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setNeedInitialFocus(false);
        settings.setUseWideViewPort(false);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportMultipleWindows(false);

        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);

        // Applied only when isChrome reports true.
        if (isChrome()) {
            setChromeSettings(settings);
        }
    }

    private void setChromeSettings(final WebSettings settings) {
        settings.setAllowUniversalAccessFromFileURLs(false);
    }

    @Override
    public void setFLEPubSettings() {
        final WebSettings settings = getSettings();

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setMinimumFontSize(2);
        // Both branches leave the view transparent; the other branch also sets a tiled drawable
        // behind the page.
        if (isChrome()) {
            NativeContentView.this.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else {
            NativeContentView.this.setBackgroundColor(Color.TRANSPARENT);
            NativeContentView.this.setBackgroundResource(R.drawable.flepub_tile_background);
        }
    }

    public boolean isChrome() {
        // True when DeviceFactory reports the device at KitKat's API level or later; the name
        // refers to that API-level check.
        return DeviceFactory.INSTANCE.isAPILevelOrLater(Build.VERSION_CODES.KITKAT);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void destroy() {
        // Set before the WebView tears down, so later loads that hit a NullPointerException are
        // ignored rather than rethrown.
        destroyed = true;
        super.destroy();
    }

    @Override
    public void disconnect() {
        // Nothing to do.
    }

    @Override
    public boolean setCurrentFontSet(final String current) {
        return false;
    }

    @Override
    public void loadUrl(final String url) {
        // Off the UI thread the call is re-queued with View.post and re-enters this method on the
        // UI thread, so the WebView is only touched there.
        if (!Helper.isOnUIThread()) {
            super.post(new Runnable() {
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }

        try {
            super.loadUrl(url);
        } catch (NullPointerException e) {
            // After destroy the NullPointerException is swallowed; before destroy it propagates
            // unchanged.
            checkIfDestroyed(e);
        }
    }

    private void checkIfDestroyed(NullPointerException e) {
        if (!destroyed) {
            throw e;
        }
    }

    /** A delegate for event override. */
    private final ContentViewDelegate delegate;

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        try {
            // An IllegalArgumentException from the delegate is swallowed and the event reported as
            // consumed, so the rest of the gesture still comes to this view.
            return delegate.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Consume the event anyway
            return true;
        }
    }

    @Override
    public boolean defaultTouchEvent(final MotionEvent ev) {
        // Reaches WebView's own touch handling directly, skipping the override above, so the
        // delegate can call it without recursing.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performLongClick() {
        return delegate.onLongClick();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The delegate draws first, so its output lies under the web content that super draws.
        delegate.onDraw(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data,
            final String mimeType, final String encoding, final String historyUrl) {
        try {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException e) {
            checkIfDestroyed(e);
        }
        // The delegate is told even when the load threw and the exception was swallowed after
        // destroy.
        delegate.onLoadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a size equal to the display size reaches the delegate. Example: on a 1080x1920
        // display, a resize to 1080x1776 returns here and a resize to 1080x1920 is forwarded;
        // after rotation, onConfigurationChanged refreshes size so 1920x1080 becomes the match.
        if (w != size.x || h != size.y) {
            return;
        }
        delegate.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean post(final Runnable action) {
        // On the UI thread the action runs synchronously and true is returned with nothing queued,
        // so UI-thread callers must not expect it to run later.
        if (Helper.isOnUIThread()) {
            action.run();
            return true;
        } else {
            return super.post(action);
        }
    }

    @Override
    public void resumeUpdatePicture() {}

    @Override
    public void resetScale() {}

    @Override
    public boolean toggleZoom(float x, float y) {
        return false;
    }

    @Override
    public boolean needCancelEventToAlignGestures() {
        return false;
    }

    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        // The delegate sees the scroll before WebView's own handling.
        delegate.onScrollChanged(l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // size is refreshed before the delegate runs, so a size change after rotation is compared
        // with the new display dimensions.
        updateSize(getContext());
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void setClient(final ContentViewClient client) {
        // Each call installs a new adapter, replacing the previous client.
        setWebViewClient(new WebViewClientAdapter(client));
    }

    @Override
    public String getLinkHrefAtPoint(final Point coords, final int slopID) {
        return null;
    }

    @Override
    public int getLoadingDelay() {
        return 250;
    }

    @Override
    public void evaluateJavascript(String script) {
        // The script goes through loadUrl, so it gets the same UI-thread hop and post-destroy
        // handling; no result is returned.
        loadUrl(script);
    }

    /**
     * Forwards client callbacks with this content view in place of the raw WebView, so clients
     * work with a ContentView.
     */
    private class WebViewClientAdapter extends WebViewClient {

        private final ContentViewClient base;

        public WebViewClientAdapter(final ContentViewClient base) {
            this.base = base;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            base.onPageFinished(NativeContentView.this, url);
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
            base.onLoadResource(NativeContentView.this, url);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode,
                final String description, final String failingUrl) {
            base.onReceivedError(NativeContentView.this, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return base.shouldOverrideUrlLoading(NativeContentView.this, url);
        }

        @Override
        public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
            // Not forwarded to the client; it only updates the value getZoomScale returns.
            scale = newScale;
        }
    }

    private class WebChromeClientImpl extends WebChromeClient {

        @Override
        public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
            final String formatted = String.format(Locale.US, "%s at %s:%d", message, sourceID, lineNumber);
            // Every console message is logged at error level, whatever its own level.
            Log.e("onConsoleMessage()", formatted);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            onConsoleMessage(consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
            // Returning true marks the message as handled by this client.
            return true;
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            Log.d("onProgressChanged()", String.valueOf(newProgress) + "% in " + this.toString());
            super.onProgressChanged(view,newProgress);
            // Only exactly 100 reaches the delegate; lower values are only logged.
            if ( newProgress == 100) {
                delegate.onProgressComplete();
            }
        }
    }

}
