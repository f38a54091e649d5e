package com.mirivio.android.reading.fixedlayout;

/**
 * Sizes of a fixed-layout spread, in the book's viewport pixels: one page frame, the margins
 * that fit the spread to the screen's shape, and the totals they give.
 */
public class ViewportMetrics {
    public int frameViewportWidth;
    public int frameViewportHeight;
    public int horizontalMargin;
    public int verticalMargin;
    private boolean doublePageSkeleton;

    public void setDoublePageSkeleton(boolean doublePageSkeleton) {
        this.doublePageSkeleton = doublePageSkeleton;
    }

    /** Width of the pages shown: one frame, or two side by side. */
    public int getContentWidth() {
        return doublePageSkeleton ? frameViewportWidth * 2 : frameViewportWidth;
    }

    public int getContentHeight() {
        return frameViewportHeight;
    }

    public int getTotalWidth() {
        return getContentWidth() + 2 * horizontalMargin;
    }

    public int getTotalHeight() {
        return getContentHeight() + 2 * verticalMargin;
    }
}
