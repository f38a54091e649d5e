/*
 * Wraps a WebView in a loading overlay with a progress bar and routes its navigation through a
 * controller. The caller's container must hold the web view container, the overlay and the
 * progress bar. Starting a page, or calling loadUrl, shows the overlay. Finishing a page hides it
 * after a delay, unless another load has started in the meantime. URIParser turns each navigation
 * request into an event result. The client then opens another activity, hands off to the
 * controller, opens a browser or loads a new URL here. loadUrl prepares auth headers in a task,
 * tells the controller, then calls the base WebView load.
 */
package com.mirivio.android.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.DeviceAuth;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.views.ProgressIndicatorBar;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LoadingWebView extends WebView {

    /**
     * Adds overlay handling and controller callbacks on top of the logging done by
     * LoggingWebViewClient, which each override reaches through super.
     */
    public class LoadingWebViewClient extends LoggingWebViewClient {
        private WebViewErrorDelegate webviewErrorDelegate;

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Runs on the view's message queue. After the first finished page the overlay
            // background stays clear, so later loads show the bar over the current page. Only
            // setLoadingOverlayBackgroundColor changes that.
            post(() -> {
                hideLoadingOverlay();
                setLoadingOverlayBackgroundColor(UIFactory.getColor(R.color.loading_web_view_overlay_colour_clear));
            });
            super.onPageFinished(webView, url);
            loadingWebViewController.onPageFinished(webView, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            post(() -> showLoadingOverlay());
            super.onPageStarted(webView, url, favicon);
            loadingWebViewController.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedError(WebView webview, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webview, errorCode, description, failingUrl);

            // The delegate is built once per client and reused. Its retry callback goes back
            // through this class's loadUrl, so a retried URL gets cookies, headers and the overlay
            // again.
            if(webviewErrorDelegate == null) {
                webviewErrorDelegate = new WebViewErrorDelegate(LoadingWebView.this, loadingWebViewController.getActivity(), (loadingWebView, url) -> loadingWebView.loadUrl(url));
            }
            webviewErrorDelegate.onError(failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // The method returns true for every URL, so WebView never follows a navigation on its
            // own. Any in-place load comes from the loadUrl call below.
            KoboEventResult result = URIParser.INSTANCE.processKoboEvent(url, loadingWebViewController);
            // Generic events go to whatever activity handles ACTION_VIEW. If none is registered,
            // startActivity throws, and the error is only logged.
            if (result.isGenericEvent()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    loadingWebViewController.getActivity().startActivity(intent);
                } catch (Exception e) {
                    Log.e(getClass().getName(), "No activity registered for the URL: " + url, e);
                }
            } else if (result != KoboEventResult.IGNORE) {
                // LoggingWebViewClient does not override this method, so the WebViewClient default
                // decides this value.
                boolean handledBySuperclass = super.shouldOverrideUrlLoading(webView, url);
                if (!handledBySuperclass) {
                    Uri uri = Uri.parse(url);
                    // The connect check runs before the finished, home and back checks. The cast
                    // needs getContext() to be an Activity, which means the main container must
                    // have been inflated with one.
                    if (shouldOverrideFacebookURI(uri)) {
                        NavigationHelper.INSTANCE.launchSocialSignInActivity((Activity) getContext(), SocialSignInActivity.SignInProvider.FACEBOOK, 99);
                    } else if (result.getFinished() || result.isGoHome() || result.isGoBack()) {
                        loadingWebViewController.onLoadingComplete(result);
                    } else {
                        if (result.isLaunchExternalURL()) {
                            // An empty external URL opens nothing.
                            if (!TextUtils.isEmpty(result.getResultEventURL()))
                                NavigationHelper.INSTANCE.launchInBrowser(getContext(), result.getResultEventURL());
                        } else {
                            loadUrl(result.getResultEventURL());
                        }
                    }
                }
            }
            return true;
        }

        /**
         * The match ignores case and the query string. For example, "/x/Auth/Facebook/Connect?a=1"
         * matches. A URI with no path, such as "mailto:a", gives false.
         */
        private boolean shouldOverrideFacebookURI(Uri uri) {
            boolean connectFacebook = uri.getPath() != null && uri.getPath().toLowerCase().endsWith("auth/facebook/connect");
            return connectFacebook;
        }

    }

    /**
     * WebView reports progress from 0 to 100, and setProgress wants 0 to 1. For example, 45
     * becomes 0.45.
     */
    class LoadingWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            post(() -> setProgress(progress / 100f));
            super.onProgressChanged(webView, progress);
        }
    }

    private LoadingWebViewController loadingWebViewController;
    private View mainContainer;
    private RelativeLayout overlayContainer;
    private RelativeLayout webViewContainer;
    private ProgressIndicatorBar progressBar;

    /**
     * hideLoadingOverlay sets this to true and showLoadingOverlay sets it to false. The delayed
     * hider acts only if it is still true, so a new load within the delay cancels the hide.
     */
    private boolean pendingHideOverlay;

    /**
     * The class is static and holds a weak reference, so the queued runnable keeps no strong
     * reference to the view. If the view has been collected, run does nothing.
     */
    private static class OverlayContainerHider implements Runnable {

        private final WeakReference<LoadingWebView> webViewWeakRef;

        private OverlayContainerHider(LoadingWebView loadingWebView) {
            this.webViewWeakRef = new WeakReference<>(loadingWebView);
        }

        @Override
        public void run() {
            LoadingWebView loadingWebView = webViewWeakRef.get();
            if (loadingWebView != null && loadingWebView.pendingHideOverlay) {
                loadingWebView.overlayContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each id must exist with the cast types, or the constructor fails. The view adds itself to
     * the web view container, so one container holds one instance.
     */
    public LoadingWebView(LoadingWebViewController loadingWebViewController, View mainContainer) {
        super(mainContainer.getContext());
        this.mainContainer = mainContainer;
        this.loadingWebViewController = loadingWebViewController;

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(lp);

        webViewContainer = (RelativeLayout)mainContainer.findViewById(R.id.loading_web_view_webview_container);
        overlayContainer = (RelativeLayout)mainContainer.findViewById(R.id.loading_web_view_overlay);
        progressBar = (ProgressIndicatorBar) overlayContainer.findViewById(R.id.loading_web_view_progress_bar);

        // Settings
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        getSettings().setCacheMode(WebSettings.LOAD_NORMAL);

        getSettings().setJavaScriptEnabled(true);

        // Pinch zoom follows the controller, while the on-screen zoom buttons stay hidden in every
        // case.
        boolean enableZoom = loadingWebViewController.isZoomSupported();
        getSettings().setDisplayZoomControls(false);
        getSettings().setSupportZoom(enableZoom);
        getSettings().setBuiltInZoomControls(enableZoom);

        getSettings().setSaveFormData(false);
        getSettings().setSavePassword(false);

        setWebChromeClient(new LoadingWebChromeClient());
        setWebViewClient(new LoadingWebViewClient());

        WebStoreHelper.INSTANCE.addKoboUserAgentParameters(this);

        webViewContainer.addView(this);

        // setWebContentsDebuggingEnabled exists only from KitKat on, hence the version check.
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            setWebContentsDebuggingEnabled(false);
        }
    }

    @Override
    public void loadUrl(final String url) {
        // A null URL is ignored: no overlay, no cookies and no controller call.
        if (url != null) {
            UIHelper.INSTANCE.hideKeyboard(this);

            post(() -> showLoadingOverlay());

            Log.d(getClass().getName(), "Loading URL: " + url);
            // Cookies are set right away, before the task that builds the headers.
            WebStoreHelper.INSTANCE.setCookies(url);
            new AsyncResultTask<Map<String, String>>() {
                @Override
                protected Map<String, String> createResult() {
                    Map<String, String> headers = new HashMap<>();
                    // An anonymous user gets "Authorization: tokenType accessToken". For example,
                    // "Bearer" and "abc" give "Bearer abc". A signed-in user with a user key gets
                    // the user-key header instead. A user with neither gets an empty map, as does
                    // a null DeviceAuth.
                    if (UserProvider.getInstance().isAnonymousUser()) {
                        DeviceAuth deviceAuth = OneStore.getInstance().getDeviceAuth(false);
                        if (deviceAuth != null)
                            headers.put("Authorization", deviceAuth.getTokenType() + " " + deviceAuth.getAccessToken());
                    } else if (UserProvider.getInstance().getUser() != null && UserProvider.getInstance().getUser().getUserKey() != null) {
                        headers.put("x-kobo-userkey", UserProvider.getInstance().getUser().getUserKey());
                    }
                    return headers;
                }

                @Override
                protected void onPostExecute(Map<String, String> stringStringMap) {
                    // The controller hears of the URL only once the headers are ready, right
                    // before the actual load.
                    loadingWebViewController.onPreUrlLoad(url);
                    if (stringStringMap.size() != 0) {
                        // Calling LoadingWebView.super skips this override, so the load does not
                        // recurse.
                        LoadingWebView.super.loadUrl(url, stringStringMap);
                    } else {
                        LoadingWebView.super.loadUrl(url);
                    }
                }
            }.submit();
        }
    }

    public boolean onBackPressedFromActivity() {
        boolean handled = false;
        // Returns true only when there is history and the controller opts into browser-style back.
        // Otherwise the caller handles back itself.
        if (canGoBack() && loadingWebViewController.implementsBackBrowserBehaviour()) {
            goBack();
            handled = true;
        }
        return handled;
    }

    public void showLoadingOverlay() {
        // Clearing the flag cancels any hide still queued. Progress restarts from 0 for the new
        // page.
        pendingHideOverlay = false;
        progressBar.setProgress(0f);
        progressBar.setVisibility(View.VISIBLE);
        overlayContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoadingOverlay() {
        pendingHideOverlay = true;
        // The 300 ms delay keeps the overlay up briefly. The hide is queued on the overlay view,
        // not on the web view.
        overlayContainer.postDelayed(new OverlayContainerHider(this), 300);
    }

    public void setProgress(float progress) {
        // The bar animates only when progress rises. For example, going from 0.6 to 0.3 jumps
        // without animation, and 0 hides the bar.
        boolean animate = progress > progressBar.getProgress();
        progressBar.setProgress(progress, animate);
        progressBar.setVisibility(progress > 0 ? View.VISIBLE : View.GONE);
    }

    public void setLoadingOverlayBackgroundColor(int color) {
        overlayContainer.setBackgroundColor(color);
    }

}
