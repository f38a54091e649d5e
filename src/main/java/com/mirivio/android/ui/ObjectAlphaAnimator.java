/*
 * Fades one view's alpha between 0 and 1 with an ObjectAnimator. By default the fade lasts 1000 ms
 * per pass and repeats forever, reversing direction on each pass. setDuration, setRepeatCount and
 * setEndAction affect only animators that fadeView creates after they are called.
 */
package com.mirivio.android.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class ObjectAlphaAnimator {
    private View view;
    private ObjectAnimator animator;
    private long duration = 1000;
    private int repeatMode = ValueAnimator.REVERSE;
    private int repeatCount = ValueAnimator.INFINITE;
    /**
     * Attached to each new animator in fadeView; setEndAction must run before fadeView for the end
     * action to apply.
     */
    private Animator.AnimatorListener listener = null;

    public ObjectAlphaAnimator(View v) {
        view = v;
    }

    /**
     * Each call builds a new animator, and stop cancels only the newest one. With reverse, the
     * animation runs from alpha 1 down to 0; otherwise it runs from 0 up to 1.
     */
    public void fadeView(boolean reverse){
        view.setAlpha(1.0f);
        animator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        view.setVisibility(View.VISIBLE);
        animator.setDuration(duration);
        animator.setRepeatMode(repeatMode);
        animator.setRepeatCount(repeatCount);

        if (listener != null) {
            animator.addListener(listener);
        }

        if (reverse) {
            animator.reverse();
        } else {
            animator.start();
        }
    }

    public void setRepeatCount(int times){
        this.repeatCount = times;
    }

    public void setDuration(long duration){
        this.duration = duration;
    }

    /**
     * ObjectAnimator reports onAnimationEnd after its last repeat and also after cancel, so with
     * the default infinite repeat the action runs only after stop.
     */
    public void setEndAction(final Runnable endAction) {
        listener = new BaseAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endAction.run();
            }
        };
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
        }
    }
}
