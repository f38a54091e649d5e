package com.mirivio.android.reading.epub3.transitions;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Keeps one bitmap and hands it out again while the size and config asked for stay the same.
 */
public class BitmapReuser {
    private Bitmap bitmap;

    public Bitmap obtainBitmap(int width, int height, Bitmap.Config config) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height
                || bitmap.getConfig() != config) {
            clear();
            bitmap = Bitmap.createBitmap(width, height, config);
        } else {
            bitmap.eraseColor(Color.TRANSPARENT);
        }
        return bitmap;
    }

    public Bitmap getCachedBitmap() {
        return bitmap;
    }

    public void clear() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
