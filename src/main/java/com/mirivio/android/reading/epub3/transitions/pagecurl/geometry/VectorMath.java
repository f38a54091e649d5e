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

    public static float dot(PointF a, PointF b) {
        return a.x * b.x + a.y * b.y;
    }

    /** Normalizes v in place; a zero vector is left as it is. */
    public static void normalize(PointF v) {
        float length = getLength(v);
        if (length != 0f) {
            v.set(v.x / length, v.y / length);
        }
    }
}
