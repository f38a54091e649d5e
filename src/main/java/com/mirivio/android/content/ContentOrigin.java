/*
 * Records where a piece of content came from and answers capability questions for it. Each
 * predicate compares against a single constant, so KOBO alone gets NCX ordering, previews,
 * resumable downloads, spans and related items, while SIDE_LOADED alone is kept out of the cloud
 * library and rating.
 */
package com.mirivio.android.content;

import com.mirivio.android.helpers.DemoHelper;

public enum ContentOrigin {
    KOBO,
    SIDE_LOADED,    // Side loaded by user onto the device
    INTERNET_ARCHIVE;

    public boolean shouldTrustNCXOrdering() {
        return this == KOBO;
    }

    public boolean canBeInCloudLibrary() {
        return this != SIDE_LOADED;
    }

    public boolean needsEpubLibraryBadge() {
        return this != KOBO && !DemoHelper.isDemoVersion();
    }

    public boolean canBePreviewed() {
        return this == KOBO;
    }

    public boolean canBeRated() {
        return this != SIDE_LOADED;
    }

    public boolean supportsResumingPartialDownloads() {
        return this == KOBO;
    }

    public boolean hasKoboSpans() {
        return this == KOBO;
    }

    public boolean canGetRelatedReadingItems() {
        return this == KOBO;
    }

    /**
     * Returns the ordinal, so reordering the constants changes the returned numbers; null is
     * treated as KOBO.
     */
    public static int toInt(ContentOrigin origin) {
        if (origin == null) origin = KOBO;
        return origin.ordinal();
    }

    /**
     * An unknown value, such as 7, falls back to KOBO instead of failing.
     */
    public static ContentOrigin fromInt(int value) {
        for (ContentOrigin type : values()) {
            if (type.ordinal() == value) {
                return type;
            }
        }
        return KOBO;
    }
}
