/*
 * Reads the stream in 8192-byte chunks into an MD5 digest until read returns no bytes, then writes
 * the 16-byte result as two hex digits per byte, 32 characters in all. The stream is not closed
 * here.
 */
package com.mirivio.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest of a stream, as lowercase hexadecimal.
 */
public final class MD5Checksum {

    private MD5Checksum() {
    }

    public static String getMD5Checksum(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // The mask turns the signed byte into 0..255, so byte -1 gives 255 and prints "ff",
            // and byte 10 prints "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
