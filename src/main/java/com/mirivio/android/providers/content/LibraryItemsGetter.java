/*
 * Builds LibraryItem objects for local Content by joining each item with data looked up per batch:
 * the entitlement for each content id, and the bookmark and reading status with its timestamp for
 * each entitlement id. The single-item and id-based entry points wrap their input and call the
 * batch method, so every path goes through buildLibraryItems. Items keep their input order, and
 * content without an in-library entitlement is dropped unless includeNonLibrary is true.
 */
package com.mirivio.android.providers.content;

import android.util.Pair;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Func1;

final class LibraryItemsGetter {
    static LibraryItem<Content> getLibraryItem(String contentId, boolean includeNonLibrary) {
        // A null from getLocalContent yields null here.
        return getLibraryItem(SaxLiveContentProvider.getInstance().getLocalContent(contentId, includeNonLibrary), includeNonLibrary);
    }

    static <T extends Content> LibraryItem<T> getLibraryItem(T content, boolean includeNonLibrary) {
        LibraryItem<T> libItem = null;
        if (content != null) {
            // The single content is run through the batch path, so an empty result, meaning the
            // content was filtered out, gives null.
            List<LibraryItem<T>> libItems = getLibraryItems(Collections.singletonList(content), includeNonLibrary);
            if (!libItems.isEmpty()) {
                libItem = libItems.get(0);
            }
        }
        return libItem;
    }

    static List<LibraryItem<Content>> getLibraryItemsByContentId(Collection<String> contentIds) {
        return getLibraryItems(SaxLiveContentProvider.getInstance().getLocalContents(contentIds));
    }

    static <T extends Content> List<LibraryItem<T>> getLibraryItems(Collection<T> contents) {
        // Defaults to returning library-only items.
        return getLibraryItems(contents, false);
    }

    static <T extends Content> List<LibraryItem<T>> getLibraryItems(Collection<T> contents, boolean includeNonLibrary) {
        List<LibraryItem<T>> localItems;
        if (contents == null || contents.isEmpty()) {
            // Null or empty input returns a new empty list without touching the databases.
            localItems = new ArrayList<>(0);
        } else {
            Collection<String> contentIds = Helper.map(contents, new Func1<T, String>() {
                @Override
                public String call(T content) {
                    return content.getId();
                }
            });
            // Each provider is called once for the whole batch rather than once per content.
            Collection<String> entitlementIds = EntitlementsDbProvider.getInstance().getEntitlementIds(contentIds);
            Map<String, ReadableEntitlement> entitlementsForContentIds = EntitlementsDbProvider.getInstance().getEntitlementsByContentIds(contentIds);
            // The bookmark and reading-status maps are keyed by entitlement id, not content id, so
            // buildLibraryItems has to go through the entitlement to reach them.
            Map<String, Bookmark> bookmarks = getBookmarksMap(entitlementIds);
            Map<String, Pair<ReadingStatus, Long>> readingStatusesAndTimestamps = ReadingStateDbProvider.getInstance().getReadingStatusesAndPriorityTimestamps(entitlementIds);
            localItems = buildLibraryItems(contents, entitlementsForContentIds, bookmarks, readingStatusesAndTimestamps, includeNonLibrary);
        }
        return localItems;
    }

    private static <T extends Content> List<LibraryItem<T>> buildLibraryItems(Collection<T> contents, Map<String, ReadableEntitlement> contentIdsToEntitlements, Map<String, Bookmark> entitlementIdsToBookmarks, Map<String, Pair<ReadingStatus, Long>> entitlementIdsToReadingStatuses, boolean includeNonLibrary) {
        List<LibraryItem<T>> libraryItems = new ArrayList<>(contents.size());
        for (T content : contents) {
            ReadableEntitlement entitlement = contentIdsToEntitlements.get(content.getId());
            Bookmark bookmark = null;
            if (entitlement != null) {
                bookmark = entitlementIdsToBookmarks.get(entitlement.mId);
            }
            Pair<ReadingStatus, Long> readingStatusAndTimestamp = null;
            if (entitlement != null) {
                readingStatusAndTimestamp = entitlementIdsToReadingStatuses.get(entitlement.mId);
            }
            // Content with no entitlement or no stored status gets ReadingStatus.Undefined and a
            // null timestamp.
            ReadingStatus readingStatus = ReadingStatus.Undefined;
            if (readingStatusAndTimestamp != null) {
                readingStatus = readingStatusAndTimestamp.first;
            }
            LibraryItem<T> libItem = LibraryItem.createLibraryItem(content, entitlement, bookmark, readingStatusAndTimestamp != null ? readingStatusAndTimestamp.second : null);
            // With includeNonLibrary true, every non-null item is kept. Otherwise the entitlement
            // must report isInLibrary.
            if (libItem != null && (includeNonLibrary || entitlement.isInLibrary())) {
                libItem.setReadingStatus(readingStatus);
                libraryItems.add(libItem);
            }
        }
        return libraryItems;
    }

    private static Map<String, Bookmark> getBookmarksMap(Collection<String> entitlementIds) {
        Map<String, Bookmark> mappedBookmarks = new HashMap<>(entitlementIds.size());
        for (Bookmark bookmark : BookmarkProvider.getInstance().getBookmarks(entitlementIds)) {
            // If two bookmarks share an entitlement id, the later one from getBookmarks replaces
            // the earlier one.
            mappedBookmarks.put(bookmark.getEntitlementId(), bookmark);
        }
        return mappedBookmarks;
    }
}
