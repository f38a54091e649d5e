package com.mirivio.android.util;

/**
 * Addresses of the Japanese partner's member services.
 */
public final class RakutenHelper {

    private static final String ACCOUNT_CREATION_URI = "https://grp01.id.rakuten.co.jp/rms/nid/registfwd";

    private RakutenHelper() {
    }

    /**
     * Where a new member account is created (opened in the browser).
     */
    public static String getRakutenAcntCreationURI() {
        return ACCOUNT_CREATION_URI;
    }
}
