/*
 * Fills a home screen carousel with the top-50 category. It looks up the category's cross-revision
 * IDs, loads the matching Content objects and hands them to the base carousel. Tapping an item
 * opens that item's information page, tagged with the new-home page view and the Top50 origin. The
 * "more" action and the title both depend on IS_JAPAN_APP, and the subtitle is always hidden.
 */
package com.mirivio.android.screens.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentViewClickListener;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.storecategories.CategoriesProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.tw.R;

import java.util.List;

public class Top50Carousel extends HeaderCarousel<Content> {

    public Top50Carousel(final Activity activity, final ViewGroup carouselContainer) {
        super(activity, carouselContainer);
    }

    @Override
    protected ContentViewClickListener createListItemClickListener(final Content someItem) {
        return new ContentViewClickListener(someItem) {
            @Override
            public void onContentViewClicked(final Content content, final View view) {
                Intent rankingIntent = NavigationHelper.INSTANCE.createInformationPageIntent(
                        mActivity,
                        content.getId(),
                        content.getType(),
                        AnalyticsConstants.AnalyticPageView.NEW_HOME.getUrl(),
                        AnalyticsConstants.Origin.Top50);
                mActivity.startActivity(rankingIntent);
            }
        };
    }

    /**
     * Carousel items are already Content, so each element is returned unchanged.
     */
    @Override
    protected Content getContent(Content contentContainer) {
        return contentContainer;
    }

    @Override
    protected void setTitleText() {
        if (Application.IS_JAPAN_APP) {
            mTitle.setText(R.string.fte_overall_ranking);
        } else {
            mTitle.setText(R.string.recommended_top_50);
        }
    }

    @Override
    protected void setSubtitleText() {
        mSubtitle.setVisibility(View.GONE);
    }

    @Override
    protected void onMoreClick() {
        String title = mActivity.getString(R.string.recommended_top_50);

        // When IS_JAPAN_APP is set, this opens the store's entry screen. Otherwise it opens the
        // native store tab scoped to the top-50 category ID, with the localized title and a null
        // final argument.
        Intent intent = Application.IS_JAPAN_APP
                ? NavigationHelper.INSTANCE.createStoreIntent(mActivity)
                : NavigationHelper.INSTANCE.getNativeStoreTabActivityIntent(mActivity, Category.TOP_50.getCategoryId(), title, null);
        mActivity.startActivity(intent);
    }

    @Override
    protected void populateContent(CarouselContentsFilter<Content> contentsFilter) {
        // The category's ID list comes first and is then resolved into Content objects, and that
        // list replaces the carousel contents.
        List<String> top50CrossRevisionIds = CategoriesProvider.getInstance().getCategoryCrossRevisionIds(Category.TOP_50, false);
        List<Content> top50Contents = SaxLiveContentProvider.getInstance().getContentsByCrossRevisionId(top50CrossRevisionIds);
        setCarouselContents(top50Contents);
    }
}
