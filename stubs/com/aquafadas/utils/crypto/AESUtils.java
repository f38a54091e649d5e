/*
 * Stand-in for the magazine engine's AES decryption (the engine is not served). DRM stays in
 * force: nothing is decrypted, and reading the returned stream fails.
 */
package com.aquafadas.utils.crypto;

import java.io.IOException;
import java.io.InputStream;

public class AESUtils {
    public static InputStream decryptFile(final InputStream encrypted, byte[] key) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("encrypted content cannot be read");
            }

            @Override
            public void close() throws IOException {
                encrypted.close();
            }
        };
    }
}
