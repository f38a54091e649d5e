/*
 * A volume-specific library item that can move its bookmark to the start of the first chapter and
 * can test which chapter the bookmark points to.
 */
package com.mirivio.android.content.library.item;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.util.EPubUtil;

class VolumeLibraryItem extends LibraryItem<Volume> {

    VolumeLibraryItem(Volume content, ReadableEntitlement entitlement, Bookmark bookmark, long priorityTimestamp) {
        super(content, entitlement, bookmark, priorityTimestamp);
    }

    /**
     * Replaces the bookmark with a new one at chapter 0, with the content path of the first
     * chapter in reading order and the current date; progress and anchor fall back to the builder
     * defaults. Without cloud bookmarking the tag stays empty and chapter progress is -1, so the
     * new bookmark is not valid. With cloud bookmarking, the fixed tag lets it pass the position
     * check.
     */
    @Override
    public void resetBookmarkToFirstPage() {
        String tag = "";
        if (getContent().supportsCloudBookmarking()) {
            tag = "kobo.1.1";
        }

        TOCItemList toc = getContent().getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        String path = toc.isEmpty() ? "" : toc.getEPubItem(0).getFullPath();
        if (!TextUtils.isEmpty(path)) {
            path = EPubUtil.getInstance().getChapterContentPathFromFullPath(path, getContent().getId());
        }

        Bookmark oldBookmark = getBookmark();
        Bookmark bookmark = new BookmarkBuilder(oldBookmark.getEntitlementId(), oldBookmark.getType())
                .chapterPath(path)
                .tagId(tag)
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
