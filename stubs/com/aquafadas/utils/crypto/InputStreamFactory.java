/*
 * Stand-in for the magazine engine's file access (the engine is not served). Files of a magazine
 * that has a key are encrypted, and this stand-in does not decrypt them: reading one fails.
 */
package com.aquafadas.utils.crypto;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamFactory {
    private static InputStreamFactory instance;

    private final String key;

    private InputStreamFactory(String key) {
        this.key = key;
    }

    public static synchronized InputStreamFactory getInstance(String path, String key) {
        instance = new InputStreamFactory(key);
        return instance;
    }

    public static synchronized InputStreamFactory getInstance() {
        if (instance == null) {
            instance = new InputStreamFactory(null);
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    /**
     * Null when the file can't be opened (the callers decode null as no image).
     */
    public InputStream createImageInputStream(String path) {
        try {
            if (key != null) {
                return AESUtils.decryptFile(new FileInputStream(path), null);
            }
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
