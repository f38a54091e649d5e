/*
 * Makes layout see a fixed size chosen by the caller, while drawing, bounds, alpha and color
 * filter go to the wrapped drawable when there is one. With a null drawable it draws nothing and
 * reports itself transparent, so only the reserved room is left.
 */
package com.garridex.readerlibrary.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Shows a drawable (or nothing, if null) at a given intrinsic size, so a placeholder takes the
 * room of the image it stands in for.
 */
public class ResizableDrawable extends Drawable {
    private final Drawable mDrawable;
    private final int mWidth;
    private final int mHeight;

    public ResizableDrawable(Drawable drawable, int width, int height) {
        mDrawable = drawable;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Bounds reach the wrapped drawable only when they change, so it is stretched to the box
        // the host gives rather than to its own intrinsic size.
        if (mDrawable != null) {
            mDrawable.setBounds(bounds);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawable != null) {
            mDrawable.draw(canvas);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // The reported size comes from the constructor, never from the wrapped drawable, so a tiny
        // placeholder built with 300 by 400 still reserves 300 by 400.
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mDrawable != null) {
            mDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mDrawable != null) {
            mDrawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return mDrawable != null ? mDrawable.getOpacity() : PixelFormat.TRANSPARENT;
    }
}
