/*
 * Binds image views to image paths served by a BitmapCache and registers itself as that cache's
 * listener at construction. setImage records which path each view wants, then shows a preloaded
 * bitmap at once or a placeholder while the cache loads the image. The cache later calls back by
 * path to fill views, reset them to the placeholder, or ask whether any view still wants a path.
 * The view-to-path map is locked on each access.
 */
package com.mirivio.android.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from a BitmapCache in image views: a placeholder while an image loads, the image
 * once the cache has it (if the view still wants that image).
 */
public class AsyncBitmapLoader implements BitmapCache.ImageReadyListener {

    private final BitmapCache cache;
    /**
     * Weak keys let a discarded view drop out without an explicit removal. A view asked for a new
     * path replaces its old entry, so only its latest request is matched.
     */
    private final Map<ImageView, String> wantedPaths = new WeakHashMap<ImageView, String>();
    private Drawable placeholder;

    public AsyncBitmapLoader(BitmapCache cache) {
        this.cache = cache;
        cache.setImageReadyListener(this);
    }

    public void setPlaceholderImage(Drawable placeholder) {
        this.placeholder = placeholder;
    }

    public void setImage(ImageView view, String path) {
        synchronized (wantedPaths) {
            wantedPaths.put(view, path);
        }
        Bitmap bitmap = cache.getPreloadedBitmap(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageDrawable(placeholder);
            cache.asyncLoadImage(path);
        }
    }

    public void clear() {
        synchronized (wantedPaths) {
            wantedPaths.clear();
        }
        cache.clear();
    }

    @Override
    public void onImageReady(String path, Bitmap bitmap) {
        synchronized (wantedPaths) {
            for (Map.Entry<ImageView, String> entry : wantedPaths.entrySet()) {
                // Every view waiting on this path gets the bitmap, so two views showing the same
                // cover both fill from one load.
                if (path.equals(entry.getValue())) {
                    entry.getKey().setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void onImageRecycle(String path, Bitmap bitmap) {
        synchronized (wantedPaths) {
            Iterator<Map.Entry<ImageView, String>> iterator = wantedPaths.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<ImageView, String> entry = iterator.next();
                if (path.equals(entry.getValue())) {
                    entry.getKey().setImageDrawable(placeholder);
                }
            }
        }
    }

    @Override
    public boolean isPathStillRequired(String path) {
        synchronized (wantedPaths) {
            return wantedPaths.containsValue(path);
        }
    }
}
