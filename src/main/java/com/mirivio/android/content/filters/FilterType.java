/*
 * Defines the library filters, each with a display title resource, a display order, an analytics
 * id and its own passesFilter rule. filterData runs one filter's rule over a collection and splits
 * it into passing and failing items, both kept in the input's iteration order and wrapped in
 * FilteredData. Several rules read the item's entitlement, bookmark and reading status through
 * LibraryItem, and whether an item shows as obtained via subscription is decided by the shared
 * SubscriptionProvider instance.
 */
package com.mirivio.android.content.filters;

import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public enum FilterType {
    /**
     * Passes preview items unless they are to be shown as obtained via subscription, so such an
     * item lands under SUBSCRIPTION_BOOKS instead of here.
     */
    PREVIEWS(R.string.filter_previews, 100, R.string.filter_analytics_previews) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            return (item instanceof LibraryItem)
                    && ((LibraryItem<T>) item).isPreview()
                    && !SubscriptionProvider.getInstance().shouldDisplayAsObtainedViaSubscription(item);
        }
    },
    SUBSCRIPTION_BOOKS(R.string.kobo_plus, 101, R.string.filter_analytics_subscription) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            return SubscriptionProvider.getInstance().shouldDisplayAsObtainedViaSubscription(item);
        }
    },
    /**
     * Volumes count as being read only when their bookmark has a chapter path and the reading
     * status says reading. Other content counts once its clamped book progress is above zero, so
     * 0.05 passes while a null progress, read as 0, does not.
     */
    READING(R.string.filter_reading, 102, R.string.filter_analytics_reading) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            LibraryItem<T> libraryItem = ((LibraryItem<T>) item);
            Content content = libraryItem.getContent();
            boolean matches;
            if (content instanceof Volume) {
                Bookmark bookmark = libraryItem.getBookmark();
                boolean hasPageKey = !TextUtils.isEmpty(bookmark.getChapterPath());
                matches = hasPageKey && libraryItem.getReadingStatus().isReading();
            } else {
                matches = ((LibraryItem) item).getProgress() > 0.0;
            }
            return matches;
        }
    },
    UNREAD(R.string.filter_unread, 103, R.string.filter_analytics_unread) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            // An item is unread when its bookmark is not valid, it is not a preview and it is not
            // finished; a bookmark with a zero date or no chapter position counts as not
            // bookmarked.
            return (item instanceof LibraryItem)
                    && !((LibraryItem<T>) item).isBookmarked()
                    && !((LibraryItem<T>) item).isPreview()
                    && !((LibraryItem<T>) item).getReadingStatus().isFinished();
        }
    },
    FINISHED(R.string.filter_finished, 104, R.string.filter_analytics_finished) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            return (item instanceof LibraryItem) && ((LibraryItem<T>) item).getReadingStatus().isFinished();
        }
    },
    DOWNLOADED(R.string.filter_downloaded, 105, R.string.filter_analytics_downloaded) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            return BookHelper.isOpenable(item.getId());
        }
    },
    /**
     * Title id -1 and display order 0 mark the no-filter choice, which accepts every item.
     */
    NONE(-1, 0, R.string.filter_analytics_none) {
        @Override
        public <T extends Content> boolean passesFilter(ContentHolderInterface<T> item) {
            return true;
        }
    };

    private final int mDisplayTitleId;
    private final int mDisplayOrder;
    private final int mAnalyticsFilterTypeId;

    FilterType(final int displayTitleId, final int displayOrder, final int analyticsFilterTypeId) {
        mDisplayTitleId = displayTitleId;
        mDisplayOrder = displayOrder;
        mAnalyticsFilterTypeId = analyticsFilterTypeId;
    }

    public int getDisplayTitleId() {
        return mDisplayTitleId;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public int getAnalyticsFilterTypeId() {
        return mAnalyticsFilterTypeId;
    }

    /**
     * Filter data using the filter.
     *
     * @param listToFilter List to be filtered
     * @return Returns a pair object for the filtered results.
     * first -> items that pass the filter
     * second -> items that do not pass the filter
     */
    @NonNull
    public <T extends ContentHolderInterface<Content>> FilteredData<T> filterData(final Collection<T> listToFilter) {
        // Starts from a copy holding every item and removes the failures through the iterator,
        // which avoids the ConcurrentModificationException that removing from the list mid-loop
        // would raise; the input collection itself is left unchanged.
        final List<T> passed = new ArrayList<>(listToFilter);
        final List<T> notPassed = new ArrayList<>();
        final Iterator<T> iterator = passed.iterator();
        while (iterator.hasNext()) {
            final T item = iterator.next();
            if (!passesFilter(item)) {
                iterator.remove();
                notPassed.add(item);
            }
        }
        return new FilteredData<>(passed, notPassed);
    }

    /**
     * Checks the given item against the filter.
     *
     * @param contentData ContentHolderInterface object
     * @return Returns True if the contentData passes the filter.
     */
    public abstract <T extends Content> boolean passesFilter(ContentHolderInterface<T> contentData);

    /**
     * Holds the two result lists as a pair; the getters return those same list objects, so changes
     * to them are seen by every holder of this instance.
     */
    public static final class FilteredData<T> {
        /**
         * first -> items that pass the filter
         * second -> items that do not pass the filter
         */
        private final Pair<List<T>, List<T>> data;

        FilteredData(final List<T> passedFilter, final List<T> notPassedFilter) {
            data = new Pair<>(passedFilter, notPassedFilter);
        }

        @NonNull
        public List<T> getPassedFilterItems() {
            return data.first;
        }

        @NonNull
        public List<T> getNotPassedFilterItems() {
            return data.second;
        }
    }
}
