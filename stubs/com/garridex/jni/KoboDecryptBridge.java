package com.garridex.jni;

/**
 * Stand-in for the native content-decryption library, which is not available here. It never
 * decrypts: every call fails, so protected content stays protected.
 */
public class KoboDecryptBridge {

    private KoboDecryptBridge() {
    }

    public static byte[] nativeDecryptContent(byte[] encryptedContent, byte[] key) {
        throw new UnsupportedOperationException("Content decryption is not available in this build");
    }
}
