/*
 * Fills a book card for the library or search results. The shared fill runs first, then the holder
 * adds the buy controls. After that, three properties of a library item decide whether the preview
 * label, the mark-as-finished control and the finished date are shown. Content that is not a
 * LibraryItem shows none of the three.
 */
package com.mirivio.android.views.cards;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.images.ImageType;

/**
 * Card for one book of the library (or of search results): on top of the shared card it shows
 * the buy controls of a preview, "preview" for previews and "mark as finished" for books being
 * read.
 */
public class LibraryBookCardView extends BaseContentCardView<LibraryBookCardViewHolder, ContentHolderInterface<Content>> {

    public LibraryBookCardView(Context context) {
        super(context);
    }

    public LibraryBookCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryBookCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void populateCard(LibraryBookCardViewHolder viewHolder, ContentHolderInterface<Content> contentHolder,
                             ImageDownloadPriority imageDownloadPriority, Activity activity) {
        // The base fill runs first so these extra views are set on top of it.
        super.populateCard(viewHolder, contentHolder, imageDownloadPriority, activity);
        viewHolder.populateBuy(contentHolder);
        // A holder that is not a library item gives null here, which hides all three extra views
        // below.
        boolean isLibraryItem = contentHolder instanceof LibraryItem;
        LibraryItem<?> libraryItem = isLibraryItem ? (LibraryItem<?>) contentHolder : null;
        // Each view is set either way, so a recycled card never keeps a view shown for an earlier
        // book.
        Helper.setViewVisibility(viewHolder.mPreviewTextView,
                libraryItem != null && libraryItem.isPreview() ? View.VISIBLE : View.GONE);
        // The mark-as-finished control follows canBeClosed, not the reading status.
        Helper.setViewVisibility(viewHolder.mMarkAsFinished,
                libraryItem != null && libraryItem.canBeClosed() ? View.VISIBLE : View.GONE);
        // The finished date shows only when the reading status is exactly Finished.
        Helper.setViewVisibility(viewHolder.mDateFinished,
                libraryItem != null && libraryItem.getReadingStatus() == ReadingStatus.Finished ? View.VISIBLE : View.GONE);
    }

    @Override
    public LibraryBookCardViewHolder createViewHolder() {
        return new LibraryBookCardViewHolder(this);
    }

    @Override
    public ImageType getImageType() {
        return ImageType.Cover;
    }

    @Override
    public String getBundleName() {
        return null;
    }

    @Override
    protected AnalyticsConstants.Origin getOrigin() {
        return AnalyticsConstants.Origin.NotApplicable;
    }

    @Override
    public String getTrackingScreen() {
        return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_BOOKS_TAB.getUrl();
    }
}
