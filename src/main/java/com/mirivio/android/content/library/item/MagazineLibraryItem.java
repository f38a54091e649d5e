package com.mirivio.android.content.library.item;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;

class MagazineLibraryItem extends LibraryItem<Magazine> {

    MagazineLibraryItem(Magazine content, ReadableEntitlement entitlement, Bookmark bookmark, long priorityTimestamp) {
        super(content, entitlement, bookmark, priorityTimestamp);
    }

    /**
     * A magazine starts on its first page: chapter 0 with the magazine's first tag.
     */
    @Override
    public void resetBookmarkToFirstPage() {
        Bookmark oldBookmark = getBookmark();
        Bookmark bookmark = new BookmarkBuilder(oldBookmark.getEntitlementId(), oldBookmark.getType())
                .chapterPath("")
                .tagId("-1,")
                .chapterNumber(0)
                .date(DateUtil.getStandardDate())
                .build();
        setBookmark(bookmark);
    }

    @Override
    public boolean isChapterBookmarked(int chapter) {
        return isBookmarked() &&
                getBookmark().getChapterNumber() != null &&
                getBookmark().getChapterNumber() == chapter;
    }
}
