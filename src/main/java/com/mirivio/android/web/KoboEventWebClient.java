/*
 * Connects a web view to its LoadableWebView host. Page start, finish and error update the host's
 * loading flag and then notify it. Link handling asks the callback first. After that, http and
 * https links either stay in the view or go to the browser, and every other scheme goes to the
 * system as a view intent.
 */
package com.mirivio.android.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.helpers.NavigationHelper;

/**
 * Web view client of the slide-out web pages: it reports loading and errors to the page, lets the
 * callback handle URLs first, hands links of other schemes to the system and, when asked to, opens
 * web links in the browser instead of the page.
 */
public class KoboEventWebClient extends LoggingWebViewClient {
    private final KoboEventCallback callback;
    private final LoadableWebView loadable;
    private final Activity activity;
    private final boolean openLinksInBrowser;
    private final String trackingPageName;

    public KoboEventWebClient(KoboEventCallback callback, LoadableWebView loadable, Activity activity,
                              boolean openLinksInBrowser, String trackingPageName) {
        this.callback = callback;
        this.loadable = loadable;
        this.activity = activity;
        this.openLinksInBrowser = openLinksInBrowser;
        this.trackingPageName = trackingPageName;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        // The loading flag is set before the host is notified, so the host's handler already sees
        // the new state.
        loadable.setIsLoading(true);
        loadable.onPageStartedLoading(webView, url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        loadable.setIsLoading(false);
        loadable.onPageFinishedLoading(webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        // An error also clears the loading flag before the host hears of the failing URL.
        loadable.setIsLoading(false);
        loadable.onReceivedError(failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true from the callback stops the load and skips all handling below.
        if (callback.shouldOverrideUrlLoading(view, url)) {
            return true;
        }
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        // The scheme check is exact and case-sensitive; a URL without a scheme goes to the intent
        // path.
        if (scheme != null && (scheme.equals("http") || scheme.equals("https"))) {
            if (openLinksInBrowser) {
                NavigationHelper.INSTANCE.launchInBrowser(activity, url);
                return true;
            }
            // Returning false lets the web view load the link itself.
            return false;
        }
        // Any other scheme is handed to whichever app can view it. If the intent fails, the
        // failure is logged with the page name and the link is dropped.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "No activity for " + url + " on page " + trackingPageName, e);
        }
        // True here too, so the web view never tries to load a scheme outside http and https
        // itself.
        return true;
    }
}
