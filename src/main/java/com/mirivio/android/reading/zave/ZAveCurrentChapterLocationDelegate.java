/*
 * Reports the reading position in a ZAve viewer, forwarding counts and numbers to it and working
 * out fractions of the current article from the page number and page count.
 */
package com.mirivio.android.reading.zave;

import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;

/**
 * Chapters are the magazine's articles and pages the pages of the current article.
 */
public class ZAveCurrentChapterLocationDelegate implements CurrentChapterLocationDelegate {

    private final ZAveViewer viewer;

    public ZAveCurrentChapterLocationDelegate(ZAveViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public int getChapterCount() {
        return viewer.getChapterCount();
    }

    @Override
    public int getChapterNumber() {
        return viewer.getChapterNumber();
    }

    @Override
    public int getCurrentPageNumber() {
        return viewer.getPageNumber();
    }

    @Override
    public int getPageCount() {
        return viewer.getPageCount();
    }

    @Override
    public double getCurrentPageStartPercentage() {
        // Treats page numbers as zero-based: page 2 of 5 starts at 0.4 and, in the next method,
        // ends at 0.6.
        return ((double) getCurrentPageNumber()) / getPageCount();
    }

    @Override
    public double getCurrentPageEndPercentage() {
        return ((double) (getCurrentPageNumber() + 1)) / getPageCount();
    }

    @Override
    public double getProgress() {
        // A one-page article is read once it is shown.
        int count = getPageCount();
        // The last page reaches 1.0, for example page 4 of 5 gives 4 / 4.
        return count > 1 ? ((double) getCurrentPageNumber()) / (count - 1.0) : 1.0;
    }

    @Override
    public double getBookProgress() {
        // The viewer's value is clamped into the range 0 to 1.
        return Math.min(Math.max(viewer.getBookProgress(viewer.getPageReference()), 0.0), 1.0);
    }
}
