/*
 * Reports the reading position of a fixed-layout book by treating the whole book as one chapter
 * whose pages are the viewer's spreads. Start and end percentages divide the spread index by the
 * spread count, so 10 spreads with spread 4 current give 0.4 and 0.5. Progress divides by count
 * minus one, giving 4/9 ≈ 0.444.
 */
package com.mirivio.android.reading.fixedlayout;

import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;

public class FLEPubLocationDelegate implements CurrentChapterLocationDelegate {

    private AbstractFLEPubViewer viewer;

    public FLEPubLocationDelegate(AbstractFLEPubViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public int getChapterCount() {
        return 1;
    }

    @Override
    public int getChapterNumber() {
        return 0;
    }

    @Override
    public double getCurrentPageStartPercentage() {
        return ((double)getCurrentPageNumber()) / getPageCount();
    }

    @Override
    public double getCurrentPageEndPercentage() {
        return ((double)(getCurrentPageNumber()+1)) / getPageCount();
    }

    @Override
    public double getProgress() {
        // A single spread would give 0/0, so it reports complete.
        if (getPageCount() == 1) {
            return 1.0;
        }
        return ((double)getCurrentPageNumber()) / (getPageCount() - 1.0);
    }

    @Override
    public double getBookProgress() {
        // Clamps progress into the range 0 to 1.
        return Math.min(Math.max(getProgress(), 0.0), 1.0);
    }

    @Override
    public int getPageCount() {
        return viewer.getSpreadCount();
    }

    @Override
    public int getCurrentPageNumber() {
        return viewer.getCurrentSpreadNumber();
    }
}
