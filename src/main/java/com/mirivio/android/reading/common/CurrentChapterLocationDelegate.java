package com.mirivio.android.reading.common;

/**
 * Where a viewer is: chapter, page of the chapter, and progress through chapter and book.
 */
public interface CurrentChapterLocationDelegate {
    int getChapterCount();

    int getChapterNumber();

    int getCurrentPageNumber();

    int getPageCount();

    double getCurrentPageStartPercentage();

    double getCurrentPageEndPercentage();

    /** @return progress through the current chapter, 0 to 1. */
    double getProgress();

    /** @return progress through the book, 0 to 1. */
    double getBookProgress();
}
