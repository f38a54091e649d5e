package com.mirivio.android.web;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;

import com.mirivio.android.tw.R;

/**
 * {@code WebViewErrorDelegate} is responsible for replacing the loaded web page with a layout
 * containing a message and a button in case the webview fails to load, containing an explanatory
 * message, to provide a way for the user to retry.
 */
public class WebViewErrorDelegate {
    private WebView webview;
    private final Activity activity;
    private WebViewTryAgainClickListener tryAgainClickListener;
    private View errorView;
    private View tryButton;

    /**
     * Initializes a new instance of the {@code WebViewErrorDelegate} class for the specified
     * {@paramref webview} and {@paramref activity}.
     *
     * @param webview  the {@code WebView} to provide error handling for.
     * @param activity the containing {@code Activity}.
     */
    public WebViewErrorDelegate(WebView webview, Activity activity) {
        this(webview, activity, (errorWebView, failingUrl) -> {
            if (errorWebView.canGoBack()) {
                errorWebView.goBack();
            } else {
                errorWebView.loadUrl(failingUrl);
            }
        });
    }

    /**
     * Initializes a new instance of the {@code WebViewErrorDelegate} class for the specified
     * {@paramref webview} and {@paramref activity}.
     *
     * @param webview the web view to provide error handling for.
     * @param activity the containing activity.
     *
     * @param tryAgainClickListener the listener to invoke when the try again button is
     *                              pressed.  note that the error view is hidden
     *                              automatically.
     */
    public WebViewErrorDelegate(WebView webview,
                                Activity activity, WebViewTryAgainClickListener tryAgainClickListener) {
        this.webview = webview;
        this.activity = activity;
        this.errorView = null;
        this.tryAgainClickListener = tryAgainClickListener;
    }

    /**
     * Gets the error view for this instance, inflating it if needed.  Returns null if the error
     * view is unavailable.
     */
    private View getErrorView() {
        if (this.errorView == null && this.activity != null) {
            View errorViewStub = this.activity.findViewById(R.id.error_layout_stub);
            if (errorViewStub != null) {
                ((ViewStub) errorViewStub).inflate();
            }
            this.errorView = this.activity.findViewById(R.id.webview_error_layout);
            this.tryButton = this.activity.findViewById(R.id.native_store_error_button);
        }
        return this.errorView;
    }

    /**
     * Shows or hides the delegate's error view.
     * @param visible an {@link Boolean} indicating whether to show or hide the error view.
     */
    public void setErrorViewVisibility(boolean visible) {
        this.errorView = getErrorView();
        if (this.errorView != null) {
            this.errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Blanks the webview and displays the delegate's error view.  If a non-empty failingUrl is
     * specified, shows the delegate's try again button with a click-through to retry failingUrl.
     *
     * @param failingUrl a {@link String} to associate with the reloadable contents of the webview.
     *                   Usually a network URL.
     */
    public void onError(String failingUrl) {
        this.webview.loadUrl("about:blank");
        this.errorView = getErrorView();
        if (this.errorView != null) {
            this.errorView.setVisibility(View.VISIBLE);

            this.tryButton.setVisibility(TextUtils.isEmpty(failingUrl) ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(failingUrl) && this.tryButton != null) {
                this.tryButton.setOnClickListener(v -> {
                    tryAgainClickListener.tryAgain(webview, failingUrl);
                    this.errorView.setVisibility(View.GONE);
                });
            }
        }
    }

    /**
     * {@code WebViewTryAgainClickListener} defines a method to handle a try again operation
     * for a webview.
     */
    public interface WebViewTryAgainClickListener {
        /**
         * An event that indicates that a try again operation has been performed for {@paramref
         * webview} at {@paramref url}.
         *
         * @param webview the {@code WebView} associated with the try again operation
         * @param url the {@code String} url to try again.
         */
        public void tryAgain(WebView webview, String url);
    }
}
