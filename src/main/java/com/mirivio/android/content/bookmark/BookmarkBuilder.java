/*
 * Collects bookmark fields through chained setters and hands itself to the package-private
 * Bookmark constructor in build(). The entitlement id and type are fixed at construction. They are
 * either taken from an existing bookmark or checked for emptiness, while every other field starts
 * at an unset default until a setter replaces it.
 */
package com.mirivio.android.content.bookmark;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Builder class to construct {@link Bookmark}.
 **/
public final class BookmarkBuilder {

    @NonNull
    final String mEntitlementId;
    @NonNull
    final BookmarkType mType;
    @NonNull
    String mChapterPath = "";
    @NonNull
    String mTagId = "";
    @Nullable
    Double mBookProgress;
    long mDate;
    /**
     * Chapter progress and chapter number default to -1, which Bookmark.notAtStart treats as
     * unset. With the empty path and tag and a zero date as well, a bookmark built with no setters
     * gives isValid() false.
     */
    @Nullable
    Double mChapterProgress = -1.0D;
    @Nullable
    Integer mChapterNumber = -1;
    @NonNull
    String mChapterAnchor = "";

    /**
     * Copies each field of an existing bookmark through the setters, so a caller can change only a
     * few of them and build a new instance.
     */
    public BookmarkBuilder(@NonNull Bookmark bookmark) {
        mEntitlementId = bookmark.getEntitlementId();
        mType = bookmark.getType();
        chapterPath(bookmark.getChapterPath());
        tagId(bookmark.getTagId());
        bookProgress(bookmark.getBookProgress());
        date(bookmark.getDate());
        chapterProgress(bookmark.getChapterProgress());
        chapterNumber(bookmark.getChapterNumber());
        chapterAnchor(bookmark.getChapterAnchor());
    }

    public BookmarkBuilder(@NonNull String entitlementId, @NonNull BookmarkType type) {
        validateEntitlementId(entitlementId);
        mEntitlementId = entitlementId;
        mType = type;
    }

    @NonNull
    public BookmarkBuilder chapterPath(@Nullable String chapterPath) {
        // A null path keeps the current value, so the field stays non-null; the tag and anchor
        // setters work the same way, whereas the numeric setters store null as given.
        if (chapterPath != null) {
            mChapterPath = chapterPath;
        }
        return this;
    }

    @NonNull
    public BookmarkBuilder tagId(@Nullable String tagId) {
        if (tagId != null) {
            mTagId = tagId;
        }
        return this;
    }

    @NonNull
    public BookmarkBuilder bookProgress(@Nullable Double bookProgress) {
        mBookProgress = bookProgress;
        return this;
    }

    @NonNull
    public BookmarkBuilder date(long date) {
        mDate = date;
        return this;
    }

    @NonNull
    public BookmarkBuilder chapterProgress(@Nullable Double chapterProgress) {
        mChapterProgress = chapterProgress;
        return this;
    }

    @NonNull
    public BookmarkBuilder chapterNumber(@Nullable Integer chapterNumber) {
        mChapterNumber = chapterNumber;
        return this;
    }

    @NonNull
    public BookmarkBuilder chapterAnchor(@Nullable String chapterAnchor) {
        if (chapterAnchor != null) {
            mChapterAnchor = chapterAnchor;
        }
        return this;
    }

    @NonNull
    public Bookmark build() {
        return new Bookmark(this);
    }

    private void validateEntitlementId(@NonNull String entitlementId) {
        if (entitlementId.isEmpty()) {
            throw new IllegalArgumentException("Bookmark's entitlement id cannot be empty");
        }
    }
}
