/*
 * Shows the subscription books page as a webstore fragment. Its title is built from the
 * subscription name, it reports the subscriptions landing page view, and it adds no menu.
 */
package com.mirivio.android.web;

import android.view.Menu;
import android.view.MenuInflater;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.tw.R;

public class SubscriptionBooksFragment extends WebStoreFragment {
    @Override
    public void loadWebstoreHome() {
        // The view is reset before every home load.
        resetWebView();
        mLoadingWebView.loadUrl(WebStoreHelper.INSTANCE.getSubscriptionBooksPageUrl());
    }

    @Override
    public String getTitle() {
        return SubscriptionUtils.getStringWithSubName(R.string.x_ebooks);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.SUBSCRIPTIONS_LANDING_PAGE;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // adds no menu items
    }

}
