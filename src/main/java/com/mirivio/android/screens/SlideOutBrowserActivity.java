/*
 * An in-panel web browser with back, forward and open-externally buttons. onCreate reads the start
 * URL and title from intent extras and loads the URL, or reports an error when the URL is empty,
 * then wires the three buttons. Back and forward start disabled, and onPageFinishedLoading
 * re-enables them after each load. The history logic steps over "about:blank" entries and will not
 * enable a button whose target entry is blank.
 */
package com.mirivio.android.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.tw.R;

public abstract class SlideOutBrowserActivity extends SlideOutWebActivity {
    protected View backwardButton;
    protected View forwardButton;
    protected View browserButton;
    protected String initialUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The field is set here, before handleInitialUrl, which reads the field rather than its
        // parameter.
        initialUrl = intent.getStringExtra("INITIAL_URL_KEY");
        handleInitialUrl(initialUrl);
        setTitleText(intent.getStringExtra("TITLE_KEY"));
        browserButton = findViewById(R.id.browser_button);
        browserButton.setOnClickListener(v -> {
            String url = webview.getUrl();
            // On a blank page the previous history entry's URL is used instead; for example, with
            // history [page, about:blank] at index 1, the page at index 0 is opened.
            if ("about:blank".equals(url) && webview.canGoBackOrForward(-1)) {
                final WebBackForwardList backForwardList = webview.copyBackForwardList();
                final WebHistoryItem item = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex()-1);
                url = item.getUrl();
            }
            // URLs that ContentManager can serve stay in the app, and only other non-empty URLs go
            // to the external browser.
            if (!TextUtils.isEmpty(url) && !ContentManager.INSTANCE.canServeURL(url)) {
                NavigationHelper.INSTANCE.launchInBrowser(SlideOutBrowserActivity.this, url);
            }
        });
        backwardButton = findViewById(R.id.lookup_webview_backward_button);
        backwardButton.setEnabled(false);
        backwardButton.setOnClickListener(v -> {
            if (webview.canGoBack()) {
                // From a blank entry the step back is two, skipping the entry just before it; if
                // that step is impossible nothing navigates, but the error view is still hidden.
                if (!webview.getUrl().equals("about:blank")) {
                    webview.goBack();
                }
                else {
                    if (webview.canGoBackOrForward(-2)) {
                        webview.goBackOrForward(-2);
                    }
                }
                webviewErrorDelegate.setErrorViewVisibility(false);
            }
        });
        forwardButton = findViewById(R.id.lookup_webview_forward_button);
        forwardButton.setEnabled(false);
        forwardButton.setOnClickListener(v -> {
            if (webview.canGoForward()) {
                webview.goForward();
                webviewErrorDelegate.setErrorViewVisibility(false);
            }});
    }

    protected void handleInitialUrl(String initialUrl) {
        // This checks the field, not the parameter; onCreate sets both to the same value before
        // calling.
        if (!TextUtils.isEmpty(this.initialUrl)) {
            WebStoreHelper.INSTANCE.setCookies(this.initialUrl);
            webview.loadUrl(this.initialUrl);
        } else {
            // A null or empty url
            onReceivedError(this.initialUrl);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lookup_web_view;
    }

    protected boolean isHistoryPageValid(boolean backward) {
        // The step is 2 on a blank page and 1 otherwise, then negated for backward, giving -2, -1,
        // 1 or 2.
        int delta = webview.getUrl().equals("about:blank") ? 2 : 1;
        delta *= backward ? - 1 : 1;
        if (webview.canGoBackOrForward(delta)) {
            WebBackForwardList backForwardList = webview.copyBackForwardList();
            // Example: on about:blank at index 3 going back, delta -2 checks index 1, and the
            // button is enabled only if that entry is not blank.
            return !backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() + delta).getUrl()
                .equals("about:blank");
        }
        return false;
    }

    @Override
    public void onPageFinishedLoading(WebView view, String url) {
        // Because of the && short-circuit, isHistoryPageValid is consulted only when the WebView
        // has history in that direction.
        backwardButton.setEnabled(view.canGoBack() && isHistoryPageValid(true));
        forwardButton.setEnabled(view.canGoForward() && isHistoryPageValid(false));
        final boolean isKoboUrl = !TextUtils.isEmpty(url) && ContentManager.INSTANCE.canServeURL(url);
        // The external-browser button is disabled for URLs ContentManager can serve, matching the
        // click handler's filter.
        browserButton.setEnabled(!isKoboUrl);
    }
}
