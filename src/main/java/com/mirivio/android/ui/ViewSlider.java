/*
 * Positions a view through its X and Y translation, either at once or animated from a start offset
 * to an end offset. The animation runs over the duration given at construction, and an optional
 * callback runs when it ends.
 */
package com.mirivio.android.ui;

import android.animation.Animator;
import android.graphics.PointF;
import android.view.View;

/**
 * Moves a view by translation, at once or animated over a fixed time.
 */
public class ViewSlider {

    private final int duration;

    public ViewSlider(int duration) {
        this.duration = duration;
    }

    public void setTranslation(View view, PointF translation) {
        setTranslation(view, translation.x, translation.y);
    }

    public void setTranslation(View view, float x, float y) {
        view.animate().cancel();
        view.setTranslationX(x);
        view.setTranslationY(y);
    }

    public void slide(final View view, PointF from, PointF to, final Runnable onEnd) {
        // The view jumps to the start offset before animating, so a slide always begins at from,
        // wherever the view was.
        setTranslation(view, from);
        view.animate().translationX(to.x).translationY(to.y).setDuration(duration).setListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
    }
}
