/*
 * Exposes bitmaps under string keys through the SimpleMap interface. Every call passes straight to
 * an MRUCache created with the maximum entry count given at construction.
 */
package com.mirivio.android.util;

import android.graphics.Bitmap;

import com.mirivio.android.screens.home.SimpleMap;

/**
 * The most recently used cover bitmaps, by key.
 */
public class ImageCache implements SimpleMap<String, Bitmap> {

    private final MRUCache<String, Bitmap> bitmaps;

    public ImageCache(int maxEntries) {
        bitmaps = new MRUCache<String, Bitmap>(maxEntries);
    }

    @Override
    public boolean containsKey(String key) {
        return bitmaps.containsKey(key);
    }

    @Override
    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    @Override
    public Bitmap put(String key, Bitmap bitmap) {
        return bitmaps.put(key, bitmap);
    }

    public Bitmap remove(String key) {
        return bitmaps.remove(key);
    }

    public void clear() {
        bitmaps.clear();
    }
}
