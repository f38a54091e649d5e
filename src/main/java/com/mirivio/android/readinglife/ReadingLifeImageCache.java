package com.mirivio.android.readinglife;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Keeps the award badges drawn for the reading life screens, up to a quarter of the memory the
 * process may use.
 */
public class ReadingLifeImageCache {

    public static final ReadingLifeImageCache INSTANCE = new ReadingLifeImageCache();

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 4)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private ReadingLifeImageCache() {
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void clear() {
        cache.evictAll();
    }
}
