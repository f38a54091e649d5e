package com.mirivio.android.reading.comics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root layout of the comics viewer. It learns from the canvas it is drawn on the largest bitmap
 * that can be drawn, which limits the size of the full-resolution pages.
 */
public class ComicsRootView extends FrameLayout {

    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    private final int[] maxTextureSize = {DEFAULT_MAX_TEXTURE_SIZE, DEFAULT_MAX_TEXTURE_SIZE};

    public ComicsRootView(Context context) {
        super(context);
    }

    public ComicsRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComicsRootView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (canvas.isHardwareAccelerated()) {
            maxTextureSize[0] = canvas.getMaximumBitmapWidth();
            maxTextureSize[1] = canvas.getMaximumBitmapHeight();
        }
        super.dispatchDraw(canvas);
    }

    /** @return the largest bitmap width and height that can be drawn. */
    public int[] getMaxTextureSize() {
        return maxTextureSize;
    }
}
