package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.ui.DispatchDrawDecorator;
import com.garridex.readerlibrary.util.CachingImageLoader;

/**
 * Superclass for views that display flow items.
 */
public class AbstractTileView extends LinearLayout {
    /**
     * When null, dispatchDraw draws the default pressed-state tint instead.
     */
    private DispatchDrawDecorator mDispatchDrawDecorator;

    public AbstractTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AbstractTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractTileView(Context context) {
        super(context);
    }

    /**
     * Gives the view an opportunity to load its own images.
     */
    public void setImageLoader(CachingImageLoader loader) {
    }

    /**
     * Updates the view to display the data in the provided object.
     *
     * @param tile model to display
     */
    public void setModel(FlowTile tile) {
    }

    /**
     * Return the currently set model.
     *
     * @return Current model
     */
    public FlowTile getModel() {
        // This class stores no model, so it returns null.
        return null;
    }

    /**
     * Sets a decorator that draws in place of the pressed-state overlay.
     * @param decorator decorator
     */
    public void setDispatchDrawDecorator(DispatchDrawDecorator decorator) {
        mDispatchDrawDecorator = decorator;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Forces a redraw so the pressed overlay appears or clears with the new state.
        postInvalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the decorator or overlay paints on top of them.
        super.dispatchDraw(canvas);
        if (mDispatchDrawDecorator != null) {
            mDispatchDrawDecorator.dispatchDraw(this, canvas);
        } else {
            drawStateOverlay(canvas);
        }
    }

    private void drawStateOverlay(Canvas canvas) {
        if (isPressed()) {
            final int color = getResources().getColor(R.color.arl__flow_pressed_state_overlay_color);
            // SRC_ATOP tints only pixels already drawn, so transparent areas stay transparent.
            canvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
