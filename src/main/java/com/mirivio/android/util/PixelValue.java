/*
 * Holds a fixed pixel count. Subclasses override get to work out the count on each call.
 */
package com.mirivio.android.util;

/**
 * A size in pixels.
 */
public class PixelValue {

    public static final PixelValue ZERO = new PixelValue(0);

    private final int pixels;

    public PixelValue(int pixels) {
        this.pixels = pixels;
    }

    public int get() {
        return pixels;
    }
}
