/*
 * Base activity that hosts a LoadingWebView inside an app-compat layout. Its onCreate inflates the
 * web view layout and wraps it. It then places the view under a toolbar or straight in the root,
 * depending on the subclass's hasToolbar answer. Pause, resume and back presses are forwarded to
 * the LoadingWebView, and most controller callbacks are empty hooks for subclasses.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;
import com.mirivio.android.web.KoboEventResult;
import com.mirivio.android.web.LoadingWebView;
import com.mirivio.android.web.LoadingWebViewController;

public abstract class WebActivity extends AppCompatKoboActivity implements LoadingWebViewController {
    /**
     * Created in onCreate; onPause and onResume use it and depend on it already being set.
     */
    protected LoadingWebView mLoadingWebView;
    protected ViewGroup root;

    @Override
    public void onLoadingComplete(KoboEventResult result) {
    }

    @Override
    public boolean implementsBackBrowserBehaviour() {
        return true;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating with a null parent returns the view unattached, so the attach flag has no
        // effect; the view is placed manually below.
        final View loadingWebView = getLayoutInflater().inflate(R.layout.loading_web_view, null, true);

        mLoadingWebView = new LoadingWebView(this, loadingWebView);

        final LayoutInflater inflater = getLayoutInflater();
        root = (ViewGroup) inflater.inflate(R.layout.appcompat_web_activity, null);
        setContentView(root);

        final ViewGroup contentContainer = (ViewGroup) ButterKnife.findById(root, R.id.content_container);
        final Toolbar toolbar = (Toolbar) ButterKnife.findById(this, R.id.web_activity_toolbar);
        // With a toolbar, the web view goes into the content container under the toolbar. Without
        // one, the container and toolbar are hidden and the web view is appended to the root
        // instead.
        if (hasToolbar()) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            contentContainer.addView(loadingWebView);
            setToolbarShadow(inflater, contentContainer);
        }
        else{
            contentContainer.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
            root.addView(loadingWebView);
        }
    }






    /**
     * From Lollipop on, the toolbar gets its elevation. Earlier versions instead get a shadow
     * view, added to the container after the web view.
     */
    private void setToolbarShadow(LayoutInflater inflater, ViewGroup contentContainer) {
        if (DeviceFactory.INSTANCE.isLollipopOrLater()) {
            getSupportActionBar().setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        }
        else {
            View toolbarShadow = inflater.inflate(R.layout.shadow_view,contentContainer,false);
            contentContainer.addView(toolbarShadow);
            toolbarShadow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called during this class's onCreate, so a subclass's answer must not depend on fields the
     * subclass sets after calling super.onCreate.
     */
    protected abstract boolean hasToolbar();

    /**
     * Returns whether the current web view supports zooming.
     *
     * @return Whether zoom operations are supported.
     */
    @Override
    public boolean isZoomSupported() {
        return false;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onPreUrlLoad(String url) {
    }

    @Override
    public void onPageStarted(WebView webView,String url, Bitmap favicon) {
    }

    /**
     * Clears the back history when the loaded page has no URL or is a blank page.
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        // Checks the web view's own current URL, not the url argument, and clears history when it
        // is missing or blank so back cannot return to that empty page.
        if ( webView.getUrl() == null || webView.getUrl().equals("about:blank")) {
            webView.clearHistory();
        }
    }

    /**
     * Do what my LoadingWebView tells me to do - if they say that they've handled the back button,
     * then let them, otherwise do the default
     */
    @Override
    public void onBackPressed() {
        // Falls back to normal activity back handling when there is no web view or the web view
        // did not handle back itself.
        if (mLoadingWebView == null || !mLoadingWebView.onBackPressedFromActivity()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLoadingWebView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLoadingWebView.onResume();
    }
}
