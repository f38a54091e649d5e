package com.mirivio.android.providers.api.onestore.responses.changes.readingstate;

import com.google.gson.annotations.SerializedName;

/**
 * The reading position of an entitlement. Progress is in percent (0 to 100). The date is
 * transient: CurrentBookmarkAdapter converts it to and from the "LastModified" string.
 */
public class CurrentBookmark {
    public transient Long mDateLastModified;

    @SerializedName("ProgressPercent")
    public Double mProgressPercent;

    @SerializedName("ContentSourceProgressPercent")
    public Double mContentSourceProgressPercent;

    @SerializedName("Location")
    public Location mLocation;
}
