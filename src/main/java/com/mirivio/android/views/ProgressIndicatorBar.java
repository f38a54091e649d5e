/*
 * The bar keeps its own copy of the last value, because setProgress is overridden to record it
 * before passing it on, and the animated setter starts from that copy. Only one animation runs at
 * a time: a new call cancels the previous one. Each animation frame goes through setProgress, so
 * getProgress follows the animation.
 */
package com.mirivio.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's progress bar: the reader library's bar, which also tells its progress, can move to a
 * new progress smoothly and can be shown and hidden.
 */
public class ProgressIndicatorBar extends com.garridex.readerlibrary.view.ProgressIndicatorBar {

    private static final long ANIMATION_DURATION_MILLIS = 300;

    private float progress;
    private ValueAnimator animator;

    public ProgressIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void setProgress(float progressPercent) {
        progress = progressPercent;
        super.setProgress(progressPercent);
    }

    public void setProgress(float progressPercent, boolean animate) {
        // Cancelled even when the new call does not animate, so an old animation can't overwrite
        // the value set directly.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            setProgress(progressPercent);
            return;
        }
        // Starts from the last recorded value. For example, a call to 80 while an earlier
        // animation sits at 40 moves the bar from 40 to 80 over 300 ms.
        animator = ValueAnimator.ofFloat(progress, progressPercent);
        animator.setDuration(ANIMATION_DURATION_MILLIS);
        animator.addUpdateListener(animation -> setProgress((Float) animation.getAnimatedValue()));
        animator.start();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
