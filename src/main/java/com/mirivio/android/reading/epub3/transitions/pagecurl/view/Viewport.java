package com.mirivio.android.reading.epub3.transitions.pagecurl.view;

import android.graphics.PointF;

/**
 * Maps the screen onto the world space of the curling page. In world space the page's bound
 * edge (the spine) is at x = 0 and the page runs to x = getWidth(); y is the screen's y.
 * Reversed viewports mirror x, for pages that turn the other way.
 */
public abstract class Viewport {
    protected int screenWidth;
    protected int screenHeight;
    protected boolean reversed;

    public void setSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    /** @return the width of the turning page. */
    public abstract int getWidth();

    public int getHeight() {
        return screenHeight;
    }

    public abstract boolean isDoublePage();

    /** Screen x of the spine. */
    protected abstract float getSpineX();

    public void transformPointToWorldSpace(PointF point) {
        point.x = reversed ? getSpineX() - point.x : point.x - getSpineX();
    }

    public float worldToScreenX(float x) {
        return reversed ? getSpineX() - x : getSpineX() + x;
    }
}
