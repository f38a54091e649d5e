/*
 * Gives the app one shared entry point for bookmark storage: a single eagerly created instance
 * that forwards saves, deletes and lookups to one BookmarkDbProvider built from the application
 * context.
 */
package com.mirivio.android.providers.BookmarkProvider;

import com.mirivio.android.Application;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class BookmarkProvider {

    /**
     * Created when the class loads, so Application.getContext() must already be available at that
     * point.
     */
    private static final BookmarkProvider PROVIDER = new BookmarkProvider();
    private final BookmarkDbProvider mDb;

    public static BookmarkProvider getInstance() {
        return PROVIDER;
    }

    private BookmarkProvider() {
        mDb = new BookmarkDbProvider(Application.getContext());
    }

    public void saveBookmark(Bookmark bookmark, boolean ignoreProgress) {
        if (bookmark != null) {
            if (ignoreProgress) {
                // A rebuilt bookmark with book progress 0.0 is saved instead, so the stored row
                // drops the progress value.
                bookmark = new BookmarkBuilder(bookmark).bookProgress(0.0).build();
            }
            mDb.saveBookmarks(bookmark);
        }
    }

    public void saveBookmarks(Collection<Bookmark> bookmarks) {
        if (bookmarks != null && !bookmarks.isEmpty()) {
            mDb.saveBookmarks(bookmarks.toArray(new Bookmark[bookmarks.size()]));
        }
    }

    public void deleteBookmark(String entitlementId) {
        mDb.deleteBookmark(entitlementId);
    }

    public List<Bookmark> getBookmarks(Collection<String> entitlementIds) {
        return mDb.getBookmarks(entitlementIds);
    }

    public Bookmark getBookmark(String entitlementId) {
        // Looks up one id through the list query and returns the first bookmark found, or null
        // when none matched.
        List<Bookmark> bookmarkList = mDb.getBookmarks(Collections.singleton(entitlementId));
        return bookmarkList.isEmpty() ? null : bookmarkList.get(0);
    }
}
