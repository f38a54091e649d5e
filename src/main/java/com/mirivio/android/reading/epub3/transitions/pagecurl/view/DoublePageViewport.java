package com.mirivio.android.reading.epub3.transitions.pagecurl.view;

/**
 * Two pages side by side with the spine in the middle; the right page turns (the left one when
 * reversed).
 */
public class DoublePageViewport extends Viewport {

    @Override
    public int getWidth() {
        return screenWidth / 2;
    }

    @Override
    public boolean isDoublePage() {
        return true;
    }

    @Override
    protected float getSpineX() {
        return screenWidth / 2f;
    }
}
