/*
 * Card for a pile of one author's books on the library's authors tab. It keeps the shared card
 * fill, uses the author name as its bundle name, and lets a colorizer paint the author name icon
 * when the layout has one.
 */
package com.mirivio.android.views.cards;

import android.content.Context;
import android.util.AttributeSet;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.util.images.ImageType;

/**
 * Card for the pile of an author's books, marked with the author's initial in a coloured icon.
 */
public class LibraryAuthorCardView extends BaseContentCardView<CardViewHolder, ContentPile<Content>> {

    public LibraryAuthorCardView(Context context) {
        super(context);
    }

    public LibraryAuthorCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryAuthorCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setupAuthorNameIcon(CardViewHolder viewHolder, AuthorNameIconColorizer colorizer) {
        // Layouts without the icon view skip the colouring, and the colorizer is not called.
        if (viewHolder.mAuthorNameIcon != null) {
            colorizer.populateIcon(viewHolder.mAuthorNameIcon);
        }
    }

    @Override
    public ImageType getImageType() {
        return ImageType.Cover;
    }

    @Override
    public String getBundleName() {
        // The author is read from the content of the item held by the base card in
        // mContentListItem, so it reflects whatever item the card was last filled with.
        return mContentListItem.getContent().getAuthor();
    }

    @Override
    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.NotApplicable;
    }

    @Override
    public String getTrackingScreen() {
        return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_AUTHORS_TAB.getUrl();
    }
}
