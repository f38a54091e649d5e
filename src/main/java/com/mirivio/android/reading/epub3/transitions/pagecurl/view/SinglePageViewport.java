package com.mirivio.android.reading.epub3.transitions.pagecurl.view;

/**
 * One page filling the screen, bound at its left edge (right edge when reversed).
 */
public class SinglePageViewport extends Viewport {

    @Override
    public int getWidth() {
        return screenWidth;
    }

    @Override
    public boolean isDoublePage() {
        return false;
    }

    @Override
    protected float getSpineX() {
        return reversed ? screenWidth : 0;
    }
}
