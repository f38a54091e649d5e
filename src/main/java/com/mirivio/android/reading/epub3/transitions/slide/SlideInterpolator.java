package com.mirivio.android.reading.epub3.transitions.slide;

/**
 * Ease-out curve for the slide: value(t) = 1 - (1 - t)^2, and its inverse.
 */
public class SlideInterpolator {

    public float getValue(float time) {
        time = Math.max(0f, Math.min(1f, time));
        return 1f - (1f - time) * (1f - time);
    }

    public float getTime(float value) {
        value = Math.max(0f, Math.min(1f, value));
        return 1f - (float) Math.sqrt(1f - value);
    }
}
