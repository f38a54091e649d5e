package com.mirivio.android.social.facebook;

/**
 * What a shared link points at, named in the link's "st" parameter.
 */
enum ShareType {
    AWARD("award"),
    CONTENT("content");

    private final String paramValue;

    ShareType(String paramValue) {
        this.paramValue = paramValue;
    }

    static String getShareTypeParamString(ShareType shareType) {
        return "&st=" + shareType.paramValue;
    }
}
