package com.mirivio.android.content.bookmark;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * Class represents EPub container location. This location can be a content location in the form of chapter path
 * or a range in the form of tag.
 * Both location and range have associated book progress location which is part of the entire book content progress.
 */
public final class Bookmark implements Serializable {

    private static final long serialVersionUID = 1136132567408585952L;

    @NonNull
    private final String mEntitlementId;
    @NonNull
    private final String mChapterPath;
    @NonNull
    private final String mTagId;
    @Nullable
    private final Double mBookProgress;
    private final long mDate;
    @Nullable
    private final Double mChapterProgress;
    @Nullable
    private final Integer mChapterNumber;
    @NonNull
    private final String mChapterAnchor;
    @NonNull
    private final BookmarkType mType;

    Bookmark(@NonNull BookmarkBuilder builder) {
        mEntitlementId = builder.mEntitlementId;
        mChapterPath = builder.mChapterPath;
        mTagId = builder.mTagId;
        mBookProgress = builder.mBookProgress;
        mDate = builder.mDate;
        mChapterProgress = builder.mChapterProgress;
        mChapterNumber = builder.mChapterNumber;
        mChapterAnchor = builder.mChapterAnchor;
        mType = builder.mType;
    }

    @NonNull
    public String getEntitlementId() {
        return mEntitlementId;
    }

    @NonNull
    public String getChapterPath() {
        return mChapterPath;
    }

    @NonNull
    public String getTagId() {
        return mTagId;
    }

    @NonNull
    public String getChapterAnchor() {
        return mChapterAnchor;
    }

    @Nullable
    public Double getBookProgress() {
        return mBookProgress;
    }

    public long getDate() {
        return mDate;
    }

    @Nullable
    public Double getChapterProgress() {
        return mChapterProgress;
    }

    @Nullable
    public Integer getChapterNumber() {
        return mChapterNumber;
    }

    @NonNull
    public BookmarkType getType() {
        return mType;
    }

    /**
     * Check if bookmark is not at start of container.
     * Test checks whether a chapter is set (chapter path or non-negative chapter number)
     * and whether a position inside it is set (tag Id or non-negative chapter progress).
     * @return true if this bookmark is not pointing to the start of the book
     */
    public boolean notAtStart() {
        return ((!mChapterPath.isEmpty() || (mChapterNumber != null && mChapterNumber >= 0)) &&
                (!mTagId.isEmpty() || (mChapterProgress != null && mChapterProgress >= 0.0)));
    }

    public boolean isValid() {
        return (!mEntitlementId.isEmpty() && mDate != 0 && notAtStart());
    }

    /**
     * @return true if this bookmark points to same place as the supplied bookmark.
     */
    public boolean pointsToSamePlace(Bookmark supplied) {
        return TextUtils.equals(mEntitlementId, supplied.mEntitlementId) &&
                TextUtils.equals(mChapterPath, supplied.mChapterPath) &&
                TextUtils.equals(mTagId, supplied.mTagId) &&
                (!mChapterPath.isEmpty() || sameValue(mChapterNumber, supplied.mChapterNumber)) &&
                (!mTagId.isEmpty() || sameValue(mChapterProgress, supplied.mChapterProgress));
    }

    private static boolean sameValue(@Nullable Object first, @Nullable Object second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public String toString() {
        return mEntitlementId + ":" + mChapterPath + ":" + mTagId;
    }

}
