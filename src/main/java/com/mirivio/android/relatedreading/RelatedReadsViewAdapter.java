/*
 * Store grid adapter for related reads that tags its analytics with the related-reads page URL as
 * the screen and RelatedReads as the origin.
 */
package com.mirivio.android.relatedreading;

import android.app.Activity;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.screens.StoreGridViewAdapter;

public class RelatedReadsViewAdapter extends StoreGridViewAdapter {

    public RelatedReadsViewAdapter(Activity hostActivity) {
        super(hostActivity);
    }

    @Override
    protected String getScreen() {
        return AnalyticsConstants.AnalyticPageView.RELATED_READS.getUrl();
    }

    @Override
    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.RelatedReads;
    }
}
