/*
 * Builds a reading-position bookmark from the reader's current location and attaches it to the
 * library item. It then persists it in two background steps: the item's priority timestamp goes to
 * the reading-state database on the RxJava io scheduler, and the bookmark goes through the
 * bookmark provider on the caller's executor. A separate check tells whether a tag identifier is
 * the first tag for a content type. The class holds no state.
 */
package com.mirivio.android.helpers;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.util.RxHelper;

import java.util.concurrent.ExecutorService;

import rx.Completable;
import rx.schedulers.Schedulers;

public final class BookmarkHelper {

    private static final String TAG = BookmarkHelper.class.getSimpleName();

    /**
     * Magazines compare against one fixed identifier and every other content type against another;
     * a null tagIdentifier gives false because equals is called on the literal.
     */
    public static boolean isFirstTag(ContentType contentType, String tagIdentifier) {
        if (contentType == ContentType.Magazine) {
            return "-1,".equals(tagIdentifier);
        }
        return "kobo.1.1".equals(tagIdentifier);
    }

    private BookmarkHelper() {
    }

    public static <T extends Content> void updateLocalBookmark(ExecutorService executor, final LibraryItem<T> libraryItem, final String chapterFileName, final String tagIdentifier, final double percentageRead, final double tagPercentageRead, final int tagNum, final String anchorHref) {
        final long timestamp = DateUtil.getStandardDate();

        // Preview items record a book progress of 0.0 whatever is passed, so 42.5 on a preview is
        // stored as 0.0; chapter progress is kept as given.
        Bookmark bookmark = new BookmarkBuilder(libraryItem.getEntitlementId(), BookmarkType.fromContentType(libraryItem.getContent().getType()))
                .chapterPath(chapterFileName)
                .tagId(tagIdentifier)
                .bookProgress(libraryItem.isPreview() ? 0.0d : percentageRead)
                .chapterProgress(tagPercentageRead)
                .chapterNumber(tagNum)
                .date(timestamp)
                .chapterAnchor(anchorHref)
                .build();

        // A bookmark whose notAtStart() is false is logged and dropped before the item or any
        // storage is touched.
        if (!bookmark.notAtStart()){
            Log.e(TAG, "updateLocalBookmark: The bookmark is not valid. Will not be saved.");
            return;
        }

        libraryItem.setBookmark(bookmark);
        libraryItem.setPriorityTimestamp(timestamp);

        // The priority timestamp written here is the same value used as the bookmark date.
        Completable.fromAction(() -> ReadingStateDbProvider.getInstance().updatePriorityTimestamp(libraryItem.getEntitlementId(), timestamp))
                .subscribeOn(Schedulers.io())
                .subscribe(RxHelper.emptySafeSubscriber(TAG, "Error saving bookmark to db"));

        // With a null or shut-down executor the bookmark is not saved by the provider, though the
        // timestamp write above still runs. The task reads libraryItem.getBookmark() when it runs,
        // so it saves whatever bookmark the item holds at that moment.
        if (executor != null && !executor.isShutdown()) {
            executor.submit(() -> BookmarkProvider.getInstance().saveBookmark(libraryItem.getBookmark(), libraryItem.isPreview()));
        }
    }
}
