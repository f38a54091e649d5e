/*
 * Immutable holder of one light and one dark color int, constructible only within this package.
 */
package com.mirivio.android.views.prism;

public class PalettePair {

    private final int mLight;
    private final int mDark;

    PalettePair(int light, int dark) {
        mLight = light;
        mDark = dark;
    }

    public int getLight() {
        return mLight;
    }

    public int getDark() {
        return mDark;
    }
}
