/*
 * Moves one entitlement's reading state between three forms: the server JSON read by Gson, a
 * Reading_States database row, and a Bookmark. toContentValues writes a row.
 * fromContentValuesAndBookmark rebuilds a state from a row plus an optional bookmark for upload.
 * buildBookmark turns the state's current position back into a Bookmark. Bookmark progress is a
 * fraction while this state holds a percent, so the conversions multiply or divide by 100.
 */
package com.mirivio.android.providers.api.onestore.responses.changes.readingstate;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.common.base.Enums;
import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.util.ContentValuesHelper;

/**
 * Reading state of one entitlement, as synced with the server and kept in Reading_States. The
 * priority timestamp is transient: ReadingStateAdapter converts it to and from the
 * "PriorityTimestamp" string. States read from the server count as synced.
 */
public class ReadingState {

    @SerializedName("EntitlementId")
    public String mEntitlementId;

    @SerializedName("StatusInfo")
    public StatusInfo mStatusInfo;

    @SerializedName("CurrentBookmark")
    public CurrentBookmark mCurrentBookmark;

    public transient long mPriorityTimestamp;
    public transient boolean mIsSynced;

    /**
     * The current bookmark is not part of the row; only the entitlement id, the status fields, the
     * priority timestamp and the sync flag are written.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        ContentValuesHelper.put(cv, "EntitlementId", mEntitlementId);
        // Without a StatusInfo, the status columns are left out of the values entirely rather than
        // written.
        if (mStatusInfo != null) {
            // The status is stored by constant name, which fromContentValuesAndBookmark reads back
            // through Enums.getIfPresent.
            ContentValuesHelper.put(cv, "ReadingStatus", mStatusInfo.mReadingStatus != null ? mStatusInfo.mReadingStatus.toString() : null);
            cv.put("TimesStartedReading", mStatusInfo.mTimesStartedReading);
            ContentValuesHelper.put(cv, "StatusLastModified", mStatusInfo.mDateLastModified);
            ContentValuesHelper.put(cv, "LastTimeStartedReading", mStatusInfo.mLastTimeStartedReading);
            ContentValuesHelper.put(cv, "LastTimeFinished", mStatusInfo.mLastTimeFinished);
        }
        // The priority timestamp and the sync flag are written even when there is no StatusInfo.
        cv.put("PriorityTimestamp", mPriorityTimestamp);
        cv.put("IsSynced", mIsSynced);
        return cv;
    }

    /**
     * Builds a state from a Reading_States row. The bookmark, when given, becomes its current
     * bookmark, so the state can be sent with the reading position.
     */
    public static ReadingState fromContentValuesAndBookmark(ContentValues cv, Bookmark bookmark) {
        ReadingState state = new ReadingState();
        state.mEntitlementId = ContentValuesHelper.getAsString(cv, "EntitlementId");
        state.mPriorityTimestamp = ContentValuesHelper.getAsLong(cv, "PriorityTimestamp", 0);
        state.mIsSynced = ContentValuesHelper.getAsBoolean(cv, "IsSynced");

        StatusInfo statusInfo = new StatusInfo();
        // A missing status, or a name that is not a ReadingStatus constant, becomes Undefined
        // instead of failing.
        statusInfo.mReadingStatus = Enums.getIfPresent(ReadingStatus.class, ContentValuesHelper.getAsString(cv, "ReadingStatus", "")).or(ReadingStatus.Undefined);
        statusInfo.mTimesStartedReading = ContentValuesHelper.getAsInteger(cv, "TimesStartedReading", 0);
        // cv.getAsLong is used directly, so a missing date column stays null instead of taking a
        // default value.
        statusInfo.mDateLastModified = cv.getAsLong("StatusLastModified");
        statusInfo.mLastTimeStartedReading = cv.getAsLong("LastTimeStartedReading");
        statusInfo.mLastTimeFinished = cv.getAsLong("LastTimeFinished");
        state.mStatusInfo = statusInfo;

        if (bookmark != null) {
            Location location = new Location();
            location.mType = bookmark.getType();
            location.mValue = bookmark.getTagId();
            location.mSource = bookmark.getChapterPath();

            CurrentBookmark currentBookmark = new CurrentBookmark();
            currentBookmark.mLocation = location;
            currentBookmark.mDateLastModified = bookmark.getDate();
            // Turns the bookmark's fraction into the server's percent: a book progress of 0.25
            // becomes 25.0.
            currentBookmark.mProgressPercent = bookmark.getBookProgress() == null ? null : bookmark.getBookProgress() * 100;
            currentBookmark.mContentSourceProgressPercent = bookmark.getChapterProgress() == null ? null : bookmark.getChapterProgress() * 100;
            state.mCurrentBookmark = currentBookmark;
        }
        return state;
    }

    /**
     * The bookmark of the current position, or null when the state has no location or no
     * entitlement id.
     */
    public Bookmark buildBookmark() {
        // TextUtils.isEmpty rejects both a null id and an empty one.
        if (TextUtils.isEmpty(mEntitlementId) || mCurrentBookmark == null || mCurrentBookmark.mLocation == null) {
            return null;
        }
        Location location = mCurrentBookmark.mLocation;
        // A location without a type is treated as KoboSpan. Percentages go back to fractions, so
        // 25.0 becomes 0.25, and a missing date becomes 0.
        return new BookmarkBuilder(mEntitlementId, location.mType == null ? BookmarkType.KoboSpan : location.mType)
                .chapterPath(location.mSource)
                .tagId(location.mValue)
                .bookProgress(mCurrentBookmark.mProgressPercent == null ? null : mCurrentBookmark.mProgressPercent / 100)
                .chapterProgress(mCurrentBookmark.mContentSourceProgressPercent == null ? null : mCurrentBookmark.mContentSourceProgressPercent / 100)
                .date(mCurrentBookmark.mDateLastModified == null ? 0 : mCurrentBookmark.mDateLastModified)
                .build();
    }
}
