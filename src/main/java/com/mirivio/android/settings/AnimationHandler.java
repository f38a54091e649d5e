package com.mirivio.android.settings;

import android.view.View;
import android.view.animation.Animation;

import com.mirivio.android.ui.BaseAnimationListener;

/**
 * Runs one show or hide animation of a view at a time and tells a listener when it ended.
 */
class AnimationHandler {

    interface Listener {
        void onAnimationComplete(View view, boolean open);
    }

    private final boolean ignoreWhileRunning;
    private boolean running;

    /**
     * @param ignoreWhileRunning whether a request made while an animation runs is dropped
     */
    AnimationHandler(boolean ignoreWhileRunning) {
        this.ignoreWhileRunning = ignoreWhileRunning;
    }

    boolean isAnimationRunning() {
        return running;
    }

    /**
     * Without an animation, or on a view that does not show, the listener is told at once.
     *
     * @return false when the request was dropped, true when the listener is (or was) told
     */
    boolean startAnimation(final View view, Animation animation, final boolean open, final Listener listener) {
        if (running && ignoreWhileRunning) {
            return false;
        }
        if (animation == null || view.getVisibility() != View.VISIBLE) {
            if (listener != null) {
                listener.onAnimationComplete(view, open);
            }
            return true;
        }
        running = true;
        animation.setAnimationListener(new BaseAnimationListener() {
            @Override
            public void onAnimationEnd(Animation a) {
                running = false;
                if (listener != null) {
                    listener.onAnimationComplete(view, open);
                }
            }
        });
        view.startAnimation(animation);
        return true;
    }
}
