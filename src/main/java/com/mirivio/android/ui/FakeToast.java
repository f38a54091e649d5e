/*
 * Shows and hides a given view toast-style by fading its alpha, with an automatic hide scheduled
 * on a java.util.Timer. show fades in only when the toast is not already active, then replaces any
 * pending hide task. The timer thread posts the hide back to the view's thread. isActive stops
 * show and hide from repeating an animation for a state already reached. cleanup cancels the timer
 * for good, so it must be the last call.
 */
package com.mirivio.android.ui;

import android.animation.ObjectAnimator;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class FakeToast {

    private final View view;
    private Timer timer;
    private boolean isActive;
    private TimerTask currentTask;

    public FakeToast(View view) {
        this.view = view;
        timer = new Timer();
    }

    public void show(final boolean animateShow, final boolean animateHide, int duration) {
        if (!isActive) {
            animate(true, animateShow);
        }

        isActive = true;

        cancelHide(); // in case there is a previous task still pending
        currentTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer thread; post moves hide onto the view's thread,
                // where the alpha animation runs.
                view.post(() -> hide(animateHide));
            }
        };
        // The duration is in milliseconds before the hide is posted.
        timer.schedule(currentTask, duration);
    }

    public void hide(boolean animate) {
        if (isActive) {
            animate(false, animate);
        }

        isActive = false;
    }

    public void cancelHide() {
        if (currentTask != null) {
            currentTask.cancel();
        }
    }

    /**
     * Drops any pending hide and marks the toast inactive without changing the view's alpha.
     */
    public void reset() {
        cancelHide();
        isActive = false;
    }

    private void animate(boolean show, boolean animate) {
        if (animate) {
            float targetAlpha = show ? 1.0f : 0.0f;
            // Starts from the current alpha, so an interrupted fade continues from where it
            // stopped, over 500 ms.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", view.getAlpha(), targetAlpha);
            animator.setDuration(500).start();
        } else { // if animate == false, make it opaque or transparent without animation
            view.setAlpha(show ? 1.0f : 0.0f);
        }
    }

    public void cleanup() {
        if (currentTask != null) {
            currentTask.cancel();
        }

        timer.cancel();
    }

}
