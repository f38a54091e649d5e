package com.mirivio.android.providers.api.onestore.responses.changes.readingstate;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;

/**
 * Reading status of an entitlement. The dates and the status are transient: StatusInfoAdapter
 * converts them to and from the JSON strings. A new StatusInfo has an Undefined status, which the
 * sync derives from the bookmark.
 */
public class StatusInfo {
    public transient Long mDateLastModified;
    public transient Long mLastTimeStartedReading;
    public transient Long mLastTimeFinished;
    public transient ReadingStatus mReadingStatus = ReadingStatus.Undefined;

    @SerializedName("TimesStartedReading")
    public int mTimesStartedReading;
}
