/*
 * Shows or hides an indicator image: it is VISIBLE only when the indicator is both switched on and
 * enabled, and GONE otherwise. The view starts enabled but off, so it is hidden until
 * setIndicatorOn(true) is called.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class CommentsIndicator extends ImageView {

    private boolean indicatorState;
    private boolean indicatorEnabled;

    public CommentsIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CommentsIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public CommentsIndicator(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        indicatorEnabled = true;
        update();
    }

    public boolean isActive() {
        return indicatorState && indicatorEnabled;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden indicator takes no layout space.
     */
    private void update() {
        if (isActive()) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setIndicatorOn(boolean on) {
        // Visibility is recomputed only when the value actually changes, so repeated calls with
        // the same value do nothing.
        if (indicatorState != on) {
            indicatorState = on;
            update();
        }
    }

    public void setIndicatorEnabled(boolean enabled) {
        if (indicatorEnabled != enabled) {
            indicatorEnabled = enabled;
            update();
        }
    }

}
