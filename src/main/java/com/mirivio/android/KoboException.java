package com.mirivio.android;

/**
 * A checked failure of the app's own work (loading, decrypting, parsing content).
 */
public class KoboException extends RuntimeException {

    public KoboException(String message) {
        super(message);
    }

    public KoboException(String message, Throwable cause) {
        super(message, cause);
    }
}
