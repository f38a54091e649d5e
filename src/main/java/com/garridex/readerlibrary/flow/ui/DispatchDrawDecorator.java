package com.garridex.readerlibrary.flow.ui;

import android.graphics.Canvas;
import android.view.View;

/**
 * Draws over a tile after its children, in place of the pressed-state overlay.
 */
public interface DispatchDrawDecorator {
    void dispatchDraw(View view, Canvas canvas);
}
