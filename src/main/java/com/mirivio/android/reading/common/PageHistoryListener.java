package com.mirivio.android.reading.common;

/**
 * Goes back to a page taken from the page history.
 */
public interface PageHistoryListener {
    void goToPage(PageReference pageReference);
}
