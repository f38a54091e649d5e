/*
 * Pairs a content object with its entitlement, a bookmark, a mutable reading status and a priority
 * timestamp, and answers library questions from them. Entitlement flags such as preview, removed
 * or locked are read straight from the entitlement. Reading-state questions combine the bookmark
 * with the content's cloud bookmarking support. The static factory picks the Volume or Magazine
 * subclass, and these supply how a bookmark is reset and how a chapter is checked.
 */
package com.mirivio.android.content.library.item;

import android.support.annotation.Nullable;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.BookmarkHelper;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;

public abstract class LibraryItem<T extends Content> implements ContentHolderInterface<T> {

    private final T mContent;
    private final ReadableEntitlement mEntitlement;
    private Bookmark mBookmark;
    private ReadingStatus mReadingStatus;
    private long mPriorityTimestamp;

    /**
     * Returns null when content or entitlement is missing. A missing bookmark is replaced by an
     * empty one of the type matching the content, so later calls such as isBookmarked and
     * getProgress can read it without null checks. That empty bookmark is not valid, since its
     * date is 0 and it has no chapter. A missing timestamp becomes 0 for magazines and the current
     * standard date otherwise. Any content that is not a Volume is cast to Magazine.
     */
    @Nullable
    public static <K extends Content> LibraryItem<K> createLibraryItem(K content,
                                                                       ReadableEntitlement readableEntitlement,
                                                                       Bookmark bookmark, Long priorityTimestamp) {
        LibraryItem<K> item = null;
        if (content != null && readableEntitlement != null) {
            //Bookmark must never be null
            if (bookmark == null) {
                BookmarkType type = BookmarkType.fromContentType(content.getType());
                bookmark = new BookmarkBuilder(readableEntitlement.mId, type).build();
            }
            if (priorityTimestamp == null) {
                priorityTimestamp = content.getType() == ContentType.Magazine
                        ? 0L
                        : DateUtil.getStandardDate();
            }
            if (content instanceof Volume) {
                item = (LibraryItem<K>)new VolumeLibraryItem((Volume)content, readableEntitlement, bookmark, priorityTimestamp);
            } else {
                item = (LibraryItem<K>)new MagazineLibraryItem((Magazine)content, readableEntitlement, bookmark, priorityTimestamp);
            }
        }
        return item;
    }

    LibraryItem(T content, ReadableEntitlement entitlement, Bookmark bookmark, long priorityTimestamp) {
        mContent = content;
        mEntitlement = entitlement;
        mBookmark = bookmark;
        // Reading status starts as Undefined and changes only through setReadingStatus.
        mReadingStatus = ReadingStatus.Undefined;
        mPriorityTimestamp = priorityTimestamp;
    }

    @Override
    public T getContent() {
        return mContent;
    }

     public void setBookmark(Bookmark bookmark) {
        mBookmark = bookmark;
    }

    public Bookmark getBookmark() {
        return mBookmark;
    }

    public boolean isBookmarked() {
        return mBookmark.isValid();
    }

    /**
     * Handles check if LibraryItem is bookmarked and is not at first page. This is helper method. For
     * proper homescreen items filtering the best way is to use {@link #isImReadingItem} method
     *
     * @return true if openable && bookmarked && has set chapter number && is not first page
     */
    public boolean isBookmarkedNotAtFirstPage() {
        // Needs openable content, a valid bookmark and a chapter number other than null or -1. Any
        // chapter above 0 passes. In chapter 0 the position must be past the start, judged by the
        // tag for content with cloud bookmarking and by chapter progress otherwise. So chapter 0
        // with progress 0.0 fails, while progress 0.1 passes.
        return BookHelper.isOpenable(mContent.getId()) &&
                isBookmarked() &&
                mBookmark.getChapterNumber() != null &&
                mBookmark.getChapterNumber() != -1 &&
                (mBookmark.getChapterNumber() > 0 || (mContent.supportsCloudBookmarking() ?
                        !BookmarkHelper.isFirstTag(mContent.getType(), mBookmark.getTagId())
                        : mBookmark.getChapterProgress() != null && mBookmark.getChapterProgress() > 0.0));
    }

    /**
     * Test for if we can mark the item is closed
     *
     * @return true if item is reading && is not preview
     */
    public boolean canBeClosed() {
        return mReadingStatus.isReading() && !isPreview();
    }

    /**
     * Test for Home screen I'm Reading filter
     *
     * @return true if not preview && bookmarked past the first page
     */
    public boolean isImReadingItem() {
        return !isPreview() && isBookmarkedNotAtFirstPage();
    }

    public boolean isPreview() {
        return mEntitlement.isPreview();
    }

    public boolean isSubscriptionItem() {
        return mEntitlement.isSubscriptionItem();
    }

    public boolean isPurchased() {
        return mEntitlement.isPurchased();
    }

    public boolean isFree() {
        return mEntitlement.isFree();
    }

    public boolean isTransient() {
        return mEntitlement.mIsTransient;
    }

    public boolean isRemoved() {
        // A null flag counts as false, here and in isLocked.
        return mEntitlement.mIsRemoved != null && mEntitlement.mIsRemoved;
    }

    public boolean isLocked() {
        return mEntitlement.mIsLocked != null && mEntitlement.mIsLocked;
    }

    public ReadableEntitlementAccessibility getAccessibility() {
        return mEntitlement.mAccessibility;
    }

    public String getEntitlementId() {
        return mEntitlement.mId;
    }

    @Override
    public String getId() {
        return mContent.getId();
    }

    @Override
    public String getParentId() {
        return mContent.getParentId();
    }

    public boolean isInLibrary() {
        return mEntitlement.isInLibrary();
    }

    public void setReadingStatus(ReadingStatus readingStatus) {
        mReadingStatus = readingStatus;
    }

    public ReadingStatus getReadingStatus() {
        return mReadingStatus;
    }

    public long getPriorityTimestamp() {
        return mPriorityTimestamp;
    }

    public void setPriorityTimestamp(long priorityTimestamp) {
        mPriorityTimestamp = priorityTimestamp;
    }

    public double getProgress() {
        Bookmark bookmark = getBookmark();
        // A null book progress reads as 0, and the result is clamped to the range 0 to 1, so 1.3
        // gives 1.0 and -0.2 gives 0.0.
        return Math.min(Math.max(bookmark.getBookProgress() == null ? 0 : bookmark.getBookProgress(), 0), 1);
    }

    /**
     * Reset bookmark to the first page.
     * Reset a chapter to the first one with respect to content type.
     */
    public abstract void resetBookmarkToFirstPage();

    /**
     * Each subclass decides whether the stored bookmark sits in the given chapter.
     */
    public abstract boolean isChapterBookmarked(int chapter);
}
