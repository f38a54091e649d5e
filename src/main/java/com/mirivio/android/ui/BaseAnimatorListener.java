/*
 * Lets a caller subclass it and override only the callback it needs, such as onAnimationEnd,
 * instead of writing all four interface methods.
 */
package com.mirivio.android.ui;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing; override what is needed.
 */
public class BaseAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
