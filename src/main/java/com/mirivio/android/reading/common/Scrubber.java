package com.mirivio.android.reading.common;

/**
 * A control that shows, and lets the reader pick, a place in the book.
 */
public interface Scrubber {
    void setToPage(PageReference position);
}
