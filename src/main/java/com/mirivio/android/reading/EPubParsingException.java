package com.mirivio.android.reading;

/**
 * An EPub file or entry that can't be read.
 */
public class EPubParsingException extends RuntimeException {

    public EPubParsingException(String message) {
        super(message);
    }
}
