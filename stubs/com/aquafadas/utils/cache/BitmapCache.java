/*
 * Stand-in for the magazine engine's bitmap cache (the engine is not served): the reader view of
 * the stand-in keeps one page bitmap itself, so there is nothing to hold here.
 */
package com.aquafadas.utils.cache;

import android.content.Context;

public class BitmapCache {
    private static final BitmapCache INSTANCE = new BitmapCache();

    public static BitmapCache getInstance(Context context) {
        return INSTANCE;
    }

    public void clear() {
    }
}
