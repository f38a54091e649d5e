package com.mirivio.android.reading.epub3.transitions.pagecurl.geometry;

import android.graphics.PointF;

/**
 * Small 2D vector helpers for the page curl.
 */
public final class VectorMath {

    private VectorMath() {
    }

    public static float getLength(PointF v) {
        return (float) Math.sqrt(v.x * v.x + v.y * v.y);
    }
}
