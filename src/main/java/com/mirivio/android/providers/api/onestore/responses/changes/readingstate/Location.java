package com.mirivio.android.providers.api.onestore.responses.changes.readingstate;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.bookmark.BookmarkType;

/**
 * Where a bookmark points: Value is the span or location id, Source the chapter. The type is
 * transient: LocationAdapter converts it to and from the "Type" string.
 */
public class Location {
    public transient BookmarkType mType;

    @SerializedName("Value")
    public String mValue;

    @SerializedName("Source")
    public String mSource;
}
