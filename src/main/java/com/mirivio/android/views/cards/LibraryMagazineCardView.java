/*
 * Library card for a pile of magazines that reuses the base content card but titles it with the
 * publication name of the pile's top issue. It reports no analytics origin, tracks under the
 * magazines tab page, names its bundle after the publication and requests cover images.
 */
package com.mirivio.android.views.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.util.images.ImageType;

public class LibraryMagazineCardView extends BaseContentCardView<CardViewHolder, ContentPile<Content>> {
    public LibraryMagazineCardView(Context context) {
        super(context);
    }

    public LibraryMagazineCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryMagazineCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.NotApplicable;
    }

    @Override
    public String getTrackingScreen() {
        return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_MAGAZINES_TAB.getUrl();
    }

    @Override
    public void populateCard(CardViewHolder viewHolder, ContentPile contentListItem, ImageDownloadPriority imageDownloadPriority, Activity activity) {
        super.populateCard(viewHolder, contentListItem, imageDownloadPriority, activity);
        if (viewHolder.mTitleTextView != null) {
            // The cast requires the pile's top content to be a Magazine, and the title is set only
            // when the layout has a title view.
            viewHolder.mTitleTextView.setText(((Magazine) (contentListItem.getTopContent().getContent())).getPublicationName());
        }
    }

    @Override
    public String getBundleName() {
        // Reads the pile's own content rather than its top content as populateCard does, and casts
        // that content to Magazine as well.
        return ((Magazine) mContentListItem.getContent()).getPublicationName();
    }

    @Override
    public ImageType getImageType() {
        return ImageType.Cover;
    }
}
