package com.mirivio.android.util;

/**
 * Standard Base64 (RFC 2045 alphabet, padded, no line breaks).
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decode(String text) {
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
