/*
 * Starts one animation per view in array order, each step posted delay milliseconds after the
 * previous step started, not after it finished. An AnimationWorker animates each view and runs the
 * supplied Runnable when done, which reports that step to the Listener. The step for the last
 * index also reports the whole task. The static factory builds a worker that fades each view in or
 * out.
 */
package com.mirivio.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class AnimationSequence {
    public interface AnimationWorker {
        void animateView(int step, View view, Runnable endRunnable);
    }

    public interface Listener {
        void onStepComplete(int step, View view);
        void onStepStarted(int step, View view);
        void onTaskComplete();
    }

    private final View[] views;
    private final long delay;
    private final Listener listener;
    private final AnimationWorker animator;

    public AnimationSequence(View[] views, long delay, Listener listener, AnimationWorker animator) {
        this.delay = delay;
        this.views = views;
        this.listener = listener;
        this.animator = animator;
    }

    public synchronized void start() {
        onStepStart(0);
    }

    private class StepListener implements Runnable {
        private final int index;

        public StepListener(int index) {
            this.index = index;
        }

        @Override
        public void run() {
            onStepComplete(index);
        }
    }

    private synchronized void onStepStart(int index) {
        // views must hold at least one view, since start reads index 0.
        View view = views[index];
        if (animator != null) {
            animator.animateView(index, view, new StepListener(index));
            if (listener != null) {
                listener.onStepStarted(index, view);
            }
        }

        // The next step is posted through the current view; with three views and a 100 ms delay,
        // steps start about 0, 100 and 200 ms after start.
        if (index + 1 < views.length) {
            View nextView = views[index];
            nextView.postDelayed(() -> onStepStart(index + 1), delay);
        }
    }

    private synchronized void onStepComplete(int index) {
        if (listener != null) {
            listener.onStepComplete(index, views[index]);
        }
        // onTaskComplete fires when the step for the last view reports completion.
        if (index == views.length - 1 && listener != null) {
            listener.onTaskComplete();
        }
    }

    public static AnimationSequence createAlphaAnimationSequence(View[] views, Listener listener, final long duration, long delay,
                                                                 final boolean fadeIn) {
        AnimationWorker worker = (index, child, onEndRunnable) -> {
            // Setting the start alpha first makes each view fade from fully transparent to opaque
            // when fadeIn is true, or the reverse when it is false.
            child.setAlpha(fadeIn ? 0f : 1f);
            child.animate().alpha(fadeIn ? 1f : 0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    onEndRunnable.run();
                }
            });
        };
        return new AnimationSequence(views, delay, listener, worker);
    }
}
