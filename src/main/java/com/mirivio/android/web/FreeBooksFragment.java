/*
 * Web store page that loads the free-books URL, with its own title, analytics page view and no
 * options menu.
 */
package com.mirivio.android.web;

import android.view.Menu;
import android.view.MenuInflater;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.tw.R;

public class FreeBooksFragment extends WebStoreFragment {

    @Override
    public void loadWebstoreHome() {
        // The web view is reset before the new URL is loaded.
        resetWebView();
        // The URL comes from the WebStoreHelper singleton.
        mLoadingWebView.loadUrl(WebStoreHelper.INSTANCE.getFreeBooksPageUrl());
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.fte_free_list);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.FREE_BOOKS;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //overriding the parent method to remove the menu option
    }
}
