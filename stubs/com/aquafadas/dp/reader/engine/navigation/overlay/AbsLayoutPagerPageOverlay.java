/*
 * Stand-in for the magazine engine's page overlay base (the engine is not served): a frame over
 * a page, bound to the page model.
 */
package com.aquafadas.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.aquafadas.dp.reader.model.Page;

public abstract class AbsLayoutPagerPageOverlay extends FrameLayout {
    protected Page _model;

    public AbsLayoutPagerPageOverlay(Context context, Page model) {
        super(context);
        _model = model;
    }

    public AbsLayoutPagerPageOverlay(Context context) {
        super(context);
    }

    public AbsLayoutPagerPageOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsLayoutPagerPageOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setModel(Page model) {
        _model = model;
    }

    public void destroy() {
    }
}
