package com.mirivio.android.content.bookmark;

import android.support.annotation.NonNull;

import com.mirivio.android.content.ContentType;

/**
 * Enum with supported bookmark types
 */
public enum BookmarkType {
    KoboSpan, AFLocation;

    /**
     * Prepares {@link BookmarkType} from the content type: volumes use kobo spans, everything else
     * uses locations.
     */
    @NonNull
    public static BookmarkType fromContentType(@NonNull final ContentType contentType) {
        return contentType == ContentType.Volume ? BookmarkType.KoboSpan : BookmarkType.AFLocation;
    }
}
