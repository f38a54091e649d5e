/*
 * Hosts the web store inside the main navigation screen, built around one LoadingWebView. The view
 * is created once and reused, and on the first start it loads the store home page. handleIntent
 * picks the URL to load from a search, from intent data or from a helper lookup run in the
 * background. It first saves the current history index in startIndex, and onBackPressed uses that
 * index to stop back navigation at the page that was showing when the intent arrived. A logout
 * broadcast or any call to loadWebstoreHome sets resetWebView, and onPageFinished then clears the
 * history. Each finished page also starts an app-indexing view action, which ends when the next
 * page starts or the fragment stops.
 */
package com.mirivio.android.web;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.SearchHistoryProvider;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.SlideOutFragmentInterface;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.SessionManager;

public class WebStoreFragment extends MainNavFragment implements SlideOutFragmentInterface, LoadingWebViewController {

    /**
     * Set before a load that should become the start of history. onPageFinished reads it, clears
     * the web view's back list and resets it to false.
     */
    private boolean resetWebView = false;
    private boolean isInitialUrlLoaded = false;

    /**
     * History index saved by handleIntent, or -1 when none is saved. onStop puts it back to -1.
     */
    private int startIndex = -1;
    private View mLayout;
    protected LoadingWebView mLoadingWebView;

    /**
     * On logout the store returns to its home page, and the history is cleared once that page has
     * finished loading.
     */
    private BroadcastReceiver webstoreClearHistory = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResetWebView(true);
            loadWebstoreHome();
        }
    };
    private GoogleApiClient mClient;
    private Action mViewAction;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and its LoadingWebView are built only once and returned again when the view
        // is recreated, so the loaded page and its history are kept.
        if (mLayout == null) {
            mLayout = inflater.inflate(R.layout.loading_web_view, null, true);
            mLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mLoadingWebView = new LoadingWebView(this, mLayout);
        }
        return mLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Helper.registerBroadcastReciever(getActivity(), webstoreClearHistory, SessionManager.LOGOUT_ACTION_FILTER);
        mClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.API).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        mClient.connect();

        // The home page loads only on the first start. Later starts keep whatever page is showing.
        if (!isInitialUrlLoaded) {
            isInitialUrlLoaded = true;
            loadWebstoreHome();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mViewAction != null) {
            AppIndex.AppIndexApi.end(mClient, mViewAction);
        }

        mClient.disconnect();

        startIndex = -1;
    }

    /**
     * Update the webview's url depending on the intent's contents
     *
     * @param intent object containing the data, eg. search query
     */
    public void handleIntent(final Intent intent) {
        // Searches started from the search menu item do not record an index. In that case any
        // earlier startIndex is kept.
        if (!intent.getBooleanExtra("FromSearchMenuItem", false) && mLoadingWebView != null) {
            WebBackForwardList historyList = mLoadingWebView.copyBackForwardList();
            startIndex = historyList.getCurrentIndex();
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String queryFilter = intent.getStringExtra("QueryFilter");

            // The query is added to the search history with the current date before the search URL
            // is built from the query and its filter.
            SearchHistoryProvider.getInstance().addToSearchHistory(query, DateUtil.getStandardDate());

            final String url = WebStoreHelper.INSTANCE.getSearchURL(query, queryFilter);
            handleLoadUrl(url);

        } else if (intent.getData() != null) {
            handleLoadUrl(intent.getData().toString());
        } else {
            // Resolve the URL from the intent off the UI thread
            new AsyncResultTask<String>() {
                @Override
                protected String createResult() {
                    return WebStoreHelper.INSTANCE.getUrlFromIntent(intent);
                }

                @Override
                protected void onPostExecute(String result) {
                    handleLoadUrl(result);
                    super.onPostExecute(result);
                }
            }.submit();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The intent decides the URL, so onStart must not load the webstore home
        isInitialUrlLoaded = true;
        handleIntent(intent);
    }

    /**
     * A null or empty URL, such as a failed lookup in the background task, falls back to the home
     * page.
     */
    private void handleLoadUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            mLoadingWebView.loadUrl(url);
        } else {
            loadWebstoreHome();
        }
    }


    /**
     * Flags the reset first, so the history is cleared once the home page has finished loading and
     * home becomes the oldest page.
     */
    public void loadWebstoreHome() {
        this.resetWebView();
        mLoadingWebView.loadUrl(WebStoreHelper.INSTANCE.getHomeURL());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Helper.unregisterBroadcastReceivers(getActivity(), webstoreClearHistory);
    }

    @Override
    public boolean onBackPressed() {
        // The web view handles the back press first. A true result is then checked against
        // startIndex.
        boolean canGoBack = mLoadingWebView.onBackPressedFromActivity();
        if (canGoBack) {
            WebBackForwardList mWebBackForwardList = mLoadingWebView.copyBackForwardList();

            // Example: if startIndex is 3 and the web view is now at index 3, the press is
            // reported as not handled, so this fragment does not keep going back past that page.
            boolean isJustLoaded = startIndex == mWebBackForwardList.getCurrentIndex();
            canGoBack = !isJustLoaded;
        }
        // If back cannot be handled here and the Application check holds, the whole activity
        // closes and the press counts as handled.
        if (!canGoBack && Application.isKoboAndNotZeus()) {
            getActivity().finish();
            return true;
        }

        return canGoBack;
    }

    @Override
    public void onLoadingComplete(KoboEventResult result) {
        // isGoHome is handled on its own, and then the finished and go-back flags are checked. The
        // isAdded checks keep getActivity from being used once the fragment is detached.
        if (result != null) {
            if (result.isGoHome()) {
                loadWebstoreHome();
            }
            if (result.getFinished() && isAdded()) {
                NavigationHelper.INSTANCE.goToLibrary(getActivity());
            } else if (result.isGoBack() && isAdded()) {
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public boolean implementsBackBrowserBehaviour() {
        return true;
    }

    @Override
    public boolean isZoomSupported() {
        return false;
    }


    public void setResetWebView(boolean resetWebView) {
        this.resetWebView = resetWebView;
    }

    /**
     * Always just sets the reset flag. It is protected so subclasses can override it.
     */
    protected void resetWebView() {
        setResetWebView(true);
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.homepage_dropdown_store);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.STORE_HOME;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public android.support.v4.app.Fragment getSupportFragment() {
        return this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.web_store_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.webstore_home_menu_item:
                loadWebstoreHome();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean shouldExpandSearchItem() {
        return true;
    }

    @Override
    public void onPreUrlLoad(String url) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Ends the indexing action of the previous page when a new page starts. mViewAction is not
        // cleared, so onStop may end the same action again.
        if (mViewAction != null) {
            AppIndex.AppIndexApi.end(mClient, mViewAction);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        String titleAndroid = view.getTitle();
        // A page with no title is indexed with an empty title.
        if (titleAndroid == null) {
            titleAndroid = "";
        }

        sendIndexingDataIfNeeded(url, titleAndroid);

        // The history is cleared only after the page that follows a reset has finished, so the
        // pages before it can no longer be reached with back.
        if (resetWebView) {
            mLoadingWebView.clearHistory();
            resetWebView = false;
        }
    }

    private void sendIndexingDataIfNeeded(String url, String title) {
        if (Application.IS_GLOBAL_APP) {
            // Builds the action from the page title, the web URL and the app URI made from it. The
            // action is kept so it can be ended later.
            mViewAction = Action.newAction(Action.TYPE_VIEW, title, Uri.parse(url), getAppUri(url));
            AppIndex.AppIndexApi.start(mClient, mViewAction);
        }
    }

    private Uri getAppUri(String androidIid) {
        return Uri.parse("android-app://com.mirivio.android/https/" + androidIid.replace("https://", ""));
    }
}
