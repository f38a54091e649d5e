/*
 * A slide-out panel that hosts a WebView whose client reports page events back to this activity.
 * onCreate runs after the parent has inflated the layout. It finds the spinner and WebView,
 * attaches the event client, enables JavaScript, adds user-agent parameters and creates the error
 * delegate. Loading state toggles the spinner on the UI thread, and errors go to the error
 * delegate. Pause, resume and destroy are passed on to the WebView, and the page callbacks are
 * empty hooks for subclasses.
 */
package com.mirivio.android.screens;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.web.KoboEventCallback;
import com.mirivio.android.web.KoboEventWebClient;
import com.mirivio.android.web.LoadableWebView;
import com.mirivio.android.web.WebViewErrorDelegate;

public abstract class SlideOutWebActivity extends SlideOutActivity implements KoboEventCallback, LoadableWebView {
    protected WebView webview;
    private View loadingSpinner;
    protected WebViewErrorDelegate webviewErrorDelegate;
    private KoboEventWebClient webViewClient;

    @Override
    public void setIsLoading(boolean isLoading) {
        // The change is posted to the UI thread so callers on any thread can use it; the null
        // check covers calls made before onCreate has found the spinner or layouts without one.
        runOnUiThread(() -> {
            if (loadingSpinner != null) {
                loadingSpinner.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViewById works here because SlideOutActivity.onCreate has already set the content
        // view through setupUI.
        loadingSpinner = findViewById(R.id.loading_spinner);
        webViewClient = new KoboEventWebClient(this, this, this, false, getTrackingPageName());
        webview = (WebView) findViewById(R.id.web_view);
        webview.setWebViewClient(webViewClient);
        webview.getSettings().setJavaScriptEnabled(true);
        WebStoreHelper.INSTANCE.addKoboUserAgentParameters(webview);
        webviewErrorDelegate = new WebViewErrorDelegate(webview, this);
    }

    protected void setTitleText(String title) {
        final View titleView = findViewById(R.id.header_title);
        AutofitTextView.setText(titleView, title);
    }

    @Override
    public void onPageStartedLoading(WebView webView, String url) {
    }

    @Override
    public void onPageFinishedLoading(WebView view, String url) {

    }

    @Override
    public void onReceivedError(String url) {
        webviewErrorDelegate.onError(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        webview.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webview.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empty content is loaded into the WebView before it is destroyed, after super.onDestroy
        // has run.
        webview.loadData("","text/html","utf-8");
        webview.destroy();
    }
}
