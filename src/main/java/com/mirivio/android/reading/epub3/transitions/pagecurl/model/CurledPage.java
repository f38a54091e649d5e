package com.mirivio.android.reading.epub3.transitions.pagecurl.model;

import android.graphics.Bitmap;

/**
 * State of a curling page, shared between the UI thread and the GL thread: the two page images,
 * the curl axis (a line through the axis origin along the axis direction) and the radius, the
 * distance of the fold from the axis origin, measured at right angles to the axis.
 */
public class CurledPage {
    private Bitmap currentBitmap;
    private Bitmap nextBitmap;
    private boolean bitmapsChanged;
    private float axisOriginX;
    private float axisOriginY;
    private float axisX = 0f;
    private float axisY = 1f;
    private float radius;
    private boolean animationForward = true;
    private int washoutColor;

    public synchronized void setCurrentBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
        bitmapsChanged = true;
    }

    public synchronized void setNextBitmap(Bitmap bitmap) {
        nextBitmap = bitmap;
        bitmapsChanged = true;
    }

    public synchronized Bitmap getCurrentBitmap() {
        return currentBitmap;
    }

    public synchronized Bitmap getNextBitmap() {
        return nextBitmap;
    }

    /** Returns whether the bitmaps changed since the last call, and clears the flag. */
    public synchronized boolean takeBitmapsChanged() {
        boolean changed = bitmapsChanged;
        bitmapsChanged = false;
        return changed;
    }

    public synchronized void setAxisOrigin(float x, float y) {
        axisOriginX = x;
        axisOriginY = y;
    }

    public synchronized void setAxis(float x, float y) {
        axisX = x;
        axisY = y;
    }

    public synchronized void setRadius(float radius) {
        this.radius = radius;
    }

    public synchronized void setAnimationDirection(boolean forward) {
        animationForward = forward;
    }

    public synchronized void setWashoutColor(int color) {
        washoutColor = color;
    }

    public synchronized float getAxisOriginX() {
        return axisOriginX;
    }

    public synchronized float getAxisOriginY() {
        return axisOriginY;
    }

    public synchronized float getAxisX() {
        return axisX;
    }

    public synchronized float getAxisY() {
        return axisY;
    }

    public synchronized float getRadius() {
        return radius;
    }

    public synchronized boolean isAnimationForward() {
        return animationForward;
    }

    public synchronized int getWashoutColor() {
        return washoutColor;
    }

    public synchronized int getWidth() {
        return currentBitmap != null ? currentBitmap.getWidth() : 0;
    }

    public synchronized int getHeight() {
        return currentBitmap != null ? currentBitmap.getHeight() : 0;
    }
}
