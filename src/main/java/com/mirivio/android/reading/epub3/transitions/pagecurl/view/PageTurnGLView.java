/*
 * GLSurfaceView for the page curl that asks for 8 bits per colour and alpha channel, a 16-bit
 * depth buffer, no stencil, and a translucent surface.
 */
package com.mirivio.android.reading.epub3.transitions.pagecurl.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * Translucent GL surface the page curl is drawn on.
 */
public class PageTurnGLView extends GLSurfaceView {

    public PageTurnGLView(Context context) {
        super(context);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(false);
    }
}
