package com.mirivio.android.util;

import android.graphics.Bitmap;

/**
 * The most recently used cover bitmaps, by key.
 */
public class ImageCache {

    private final MRUCache<String, Bitmap> bitmaps;

    public ImageCache(int maxEntries) {
        bitmaps = new MRUCache<String, Bitmap>(maxEntries);
    }

    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public Bitmap remove(String key) {
        return bitmaps.remove(key);
    }

    public void clear() {
        bitmaps.clear();
    }
}
