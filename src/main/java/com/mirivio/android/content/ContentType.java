/*
 * Enumerates the two content kinds, each paired with a numeric social content type code, with
 * lookups by name and by code that return null when nothing matches.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import java.io.Serializable;

public enum ContentType implements Serializable {
    Volume(6),
    Magazine(99);

    private int socialContentType;

    ContentType(int socialContentType) {
        this.socialContentType = socialContentType;
    }

    public int getSocialContentType() {
        return socialContentType;
    }

    public static ContentType safeValueOf(String string) {
        for (ContentType type : values()) {
            // The comparison is exact and case-sensitive, so "volume" in lower case, null or any
            // unknown name ends with null.
            if (TextUtils.equals(type.name(), string)) {
                return type;
            }
        }
        return null;
    }

    public static ContentType getBySocialContentType(int socialContentType) {
        for (ContentType type : ContentType.values()) {
            if (type.getSocialContentType() == socialContentType) {
                return type;
            }
        }
        return null;

    }

    /**
     * Null maps to an empty string instead of throwing.
     */
    public static String safeName(ContentType contentType) {
        return contentType == null ? "" : contentType.name();
    }
}
