package com.mirivio.android.ir.search.stream;

/**
 * Character stream over a string with one character of look-ahead, for the query parser.
 */
public class CachedStream {
    private final String text;
    private int pos;

    public CachedStream(String text) {
        this.text = text == null ? "" : text;
    }

    /** The next character without consuming it, or -1 at the end. */
    public int peek() {
        return pos < text.length() ? text.charAt(pos) : -1;
    }

    /** Consumes and returns the next character, or -1 at the end. */
    public int next() {
        return pos < text.length() ? text.charAt(pos++) : -1;
    }

    public int position() {
        return pos;
    }
}
