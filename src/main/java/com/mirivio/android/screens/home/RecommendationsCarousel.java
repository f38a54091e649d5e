/*
 * Fills the home header carousel with local recommendations. populateContent loads up to 15 top
 * local recommendations as the carousel's contents and runs them through the shared filter. Each
 * recommendation is shown through its Content. Tapping an item opens its information page, tagged
 * with the new home page and the recommendations origin. The 'more' button records an analytics
 * event and opens the recommendations main navigation screen.
 */
package com.mirivio.android.screens.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentViewClickListener;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;

import java.util.List;

public class RecommendationsCarousel extends HeaderCarousel<Recommendation> {

    public RecommendationsCarousel(final Activity activity, final ViewGroup container) {
        super(activity, container);
    }

    @Override
    protected ContentViewClickListener createListItemClickListener(final Content content) {
        return new ContentViewClickListener(content) {
            @Override
            public void onContentViewClicked(final Content content, final View v) {
                Intent intent = NavigationHelper.INSTANCE.createInformationPageIntent(mActivity,
                        content.getId(), content.getType(),
                        AnalyticsConstants.AnalyticPageView.NEW_HOME.getUrl(),
                        AnalyticsConstants.Origin.Recommendations);
                mActivity.startActivity(intent);
            }
        };
    }

    @Override
    protected Content getContent(final Recommendation recommendation) {
        return recommendation.getContent();
    }

    @Override
    protected void setTitleText() {
        mTitle.setText(R.string.recommended);
    }

    @Override
    protected void setSubtitleText() {
        mSubtitle.setText(R.string.recommendations_based_on_library);
        // The subtitle text is set at once, but its visibility is decided later by a background
        // check of whether the library is empty: an empty library hides it. This result can arrive
        // after show() has made the subtitle visible, and then it wins.
        new AsyncResultTask<Boolean>() {
            @Override
            protected Boolean createResult() {
                return SaxLiveContentProvider.getInstance().isLibraryEmpty();
            }
            @Override
            protected void onPostExecute(final Boolean isLibraryEmpty) {
                mSubtitle.setVisibility(isLibraryEmpty ? View.GONE : View.VISIBLE);
            }
        }.submit();

    }

    @Override
    protected void populateContent(CarouselContentsFilter<Recommendation> filter) {
        // 15 recommendations are requested. show() then displays at most the configured maximum
        // item count, and shows the 'more' button only when the list holds more than that.
        final List<Recommendation> recommendations = RecommendationProvider.getInstance().getTopLocalRecommendations(15);
        setCarouselContents(recommendations);
        filterContents(filter);
    }

    @Override
    protected void onMoreClick() {
        Analytics.trackEventWithSessionAndOrigin(AnalyticsConstants.AnalyticEvent.GO_TO_RECOMMENDATIONS,
                AnalyticsConstants.Origin.StoreBanner,
                AnalyticsConstants.AnalyticPageView.HOME.getUrl());

        mActivity.startActivity(NavigationHelper.INSTANCE.createMainNavIntent(mActivity, MainNavType.RECOMMENDATIONS));
    }

}
