/*
 * Lists the library's list views, each with a navigation order and an optional analytics page
 * view, and decides for each list whether a library item belongs in it. shouldAddToListAdapter
 * rejects any item not in the library, then switches on the constant to a check built from content
 * type, preview flag, reading status, series name or author fields. Tabs reuse the book and
 * preview checks, and then add series or author conditions on top.
 */
package com.mirivio.android.library;

import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.ALL_ITEMS_AUTHORS_TAB;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.ALL_ITEMS_BOOKS_TAB;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.ALL_ITEMS_MAGAZINES_TAB;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.ALL_ITEMS_SERIES_TAB;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_ALL;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_ALREADY;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_BOOKS;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_CUSTOM_SHELF;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_MAGAZINES;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_READING;
import static com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView.LIBRARY_WANT;

import android.text.TextUtils;

import com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;

//-----------------------------------------------------
//
// Content List type
//-----------------------------------------------------
public enum  LibraryListType {
    /**
     * The second argument is the analytics page view. VOLUMES is the only constant built with just
     * a nav order, so it alone reports hasAnalytics false. A nav order of -1 is shared by VOLUMES
     * and the four tab constants.
     */
    BOOKS               (1, LIBRARY_BOOKS),
    ALL                 (0, LIBRARY_ALL),
    VOLUMES             (-1),
    IM_READING          (4, LIBRARY_READING),
    FINISHED            (6, LIBRARY_ALREADY),
    PREVIEWS            (5, LIBRARY_WANT),
    MAGAZINES           (2, LIBRARY_MAGAZINES),
    CUSTOM              (7, LIBRARY_CUSTOM_SHELF),
    BOOKS_TAB           (-1, ALL_ITEMS_BOOKS_TAB),
    AUTHORS_TAB         (-1, ALL_ITEMS_AUTHORS_TAB),
    MAGAZINES_TAB       (-1, ALL_ITEMS_MAGAZINES_TAB),
    SERIES_TAB          (-1, ALL_ITEMS_SERIES_TAB);

    private final int navOrder;
    private final AnalyticPageView analyticPageView;

    LibraryListType(final int navOrder) {
        this(navOrder, null);
    }

    LibraryListType(final int navOrder, final AnalyticPageView analyticEvent) {
        analyticPageView = analyticEvent;
        this.navOrder = navOrder;
    }

    public int getNavOrder() {
        return navOrder;
    }

    /**
     * Returns false for any item not in the library. VOLUMES and CUSTOM have no case, so they
     * reach the default branch and also return false.
     */
    public <T extends Content> boolean shouldAddToListAdapter(final LibraryItem<T> libraryItem) {
        boolean result = false;
        if(libraryItem.isInLibrary()) {
            switch(this) {
                case ALL:
                    result = true;
                    break;
                case FINISHED:
                    result = shouldAddToListAdapterFinished(libraryItem);
                    break;
                case BOOKS:
                    result = shouldAddToListAdapterBooks(libraryItem);
                    break;
                case IM_READING:
                    result = shouldAddToListAdapterImReading(libraryItem);
                    break;
                case MAGAZINES:
                // Both magazine constants use the same content-type test on the wrapped content.
                case MAGAZINES_TAB:
                    result = shouldAddToListAdapterMagazines(libraryItem.getContent());
                    break;
                case PREVIEWS:
                    result = shouldAddToListAdapterPreviews(libraryItem);
                    break;
                case BOOKS_TAB:
                    // The two checks differ only in the preview flag, so BOOKS_TAB accepts any
                    // item whose content type is Volume, whether it is a preview or not.
                    result = shouldAddToListAdapterBooks(libraryItem) || shouldAddToListAdapterPreviews(libraryItem);
                    break;
                case SERIES_TAB:
                    result = shouldAddToListAdapterSeries(libraryItem);
                    break;
                case AUTHORS_TAB:
                    result = shouldAddToListAdapterAuthors(libraryItem);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    private <T extends Content> boolean shouldAddToListAdapterImReading(final LibraryItem<T> data) {
        return data.isImReadingItem();
    }

    private <T extends Content> boolean shouldAddToListAdapterFinished(final LibraryItem<T> data) {
        return data.getReadingStatus().isFinished();
    }

    /**
     * Complements shouldAddToListAdapterPreviews: together they split Volume-type content by
     * isPreview.
     */
    private <T extends Content> boolean shouldAddToListAdapterBooks(final LibraryItem<T> data) {
        return data.getContent().getType() == ContentType.Volume && !data.isPreview();
    }

    private boolean shouldAddToListAdapterMagazines(final Content data) {
        return data.getType() == ContentType.Magazine;
    }

    private <T extends Content> boolean shouldAddToListAdapterPreviews(final LibraryItem<T> data) {
        return data.getContent().getType() == ContentType.Volume && data.isPreview();
    }

    private <T extends Content> boolean shouldAddToListAdapterSeries(final LibraryItem<T> libraryItem) {
        final Content data = libraryItem.getContent();
        // Requires a Volume instance with a series name that is neither null nor empty, and
        // Volume-type content from either the books or the previews check.
        return data instanceof Volume && !TextUtils.isEmpty(((Volume) data).getSeriesName())
                && (shouldAddToListAdapterPreviews(libraryItem) || shouldAddToListAdapterBooks(libraryItem));
    }

    private <T extends Content> boolean shouldAddToListAdapterAuthors(final LibraryItem<T> libraryItem) {
        final Content data = libraryItem.getContent();
        // Both the author and the inverted author must be neither null nor empty. The item must
        // also pass the books or previews check, so only Volume-type content qualifies.
        return !TextUtils.isEmpty(data.getAuthor()) && !TextUtils.isEmpty(data.getInvertedAuthor())
                && (shouldAddToListAdapterPreviews(libraryItem) || shouldAddToListAdapterBooks(libraryItem));
    }

    public boolean hasAnalytics() {
        return analyticPageView != null;
    }

    public AnalyticPageView getAnalyticPageView() {
        return analyticPageView;
    }
}
